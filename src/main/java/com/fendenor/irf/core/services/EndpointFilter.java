package com.fendenor.irf.core.services;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.component.rest.RestEndpoint;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;

/**
 * Collects the rest endpoints of the service camel contexts, skipping
 * endpoints with the same http method and URL.
 * 
 */
public class EndpointFilter {

	public List<Endpoint> process(ApplicationContext context) {
		List<String> duplicates = new ArrayList<String>();
		List<Endpoint> endPoints = new ArrayList<Endpoint>();
		// go through camel contexts only...
		String names[] = context.getBeanDefinitionNames();
		for (String name : names) {
			Object o = context.getBean(name);
			if (o instanceof CamelContext && (name.contains(".service.") || name.contains("-service-"))
					&& !name.contains(".router")) {
				CamelContext camelContext = (CamelContext) o;
				if (camelContext != null && camelContext.getRestConfiguration() != null) {
					String restComponent = camelContext.getRestConfiguration().getComponent() + ":";
					Collection<Endpoint> eps = camelContext.getEndpoints();
					// add all the rest endpoints
					for (Endpoint ep : eps) {
						if (ep.getEndpointUri().startsWith(restComponent)
								|| ep.getEndpointUri().contains(
										"componentName=" + camelContext.getRestConfiguration().getComponent())) {
							// here we need to see if end point is a duplicate.
							// 1. Check http method
							// 2. Check URL
							String toCheck = getMethodFromEndPoint(ep) + getURLFromEndPoint(ep);
							if (!duplicates.contains(toCheck)) {
								endPoints.add(ep);
								duplicates.add(toCheck);
							}
						}
					}
				}
			}
		}
		return endPoints;
	}

	public static String getURLFromEndPoint(Endpoint ep) {
		String tmp = ep.getEndpointUri();
		if (ep instanceof RestEndpoint) {
			RestEndpoint rep = (RestEndpoint) ep;
			tmp = rep.getPath() + StringUtils.defaultString(rep.getUriTemplate());
		} else {
			// default is same as endpoint uri
			try {
				tmp = URLDecoder.decode(ep.getEndpointUri(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			// no context or rest configuration, keep the decoded uri
			if (ep.getCamelContext() == null || ep.getCamelContext().getRestConfiguration() == null) {
				return tmp;
			}
			// getting split parts
			String parts[] = tmp.split("\\?");
			// getting rest component name
			String restComponent = ep.getCamelContext().getRestConfiguration().getComponent() + ":";
			if (tmp.startsWith(restComponent)) {
				tmp = parts[0].substring(restComponent.length());
			}
		}
		// remove any extra / from path
		if (tmp.endsWith("//")) {
			tmp = tmp.substring(0, tmp.length() - 1);
		}
		return tmp;
	}

	// Endpoints without a method default to GET; OPTIONS is dropped from
	// the method list.
	public static String getMethodFromEndPoint(Endpoint ep) {
		String tmp = ep.getEndpointUri();
		try {
			tmp = URLDecoder.decode(ep.getEndpointUri(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		
		String method = (String)ep.getEndpointConfiguration().getParameter("httpMethodRestrict");
		if(method == null && tmp.startsWith("rest://")) {
			RestEndpoint rep = (RestEndpoint) ep;
			method = rep.getMethod().toUpperCase();
		}
		if(method == null || method.isEmpty()) {
			method = "GET";
		}
		if (method.contains(",OPTIONS")){
			method = method.replaceAll(",OPTIONS", "");
		}
		if (method.contains("OPTIONS,")){
			method = method.replaceAll("OPTIONS,", "");
		}
		return method.toUpperCase();
	}

}
