/*
 * Turns HTTP requests carried on a Camel Exchange into OFS requests for T24 origination records
 * (OA.APPLICATION and OA.APPLICATION.FORM) and builds the JSON replies. The creation flow submits
 * an origination header request and, only if it succeeds, bulk item requests; the update flow
 * sends only the item requests. The purpose API reads instances with See requests on GET, and on
 * other methods it updates each formlet instance with its own request and can then submit whole
 * forms. Exchange properties are the shared state: recordid, originationDefinitionId and role are
 * read from them, and key entries and formRoleList are written into them before item requests are
 * built.
 */
package com.fendenor.irf.oa;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.logging.LoggerHelper;
import com.fendenor.irf.model.RequestContext;
import com.fendenor.irf.ofs.aa.model.GenericEntity;
import com.fendenor.irf.ofs.aa.util.RecordHelper;
import com.fendenor.irf.ofs.screen.OFSScreenRequestHelper;
import com.fendenor.irf.ofs.screen.OFSScreenResponseParser;
import com.fendenor.irf.ofs.screen.OFSSecurityContext;
import com.fendenor.irf.ofs.screen.T24Function;
import com.fendenor.irf.services.common.JSONtoOFSHelper;
import com.fendenor.irf.services.common.JSONtoOFSSettings;
import com.fendenor.irf.services.common.JSONtoOFSTransformer;
import com.fendenor.irf.util.URLHelper;
import com.fendenor.irf.util.audit.AuditData;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.camel.Exchange;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static handlers, and the private constructor keeps the class from being instantiated; each
 * handler writes its result into the given Exchange rather than returning it.
 */
public class OriginationHelper {

    private OriginationHelper() {
    }

    private static final Logger logger = LoggerFactory.getLogger(OriginationHelper.class);

    /**
     * Answers with a JSON array whose first element is the header response, followed by one
     * element per item response when the header succeeds. Item requests are built from the
     * origination header plus the formReference values that the header response returns, so the
     * two requests must run in this order.
     */
    public static void handleOriginationCreation(Exchange exchange, AbstractT24Connection connection, JSONtoOFSSettings options, AuditData audit,
                                                 RequestContext requestContext, OFSSecurityContext credentials) throws JsonProcessingException, IOException {

        // Extract the JSON
        DocumentContext jsonContext = JSONtoOFSHelper.createDocumentContext(exchange);

        // Create a container for the responses
        List<JSONObject> responses = new ArrayList<JSONObject>();

        // Calculate the header
        OriginationHeader originationHeader = new OriginationHeader(jsonContext);

        // Create the origination request
        String request = OriginationRequestHelper.createOriginationRequest(originationHeader.getOriginationDefinitionId(), credentials, connection,
                options, jsonContext);

        // Submit to T24 and process the result into JSON
        exchange.setProperty("responseScreen", OriginationRequestHelper.getOriginationRequestScreen());

        // Hard coded, field validation required
        options.setRequiresFieldValidation(true);

        // The options object was switched to field validation just above, and the same object is
        // later passed to handleBulkRequests, so the item requests run with that setting as well.
        JSONObject json = JSONtoOFSHelper.handleSingleRequest(request, exchange, audit, connection, options, requestContext);

        // add the json to the responses
        responses.add(json);

        // This list will hold the item requests
        List<String> requests;

        Map<String, Object> props = exchange.getProperties();

        // Determine whether to continue with items, depending on the response to the header
        boolean proceed = false;
        // Any missing level (null json, no header, no status) or a status other than "success"
        // leaves proceed false, so the reply then holds only the header response and no item
        // request is sent.
        if (json != null && json.has("header") && json.getJSONObject("header").has("status") && json.getJSONObject("header").getString("status")
                .equalsIgnoreCase("success")) {
            proceed = true;

            // add the property that contains the returned formReference
            if (json.has("body") && json.getJSONObject("body").has("domains")) {

                JSONArray domains = json.getJSONObject("body").getJSONArray("domains");

                // Index starts with 1
                int keyIdx = 1;
                // keyIdx is not reset between domains, so numbering runs across all purposes in
                // order: two domains with two and one purposes give key1, key2 and key3.
                for (int idx = 0; idx < domains.length(); idx++) {
                    JSONObject domain = domains.getJSONObject(idx);

                    JSONArray formReferences = domain.getJSONArray("purposes");
                    for (int jdx = 0; jdx < formReferences.length(); jdx++) {
                        JSONObject formReference = formReferences.getJSONObject(jdx);
                        // Written into the map from exchange.getProperties(), the same map later
                        // handed to createOFSRequests, which is how the returned form references
                        // reach the item requests.
                        props.put("key" + keyIdx, formReference.getString("formReference"));
                        keyIdx++;
                    }
                }
            }
        }

        if (proceed) {

            // Determine the item requests
            requests = OriginationRequestHelper.createOFSRequests(originationHeader, credentials, props);

            // Determine the properties to be used for T24 connections
            Properties properties = connection.getPropertyReader().getProperties();

            // Submit and process these requests
            List<JSONObject> itemResponses = JSONtoOFSHelper.handleBulkRequests(requests, exchange, connection, properties, audit, options,
                    requestContext, true);

            // Item responses follow the header response, keeping the header at index 0 of the
            // reply array.
            responses.addAll(itemResponses);

        }

        CamelResponseHelper.createResponseFromBodyAndAudit(new JSONArray(responses), audit, exchange);
    }

