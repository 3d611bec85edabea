/*
 * Serves consent management requests named by the exchange property "operation". Only
 * getconsentitem yields a body: it reads the grantedBy and grantedTo headers, fetches the consent
 * and converts it to JSON through Jackson. The result is wrapped as {"header":{"operation",
 * "audit":{"processTime"}}, "body":...}. Any other operation leaves body null and ends with a 400
 * response.
 */
package com.fendenor.irf.consent.management.service;

import com.fendenor.irf.consent.management.AbstractConsentManager;
import com.fendenor.irf.consent.management.ConsentItem;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.json.JSONObject;

public class ConsentManagementProcessor implements Processor {

    private AbstractConsentManager consentManager;

    @Override
    public void process(Exchange exchange) throws Exception {
        // Start time used for the processTime audit value.
        long stime = System.currentTimeMillis();
        JSONObject response = new JSONObject();

        //operations checked: createconsentitem, getconsentitem, revokeconsentitem
        //only getconsentitem produces a body

        JSONObject body = null ;
        JSONObject header = new JSONObject() ;
        String operation = (String) exchange.getProperty("operation");
        // Normalising null to "" keeps the equalsIgnoreCase checks from throwing.
        if (operation == null) operation = "" ;
        if (operation.equalsIgnoreCase("createconsentitem")) {
        }

        if (operation.equalsIgnoreCase("getconsentitem")) {
            //expect grantedBy and grantedTo to be set in header
            String grantedBy = (String) exchange.getIn().getHeader("grantedBy");
            String grantedTo = (String) exchange.getIn().getHeader("grantedTo");
            // A missing or empty id gets the same 400 message as an unknown operation.
            if (grantedBy == null || grantedTo == null || 
                grantedTo.equals("")  || grantedBy.equals("")) {
                CamelResponseHelper.createErrorResponse(exchange, "operation not recognised", 400);
                return ;
            }

            ConsentItem consent = consentManager.getConsent(grantedBy, grantedTo);
            if (consent != null) {
                // Jackson serialises the bean, skipping getKey, and the string is reparsed so it
                // can nest in the org.json response.
                String consentAsJSON = JSONHelper.createObjectMapper().writeValueAsString(consent);
                body = new JSONObject(consentAsJSON) ;
            } else {
                CamelResponseHelper.createErrorResponse(exchange, "Resource not found", 404);
                return ;
            }
        }
        if (operation.equalsIgnoreCase("revokeconsentitem")) {
        }

        if (body == null) {
            CamelResponseHelper.createErrorResponse(exchange, "operation not recognised", 400);
            return ;
        }
        header.put("operation", operation);
        
        // header must be stored before addAuditToResponse, which fetches it with getJSONObject and
        // would throw otherwise.
        response.put("header", header);
        response.put("body", body);
        //add time to process to response
        addAuditToResponse(stime, response);

        //now set the body as json
        exchange.getOut().setBody(JSONHelper.convertToJackson(response));
    }

    private void addAuditToResponse(long stime, JSONObject response) {
        JSONObject audit = new JSONObject();
        // Elapsed milliseconds are clamped to at least 1, so a 0 ms run reports 1.
        long time = System.currentTimeMillis() - stime;
        if (time <= 0)
            time = 1;
        audit.put("processTime", time);
        response.getJSONObject("header").put("audit", audit);
    }

    public AbstractConsentManager getConsentManager() {
        return consentManager;
    }

    public void setConsentManager(AbstractConsentManager consentManager) {
        this.consentManager = consentManager;
    }
}
