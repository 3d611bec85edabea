package com.fendenor.irf.core.mapping;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.util.FileHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Camel bean to process T24 Enquiry data using a template
 * 
 * The template is expected to contain a line section which
 * define the data between <code>.. arrayStart ..</code> and <code>.. arrayEnd ..</code> tags.
 * <p>This section is iterated for each line returned in the JSON body (send in from T24).<br>
 * each field inside <code>&lt;&lt;..&gt;&gt;</code> tags are mapped
 * </p>
 * <p>The result is than transformed to JSON</p>
 * @param message header parameter: <b>templateMapping</b>
 * @param message body expected to be org.json.JSONObject<br>
 *        containing the T24Message with parameter <b>body</b> representing the data returned from T24
 *        as org.json.JSONArray
 */
public class T24EnquiryJSONTemplateProcessor implements Processor {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	public static final String ERROR_MISSING_TEMPLATE_ARG = "TEJTP-001,No templateMapping header defined within In Message";
	public static final String ERROR_MISSING_TEMPLATE = "TEJTP-002,Could not load mapping data from classPath,";
	public static final String ERROR_TEMPLATE_INVALID_LOOP = "TEJTP-003,Template has invalid loop,";
	public static final String ERROR_TEMPLATE_INVALID_FIELD = "TEJTP-004,Template has invalid field definition,";
	
	public static final String ARRAY_START = "\"arrayStart\":true,"; 
	public static final String ARRAY_END = ",\"arrayEnd\":true";
	public static final String TAG_START = "<<";
	public static final String TAG_END = ">>";
	
	/**
	 * Main method to trigger the transformation
	 */
	@Override
	public void process(Exchange exchange) throws Exception {
		// Template key is a classpath resource name; a missing or empty header stops the exchange
		// before any loading.
		String key = (String)exchange.getIn().getHeader("templateMapping");
		if(null == key || key.isEmpty()) {
			logger.warn(ERROR_MISSING_TEMPLATE_ARG);
			throw new IllegalArgumentException(ERROR_MISSING_TEMPLATE_ARG);
		}
		// Loads through the static cache, so a failed load (null) is tried again on the next
		// exchange.
		String mapping = loadMapping(key);
		if(null == mapping) {
			throw new IllegalArgumentException(ERROR_MISSING_TEMPLATE+key);
		}
		// Body must be an org.json JSONObject holding a "body" array, else the cast or
		// getJSONArray throws.
		JSONObject enquiry = (JSONObject)exchange.getIn().getBody();
		JSONArray body = enquiry.getJSONArray("body");
		String result = doMapping(body, mapping, exchange.getIn());
		// Parsing through JSONObject makes malformed mapped text fail here; the result is then
		// re-read as a Jackson JsonNode for the out message.
		JSONObject json = new JSONObject(result);
		ObjectMapper mapper = new ObjectMapper();
		JsonNode actualObj = mapper.readTree(json.toString());
		exchange.getOut().setBody(actualObj);
	}

