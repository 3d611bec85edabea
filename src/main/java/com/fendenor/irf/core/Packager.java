/*
 * Reports, for each service Camel context in the Spring application context, which route targets
 * have metadata available from ModelFactory. getServiceList and read both select CamelContext
 * beans whose names contain .service. or -service- and not .router. read then walks each selected
 * context's routes through processService, filling items with target-to-present entries. read
 * replaces items on each call, while missingList keeps collecting targets without metadata across
 * calls.
 */
package com.fendenor.irf.core;

import com.fendenor.irf.config.ApplicationContextProvider;
import com.fendenor.irf.model.ModelFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Route;
import org.apache.camel.model.ProcessDefinition;
import org.apache.camel.model.ProcessorDefinition;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.model.SetHeaderDefinition;
import org.apache.camel.model.SetPropertyDefinition;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public class Packager {
	private ApplicationContextProvider applicationContextProvider;
	private Map<String, Map<String, String>> items = new HashMap<String, Map<String, String>>();
	private final List<String> missingList = new ArrayList<String>();
	
	public void setApplicationContextProvider(ApplicationContextProvider applicationContextProvider){
		this.applicationContextProvider = applicationContextProvider;
	}
	
	public List<String> getServiceList() {
		List<String> list = new ArrayList<String>();
		ApplicationContext context = applicationContextProvider.getApplicationContext();

		// getBean is called for every definition name before the type check, so each bean is
		// obtained even when it is not a Camel context.
		String[] names = context.getBeanDefinitionNames();
		for (String name : names) {
			Object o = context.getBean(name);
			if (o instanceof CamelContext) {
				if ((name.contains(".service.") || name.contains("-service-")) && !(name.contains(".router"))) {
					list.add(name);
				}
			}
		}
		return list;
	}
	
	public Map<String, Map<String, String>> read(String service) {
		items = new HashMap<String, Map<String, String>>();
		ApplicationContext context = applicationContextProvider.getApplicationContext();
		
		String[] names = context.getBeanDefinitionNames();
		for (String name : names) {
			Object o = context.getBean(name);
			if (o instanceof CamelContext) {
				// A null or empty service selects every matching context; otherwise names are
				// compared ignoring case.
				if ((name.contains(".service.") || name.contains("-service-")) && !(name.contains(".router")) && (service == null || "".equals(service) || name.equalsIgnoreCase(service))) {
					processService(name, o);
				}
			}
		}
		return items;
	}
	
	private void processService(String name, Object o) {
		Map<String, String> serviceItems = items.get(name);
		if (serviceItems == null) {
			serviceItems = new HashMap<String, String>();
		}
		CamelContext camelContext = (CamelContext) o;
		Collection<Route> routes = camelContext.getRoutes();
		for (Route route : routes) {
			String uri = route.getEndpoint().getEndpointUri();
			String target = null;
			String type = null;
			RouteDefinition rDef = route.getRouteContext().getRoute();

			
			// Only the route's direct outputs are scanned. The target, whether set as a header or
			// a property, and the processor ref that marks enquiry or version are taken from
			// whichever definition comes last.
			for (ProcessorDefinition<?> pr : rDef.getOutputs()) {
				if (pr instanceof SetHeaderDefinition) {
					SetHeaderDefinition shd = (SetHeaderDefinition) pr;
					if ("target".equals(shd.getHeaderName())) {
						target = shd.getExpression().getExpression();
					}
				}
				if (pr instanceof SetPropertyDefinition && "target".equals(((SetPropertyDefinition) pr).getPropertyName())) {
					target = ((SetPropertyDefinition) pr).getExpression().getExpression();
				}
				if (pr instanceof ProcessDefinition) {
					ProcessDefinition pd = (ProcessDefinition) pr;
					if ("t24enquiryprocessor".equalsIgnoreCase(pd.getRef())) {
						type = "enquiry";
					}
					if ("t24versionprocessor".equalsIgnoreCase(pd.getRef())) {
						type = "version";
					}
				}
			}
			if (target != null) {
				JSONObject item = new JSONObject();
				item.put("uri", uri);
				item.put("target", target);
				item.put("type", type);
				boolean present = false;
				// A target whose type stayed null is never looked up, so it counts as missing.
				if ("version".equalsIgnoreCase(type)) {
					present = ModelFactory.getInstance().getScreenMetaData(target) != null ? true:false;
				}
				if ("enquiry".equalsIgnoreCase(type)) {
					present = ModelFactory.getInstance().getQueryMetaData(target) != null ? true:false;
				}
				// Only present targets go into serviceItems; missing ones are recorded only in
				// missingList, each once.
				if (present) {
					serviceItems.put(target, "present");
				} else {
					if (!missingList.contains(target)) {
						missingList.add(target);
					}
				}
			}
		}		
		items.put(name, serviceItems);
	}
}