    /**
     * Same item path as creation but with no header request, so item requests rely only on
     * properties already on the exchange; nothing is written into props here before
     * createOFSRequests reads them.
     */
    public static void handleOriginationUpdate(Exchange exchange, AbstractT24Connection connection, JSONtoOFSSettings options, AuditData audit,
                                               RequestContext requestContext, OFSSecurityContext credentials) throws JsonProcessingException, IOException {

        // Extract the JSON
        DocumentContext jsonContext = JSONtoOFSHelper.createDocumentContext(exchange);

        // Create a container for the responses
        List<JSONObject> responses = new ArrayList<JSONObject>();

        // Calculate the header
        OriginationHeader originationHeader = new OriginationHeader(jsonContext);

        // We will not be processing the header update

        // This list will hold the item requests
        List<String> requests;

        Map<String, Object> props = exchange.getProperties();

        // Determine the item requests
        requests = OriginationRequestHelper.createOFSRequests(originationHeader, credentials, props);

        // Determine the properties to be used for T24 connections
        Properties properties = connection.getPropertyReader().getProperties();

        // Submit and process these requests
        List<JSONObject> itemResponses = JSONtoOFSHelper.handleBulkRequests(requests, exchange, connection, properties, audit, options, requestContext,
                true);

        responses.addAll(itemResponses);

        CamelResponseHelper.createResponseFromBodyAndAudit(new JSONArray(responses), audit, exchange);
    }

    /**
     * The target, role and method message headers select the origination definition;
     * OriginationInspector returns null when nothing matches.
     */
    public static void handleOriginationMetaData(Exchange exchange, AuditData audit) throws JsonProcessingException, IOException {

        String target = (String) exchange.getIn().getHeader("target");
        String role = (String) exchange.getIn().getHeader("role");
        String method = (String) exchange.getIn().getHeader("method");

        // Return business error if nothing is found
        JSONArray body = OriginationInspector.getOriginationDefinition(target, role, method);

        // A missing definition becomes a 404 business error whose payload is an empty JSON object.
        if (body == null) {
            JSONObject json = new JSONObject();
            CamelResponseHelper.createBusinessErrorResponse(exchange, "Business Error", 404, json, audit);
        } else {
            CamelResponseHelper.createResponseFromBodyAndAudit(body, audit, exchange);
        }
    }

    public static void handleSubmitForm(Exchange exchange, AbstractT24Connection connection, JSONtoOFSSettings options, RequestContext requestContext,
                                        OFSSecurityContext credentials) {

    }

    /**
     * Reads the recordid property, lists the FORM.REFERENCE values of that OA.APPLICATION record
     * and resolves their formlet instances. The reply has an empty body array and a header holding
     * only the record id, with code 200.
     */
    public static void handleGetInstance(Exchange exchange, AbstractT24Connection connection, JSONtoOFSSettings options, RequestContext requestContext,
                                         OFSSecurityContext credentials) {

        JSONArray body = new JSONArray();
        JSONObject header = new JSONObject();

        RecordHelper recordHelper = new RecordHelper();
        String recordId = (String) exchange.getProperty("recordid");
        GenericEntity oaApplication = new GenericEntity("OA.APPLICATION", recordId, recordHelper);
        List<String> formIds = oaApplication.getFieldList("FORM.REFERENCE");

        // determineFormletIds also stores formRoleList in the exchange properties as a side
        // effect.
        determineFormletIds(formIds, recordHelper, exchange.getProperties());

        header.put("id", recordId);

        OriginationHelper.createResponse(exchange, body, header, 200);
    }

