/*
 * Camel processor that reads one evidence or questionnaire record, plus the record of each class
 * instance it lists, and returns them as one JSON document. process first checks the connection
 * and its properties and builds the OFS security context. It then reads the activity record named
 * by the activityApplication and recordid exchange properties and maps its fields through header
 * metadata into the body. Each INSTANCE.KEY is then read from T24 with a See request, converted
 * using the formlet model of the matching CLASS.INSTANCE, and nested in the body. Every failure
 * writes an error response and returns; success goes through createResponse. The connection
 * factory and security filter must be set before process runs.
 */
package com.fendenor.irf.oa;

import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.comms.IT24ConnectionFactory;
import com.fendenor.irf.data.model.DataModel;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.logging.LoggerHelper;
import com.fendenor.irf.model.ModelFactory;
import com.fendenor.irf.ofs.aa.model.GenericEntity;
import com.fendenor.irf.ofs.aa.util.RecordHelper;
import com.fendenor.irf.ofs.screen.OFSScreenRequestHelper;
import com.fendenor.irf.ofs.screen.OFSScreenResponseParser;
import com.fendenor.irf.ofs.screen.OFSSecurityContext;
import com.fendenor.irf.ofs.screen.T24Function;
import com.fendenor.irf.services.common.JSONtoOFSHelper;
import com.fendenor.irf.services.common.JSONtoOFSSettings;
import com.fendenor.irf.util.URLHelper;
import com.fendenor.irf.util.audit.AuditData;
import com.fendenor.irf.util.camel.CamelResponseHelper;
import com.fendenor.irf.util.security.ISecurityFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.json.JSONObject;

public class GenericActivityReadProcessor implements Processor{

	private  IT24ConnectionFactory connectionFactory;
	private ISecurityFilter securityFilter;


