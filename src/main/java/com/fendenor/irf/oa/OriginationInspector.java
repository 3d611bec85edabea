package com.fendenor.irf.oa;

import com.fendenor.irf.cache.Cache;
import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.ofs.aa.model.GenericEntity;
import com.fendenor.irf.ofs.aa.model.IRecordHelper;
import com.fendenor.irf.ofs.aa.util.RecordHelper;
import com.fendenor.irf.ofs.query.OFSQueryRequestHelper;
import com.fendenor.irf.ofs.query.OFSQueryResponseParser;
import com.fendenor.irf.ofs.screen.OFSSecurityContext;
import com.fendenor.irf.util.URLHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inspect the application definition in order to build the form and
 * formlet models exposed for the role and method
 */
public class OriginationInspector {
	
	/**
	 * Static helper only; there is no state to construct.
	 */
	private OriginationInspector() {
	}
	
	private static final Logger logger = LoggerFactory.getLogger(OriginationInspector.class);

	/**
	 * Get the OA definition and process the various formlet definitions in order
	 * to better expose our resources
	 * 
	 * @param applicationDefinitionName
	 * @param connection
	 */
	public static ApplicationDefinition process(String applicationDefinitionName, IRecordHelper connection, String role, String method) {
		// See if we can find in the cache.
		ApplicationDefinition applicationDefinition = checkCache(applicationDefinitionName, role, method);
		// A cache hit returns the same shared instance that was stored for this name, role and
		// method, without rebuilding it.
		if (applicationDefinition != null) {
			return applicationDefinition;
		}
		// This is reached only on a cache miss. The definition is built in full before it is
		// cached.
		applicationDefinition = new ApplicationDefinition(applicationDefinitionName, connection);
		
		// Process the Forms found in the main definition
		for (String formId : applicationDefinition.getFormIds()) {
			// Forms that this role and method may not use are skipped entirely: no formlets,
			// titles or version models are added for them.
			FormProcess processThisForm = determineFormUsage(formId, role, method, connection);
			if (processThisForm.process) {
				GenericEntity oaForm = new GenericEntity("OA.FORM", formId, connection);
				List<String> oaFormlets = oaForm.getFieldList("CAT.FORMLET");
				com.fendenor.irf.oa.Form aform = new Form(formId);
				aform.setParentId(processThisForm.formDefinitionId);
				aform.setOwner(processThisForm.owner);
				// Process the formlet classes found in the form
				for (String oaFormletId : oaFormlets) {
					GenericEntity oaFormlet = new GenericEntity("OA.FORMLET", oaFormletId, connection);
					String actualId = oaFormlet.getField("FORMLET.CLASS:1:1");
					
					VersionModel versionModel = applicationDefinition.getVersionModels().get(actualId);
					// The AA.CLASS.DEFINITION record id is the prefix plus the formlet class, for
					// example "OA*" + "PERSONAL" gives "OA*PERSONAL".
					versionModel = createFormletVersionModel(connection, oaFormletId, actualId, "OA*");
					applicationDefinition.getVersionModels().put(actualId, versionModel);
					// The model is registered under the formlet class and, when the ids differ,
					// also under the formlet id, so a lookup by either key finds it.
					if (!actualId.equals(oaFormletId)) {
						applicationDefinition.getVersionModels().put(oaFormletId, versionModel);
					}
					aform.addFormlet(versionModel);
				}
				// One title per form: the display name of its first formlet.
				applicationDefinition.getFormTitles().add(aform.getFormlets().isEmpty() ? "" : aform.getFormlets().get(0).getDisplayName());
				applicationDefinition.getForms().add(aform);
			}
		}
		// Caching happens only after every form succeeds. An exception earlier leaves nothing
		// cached.
		putInCache(applicationDefinitionName, role, method, applicationDefinition);
		return applicationDefinition;
	}

	/**
	 * Put the application definition into the cache
	 * @param applicationDefinitionName
	 * @param role
	 * @param method
	 * @param applicationDefinition
	 */
	private static void putInCache(String applicationDefinitionName, String role, String method, ApplicationDefinition applicationDefinition) {
		// This key must match the one built in checkCache. For example, "LOAN", "AGENT" and "GET"
		// give "LOAN_AGENT_GET".
		String id = applicationDefinitionName + "_" + role + "_" + method;
		Cache c = Cache.getInstance();
		c.put("T24VERSION", id, applicationDefinition);				
	}