    /**
     * Minimal envelope with only header and body, and no status or error fields; the 5-argument
     * overload below builds the fuller form.
     */
    private static void createResponse(Exchange exchange, JSONArray body, JSONObject header, int code) {
        JSONObject response = new JSONObject();
        response.put("header", header);
        response.put("body", body);
        exchange.getOut().setHeader("CamelHttpResponseCode", code);
        try {
            exchange.getOut().setBody(JSONHelper.convertToJackson(response));
        } catch (IOException ex) {
        }
    }

    /**
     * GET goes to handleInstanceRead. POST first creates the origination and takes its id from the
     * reply, while other methods take the id from the recordid property. Each element of the
     * request body array then has its matching forms' instances updated one request at a time,
     * then forms marked with action "submit" are submitted. Any failed instance update or submit
     * sets the code to 400, but processing carries on, so the reply can hold both successes and
     * errorDetails.
     */
    public static void handlePurposeAPI(Exchange exchange, AbstractT24Connection connection, JSONtoOFSSettings options, AuditData audit,
                                        RequestContext requestContext, OFSSecurityContext credentials) throws JsonProcessingException, IOException {


        // The comparison ignores case, so "GET" and "get" both take the read path, and nothing
        // below runs for them.
        if ("get".equalsIgnoreCase(options.getHttpMethod())) {
            handleInstanceRead(exchange, connection, options, audit, requestContext, credentials);
            return;
        }


        DocumentContext jsonContext = JSONtoOFSHelper.createDocumentContext(exchange);
        JSONArray bodyArry = new JSONArray();
        JSONObject error = new JSONObject();
        JSONObject header = new JSONObject();

        // For a post request, create the origination first
        String recordId = "";
        List<String> formIds = new ArrayList<String>();
        Map<String, String> sequenceRef = new HashMap<>();
        RecordHelper recordHelper = new RecordHelper();
        Map<String, Object> exchangeProperties = exchange.getProperties();
        int code = 200;
        // POST creates the origination from the originationDefinitionId exchange property; any
        // other method skips creation and uses the recordid property as the record id.
        if ("post".equalsIgnoreCase(options.getHttpMethod())) {
            String request = OriginationRequestHelper.createOriginationRequest((String) exchange.getProperty("originationDefinitionId"), credentials,
                    connection, options, jsonContext);
            // submit to T24 and process the JSON
            logger.debug("T24 Request : " + request);
            exchange.setProperty("responseScreen", OriginationRequestHelper.getOriginationRequestScreen());
            // Hard coded, field validation required
            options.setRequiresFieldValidation(true);

            JSONObject json = JSONtoOFSHelper.handleSingleRequest(request, exchange, audit, connection, options, requestContext);
            logger.debug("JSON Response : " + json.toString());

            boolean success = JSONtoOFSHelper.determineSuccess(json);

            // A failed creation ends the call with a 400 business error built from the T24 reply,
            // before any instance or form is touched.
            if (!success) {
                logger.error(7002, "BUSINESS");
                CamelResponseHelper.createBusinessErrorResponse(exchange, "Business Error", 400, json, audit);
                return;
            }

            // The id T24 assigned to the new origination becomes the record id for every later
            // lookup and for the reply header.
            recordId = json.getJSONObject("header").getString("id");
        } else {
            // For all put request get record id from recordid exchange property
            recordId = (String) exchange.getProperty("recordid");
        }

        // process header for bulk record update
        JSONObject requestObject = new JSONObject(jsonContext.jsonString());
        // The request must carry "body" as a JSON array, and each element is handled on its own in
        // the loop below.
        JSONArray bodyArray = requestObject.getJSONArray("body");

        // loop with the generated applications
        for (int i = 0; i < bodyArray.length(); i++) {
            JSONObject body = new JSONObject();
            JSONObject oaRequestBody = new JSONObject();
            // Each element is wrapped as {"body": element} so that createBulkRequests and
            // formsToBeProcessed see the same shape as a single-body request.
            oaRequestBody.put("body", bodyArray.getJSONObject(i));

            DocumentContext requestJsonContext = JsonPath.parse(oaRequestBody.toString());

            // The application record is read again for every element, so form references, forms
            // and the sequence map are taken fresh on each pass.
            GenericEntity oaApplication = new GenericEntity("OA.APPLICATION", recordId, recordHelper);

            // Gives the list of all forms available in the generated application
            formIds = oaApplication.getFieldList("FORM.REFERENCE");

            List<String> actualForm = oaApplication.getFieldList("FORM");

            //unique identifier and form reference map
            sequenceRef = oaApplication.getSequenceMapList();

            // Narrows formIds to the form references whose uniqueIdentifier in this element
            // matches the application's sequence map, which means forms absent from the element
            // are neither updated nor submitted.
            formIds = formsToBeProcessed(sequenceRef, actualForm, new JSONObject(requestJsonContext.jsonString()));

            // An element with no matching forms adds nothing to the reply body.
            if (!formIds.isEmpty()) {
                // Determine the instance keys and roles
                Map<String, Object> myMap = determineFormletIds(formIds, recordHelper, exchangeProperties);

                // instance id to key map
                Map<String, String> reverseMap = new HashMap<String, String>();
                // myMap maps "key-…" names to instance ids, so this inverse lets a request keyed
                // by instance id be traced back to its form and formlet path.
                for (Map.Entry<String, Object> entry : myMap.entrySet()) {
                    reverseMap.put((String) entry.getValue(), entry.getKey());
                }

                // sequenceRef map having uniqueId
                Map<String, String> reverseSequenceMap = new HashMap<String, String>();
                for (Map.Entry<String, String> entry : sequenceRef.entrySet()) {

                    // Builds the lookup key that line 335 rebuilds from the instance path. The
                    // sequence reference is split on "-" and needs at least five parts. For a
                    // value "A-B-C-D-E" the key is prettyPrintT24Field("E") + "_" +
                    // prettyPrintT24Field("D"), mapped back to the unique identifier.
                    String id = URLHelper.prettyPrintT24Field(entry.getValue().split("-")[4]) + "_" + URLHelper.prettyPrintT24Field(entry.getValue().split("-")[3]);
                    reverseSequenceMap.put(id, entry.getKey());
                }

                // The key-* entries are added to the exchange properties that are passed to
                // createBulkRequests below, together with the formRoleList entry stored by
                // determineFormletIds.
                exchangeProperties.putAll(myMap);

                // Determine the item requests
                Map<String, String> requests = JSONtoOFSTransformer
                        .createBulkRequests(options, requestJsonContext, JSONtoOFSHelper.createPathParamMap(exchange),
                                exchange.getIn().getHeader("CamelHttpQuery", String.class), exchangeProperties, credentials);


                String applicationDefinitionId = (String) exchange.getProperties().get("originationDefinitionId");
                String role = (String) exchange.getProperties().get("role");

                Map<String, JSONObject> responseForms = new HashMap<>();
                JSONArray errorResponseForms = new JSONArray();

                // Gives the version model for each formlet and the Form objects, including owners,
                // used when submitting.
                ApplicationDefinition applicationDefinition = OriginationInspector.process(applicationDefinitionId, recordHelper, role, options.getHttpMethod());

                for (Map.Entry<String, String> entry : requests.entrySet()) {
                    String request = entry.getValue();

                    // Requests with a null key are skipped entirely, so they are neither sent nor
                    // reported.
                    if (entry.getKey() != null) {
                        String[] idParts = entry.getKey().split("-");

                        // Identify and add activity for the request
                        String activity = "UPDATE-" + idParts[idParts.length - 1];
                        // The last dash part of the key names the formlet activity: a key
                        // "P-Q-R-S-T" adds ACTIVITY:1:1=UPDATE-T, and "T" also selects the version
                        // model used to parse the reply.
                        request = request + ",ACTIVITY:1:1=" + activity;
                        VersionModel responseModel = applicationDefinition.getVersionModels().get(idParts[idParts.length - 1]);

                        // Submit and process the request
                        logger.debug("T24 Request: " + LoggerHelper.format(request));
                        JSONObject json = JSONtoOFSHelper.handleSingleRequest(request, exchange, audit, connection, options, requestContext, responseModel);
                        logger.debug("JSON Response : " + json.toString());
                        boolean success = JSONtoOFSHelper.determineSuccess(json);

                        // Prepare the body for the form item response
                        String path = reverseMap.get(entry.getKey());
                        // The request key must be one of the instance ids from
                        // determineFormletIds, or path is null here. For path "key-Form.A.B.C" the
                        // parts give formId "Form" once the "key-" prefix is dropped, formletId
                        // "C", and mapper "Form_B", which matches the key built in
                        // reverseSequenceMap.
                        String[] pathParts = path.split("\\.");
                        String formId = pathParts[0].substring(4);
                        String formletId = pathParts[3];
                        String mapper = formId + "_" + pathParts[2];
                        String uniqueId = reverseSequenceMap.get(mapper);

                        // Formlets of the same form share one response object, so successes from
                        // several instances collect under one formId key.
                        JSONObject formResponse = responseForms.get(formId);

                        // check if already formId key is there or not
                        if (formResponse == null) {
                            formResponse = new JSONObject();
                        }

                        JSONObject item = new JSONObject();
                        // On success the T24 body plus its transactionStatus is stored under the
                        // formlet id, and the form's uniqueIdentifier is set as well; uniqueId is
                        // null if no sequence entry matched.
                        if (success) {
                            item = json.getJSONObject("body");
                            item.put("transactionStatus", json.getJSONObject("header").getString("transactionStatus"));
                            formResponse.put(formletId, item);
                            formResponse.put("uniqueIdentifier", uniqueId);
                            responseForms.put(formId, formResponse);
                        } else {
                            // make code as 400 no matter error is found for single formlet instance
                            code = 400;
                            item = constructErrorObject(json, formId, formletId);
                            errorResponseForms.put(item);
                        }

                    }// end of if
                } //end of for

                // Process the forms to be submitted
                for (String formId : formIds) {
                    // Convert the form name to its JSON key
                    String[] parts = formId.split("-");
                    // The last dash part of the form reference, pretty-printed, is the JSON key
                    // looked up in the request body for a form-level "action".
                    String actionKey = URLHelper.prettyPrintT24Field(parts[parts.length - 1]);

                    // prepare the request for the submit action
                    JSONObject main = new JSONObject(requestJsonContext.jsonString());
                    JSONObject requestBody = main.getJSONObject("body");
                    if (requestBody.has(actionKey)) {
                        JSONObject formObject = requestBody.getJSONObject(actionKey);
                        if (formObject.has("action")) {
                            String action = formObject.getString("action");
                            // Only an action equal to "submit", ignoring case, triggers a submit
                            // request; any other value or a missing action leaves the form as
                            // already updated.
                            if ("submit".equalsIgnoreCase(action)) {
                                String activity = "SUBMIT-FORM";
                                // The second dash part of the reference is taken as the form
                                // definition id in the application definition.
                                String actualFormId = parts[1];

                                Form myForm = applicationDefinition.getForm(actualFormId);

                                // An owner other than empty or "norole" is appended to the
                                // activity, so owner "X" gives "SUBMIT-FORM*X".
                                if (myForm != null && !myForm.getOwner().isEmpty() && !myForm.getOwner().equalsIgnoreCase("norole")) {
                                    activity = activity + "*" + myForm.getOwner();
                                }
                                String submitRequest = OriginationRequestHelper
                                        .createOriginationFormSubmitRequest(formId, credentials, activity, options.getAgentAudit());

                                logger.debug("T24 Request : " + submitRequest);
                                JSONObject submitResponse = JSONtoOFSHelper.handleSingleRequest(submitRequest, exchange, audit, connection, options,
                                        requestContext);
                                logger.debug("JSON Response : " + submitResponse.toString());
                                // A submitted form is always given an entry in responseForms, even
                                // if none of its formlets were updated in this element.
                                JSONObject formResponse = responseForms.get(actionKey);

                                if (formResponse == null) {
                                    formResponse = new JSONObject();
                                    responseForms.put(actionKey, formResponse);
                                }

                                boolean success = JSONtoOFSHelper.determineSuccess(submitResponse);

                                if (!success) {
                                    code = 400;
                                    submitResponse.getJSONObject("header").put("id", formId);

                                    // Precedence for the message: default text, then the first
                                    // field error's t24-field-error-1, then the first errorDetails
                                    // message, which wins if both are present.
                                    String errortxt = "Unable to submit form";
                                    if (submitResponse.has("body")) {
                                        if (submitResponse.getJSONObject("body").has("t24-field-errors")) {
                                            errortxt = submitResponse.getJSONObject("body").getJSONArray("t24-field-errors").getJSONObject(0)
                                                    .getString("t24-field-error-1");
                                        }
                                    }
                                    if (submitResponse.has("error") && submitResponse.getJSONObject("error").has("errorDetails")) {
                                        errortxt = submitResponse.getJSONObject("error").getJSONArray("errorDetails").getJSONObject(0)
                                                .getString("message");
                                    }

                                    formResponse.put("action", errortxt);
                                } else {
                                    // The activity and transactionStatus are recorded only when
                                    // the form was found and its owner is empty or equals the
                                    // caller's role; otherwise a successful submit leaves the form
                                    // entry unchanged.
                                    if (myForm != null && (myForm.getOwner().isEmpty() || myForm.getOwner().equalsIgnoreCase(role))) {
                                        formResponse.put("action", activity);
                                        formResponse.put("transactionStatus",
                                                submitResponse.getJSONObject("header").getString("transactionStatus"));
                                    }
                                }

                            }
                        }
                    }
                }

                // Construct output body
                for (Map.Entry<String, JSONObject> entry : responseForms.entrySet()) {
                    // One body object per request element, keyed by form name; it is added to the
                    // reply array only if it has at least one form.
                    body.put(entry.getKey(), entry.getValue());
                }

                if (errorResponseForms.length() > 0) {
                    error.put("errorDetails", errorResponseForms);
                }

                if (body.length() > 0) {
                    bodyArry.put(body);
                }

            }// end of if

        }

        // The header id comes from the POST creation reply or from the recordid property,
        // depending on the branch taken above.
        header.put("id", recordId);

        header.put("audit", audit.toJSON());
        // The audit object is also left on the exchange under t24AuditObject alongside its JSON
        // copy in the header.
        exchange.setProperty("t24AuditObject", audit);
        OriginationHelper.createResponse(exchange, bodyArry, header, error, code);
    }


