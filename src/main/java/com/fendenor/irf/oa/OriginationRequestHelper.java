/*
 * Builds OFS request strings for origination records. It makes per-formlet update requests from a
 * JSON array of form, formlet, key and value entries; a new-application request made in two steps;
 * and form submit requests. Only createOriginationRequest talks to the connection, and it does so
 * just for its validate-only step. Every method returns the OFS text and does not send it.
 */
package com.fendenor.irf.oa;

import com.jayway.jsonpath.DocumentContext;
import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.ofs.screen.OFSScreenRequestHelper;
import com.fendenor.irf.ofs.screen.OFSScreenResponseParser;
import com.fendenor.irf.ofs.screen.OFSSecurityContext;
import com.fendenor.irf.ofs.screen.T24Function;
import com.fendenor.irf.services.common.JSONtoOFSHelper;
import com.fendenor.irf.services.common.JSONtoOFSSettings;
import com.fendenor.irf.util.URLHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OriginationRequestHelper {
	
	private static final Logger logger = LoggerFactory.getLogger(OriginationRequestHelper.class);

	/**
	 * Create the OFS request from the json Header, update the Origination
	 * record internally
	 * 
	 * @param request
	 * @param securityContext
	 * @param OAReference
	 * @param role
	 * @return
	 */
	public static List<String> createOFSRequests(JSONArray request, OFSSecurityContext securityContext, String OAReference, String role) {
		// Groups fields by "form_formlet" key; the LinkedHashMap keeps first-seen order, so
		// requests come out in the order each formlet first appears.
		List<String> requests = new ArrayList<String>(); 
		Map<String, List<OAField>> map  = new LinkedHashMap<String, List<OAField>>();
		for (int i = 0; i < request.length(); i++) {
			JSONObject element = request.getJSONObject(i);
			try {
				// An entry without form, formlet, key or value, or whose value is not a String,
				// throws inside the try and is skipped.
				OAField field = new OAField(element.getString("form"), element.getString("formlet"), element.getString("key"), (String)element.get("value")); 
				String mapkey = field.getForm() + "_" + field.getFormlet();
				List<OAField> list = map.get(mapkey);
				if (list == null) {
					list = new ArrayList<OAField>();
				}
				list.add(field);
				map.put(mapkey,  list);
			} catch (Exception e) {
				// The field is missing. 
			}

		}
		for (Iterator<Map.Entry<String,List<OAField>>> it = map.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String,List<OAField>>  entry = it.next();
			// Form and formlet are recovered by splitting the map key on "_", so parts[0] and
			// parts[1] match them only when the form id itself holds no underscore.
			String[] parts = entry.getKey().split("_");
			String versionId = "OA.APP." + parts[1] + "," + "OA.API.UPDATE.1.0.0";
			OFSScreenRequestHelper helper = new OFSScreenRequestHelper(versionId);
			// Example: reference "OA1", form "F1", role "CUST", formlet "FL" gives id
			// "OA1-F1-CUST-1-FL" on version "OA.APP.FL,OA.API.UPDATE.1.0.0".
			String recordId = OAReference + "-" + parts[0] + "-" + role + "-1-" + parts[1];
			helper.setId(recordId);
			for (OAField field : entry.getValue()) {
				helper.addField(field.getName(), field.getValue());
			}
			helper.setSecurityContext(securityContext);
			helper.addField("ACTIVITY", "UPDATE-" + parts[1]);						
			requests.add(helper.produceOFS());					
		}
		return requests;
	}

	/**
	 * Create the OFS request
	 * @param originationHeader
	 * @param credentials
	 * @param props
	 * @return
	 */
	public static List<String> createOFSRequests(OriginationHeader originationHeader, OFSSecurityContext credentials, Map<String, Object> props) {
		String ref = originationHeader.getOriginationId();
		String role = originationHeader.getRole();
		String key1 = (String)props.get("key1");
		// Falls back to key1 only for whichever of reference or role is empty; for example, key1
		// "OA1-F1-CUST-1-FL" yields reference "OA1" and role "CUST".
		if ((ref.isEmpty() || role.isEmpty()) && key1 != null) {
			String[] parts = key1.split("-");
			if (ref.isEmpty())
				ref = parts[0];
			if (role.isEmpty())
				role = parts[2];
		}
		return createOFSRequests(originationHeader.getBody(),credentials, ref, role);
	}


	/**
	 * Create Origination for the given purpose. Two steps a validate restricted
	 * to return a list of fields then a create afterwards.
	 * 
	 * @param purpose
	 * @param credentials
	 * @return
	 */
	public static String createOriginationRequest(String purpose, OFSSecurityContext credentials, AbstractT24Connection connection,JSONtoOFSSettings options, DocumentContext jsonContext) {
		OFSScreenRequestHelper helper = new OFSScreenRequestHelper(getOriginationRequestScreen());
			
		List<String> fieldList=new ArrayList<String>();
		Map<String,ArrayList<String>> uniqueIdList=new HashMap<String,ArrayList<String>>();
		
		helper.addField("ACTIVITY","NEW-APPLICATION");
		// Drops the last "-suffix", so "LOAN-2" becomes "LOAN"; a purpose whose only dash is at
		// index 0 stays as it is.
		if (purpose.lastIndexOf('-') > 0)
			purpose = purpose.substring(0, purpose.lastIndexOf('-'));						
		//Validate the request
		helper.setFunction(T24Function.Input);	
		// The validate-only step is sent so that the response lists the FORM fields; the options
		// passed in are also changed to require field validation.
		helper.setValidateOnly(true);
		helper.addField("PURPOSE", purpose);
		helper.setSecurityContext(credentials);
		if(options.getClientType()!=null&&!options.getClientType().isEmpty())
		helper.setClientType(options.getClientType());
		options.setRequiresFieldValidation(true);
		String validateRequest = helper.produceOFS();						
		String validateResponse=JSONtoOFSHelper.sendRequest(validateRequest, connection, options);	
		OFSScreenResponseParser parser = new OFSScreenResponseParser(validateResponse);
		// If validation fails, both lists stay empty and the create request carries no
		// UNIQUE.IDENTIFIER fields.
		if(parser.getSuccess()){
			Map<String,String> fields=parser.getAllFields();
			fieldList=getFormfields(fields);
			uniqueIdList=getFormUniqueIdList(new JSONObject(jsonContext.jsonString()));
		}
		//Create Application request
		helper= new OFSScreenRequestHelper(getOriginationRequestScreen());
		if(!fieldList.isEmpty()){
			// j counts every form position from 1, including forms that have no id, so each
			// identifier lines up with its FORM slot. For example, forms [A, B, C] with {B: [u1]}
			// give UNIQUE.IDENTIFIER:2=u1. Each use removes the head of that form's list, so a
			// form that repeats takes its ids in order.
			for(int i=0,j=1;i<fieldList.size();i++){
			
				if(uniqueIdList.containsKey(fieldList.get(i))){
					
				
					ArrayList<String> l=uniqueIdList.get(fieldList.get(i));
					String sequenceKey=l.get(0);
					l.remove(0);
					helper.addField("UNIQUE.IDENTIFIER" + ':' + j, sequenceKey);
					uniqueIdList.put(fieldList.get(i), l);
				}
				j++;
			}
		}
		helper.addField("ACTIVITY", "NEW-APPLICATION");
		helper.setFunction(T24Function.Input);
		helper.setSecurityContext(credentials);
		helper.addField("PURPOSE", purpose);
		helper.setSecurityContext(credentials);
		// The validate helper is replaced, and this create request is returned without being sent.
		return helper.produceOFS();
	}
	
	/**
	 * Get the field=UNIQUE.IDENTIFIER: corresponding to the form of the origination 
	 * @param jsonObject
	 * @return
	 */
	private static Map<String,ArrayList<String>> getFormUniqueIdList(JSONObject jsonObject) {
		List<String> uniqueIdList=new ArrayList<String>();
		Map<String,ArrayList<String>> formSequenceList=new HashMap<String,ArrayList<String>>();
		// Expects "body" to be an array of objects; values that are no objects (the fields of an
		// origination instance body) hold no form.
		JSONArray bodyArray=jsonObject.getJSONArray("body");
		for(int i=0;i<bodyArray.length();i++){
			JSONObject  body=bodyArray.getJSONObject(i);
			// Keys are form names that are later matched against pretty-printed FORM values, and
			// each object that has a uniqueIdentifier adds one id to that form's list in body
			// order.
			for(String key:body.keySet()){
				if(body.optJSONObject(key) != null && body.getJSONObject(key).has("uniqueIdentifier")){
					if(formSequenceList.containsKey(key)){	
					ArrayList<String> l=formSequenceList.get(key);
					l.add(body.getJSONObject(key).getString("uniqueIdentifier"));
					formSequenceList.put(key, l);
				}else{
					ArrayList<String> l= new ArrayList<String>();
					l.add(body.getJSONObject(key).getString("uniqueIdentifier"));
					formSequenceList.put(key, l);
					}
			}
			}
		
		}
		return formSequenceList;	
	}

	/**
	 * extract the form fields from the OFS validate response
	 * @param fields
	 * @return
	 */
    private static List<String> getFormfields(Map<String,String> fields)
    {
        List<String> out=new ArrayList<String>();
        String field="FORM";
        // Reads FORM:i:1 and then its sub-values FORM:i:2 and onwards, flattening them in order.
        // Setting the index to 999 stops that loop at the first missing entry, so at most 998
        // values and 998 sub-values per value are read.
        for (int i=1;i<999;i++)
        {
            String pc=fields.get(field+":"+i+":1");
            if (pc==null)
            {
                i=999;
            }
            else
            {
                out.add(URLHelper.prettyPrintT24Field(pc));
                for (int j=2;j<999;j++)
                {
                    String pc1=fields.get(field+":"+i+":"+j);
                    if (pc1==null)
                        j=999;
                    else
                        out.add(URLHelper.prettyPrintT24Field(pc1));
                }
            }
        }
        return out;
    }
	
	/**
	 * Create the form submit OFS request
	 * @param key
	 * @param credentials
	 * @param activity
	 * @param agentAudit
	 * @return
	 */
	public static String createOriginationFormSubmitRequest(String key, OFSSecurityContext credentials, String activity, String agentAudit) {
		// The key passed in becomes the record id, and the activity chooses what the submit does
		// on that record.
		OFSScreenRequestHelper helper = new OFSScreenRequestHelper("OA.APPLICATION.FORM,OA.API.UPDATE.1.0.0");
		helper.addField("ACTIVITY", activity);
		helper.setSecurityContext(credentials);					
		helper.setId(key);
		helper.setAgentAudit(agentAudit);		
		return helper.produceOFS();		
	}
	
	
	/**
	 * The validate and create steps of createOriginationRequest both use this screen.
	 */
	public static String getOriginationRequestScreen() {
		return "OA.APPLICATION,OA.API.UPDATE.1.0.0";
	}


}
