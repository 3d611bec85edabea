/*
 * Serves a REST-style handler that reads one domain's mock JSON file, changes it and answers with
 * a JSON envelope of header, body or error. process loads the file named from the domainId header,
 * picks a branch from the action property and writes the response to the exchange's out message.
 * Create and update go through handleUpload, which turns the request body into a map keyed by
 * field name and hands it to addEntry or updateEntry. Each change is written back through
 * writeToFile, and every read or write path is first checked by checkInsideBasePath. basePath is
 * the one piece of shared state, and it decides both the file location and whether edits are
 * refused.
 */
package com.fendenor.irf.mock;

import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.util.camel.CamelHelper;
import com.fendenor.irf.util.camel.CamelResponseHelper;
import com.fendenor.irf.util.error.ErrorCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and edits the domain specific mock files (mock-{domainId}.json).
 * The operation is taken from the "action" exchange property
 * (get, create, update, delete); the domain and entry come from the
 * "domainId" and "entryId" headers.
 */
public class MockDataMgmtProcessor implements Processor {
    private static final String ERROR_NO_DOMAIN = "MP-001,domainId not set";
    private static final String ERROR_ENTRY_NOT_FOUND = "MP-003,Entry not found";
    private static final String FILE_NOT_FOUND = "MP-005,No Such Domain Specific File Found at specified path :";
    private static final String CLASSPATH_FILE_NOT_ALLOWED_TO_EDIT = "MP-006,Classpath Files cannot be edited,but can only be viewed.";
    private static final String ALLOWED_VALUES = "allowed_values";
    private static final String FIELD_NAME = "fieldName";
    
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Default used until setBasePath runs; setBasePath adds a mockFiles subfolder, which this
	 * default does not have.
	 */
	private String basePath = "../irf-config/";
	
	
	public void setBasePath(String basePath) {
		this.basePath = basePath + File.separator+"mockFiles";
	}
	
	public String getBasePath() {
		return this.basePath;
	}
	private JSONObject handleUpload(Exchange exchange, String action, JSONObject jsonData, String fileName) throws IOException {
		JSONObject response = new JSONObject();
		JSONObject header = new JSONObject();
		JSONObject error = new JSONObject();
		JSONObject body = new JSONObject();
		JSONObject object = new JSONObject();
		try{
			// The body is read twice, once for this null check and once for parsing, so it must be
			// readable more than once.
			if (CamelHelper.getBodyAsString(exchange.getIn()) == null) {
	            throw new IllegalArgumentException("No Entry passed in Body");
	        }
			String tmp=CamelHelper.getBodyAsString(exchange.getIn());
			JSONObject all = new JSONObject(tmp);
			JSONArray arrbody = all.getJSONArray("body");
			// Re-keys the array by each item's fieldName, so a body of [{fieldName:"x",...}]
			// becomes {x:{fieldName:"x",...}}; a repeated fieldName keeps only the last item.
			for (int n = 0; n < arrbody.length(); n++)
			{
				object.put(arrbody.getJSONObject(n).getString("fieldName"), arrbody.getJSONObject(n));
			}
			if ("create".equals(action)) {
				addEntry(object,jsonData,fileName);
			}
			if ("update".equals(action)) {
				updateEntry(object, jsonData, fileName);
			}
		} catch (IllegalArgumentException ex) {
			logger.error(5008, ex.getMessage());
			error.put("msg", ex.getMessage());
			response.put("header", header);
			response.put("error", error);
			return response;
		} catch (IllegalStateException ex) {
			logger.error(5008, ex.getMessage());
			error.put("msg", ex.getMessage());
			response.put("header", header);
			response.put("body", error);
			return response;
		}
		
		// Reports every key from the request body, all of them written at this point because any
		// rejected field would have thrown first.
		body.put("msg", object.keySet().toString() +" added to mock file " + fileName + ".json");
		header.put("status", "success");
		response.put("header", header);
		response.put("body", body);
		return response;
	}
	
	/**
	 * Merges the allowed values of existing fields in the json object passed to
	 * the function and writes the result to the mock file
	 * @param updateJsonObject
	 * @param jsonObject
	 * @param fileName
	 */
	
	private void updateEntry(JSONObject updateJsonObject, JSONObject jsonObject, String fileName) throws IOException
	{
		try {
			
			for (Iterator<String> itr = updateJsonObject.keys(); itr.hasNext(); ) {
				final String jsonString = itr.next();
				JSONObject object = updateJsonObject.getJSONObject(jsonString);

				// An unknown field aborts with an exception. The file is rewritten after each
				// field, so fields handled earlier in the loop are already on disk.
				if(!jsonObject.has(object.getString(FIELD_NAME))){
					throw new IllegalArgumentException("The field is not present, to insert it please update via POST method");
				}
				else
				{
					JSONObject ex = (JSONObject) jsonObject.get(object.getString(FIELD_NAME));
					String[] values_arr = object.getString(ALLOWED_VALUES).split(",");
					String values = ex.getString(ALLOWED_VALUES);
					// Merges comma-separated lists by appending each incoming value that the
					// stored string does not contain, so stored "a,b" and incoming "b,c" become
					// "a,b,c".
					for (String val : values_arr) {
						if (!values.contains(val)) {
							values = values + "," + val;
						}
					}	
					ex.put(ALLOWED_VALUES, values);
					jsonObject.put(jsonString, ex);
					writeToFile(fileName, jsonObject);

				}
				
			}
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException (e.getMessage());
		}
			
	}
	