    /**
     * Returns form references in the order of the application's FORM list, each at most once. A
     * form is kept only when the request body has its pretty-printed name, that entry has a
     * uniqueIdentifier, the sequence map knows that identifier, and the fifth dash part of the
     * mapped reference pretty-prints to the same name.
     */
    private static List<String> formsToBeProcessed(Map<String, String> sequenceRef, List<String> actualForm, JSONObject jsonObject) {
        List<String> actualformIds = new ArrayList<>();

        for (String form : actualForm) {
            String form1 = URLHelper.prettyPrintT24Field(form);
            if (jsonObject.getJSONObject("body").has(form1)) {
                if (jsonObject.getJSONObject("body").getJSONObject(form1).has("uniqueIdentifier")) {
                    String id = jsonObject.getJSONObject("body").getJSONObject(form1).getString("uniqueIdentifier");

                    if (sequenceRef.containsKey(id)) {
                        // The mapped reference must have at least five dash parts; for "A-B-C-D-E"
                        // the form name in the request must equal prettyPrintT24Field("E"),
                        // ignoring case.
                        if (form1.equalsIgnoreCase(URLHelper.prettyPrintT24Field(sequenceRef.get(id).toString().split("-")[4]))) {
                            // Guards against two FORM entries that resolve to the same reference
                            // producing duplicate updates or submits.
                            if (!actualformIds.contains(sequenceRef.get(id).toString())) {
                                actualformIds.add(sequenceRef.get(id).toString());
                            }
                        }
                    }
                }
            }
        }

        return actualformIds;
    }