	/**
	 * Get the application definition from the cache, if present 
	 * @param applicationDefinitionName
	 * @param role
	 * @param method
	 * @return
	 */
	private static ApplicationDefinition checkCache(String applicationDefinitionName, String role, String method) {
		// A null or empty name never hits the cache. putInCache has no such guard, so such entries
		// are stored but never read back here.
		if (applicationDefinitionName != null && !applicationDefinitionName.isEmpty()) {
			String id = applicationDefinitionName + "_" + role + "_" + method;
			Cache c = Cache.getInstance();
			Object o = c.get("T24VERSION", id);
			if (o != null) {
				logger.info("Getting Metadata of oa definition " + id + " from " + "T24VERSION" + " cache");
				return (ApplicationDefinition) o;
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Create the formlet version model from the AA.CLASS.DEFINITION
	 * 
	 * @param connection
	 * @param oaFormletId
	 * @param actualId
	 * @param prefix
	 * @return
	 */
	public static VersionModel createFormletVersionModel(IRecordHelper connection, String oaFormletId, String actualId, String prefix) {
		VersionModel versionModel = new VersionModel();
		GenericEntity aaClassDefinition = new GenericEntity("AA.CLASS.DEFINITION", prefix + actualId, connection);
		String title = aaClassDefinition.getField("SHORT.DESC:1:1");
		versionModel.setDisplayName(title);		
		List<Map<String, String>> aacdGroups = aaClassDefinition.getFieldGroupList(aaClassDefinitionFields);
		// Multivalue positions are 1-based and follow group order, so the third group reads keys
		// such as "DATA.TYPE:3:1".
		int i = 0;
		for (Map<String, String> group : aacdGroups) {
			i++;
			FieldModel fieldModel = new FieldModel();
			fieldModel.setDataType(group.get("DATA.TYPE:" + i + ":1"));
			// A missing data type defaults to "alphanumeric". Other types are lowercased, for
			// example "AMOUNT" becomes "amount".
			if (fieldModel.getDataType() == null || fieldModel.getDataType().isEmpty()) {
				fieldModel.setDataType("alphanumeric");
			} else {
				fieldModel.setDataType(fieldModel.getDataType().toLowerCase());
			}
			fieldModel.setField(group.get("FIELD.NAME:"  + i + ":1"));
			String tmp = group.get("MAX.CHAR:" + i + ":1");
			// The max length is left unset when MAX.CHAR is absent. The min length is always set,
			// and is -1 when absent or not numeric.
			if (tmp != null) {
				fieldModel.setMaxLength(parseValue(tmp));
			}
			fieldModel.setMinLength(parseValue(group.get("MIN.CHAR:" + i + ":1")));
			fieldModel.setParentGroup(actualId);
			fieldModel.setLabel(URLHelper.prettyPrintT24Field(group.get("DESCRIPTION:" + i + ":1")));
			if (group.get("PROMPT.TEXT:" + i + ":1") != null && !group.get("PROMPT.TEXT:" + i + ":1").isEmpty()) {
				fieldModel.setGroupBy(group.get("PROMPT.TEXT:" + i + ":1"));
			}
			// Vetting values are read at the same multivalue position as the rest of the group.
			fieldModel.setAllowedValues(aaClassDefinition.getSubFieldList("VETTING.TABLE", i));
			versionModel.addField(fieldModel);
		}
		// The model id is the formlet id, not the class id used for the lookup.
		versionModel.setId(oaFormletId);

		return versionModel;
	}

	/**
	 * These are the multivalue fields read together as one group per field definition.
	 */
	private static final  String [] aaClassDefinitionFields = {"FIELD.NAME", "DESCRIPTION","PROMPT.TEXT",
			"TOOL.TIP", "CALCULATION", "AVAILABILITY", "ACTIVITY.ID", "ACTIVITY.FLD",
			"MAX.CHAR", "MIN.CHAR", "DATA.TYPE", "CCY.ACTIVITY", "CCY.ACT.FLD",
			"VETTING.TABLE", "APPL.VET", "APPL.ENRICH.FLD", "DEF.VALUE", "FLD.PROPERTY",
			"MASKING.FMT", "VIRTUAL.TABLE", "SUB.ASSOC.CODE", "REL.DATE.FIELD", "REL.CURRENCY.FIELD",
			"FLD.PRODUCT", "PHYSICAL.POSITION"};
	
	/**
	 * Determine which forms should not be used for processing. Logic is based
	 * one the OA.FORM.CATALOG.DEFAULT.ROLE and DEFAULT.PRIVILEGE.
	 * 
	 * If the accessing party is the FORM OWNER then all is Ok. Otherwise we
	 * check if the accessing party has matching DEFAULT.ROLE; if GET request
	 * then DEFAULT.PRIVILEGE must be SEE, for any other request the
	 * DEFAULT.PRIVILEGE must be INPUT
	 * 
	 * @param formId
	 * @param role
	 * @param method
	 * @param recordHelper
	 * @return
	 */
	private static FormProcess determineFormUsage(String formId, String role, String method, IRecordHelper recordHelper) {
		// process starts true and is only cleared when neither the owner nor any DEFAULT.ROLE
		// entry grants access.
		FormProcess result = new FormProcess();
		
		OFSQueryRequestHelper queryRequest = new OFSQueryRequestHelper();
		queryRequest.setEnquiryId("%AA.DEFINITION.MANAGER");
		queryRequest.addSelection("@ID", "BW", "FORMLET.CLASS-" + formId);
		OFSSecurityContext credentials = OFSSecurityContext.createSecurityContext(null, recordHelper
				.getConnection().getPropertyReader().getProperties());
		queryRequest.setSecurityContext(credentials);
		logger.debug("T24 Request : " + queryRequest.produceOFS());
		String queryResponse = recordHelper.getConnection().sendOFSRequest(queryRequest.produceOFS());
		logger.debug("T24 Response : " + queryResponse);
		OFSQueryResponseParser parser = new OFSQueryResponseParser(queryResponse);
		List<String> lines = parser.parseDataIntoLines();
		// Only the first column of the first result line is used. An empty result means the form
		// is not processed.
		if (lines.isEmpty()) {
			result.process = false;
			return result;
		}
		List<String> cols = OFSQueryResponseParser.getColumnsFromLine(lines.get(0),
				null,
				false,
				false);		
		// Only the prefix length is used to strip it, so the separator character does not matter.
		// For example, "FORMLET.CLASS*CAT1" gives "CAT1".
		String catalogId = cols.get(0).substring("FORMLET.CLASS*".length());
		GenericEntity formCatalog = new GenericEntity("OA.FORM.CATALOG", catalogId, recordHelper);
		String owner = formCatalog.getField("FORM.OWNER:1:1");
		String formDefinitionId = formCatalog.getField("DOMAIN.TYPE:1:1");
		// A form without an owner is treated as owned by "NOROLE". A role with that exact name, in
		// any case, therefore passes as owner.
		if (owner == null || owner.isEmpty()) {
			owner = "NOROLE";
		}
		result.owner = owner;
		result.formDefinitionId = formDefinitionId;
		// owner can just process the form
		if (role.equalsIgnoreCase(owner)) {
			return result;
		}
		
		String[] fields = {"DEFAULT.ROLE", "DEFAULT.PRIVILEGE"};
		List<Map<String, String>> group = formCatalog.getFieldGroupList(fields);
		// Counts the 1-based multivalue position, matching the ":idx:1" keys.
		int idx = 1;
		for (Map<String, String> mv : group) {
			String roleToCheck = mv.get("DEFAULT.ROLE:" + idx + ":1");
			if (role.equalsIgnoreCase(roleToCheck)) {
				String methodToCheck = mv.get("DEFAULT.PRIVILEGE:" + idx + ":1");
				// SEE grants only GET, and INPUT grants only non-GET methods. An entry that does
				// not grant access lets the search continue with later entries.
				if ("see".equalsIgnoreCase(methodToCheck) && "get".equalsIgnoreCase(method)) {
					return result;
				} else 
					if ("input".equalsIgnoreCase(methodToCheck) && !"get".equalsIgnoreCase(method)) {
						return result;
					}
			}
			idx++;
		}
		// This link should not be processed.
		result.process = false;
		return result;

	}

	/**
	 * Parse a string value for an integer
	 * @param in
	 * @return
	 */
	private static int parseValue(String in) {
		// -1 is returned for null or non-integer input.
		int value = -1;
		try {
			value = Integer.parseInt(in);
		} catch (Exception e) {				
		}
		return value;
	}
	
	public static JSONArray getOriginationDefinition(String key, String role, String method) {
		RecordHelper recordHelper = new RecordHelper();
		// Uses a new RecordHelper on each call. On a cache hit it is not used for any lookups.
		ApplicationDefinition applicationDefinition = process(key, recordHelper, role, method);
		if (null == applicationDefinition) {
			return null;
		}
		List<Form> forms = applicationDefinition.getForms();
		JSONArray body = new JSONArray();
		int i = 0;
		for (Form form : forms) {
			JSONObject myForm = new JSONObject();
			JSONArray formlets = new JSONArray();
			for (VersionModel formletModel : form.getFormlets()) {
				JSONObject formlet = new JSONObject();
				JSONArray fields = new JSONArray();
				for (FieldModel fieldModel : formletModel.getFields()) {
					// The JSONObject is built from FieldModel's bean getters.
					JSONObject f = new JSONObject(fieldModel);
					fields.put(f);
				}
				formlet.put("fields", fields);
				formlet.put("key", formletModel.getId());
				formlet.put("displayName", formletModel.getDisplayName());
				formlets.put(formlet);
			}
			myForm.put("formlets", formlets);
			// Titles are read by form index from the list filled once per form.
			myForm.put("title", applicationDefinition.getFormTitles().get(i));
			myForm.put("key", form.getId());
			JSONObject parent = new JSONObject();
			parent.put("form", myForm);
			body.put(parent);
			i++;
		}
		return body;		
	}

	
	/**
	 * Container for the form processing information
	 *
	 */
	public static class FormProcess {
		private String formDefinitionId;
		private boolean process = true;
		private String owner = "";

	}

}