	/**
	 * Adds new fields to the json object and writes the result to the mock file
	 * @param updateJsonObject
	 * @param jsonObject
	 * @param fileName
	 */
	
	private void addEntry(JSONObject updateJsonObject, JSONObject jsonObject, String fileName) throws IOException
	{
		try {
			for (Iterator<String> itr = updateJsonObject.keys(); itr.hasNext(); ) {
				final String jsonString = itr.next();
				JSONObject object = updateJsonObject.getJSONObject(jsonString);

				if(jsonObject.has(object.getString(FIELD_NAME))){
					throw new IllegalArgumentException("The field is already present, to update it please update via PUT method");
				}
				else
				{
					// fieldName only serves as the lookup key and is not stored in the file;
					// search puts it back when entries are read.
					object.remove(FIELD_NAME);
					jsonObject.put(jsonString, object);
					writeToFile(fileName, jsonObject);
					
				}
				
			}
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException (e.getMessage());
		}
			
	}
	
	private void writeToFile(String fileName,JSONObject jsonObject) throws IOException
	{
        FileWriter fileWriter = null;
    	try
    	{
    		// fileName is built in process from the domainId header, so this check is what keeps a
    		// crafted domainId from reaching files outside basePath.
    		String path = basePath + File.separator+ fileName;
    		// A path outside basePath throws FileNotFoundException. The catch below logs it and
    		// throws it on, so the request fails rather than answer success.
    		checkInsideBasePath(path);
    		File f = new File(path);
    		fileWriter = new FileWriter(f);
    		fileWriter.write(jsonObject.toString());
    		fileWriter.flush();
    		logger.info("File"+fileName+ " has been updated Successfully");
    	}
    	catch(IOException e)
    	{
    		logger.error(3004,"No such File " + fileName +" Found");
    		throw e;
    	}
        finally
        {
        	try {
				// fileWriter is still null when the path check or the FileWriter constructor
				// fails, and this test prevents a NullPointerException in that case.
				if (fileWriter != null) {
					fileWriter.close();
				}
			} catch (IOException e) {
				logger.error(ErrorCodes.IO_EXCEPTION,"Unexpected Error occured.!!");
			}
        }
		
	}
	