    /**
     * Builds one error detail for a failed formlet update: a fixed message for null input, a
     * field-level entry from the reply body, or the first errorDetails entry of the reply. A reply
     * with neither body nor error yields an empty object.
     */
    private static JSONObject constructErrorObject(JSONObject json, String formId, String formletId) {

        JSONObject item = new JSONObject();

        if (json == null) {
            item = new JSONObject();
            item.put("message", "Illegal arguments");
            item.put("code", "OH-001");
        } else if (json.has("body")) {
            Map<String, Object> map = json.getJSONObject("body").toMap();
            for (String key : map.keySet()) {
                // fieldName is prefixed with formId and formletId, so key "X" in form "F", formlet
                // "L" gives "F.L.X".
                item.put("fieldName", formId + "." + formletId + "." + key);
                item.put("message", map.get(key));
                item.put("code", "OH-001");
            }
        } else if (json.has("error")) {
            item = json.getJSONObject("error").getJSONArray("errorDetails").getJSONObject(0);
        }

        return item;
    }

    /**
     * For each form reference, loads its OA.APPLICATION.FORM record and returns a map from
     * "key-Form.A.B.C" to instance id, where Form is the pretty-printed definition id. It also
     * stores formRoleList, a map from form to role and key part, in the exchange properties. Later
     * forms or instances that produce the same key overwrite earlier ones.
     */
    private static Map<String, Object> determineFormletIds(List<String> formIds, RecordHelper recordHelper,
                                                           Map<String, Object> exchangeProperties) {

        Map<String, Object> myMap = new HashMap<String, Object>();
        Map<String, Object> roleMapList = new HashMap<String, Object>();

        for (String formId : formIds) {
            GenericEntity oaApplicationForm = new GenericEntity("OA.APPLICATION.FORM", formId, recordHelper);

            // The form record key needs at least four dash parts; a key such as "W-X--Z" has an
            // empty third part, which is stored as the role "norole".
            String formRole = oaApplicationForm.getKey().split("-")[2];

            if (formRole.isEmpty()) {
                formRole = "norole";
            }

            List<String> instanceIds = oaApplicationForm.getFieldList("INSTANCE.KEY");
            String actualFormId = oaApplicationForm.getField("DEFINITION:1:1");
            // formRoleList value example: role "norole" and fourth key part "Z" give "norole_Z"
            // under the pretty-printed form definition id.
            roleMapList.put(URLHelper.prettyPrintT24Field(actualFormId), formRole + "_" + oaApplicationForm.getKey().split("-")[3]);
            for (int i = 0; i < instanceIds.size(); i++) {
                String[] tmp = instanceIds.get(i).split(" ");
                // Each INSTANCE.KEY needs at least three space-separated tokens, and its third
                // token at least five dash parts; for third token "P-Q-R-S-T" the key ends
                // ".R.S.T" after pretty-printing.
                String[] tmp2 = tmp[2].split("-");

                // Key is built from the form and the instance id parts
                String key;
                key = URLHelper.prettyPrintT24Field(actualFormId) + "." + URLHelper.prettyPrintT24Field(tmp2[2]) + "."
                        + URLHelper.prettyPrintT24Field(tmp2[3]) + "." + URLHelper.prettyPrintT24Field(tmp2[4]);
                // The "key-" prefix is what handlePurposeAPI strips with substring(4) when turning
                // a key back into a form id.
                myMap.put("key-" + key, tmp[2]);

            }
        }

        // Replaces any formRoleList already on the exchange with the roles of this call's forms.
        exchangeProperties.put("formRoleList", roleMapList);

        return myMap;
    }

