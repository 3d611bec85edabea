/*
 * Builds an attribute set from a Camel exchange and asks an enforcement point for an authorization
 * decision. evaluatePolicy fills a new InformationPoint with resource attributes, taken from the
 * route id and fixed literals, and subject attributes read from message headers: role, user, and
 * issuer and audience when present. It then creates the EnforcementPoint on first use and returns
 * the result of enforce. getHeader turns header values into lists of strings.
 */
package com.fendenor.irf.core.xacml.authz;

import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.security.authz.EnforcementPoint;
import com.fendenor.security.authz.InformationPoint;
import com.fendenor.security.authz.xacml.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.camel.Exchange;
import org.springframework.stereotype.Component;

@Component
public class AuthorizationValidator {

	private static Logger logger = LoggerFactory.getLogger(AuthorizationValidator.class);
	/**
	 * Created by getInstance on the first evaluation and reused by this instance afterwards.
	 */
	private EnforcementPoint enforcementPoint;

	public Result validate(Exchange exchange) throws IOException {
		return evaluatePolicy(exchange);
	}
	
	private Result evaluatePolicy(Exchange exchange) {
		InformationPoint pip = new InformationPoint();
		// RES	
		pip.updateSingle(SecurityConstants.AttributeType.RESOURCE.name(), SecurityConstants.Category.RESOURCE_ID.getLiteral(),
				getResourceId(exchange));
		pip.updateSingle(SecurityConstants.AttributeType.RESOURCE.name(), SecurityConstants.Category.RESOURCE_TYPE.getLiteral(),
				SecurityConstants.IrisConstants.API.getLiteral());
		pip.updateSingle(SecurityConstants.AttributeType.RESOURCE.name(), SecurityConstants.Category.RESOURCE_MANAGER.getLiteral(),
				SecurityConstants.IrisConstants.IRIS.getLiteral());
		// SUB
		pip.updateBag(SecurityConstants.AttributeType.SUBJECT.name(), SecurityConstants.Category.ROLE_ID.getLiteral(), getHeader(exchange, SecurityConstants.Category.ROLE_ID.getLiteral())); // roleId
		// The user id is read from the sub header but stored under the userId category.
		pip.updateBag(SecurityConstants.AttributeType.SUBJECT.name(), SecurityConstants.Category.USER_ID.getLiteral(), getHeader(exchange, SecurityConstants.IrisConstants.SUB.getLiteral())); // userId

		Set<String> allHeaders = exchange.getIn().getHeaders().keySet();
		// Issuer and audience are added only when a matching header exists and yields values; an
		// empty list leaves the attribute unset.
		List<Object> issuerList = getIssuer(allHeaders, exchange);
		List<Object> audienceList = getAudience(allHeaders, exchange);
		if (!issuerList.isEmpty()) {
			pip.updateBag(SecurityConstants.AttributeType.SUBJECT.name(), SecurityConstants.Category.ISSUER.getLiteral(), issuerList);
		}
		if (!audienceList.isEmpty()) {
			pip.updateBag(SecurityConstants.AttributeType.SUBJECT.name(), SecurityConstants.Category.AUDIENCE.getLiteral(), audienceList);
		}
		// Creates the enforcement point just before its first use.
		getInstance();
		Result result = enforcementPoint.enforce();
		logger.debug("Policy enforcement result: " + result.decision());
		return result;
	}

	private void getInstance() {
		if (null == enforcementPoint) {
			enforcementPoint = new EnforcementPoint();
		}

	}

	/**
	 * The iss header wins over issuer; when neither key is among the in headers an empty immutable
	 * list is returned.
	 */
	private List<Object> getIssuer(Set<String> allHeaders, Exchange exchange) {
		// iss (issuer)
		if (allHeaders.contains(SecurityConstants.IrisConstants.ISS.getLiteral())) {
			return getHeader(exchange, SecurityConstants.IrisConstants.ISS.getLiteral());
		} else if (allHeaders.contains(SecurityConstants.Category.ISSUER.getLiteral())) {
			return getHeader(exchange, SecurityConstants.Category.ISSUER.getLiteral());
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * The aud header wins over audience; when neither is present an empty immutable list is
	 * returned.
	 */
	private List<Object> getAudience(Set<String> allHeaders, Exchange exchange) {
		// aud (audience)
		if (allHeaders.contains(SecurityConstants.IrisConstants.AUD.getLiteral())) {
			return getHeader(exchange, SecurityConstants.IrisConstants.AUD.getLiteral());
		} else if (allHeaders.contains(SecurityConstants.Category.AUDIENCE.getLiteral())) {
			return getHeader(exchange, SecurityConstants.Category.AUDIENCE.getLiteral());
		} else {
			return Collections.emptyList();
		}
	}

	private String getResourceId(Exchange exchange) {
		String resourceId = exchange.getFromRouteId();
		// use the last dot separated part of the route id
		if (resourceId.toLowerCase().contains("direct") || resourceId.toLowerCase().contains("vm") || resourceId.contains(".")) {
			int len = resourceId.split("\\.").length;
			resourceId = resourceId.split("\\.")[len - 1];
		}
		logger.debug("Resource Id set as : " + resourceId);
		return resourceId;
	}

	private List<Object> getHeader(Exchange exchange, String headerName) {
		Object header = exchange.getIn().getHeader(headerName);
		List<Object> result = new ArrayList<Object>();
		// A list header has each element stripped of brackets and quotes but is not split; a
		// string header is stripped and then split on commas without trimming, so ["admin","user"]
		// becomes admin and user. A missing header or any other type gives an empty list.
		if (header instanceof List) {
			List<String> headers_list = (List<String>) header;
			for (String head : headers_list) {
				result.add(head.replaceAll("\\[|\\]", "").replaceAll("\"", ""));
			}
		} else if (header instanceof String) {
			header = ((String) header).replaceAll("\\[|\\]", "").replaceAll("\"", "");
			for (String head : ((String) header).split(",")) {
				result.add(head);
			}
		}
		logger.debug(headerName + " received as : " + result);		
		return result;
	}
}