	private void checkInsideBasePath(String path) throws IOException {
		// Canonical paths resolve "..", "." and symbolic links, so the prefix test compares real
		// locations.
		String base = new File(basePath).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			// Adding the trailing separator stops a sibling folder from matching: base /cfg/mock
			// must not accept /cfg/mockOther/x.json.
			base = base + File.separator;
		}
		String target = new File(path).getCanonicalPath();
		if (!target.startsWith(base)) {
			throw new FileNotFoundException(path);
		}
	}

	private JSONObject loadMockFile(String fileName) throws IOException {
		String path = basePath + File.separator + fileName;
		String targetFileStr = "";
		FileInputStream fisTargetFile = null;
		InputStream tmp = null;
		try {
			// A path outside basePath raises FileNotFoundException, which the catch below turns
			// into a null result and so into a 404 from process.
			checkInsideBasePath(path);
			// This branch is taken only when basePath itself begins with classpath:, and in that
			// case the file comes from the class loader rather than the disk.
			if (path.startsWith("classpath:")) {
				String pathToread = path.substring("classpath:".length());
				try {
					tmp = this.getClass().getClassLoader().getResourceAsStream(pathToread);
					targetFileStr = IOUtils.toString(tmp, "UTF-8");
				} catch (Exception e) {
					logger.error(3004,"Can't load mock file from,"+path,e);
					return null;
				}
				
			} else {
				// IOExceptions other than FileNotFoundException are not caught here and propagate
				// out of process.
				fisTargetFile = new FileInputStream(new File(path));
 				targetFileStr = IOUtils.toString(fisTargetFile, "UTF-8");
 			}
	          
		} catch (FileNotFoundException e) {
			logger.error(3004,e.getMessage());
			return null;
		}
		finally
		{
			try {
				if(fisTargetFile!=null){
					fisTargetFile.close();
				}
				if(tmp!=null){
					tmp.close();
				}
				
				}
			catch (IOException e) 
				{
				logger.error(ErrorCodes.IO_EXCEPTION,e.getMessage());
				}
		}
		// Parsing happens after the streams are closed; malformed content throws a JSONException
		// to the caller.
		JSONObject jsonObject = new JSONObject(targetFileStr);
		return jsonObject;
	}
	@Override
	public void process(Exchange exchange) throws Exception {
		JSONObject response = new JSONObject();
		
		String action = (String) exchange.getProperty("action");
		JSONObject error = new JSONObject();
		String domainId = (String) exchange.getIn().getHeader("domainId");
		if(domainId !=null && !domainId.isEmpty())
		{
			String fileName = "mock-"+domainId+".json";
			// The file is loaded before the action is checked, so even an edit to a missing domain
			// file answers 404.
			JSONObject jsonData = loadMockFile(fileName);
			if(jsonData==null )
			{
				logger.error(3004,"No such File Found");
				CamelResponseHelper.createErrorResponse(exchange, FILE_NOT_FOUND + basePath +"/"+fileName, 404);
				return;
			}
			// Classpath resources cannot be written, so every action except GET (any case) is
			// refused with 400.
			if(basePath.startsWith("classpath:") && !action.equalsIgnoreCase("GET"))
			{
				logger.error(3004,"Files from the Classpath cannot be Edited");
				CamelResponseHelper.createErrorResponse(exchange, CLASSPATH_FILE_NOT_ALLOWED_TO_EDIT, 400);
				return;
			}
			if ("get".equals(action)) {
				// The entryId header is either a field name or ALL, which returns every field.
				String term = (String) exchange.getIn().getHeader("entryId");
				JSONObject entry = search(term, jsonData);
				if(entry==null)
				{
					 CamelResponseHelper.createErrorResponse(exchange, ERROR_ENTRY_NOT_FOUND, 404);
					 return;
				}
				JSONObject header = new JSONObject();
				header.put("status", "success");
				response.put("header", header);
				response.put("body", entry);
			}

			if ("create".equals(action)|| "update".equals(action)) {
				response = handleUpload(exchange,action,jsonData,fileName);
				if (response != null)
				{
					exchange.getOut().setBody(JSONHelper.convertToJackson(response));
					if (response.has("error"))
					{
						exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, 400);
					}

				}
			}
			if ("delete".equals(action))
			{
				String term = (String) exchange.getIn().getHeader("entryId");
				boolean isDeleted = delete(fileName,jsonData,term);
				if(isDeleted == false)
				{
					CamelResponseHelper.createErrorResponse(exchange, ERROR_ENTRY_NOT_FOUND, 404);
					return;
				}
				JSONObject header = new JSONObject();
				JSONObject body = new JSONObject();
				header.put("status", "success");
				response.put("header", header);
				response.put("body", body);
			}
			// An action that matches no branch leaves response empty, so the body is just {}.
			exchange.getOut().setBody(JSONHelper.convertToJackson(response));
		}
		else
		{
			// No status code is set on this path; only the error message is returned.
			error.put("msg", ERROR_NO_DOMAIN);
			logger.warn(ERROR_NO_DOMAIN);
			response.put("error",error);
			exchange.getOut().setBody(JSONHelper.convertToJackson(response));
		}
		
	}
	
	/**
	 * Delete a given entry from the file specified
	 * @param fileName
	 * @param jsonObject
	 * @param term
	 * @return true if the entry was found and removed
	 * @throws IOException
	 */
	private boolean delete(String fileName, JSONObject jsonObject, String term)
			throws IOException {
		// term is the top-level key in the mock file; when it is missing the file is left
		// unchanged and the caller answers 404.
		if(jsonObject.has(term))
		{
			jsonObject.remove(term);
			writeToFile(fileName, jsonObject);
			logger.info(term+" has been removed successfully");
			return true;
		}
		else
		{
			logger.error(term+" : No such field found");
			return false;
		}
	}

	private JSONObject search(String term, JSONObject jsonData) throws IOException {
		JSONObject entry = new JSONObject();
		// ALL is matched case-sensitively; any other value is treated as a single key.
		if (term.equals("ALL")) {
			for (String key : jsonData.keySet()) {
				JSONObject entry1 = (JSONObject) jsonData.get(key);
			    // Adds fieldName to the loaded object in memory only. jsonData is not written back
			    // on a get, so the file keeps its stored form.
			    entry1.put(FIELD_NAME, key);
				// accumulate stores one entry as a plain object and turns Fields into an array
				// from the second entry on, so clients see an object for a single field and an
				// array for several.
				entry.accumulate("Fields", entry1);
			}

		} 
		else 
			{
				if (!jsonData.has(term))
				{
					logger.warn(ERROR_ENTRY_NOT_FOUND);
					return null;
				}
				JSONObject entry1 = (JSONObject) jsonData.get(term);
				entry1.put(FIELD_NAME, term);
				entry.accumulate("Fields", entry1);
			}
		// With ALL and an empty file no key is added, so the result is an empty object rather than
		// null.
		return entry;
	}
	

}