    /**
     * Reads every formlet instance of the record with an OFS See request and groups the non-empty
     * results by form. It answers 404 when the record lists no form references. Otherwise the code
     * is always 200, with one body object per form that has data, and the header is sent without
     * an error entry.
     */
    private static void handleInstanceRead(Exchange exchange, AbstractT24Connection connection, JSONtoOFSSettings options, AuditData audit,
                                           RequestContext requestContext, OFSSecurityContext credentials) throws JsonProcessingException, IOException {

        int code = 200;

        JSONArray bodyArry = new JSONArray();
        JSONObject error = new JSONObject();
        JSONObject header = new JSONObject();

        Map<String, String> errors = new HashMap<>();
        RecordHelper recordHelper = new RecordHelper();
        String recordId = (String) exchange.getProperty("recordid");
        GenericEntity oaApplication = new GenericEntity("OA.APPLICATION", recordId, recordHelper);

        String applicationDefinitionId = (String) exchange.getProperties().get("originationDefinitionId");
        String role = (String) exchange.getProperties().get("role");
        // Inspect the application definition
        ApplicationDefinition applicationDefinition = OriginationInspector.process(applicationDefinitionId, recordHelper, role, "get");

        List<String> formIds = oaApplication.getFieldList("FORM.REFERENCE");

        Map<String, String> sequenceMap = oaApplication.getSequenceMapList();
        Map<String, String> reverseSequenceMap = new HashMap<String, String>();
        // The sequence map goes from unique identifier to form reference, so reversing it lets
        // each form reference find its uniqueIdentifier.
        for (Map.Entry<String, String> entry : sequenceMap.entrySet()) {
            reverseSequenceMap.put(entry.getValue(), entry.getKey());
        }

        // Form id is empty return 404 record not found
        if (formIds.isEmpty()) {
            // Sent as a 404 business error with the errors map as payload; no T24 screen request
            // is made in this case.
            errors.put("recordid", "Reference not found");
            logger.error(3005, "Reference not found");
            CamelResponseHelper.createBusinessErrorResponse(exchange, "Not found", 404, errors, audit);
        } else {
            header.put("id", recordId);
            for (String formId : formIds) {
                boolean isFormEmpty = true;
                JSONObject body = new JSONObject();

                // Evaluate each form
                //Initialized at individual level
                JSONObject formResponse = new JSONObject();

                String[] formIdParts = formId.split("-");
                String formName = formIdParts[formIdParts.length - 1];

                GenericEntity oaApplicationForm = new GenericEntity("OA.APPLICATION.FORM", formId, recordHelper);

                // Looping through each instance
                List<String> instanceIds = oaApplicationForm.getFieldList("INSTANCE.KEY");

                for (String instanceId : instanceIds) {
                    // Prepare the screen to fetch instance data
                    String[] parts = instanceId.split(" ");
                    // The first token of the instance key names the screen to query and the third
                    // token is the record id to read.
                    OFSScreenRequestHelper helper = new OFSScreenRequestHelper(parts[0]);
                    helper.setId(parts[2]);

                    helper.setFunction(T24Function.See);
                    helper.setSecurityContext(credentials);

                    // Set the client
                    if (options.getClientType() != null && !options.getClientType().isEmpty()) {
                        // The client type is set only when the options carry a non-empty value.
                        helper.setClientType(options.getClientType());
                    }

                    helper.setRequiresFieldValidation(options.getRequiresFieldValidation());

                    String request = helper.produceOFS();
                    logger.debug("T24 Request : " + request);

                    String response = JSONtoOFSHelper.sendRequest(request, connection, options);
                    logger.debug("T24 Response : " + response);
                    OFSScreenResponseParser parser = new OFSScreenResponseParser(response);

                    // Remove unwanted fields
                    String[] fieldsToRemove = {"OVERRIDE", "CO.CODE", "INPUTTER"};
                    // OVERRIDE, CO.CODE and INPUTTER are dropped by leaving them out of the
                    // version model used for conversion, so they never reach the JSON body.
                    List<String> badFields = new ArrayList<String>(Arrays.asList(fieldsToRemove));

                    if (parser.getSuccess()) {
                        // The version model is found by removing the "OA.APP." prefix from the
                        // screen name, so "OA.APP.XYZ" looks up "XYZ"; a failed read or an unknown
                        // model skips this instance.
                        VersionModel versionModel = applicationDefinition.getVersionModels().get(parts[0].substring("OA.APP.".length()));

                        if (null != versionModel) {
                            VersionModel toUse = new VersionModel();
                            List<FieldModel> fields = versionModel.getFields();
                            for (FieldModel field : fields) {
                                if (!badFields.contains(field.getRawFieldName())) {
                                    toUse.addField(field);
                                }
                            }

                            //Convert to Json
                            JSONObject jsonResponse = parser.toJSON(audit, toUse);

                            if (jsonResponse.has("body")) {
                                JSONObject formletResponse = jsonResponse.getJSONObject("body");
                                String[] idParts = parts[2].split("-");
                                String formletId = idParts[idParts.length - 1];

                                // Only formlets with at least one converted field are added, under
                                // the pretty-printed last dash part of the instance id, and they
                                // mark the form as non-empty.
                                if (formletResponse.length() > 0) {
                                    formResponse.put(URLHelper.prettyPrintT24Field(formletId), formletResponse);
                                    isFormEmpty = false;
                                }
                            }
                        }

                    }
                }

                String uniqueId = reverseSequenceMap.get(formId);

                if (!isFormEmpty) {

                    // The uniqueIdentifier is added only when no formlet was stored under that
                    // same key, and it is null if the form reference has no sequence entry.
                    if (!formResponse.has("uniqueIdentifier")) {
                        formResponse.put("uniqueIdentifier", uniqueId);
                    }
                    body.put(URLHelper.prettyPrintT24Field(formName), formResponse);
                    // Each form gets its own object in the body array, for example
                    // [{"FormA":{…}},{"FormB":{…}}].
                    bodyArry.put(body);

                }

            }


            createResponse(exchange, bodyArry, header, error, code);

        }


    }

    /**
     * Codes below 400 send status "success" with the body, even when the body is empty. Codes of
     * 400 and above send status "failed" and an error of type BUSINESS, with the body kept only if
     * it has entries. The header is added last, after the status has been set on it.
     */
    private static void createResponse(Exchange exchange, JSONArray body, JSONObject header, JSONObject error, int code) {
        JSONObject response = new JSONObject();
        if (code < 400) {
            header.put("status", "success");
            response.put("body", body);
        } else {
            header.put("status", "failed");
            error.put("type", "BUSINESS");
            response.put("error", error);
            if (body.length() > 0) {
                response.put("body", body);
            }
        }
        response.put("header", header);
        exchange.getOut().setHeader("Content-Type", "application/json");
        exchange.getOut().setHeader("CamelHttpResponseCode", code);
        try {
            exchange.getOut().setBody(JSONHelper.convertToJackson(response));
        } catch (IOException ex) {
            // A failed Jackson conversion is only logged, leaving the headers set above and no new
            // body.
            logger.error(ex.getMessage());
        }
    }
}
