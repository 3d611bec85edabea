/*
 * Enforces consent on a Camel exchange: the "config" header names the headers holding grantor id,
 * grantee id, target and optional from and to dates, and the "operation" property gives the
 * permission type. These values become one requested Permission, which the consent manager's
 * validate checks against the stored consent. A match copies the incoming message to the outgoing
 * one with status 200. Anything else gets a 403 error response. The consent manager must be set
 * before process runs.
 */
package com.fendenor.irf.consent.enforcement;

import com.fendenor.irf.consent.management.AbstractConsentManager;
import com.fendenor.irf.consent.management.ConsentItem;
import com.fendenor.irf.consent.management.Permission;
import com.fendenor.irf.util.DateHelper;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

public class ConsentEnforcementProcessor implements Processor {
    private AbstractConsentManager consentManager;

    public static final String ERROR_INSUFFICIENT_CONSENT = "CEP-001,Insufficient consent" ;
    public static final String ERROR_INNVALID_CONFIG = "CEP-002,Invalid config" ;

    @Override
    public void process(Exchange exchange) throws Exception {
        String config = (String) exchange.getIn().getHeader("config");
        String operation = (String) exchange.getProperty("operation");

        if (config == null || config.isEmpty()) throw new IllegalArgumentException("Config header not set");
        if (operation == null || operation.isEmpty())
            throw new IllegalArgumentException("operation header not set");
        
        //config holds the header names: grantedbyid,grantedtoid,target[,fromdate[,todate]]

        String[] configNames = config.split(",");
        // Three to five names are accepted, e.g. "cust,tpp,acct" or "cust,tpp,acct,from,to". A
        // missing header or a bad count is thrown as IllegalArgumentException rather than turned
        // into an error response.
        if (configNames .length < 3 || configNames.length > 5)
            throw new IllegalArgumentException("invalid config");
            
        //now get all values from headers
        String customerId = null;
        String tppId = null;
        String resource = null;
        Date fromDate = null;
        Date toDate = null;
        boolean hasFromDateConfig = false ;
        boolean hastoDateConfig = false ;

        
        // Any failure reading or parsing the named headers ends with a 403 CEP-002 response, for
        // example a non-String value causing a ClassCastException or a failed date parse.
        try {
            customerId = (String)exchange.getIn().getHeader(configNames[0]);
            tppId = (String)exchange.getIn().getHeader(configNames[1]);
            resource = (String)exchange.getIn().getHeader(configNames[2]);
            if (configNames.length >= 4) {
                String sfromDate = (String)exchange.getIn().getHeader(configNames[3]);
                fromDate = DateHelper.parseDateFromRest(sfromDate);
                // Records that a from-date header was configured even when the parsed date is
                // null, so the granted date can be echoed back later.
                hasFromDateConfig = true ;
            }    
            if (configNames.length == 5) {
                String stoDate = (String)exchange.getIn().getHeader(configNames[4]);
                toDate = DateHelper.parseDateFromRest(stoDate);
                hastoDateConfig = true ;
            }    
        } catch (Exception ex) {
            CamelResponseHelper.createErrorResponse(exchange, ERROR_INNVALID_CONFIG, 403);
            return ;
        }

        //now we have the data needed to validate the consent
        List<Permission> permissions = new ArrayList<Permission>() ;
        Permission p = new Permission() ;
        p.setPermissionType(operation);
        p.setTarget(resource);
        p.setPermissionFromDate(fromDate);
        p.setPermissionToDate(toDate);
        permissions.add(p);

        // validate matches type and target exactly. For each accepted request it fills null dates
        // on this same Permission object from the granted one and returns that object in its list.
        ConsentItem consent = consentManager.validate(customerId, tppId, permissions);
        if (consent != null) {
            for (Permission allowed : consent.getPermissions()) {
                if (allowed.getPermissionType().equalsIgnoreCase(operation)) {
                    //found permission
                    exchange.getOut().setHeaders(exchange.getIn().getHeaders());
                    exchange.getOut().setBody(exchange.getIn().getBody());
                    exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, 200);
                    //if calling app did not give fromdate and todate we should give back values in headers
                    if ((fromDate == null) && hasFromDateConfig && allowed.getPermissionFromDate() != null) {
                        String sFromDate = DateHelper.formatDateToRest(allowed.getPermissionFromDate());
                        exchange.getOut().setHeader(configNames[3], sFromDate);
                    }
                    if ((toDate == null) && hastoDateConfig && allowed.getPermissionToDate() != null) {
                        String sToDate = DateHelper.formatDateToRest(allowed.getPermissionToDate());
                        exchange.getOut().setHeader(configNames[4], sToDate);
                    }
                    return ;
                }
            }
        }
        // Reached when the returned list is empty or nothing matches, e.g. blank ids or a missing
        // or expired consent.
        CamelResponseHelper.createErrorResponse(exchange, ERROR_INSUFFICIENT_CONSENT, 403);
    }

    public AbstractConsentManager getConsentManager() {
        return consentManager;
    }

    public void setConsentManager(AbstractConsentManager consentManager) {
        this.consentManager = consentManager;
    }
}
