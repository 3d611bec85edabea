/*
 * Routes origination REST calls to handlers chosen by the exchange's "action" property. Before
 * dispatch it runs three checks in a fixed order: URL path parameters, then the T24 connection,
 * then the security properties. The first check that fails writes an error response and returns,
 * and its audit event closes the request. Once all pass, it builds the OFS security context and
 * request context from the message, the connection properties and the injected security filter,
 * and hands them to the helper method for that action.
 */
package com.fendenor.irf.oa;

import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.comms.IT24ConnectionFactory;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.model.RequestContext;
import com.fendenor.irf.ofs.screen.OFSSecurityContext;
import com.fendenor.irf.services.common.JSONtoOFSHelper;
import com.fendenor.irf.services.common.JSONtoOFSSettings;
import com.fendenor.irf.util.URLHelper;
import com.fendenor.irf.util.audit.AuditData;
import com.fendenor.irf.util.camel.CamelResponseHelper;
import com.fendenor.irf.util.security.ISecurityFilter;

import java.util.List;
import java.util.Properties;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

public class OriginationProcessor implements Processor {

	private IT24ConnectionFactory connectionFactory;

	private ISecurityFilter securityFilter;

	public IT24ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(IT24ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public ISecurityFilter getSecurityFilter() {
		return securityFilter;
	}

	public void setSecurityFilter(ISecurityFilter securityFilter) {
		this.securityFilter = securityFilter;		
	}
	
	private static final Logger logger = LoggerFactory.getLogger(OriginationProcessor.class);

	@Override
	public void process(Exchange exchange) throws Exception {
		// Reuses the audit object stored under "t24AuditObject" if there is one, otherwise creates
		// a new one; REQUEST_BEGIN is triggered in both cases, and every early return below
		// triggers REQUEST_END on this same object.
		AuditData audit = exchange.getProperty("t24AuditObject", AuditData.class) != null ? exchange
				.getProperty("t24AuditObject", AuditData.class).triggerAuditEvent(
					AuditData.AuditEvent.REQUEST_BEGIN) : new AuditData().triggerAuditEvent(AuditData.AuditEvent.REQUEST_BEGIN);
		final String action = (String) exchange.getProperty("action");	
		logger.debug("The action selected is : " + action);	
		//If mandatory URL parameters are missing then return error code 400
		String pathParam = exchange.getIn().getHeader("CamelServletContextPath",
				String.class);
		// The servlet context path names the headers that must be present; each one must be
		// non-null and non-empty, and the first one that is not ends the request with a 400
		// response.
		if(null != pathParam){
			List<String> listPathParam = URLHelper.parseURLArguments(pathParam);
			for (String pathParameter : listPathParam) {
				String data = exchange.getIn().getHeader(pathParameter,
						String.class);
				// if URL path parameters are missing then set error code as 400
				if (data == null || data.isEmpty()) {
					logger.error(3008, "Mandatory URL parameters not passed");
					CamelResponseHelper.createEnquiryErrorResponse(exchange,
							400,
							"TGVCP-003",
							"Mandatory URL parameters not passed",
							audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END), 
							"SYSTEM");
					return;
				}
			}			
		}
		// A null connection means the factory could not be configured, so the request ends with a
		// 500 response before any properties are read.
		AbstractT24Connection connection = connectionFactory.createConnection();
		if (connection == null) {
			logger.error(1003,"TGVCP-015");
			CamelResponseHelper.createVersionErrorResponse(exchange,
					500,
					"TGVCP-015",
					"Connection configuration is not set properly",
					audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END),
					"SYSTEM");
			return;
		}
		Properties properties = connection.getPropertyReader().getProperties();
		// The security context is built from these properties, so null or empty properties end the
		// request with a 500 response.
		if(properties == null || properties.isEmpty()) {
			logger.error(1002,"TGVCP-014");
			CamelResponseHelper.createVersionErrorResponse(exchange,
					500,
					"TGVCP-014",
					"Security Context configuration is not set properly",
					audit.triggerAuditEvent(AuditData.AuditEvent.REQUEST_END),
					"SYSTEM");
			return;
		}
		JSONtoOFSSettings options = JSONtoOFSHelper.createSettings(exchange);
		OFSSecurityContext sc = OFSSecurityContext.createSecurityContext(exchange.getIn(), 
				properties, securityFilter, options.isIgnoreReplace());
		// The multi-queue flag is copied into the options so that every handler sees what the
		// security context found.
		options.setMultiQueueRequest(sc.isMultiQueueRequest());
		// T24 Connection Request Context
		RequestContext requestContext = new RequestContext(sc.getCredentials());

		
		switch (action) {
		case "usePurposeAPI":
			OriginationHelper.handlePurposeAPI(exchange, connection, options,
					audit, requestContext, sc);
			break;	
		case "getOriginationDefinition":
			// The metadata and needs handlers get neither the connection nor the security context
			// built above.
			OriginationHelper.handleOriginationMetaData(exchange, audit);
			break;				
		case "getNeedDefinition":
			NeedsHelper.handleNeeds(exchange);
			break;
		case "getOriginationInstance":
			OriginationHelper.handleGetInstance(exchange, connection, options,
					requestContext, sc);
			break;				
		case "createOriginationInstance":
			OriginationHelper.handleOriginationCreation(exchange, connection,
					options, audit, requestContext, sc);
			break;
		case "updateOriginationInstance":
			OriginationHelper.handleOriginationUpdate(exchange, connection,
					options, audit, requestContext, sc);
			break;
		case "submitForm":
			OriginationHelper.handleSubmitForm(exchange, connection,
					options, requestContext, sc);
			break;				
		// An empty action and any value not listed above both throw, so no response body is
		// written for them.
		case "":		
			throw new IllegalArgumentException("property '" + "action"
					+ "' must be set");
		default:
			throw new IllegalArgumentException("property '" + "action"
					+ "' unknown value:" + action);
		}
		
	}	

	
}