	public IT24ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}


	public void setConnectionFactory(IT24ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}


	/**
	 * @return the securityFilter
	 */
	public ISecurityFilter getSecurityFilter() {
		return securityFilter;
	}


	/**
	 * @param securityFilter the securityFilter to set
	 */
	public void setSecurityFilter(ISecurityFilter securityFilter) {
		this.securityFilter = securityFilter;
	}

	private static final Logger logger = LoggerFactory.getLogger(GenericActivityReadProcessor.class);

	@Override
	public void process(Exchange exchange) throws Exception {
		// Continues the audit object already on the exchange if there is one, or else starts a new
		// one; either way REQUEST_BEGIN is recorded first.
		AuditData audit =  (exchange.getProperty("t24AuditObject", AuditData.class) != null) 
				? exchange.getProperty("t24AuditObject", AuditData.class).triggerAuditEvent(AuditData.AuditEvent.REQUEST_BEGIN)  : new AuditData().triggerAuditEvent(AuditData.AuditEvent.REQUEST_BEGIN);
				// code stays 200 on the path that reaches createResponse, because every error path
				// returns through CamelResponseHelper instead.
				int code = 200;

				JSONObject body = new JSONObject();
				JSONObject error = new JSONObject();
				JSONObject header = new JSONObject();

				AbstractT24Connection connection = connectionFactory.createConnection();

				if(connection ==null){
					logger.error(1003, "TGVCP-015");
					CamelResponseHelper.createVersionErrorResponse(exchange, 500, "TGVCP-015", "Connection configuration is not set properly",audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END), "SYSTEM");
					return;
				}

				Properties properties = connection.getPropertyReader().getProperties();

				// A null or empty property set stops the request with a 500.
				if (!((properties != null) && (!properties.isEmpty()))) {
					logger.error(1002, "TGVCP-014");
					CamelResponseHelper.createVersionErrorResponse(exchange, 500, "TGVCP-014", "Security Context configuration is not set properly",audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END), "SYSTEM");
					return;
				}            
				JSONtoOFSSettings options = JSONtoOFSHelper.createSettings(exchange);
				OFSSecurityContext sc = OFSSecurityContext.createSecurityContext(exchange.getIn(),properties, securityFilter, options.isIgnoreReplace());
				options.setMultiQueueRequest(sc.isMultiQueueRequest());

				RecordHelper recordHelper = new RecordHelper(); 
				String activityApplication = exchange.getProperty("activityApplication", String.class);
				 
				// Any application other than NA.QUESTIONNAIRE, compared ignoring case, is treated
				// as evidence.
				String prefix = "EV*";
				
				if (activityApplication.equalsIgnoreCase("NA.QUESTIONNAIRE")){
					prefix = "NA*";
				}
				
				String recordId = (String) exchange.getProperty("recordid");

				GenericEntity record = new GenericEntity(activityApplication, recordId, recordHelper);

				// An empty field map is taken as record not found and reported as 400 TGVCP-007.
				if (record.getField().isEmpty()) {
					logger.error(5002, "BUSINESS");
					CamelResponseHelper.createVersionErrorResponse(exchange, 400, "TGVCP-007", "Record not Found",audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END), "BUSINESS");
					return;
				}

				VersionModel headerVersionModel = null;
				JSONObject headerBody = new JSONObject();
				// This parser is built on an empty response and serves only to place the record's
				// fields into the data model.
				OFSScreenResponseParser responseParser = new OFSScreenResponseParser("");
				DataModel model = new DataModel();
				Map<String, String> fieldsData = record.getField();
				
				if(prefix.equalsIgnoreCase("EV*")){
				headerVersionModel=ModelFactory.getInstance().createEvidenceMetaData(activityApplication);
				}
				
				  
				if(prefix.equalsIgnoreCase("NA*")){
					headerVersionModel=ModelFactory.getInstance().createQuestionnaireMetaData(activityApplication);
				}
				
				// Each key is split on ":". For example, "NAME:2:1" looks up metadata under
				// "NAME", while all three parts tell insertIntoDataModel where the value goes.
				// Fields with no metadata entry are skipped.
				for(String field : fieldsData.keySet()) {
					String[] parts = field.split(":");
					String rawFieldName = parts[0];
					String data = fieldsData.get(field);
					FieldModel fieldModel = (FieldModel) headerVersionModel.fetchMap().get(rawFieldName);
					if(fieldModel != null){
						responseParser.insertIntoDataModel(model, fieldModel, parts, data);
					}
				}
				body = model.toJSONObject(headerBody);

				// The two lists are read in step: the i-th class id describes the i-th instance
				// key, so classIds needs at least as many entries as instanceIds.
				List<String> instanceIds = record.getFieldList("INSTANCE.KEY");
				List<String> classIds = record.getFieldList("CLASS.INSTANCE");

				int i = 0;
				for (String instanceId : instanceIds){

					// the instance key holds the application as first and the record id as third space-separated part
					String[] parts = instanceId.split(" "); 

					// The key must have at least three parts; in "A B C" the middle part B is not
					// used.
					OFSScreenRequestHelper helper = new OFSScreenRequestHelper(parts[0]);
					helper.setId(parts[2]);
					helper.setFunction(T24Function.See);
					helper.setSecurityContext(sc);

					
					// The client type is set only when the settings carry a non-empty one, while
					// field validation is always copied.
					if(options.getClientType()!=null && !options.getClientType().isEmpty()){
						helper.setClientType(options.getClientType());
					}
						helper.setRequiresFieldValidation(options.getRequiresFieldValidation());

					String request = helper.produceOFS();

					// Each loop pass closes the request phase and opens the T24 phase on the
					// audit; T24_END and RESPONSE_BEGIN follow once the reply arrives.
					audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END).triggerAuditEvent(AuditData.AuditEvent.T24_BEGIN);
					logger.debug("T24 Request: " + LoggerHelper.format(request));
					String response = JSONtoOFSHelper.sendRequest(request, connection,options);
					logger.debug("T24 Response: " + response);
					audit.triggerAuditEvent(AuditData.AuditEvent.T24_END).triggerAuditEvent(AuditData.AuditEvent.RESPONSE_BEGIN);

					OFSScreenResponseParser parser = new OFSScreenResponseParser(response);
					if (parser.getSuccess()) {

						// The formlet model for this instance's class decides which fields of the
						// reply are turned into JSON.
						VersionModel vm = OriginationInspector.createFormletVersionModel(recordHelper, classIds.get(i),classIds.get(i),prefix);
						List<FieldModel> fields = vm.getFields();
						
						VersionModel toUse = new VersionModel();
						// OVERRIDE, CO.CODE and INPUTTER are left out of the model, so they never
						// appear in the nested body.
						String[] fieldsToRemove = {"OVERRIDE","CO.CODE","INPUTTER"};
						List<String> badFields = new ArrayList<String>(Arrays.asList(fieldsToRemove));
						for (FieldModel field : fields){
							if (!badFields.contains(field.getRawFieldName())){
								toUse.addField(field);								
							}
						}

						JSONObject jsonResponse = parser.toJSON(audit,toUse);
						if (jsonResponse.has("body")) {
							JSONObject respBody = jsonResponse.getJSONObject("body");
							// The instance body is stored under the pretty-printed class id; if
							// two instances share a class id, the later put replaces the earlier
							// one.
							body.put(URLHelper.prettyPrintT24Field(classIds.get(i)), respBody);
						}
						audit.triggerAuditEvent(AuditData.AuditEvent.RESPONSE_END);
					} else {
						// A failed read of any instance ends the whole request with 400 TGVCP-010,
						// and bodies already gathered are not sent.
						logger.error(3005, "BUSINESS");
						CamelResponseHelper.createVersionErrorResponse(exchange, 400, "TGVCP-010", "unable to read the specified resource",audit.triggerAuditEvent(AuditData.AuditEvent.RESPONSE_END), "BUSINESS");
						return;
					}
					// Advances the index into classIds in step with the loop over instanceIds.
					i++;
				}

				header.put("audit", audit.toJSON());

				header.put("id", recordId);
				// The audit is put back on the exchange so that later steps continue the same
				// record.
				exchange.setProperty("t24AuditObject", audit);
				createResponse(exchange,body,header,error,code);
	}

	/**
	 * Wraps body and header in one response object. Below 400 the header status is success and the
	 * body is always included. Otherwise the status is failed, an error of type BUSINESS is added,
	 * and the body is included only when it has entries. Content type and HTTP code are set on the
	 * out message; a failed Jackson conversion is only logged and leaves the body unset.
	 */
	private static void createResponse(Exchange exchange, JSONObject body, JSONObject header, JSONObject error,
			int code) {
		JSONObject response = new JSONObject();
		if (code < 400) {
			header.put("status", "success");
			response.put("body", body);
		}            
		else    {
			header.put("status", "failed");

			error.put("type", "BUSINESS");
			response.put("error", error);
			if(body.length()>0)
				response.put("body", body);            
		}
		response.put("header", header);
		exchange.getOut().setHeader("Content-Type", "application/json");
		exchange.getOut().setHeader("CamelHttpResponseCode", code);
		try {
			exchange.getOut().setBody(JSONHelper.convertToJackson(response));
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
	}  
}