	/**
	 * Method which does the actual mapping
	 * @param body
	 * @param mapping
	 * @param message
	 * @return
	 */
	public String doMapping(JSONArray body, String mapping, Message message) {
		// Without both array markers, the template is returned as is and no tags are substituted.
		String rowTemplate = "";
		String outPut = mapping;
		String mappingStart="";
		String mappingEnd="";
		if(mapping.contains(ARRAY_START)) {
			if(!mapping.contains(ARRAY_END)) {
				throw new IllegalArgumentException(ERROR_TEMPLATE_INVALID_LOOP);
			}
			int spos = mapping.indexOf(ARRAY_START);
			int epos = mapping.indexOf(ARRAY_END);
			// The row template is the text between the markers, markers excluded.
			rowTemplate = mapping.substring(spos+ARRAY_START.length(), epos);
			outPut = "";
			mappingStart = mapping.substring(0, spos);
			mappingEnd = mapping.substring(epos+ARRAY_END.length(), mapping.length());
		}
		List<String> rowFields = parseTemplateToFieldList(rowTemplate);
		// Tags in the full mapping include the row tags, which are removed next so only header and
		// footer tags remain.
		List<String> allFields = parseTemplateToFieldList(mapping);
		//remove rowFields from allfields
		for(String field:rowFields) {
			// Removes one occurrence per row field, so a name used both inside and outside the
			// loop stays in the header/footer list once.
			allFields.remove(field);
		}

		List<String> rows = new ArrayList<String>();
		for(int row = 0 ; row < body.length() ; row++) {
			JSONObject line = body.getJSONObject(row);
			String rowData = rowTemplate;
			//iterate the data and apply it
			rowData = replaceWithData(message, rowFields, line, rowData);
			// Only an empty row template yields empty row data, so rows stay empty only when there
			// is no loop.
			if(!rowData.isEmpty())
				rows.add(rowData);
		}
		//only if there are data inside the loop we apply header fields and result data
		if(!rowTemplate.isEmpty()) {
			//add header 
			mappingStart = replaceWithData(message, allFields, null, mappingStart);
			String out = mappingStart;
			// Rows are joined with "},{", e.g. rows a, b, c give "a},{c" with "},{b" between, so
			// each row becomes its own array element.
			for(int i = 0 ; i <  rows.size() ; i++) {
				out += rows.get(i);
				if(i < rows.size()-1)
					out+="},{";
			}
			//add footer fields of main mapping 
			mappingEnd = replaceWithData(message, allFields, null, mappingEnd);
			out += mappingEnd;
			return out;
		} else {
			return outPut;
		}
	}

	/**
	 * Replaces fields into the provided row template 
	 * @param message
	 * @param rowFields
	 * @param line
	 * @param rowData
	 * @return
	 */
	private String replaceWithData(Message message,
			List<String> rowFields, JSONObject line, String rowData) {
		// Header and footer passes have no row, so every tag falls back to message headers.
		if(line == null) line = new JSONObject();
		for(String key:rowFields) {
			Object value = null;
			// A row field wins over a header of the same name; missing in both gives an empty
			// string.
			if(line.has(key))
				value = line.get(key);
			if(value == null ) {
				value = message.getHeader(key);
				if(value == null)
					value = "";
			}
			// A JSON null in the row is JSONObject.NULL, not null, so it is written as the text
			// "null".
			String data = value.toString();
			if(data == null) data = "";
			if(value instanceof String) {
				String quoted = JSONObject.quote(data);
				rowData = rowData.replace(TAG_START+key+TAG_END, quoted.substring(1, quoted.length()-1));
			} else {
				rowData = rowData.replace(TAG_START+key+TAG_END, data);
			}
		}
		return rowData;
	}

	/**
	 * fetched all fields encapsulated by <code>&lt;&lt;..&gt;&gt;</code> tags from the template provided in a list
	 * @param rowTemplate
	 * @return
	 */
	private List<String> parseTemplateToFieldList(String rowTemplate) {
		List<String> mainFields = new ArrayList<String>();
		int spos = rowTemplate.indexOf(TAG_START);
		// Each search resumes one character after the previous tag start.
		while(spos >= 0) {
			int epos = rowTemplate.indexOf(TAG_END,spos);
			// An opening tag without a closing tag makes the whole template invalid.
			if(epos == -1)
				throw new IllegalArgumentException(ERROR_TEMPLATE_INVALID_FIELD);
			String field = rowTemplate.substring(spos+TAG_START.length(), epos);
			mainFields.add(field);
			spos = rowTemplate.indexOf(TAG_START,spos+1);
		}
		return mainFields;
	}
	
	/**
	 * Static, so loaded templates are shared by every processor instance for the JVM's life.
	 */
	private static Map<String,String> cache = new HashMap<String,String>();
	/**
	 * Load the given mapping.<br>
	 * keeps the data in a map for subsequent request
	 * @param key
	 * @return
	 */
	public String loadMapping(String key) {
		// Templates stay cached once loaded; later changes on the classpath are not seen.
		synchronized (cache) {
			if(cache.containsKey(key)) {
				return cache.get(key);
			}
		}
		try {
			String mapping = FileHelper.loadFromClassPath(key);
			synchronized (cache) {
				cache.put(key, mapping);
			}
			return mapping;
		} catch (Exception ex) {
			logger.warn("Could not load mapping data: "+key+","+ex.getMessage());
			return null;
		}
	}
}
