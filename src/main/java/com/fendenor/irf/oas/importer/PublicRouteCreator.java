/*
 * Turns imported resource descriptions into Apache Camel route definitions in the Spring XML
 * schema model. It either fills a given parent route directly, or builds one sub-route per
 * resource that the parent calls in sequence, inside a multicast, or under a choice. Each
 * sub-route sets request properties and copies field values into headers and properties. It then
 * reaches the provider through a plain endpoint, or through an HTTP call built from an entry of
 * the API catalog. The catalog text is cached under SWAGGERCACHE and fetched through invokeRoute
 * on a miss. Within one build call, a map of route ids hands out counters so that repeated
 * resources get distinct sub-route ids.
 */
package com.fendenor.irf.oas.importer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fendenor.irf.cache.Cache;
import com.fendenor.irf.inventory.model.Field;
import com.fendenor.irf.inventory.model.Path;
import com.fendenor.irf.inventory.model.Resource;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.model.core.RouteInvoker;
import com.fendenor.irf.util.URLHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.camel.Exchange;
import org.apache.camel.schema.spring.ChoiceDefinition;
import org.apache.camel.schema.spring.ConstantExpression;
import org.apache.camel.schema.spring.Expression;
import org.apache.camel.schema.spring.FromDefinition;
import org.apache.camel.schema.spring.HeaderExpression;
import org.apache.camel.schema.spring.JsonDataFormat;
import org.apache.camel.schema.spring.JsonLibrary;
import org.apache.camel.schema.spring.JsonPathExpression;
import org.apache.camel.schema.spring.MarshalDefinition;
import org.apache.camel.schema.spring.MulticastDefinition;
import org.apache.camel.schema.spring.ProcessorDefinition;
import org.apache.camel.schema.spring.RemoveHeadersDefinition;
import org.apache.camel.schema.spring.RemovePropertyDefinition;
import org.apache.camel.schema.spring.RouteDefinition;
import org.apache.camel.schema.spring.SetHeaderDefinition;
import org.apache.camel.schema.spring.SetPropertyDefinition;
import org.apache.camel.schema.spring.SimpleExpression;
import org.apache.camel.schema.spring.ToDefinition;
import org.apache.camel.schema.spring.ToDynamicDefinition;
import org.apache.camel.schema.spring.UnmarshalDefinition;
import org.apache.camel.schema.spring.WhenDefinition;
import org.apache.commons.lang3.StringUtils;

/**
 * Extends RouteInvoker for invokeRoute, which getApiCatalogList uses to fetch the API catalog when
 * it is not cached.
 */
public class PublicRouteCreator extends RouteInvoker{

	/** A Simple reference (%s) whose value goes into a path segment of the provider call, encoded. */
	public static final String PATH_VALUE = "${bean:com.fendenor.irf.util.URLHelper?method=encodePathSegment(${%s})}";
	
	/**
	 * Case label matched against the condition's choice expression type. A type matching neither
	 * label falls to the default branch, which adds no choice and no sub-route for that resource.
	 */
	private static final String SIMPLE = "SIMPLE";

	private static final String JSONPATH = "JSON_PATH";
	
	/**
	 * Exchange property holding "<segment after the first slash>-<operationId>", set at the start
	 * of every built route.
	 */
	private static final String REQUEST_ID = "requestIdentifier";

	/**
	 * Cache region for the API catalog text, stored under the key "apiCatalogList_services".
	 */
	private static String CACHE_NAME="SWAGGERCACHE";

	private static Logger logger = LoggerFactory.getLogger(PublicRouteCreator.class);

	private static String path;

	public static String getPath() {
		return path;
	}

	public static void setPath(String path) {
		PublicRouteCreator.path = path;
	}

	/**
	 * Method to create public orchestration routes
	 * @param routeDef
	 * @param resources
	 * @param operationId
	 * @param url
	 * @return list of route definitions
	 */
	public List<RouteDefinition> createPublicOrchestrationRouter (RouteDefinition routeDef, List<Resource> resources, String operationId, String url ) {
		// Builds one sub-route per resource and adds the call to it to the parent route, in
		// resource order. The call goes either straight into the parent's processors or into a
		// single-branch choice when the resource has a non-empty condition. The sub-routes are
		// returned for registration next to the parent.
		boolean lastResource = false;
		List<ProcessorDefinition> pd = routeDef.getAopOrAggregateOrBean ();
		List<RouteDefinition> routeList = new ArrayList<RouteDefinition>();
		// Per-call map from route id to its last used counter; it is never shared between calls.
		Map<String, AtomicInteger> storedRoute = new LinkedHashMap<String, AtomicInteger>();
		// With operationId "getAcct" this is ".getAcct.orchestration.", and the counter appended
		// later gives ".getAcct.orchestration.0".
		String orchestrationSuffix = "." + operationId+".orchestration.";
		
		for (Resource resource: resources){
			
			// The counter is taken before the condition is checked, so a resource skipped by the
			// default branch still uses up a number.
			AtomicInteger suffixInt = getSuffixInteger(resource, storedRoute);
			
			if(resource.getCondition() != null && !resource.getCondition().empty()){
				ChoiceDefinition cd = new ChoiceDefinition();
				WhenDefinition wd = new WhenDefinition();
				// The choice has a single when and no otherwise, so when the expression is false
				// the sub-route is not called and the parent goes on.
				cd.getWhenOrWhenSkipSendToEndpoint().add(wd);

				//setting choice expression
				switch (resource.getCondition().getChoiceExpressionType()) {
				case SIMPLE:
					SimpleExpression se = new SimpleExpression();
					se.setValue(resource.getCondition().getChoiceExpression());
					wd.setSimple(se);
					// The call to the sub-route goes into the when's own processor list, not the
					// parent's.
					routeList.add(createProcessorDefinition(resource, wd.getAopOrAggregateOrBean(), orchestrationSuffix+suffixInt,operationId, url, Path.ServiceType.Orchestrate));
					
					// Placed after the call inside the when, so "mapping" is removed only on the
					// branch where the sub-route ran.
					if(resource.isRemoveMapping()){
						RemovePropertyDefinition  rpd = new RemovePropertyDefinition();
				  	  	rpd.setPropertyName("mapping");
				  		wd.getAopOrAggregateOrBean().add(rpd);
					}
					// The choice is appended after its when is filled, keeping the calls in
					// resource order.
					pd.add(cd);
					break;
				case JSONPATH:
					JsonPathExpression jpe = new JsonPathExpression();
					jpe.setValue(resource.getCondition().getChoiceExpression());
					// With suppressed exceptions, a path absent from the body does not throw while
					// the predicate is evaluated.
					jpe.setSuppressExceptions(true);
					wd.setJsonpath(jpe);
					routeList.add(createProcessorDefinition(resource, wd.getAopOrAggregateOrBean(), orchestrationSuffix+suffixInt,operationId, url, Path.ServiceType.Orchestrate));
					if(resource.isRemoveMapping()){
				      	RemovePropertyDefinition  rpd = new RemovePropertyDefinition();
					  	rpd.setPropertyName("mapping");
				  		wd.getAopOrAggregateOrBean().add(rpd);
					}
					pd.add(cd);
					break;
				default:
					break;
				} 
			} else {
				// Without a condition, the call is appended straight to the parent's processors.
				routeList.add(createProcessorDefinition(resource, pd, orchestrationSuffix+suffixInt,operationId, url, Path.ServiceType.Orchestrate));
				if(resource.isRemoveMapping()){
					RemovePropertyDefinition  rpd = new RemovePropertyDefinition();
			      	rpd.setPropertyName("mapping");
			  		routeDef.getAopOrAggregateOrBean().add(rpd);
				}
			}
		}
		return routeList;
	}
	
	/*
	 * Method to get the suffix count for the route
	 */
	private AtomicInteger getSuffixInteger (Resource resource, Map<String, AtomicInteger> storedRoute){
		// Key is the resource's route id, or method plus key when that is blank. The first use
		// gives 0 and each repeat gives the stored value plus one. Three resources with route id
		// "direct-vm:acct" get 0, 1 and 2, so their sub-route ids differ.
		String routeId = resource.getRouteId();
		if(StringUtils.isBlank(routeId)){
			routeId=resource.getMethod()+resource.getKey();
		}
		if(storedRoute.containsKey(routeId)){
			AtomicInteger temp = new AtomicInteger(storedRoute.get(routeId).get()+1);
			storedRoute.put(routeId, temp); 
			return temp;
		} else {
			AtomicInteger temp = new AtomicInteger(0);
			storedRoute.put(routeId, temp);
			return temp;
		}
	}

	/**
	 * Method to create public processor definitions.
	 * @param resource
	 * @param definitionList
	 * @param suffix
	 * @param operationId
	 * @param url
	 * @param serviceType
	 * @return route definition
	 */
	private RouteDefinition createProcessorDefinition(Resource resource, List<ProcessorDefinition> definitionList, String suffix, String operationId, String url, Path.ServiceType serviceType) {
		// Builds the sub-route in a fixed order: request properties, the from endpoint, field
		// setters, copyHeaders, the provider call and the mapping removals. The call to the
		// sub-route is added to definitionList, which belongs to the parent route, a when or a
		// multicast. Its from URI doubles as the route id and as the caller's target.
		RouteDefinition routeDef = new RouteDefinition();
		AtomicInteger paramCounter = new AtomicInteger(1);
		AtomicInteger constantCounter = new AtomicInteger(1);
		// For POST and PUT, the incoming validate_only header is copied into a property of the
		// same name.
		if(resource.getMethod().equals(Path.MethodType.POST) || resource.getMethod().equals(Path.MethodType.PUT)) {
			SetPropertyDefinition spd = new SetPropertyDefinition();
			spd.setPropertyName("validate_only");
			HeaderExpression hExp	= new HeaderExpression();
			hExp.setValue("validate_only");
			spd.setHeader(hExp);
			routeDef.getAopOrAggregateOrBean().add( spd );
		}
		SetPropertyDefinition spd = new SetPropertyDefinition();
		spd.setPropertyName(REQUEST_ID);
		ConstantExpression cExp = new ConstantExpression();
		// For url "/accounts/{id}" and operationId "getAcct" the value is "accounts-getAcct". A
		// url with no text after its first slash makes index 1 fail.
		cExp.setValue(url.split("/")[1]+"-"+operationId);
		spd.setConstant(cExp);
		routeDef.getAopOrAggregateOrBean().add( spd );
		FromDefinition from = new FromDefinition();
		ToDefinition to = new ToDefinition();

		// Default id, e.g. "direct-vm:acct" plus ".getAcct.orchestration.0". It is replaced below
		// when the id comes from the catalog.
		String toRouteId = resource.getRouteId()+suffix;
		JsonNode endpointJson = null;
		//Checking if the provider details are in metadata
		if(StringUtils.isBlank(resource.getRouteId())){
			StringBuilder apiDocName = new StringBuilder();
			endpointJson = getEndpointDetails(resource.getMethod().name(), resource.getKey(), apiDocName);
			toRouteId = getRouteId(suffix, endpointJson, apiDocName);
		} 
		
		if(resource.isCreateDynamicRoute()) {
			StringBuilder apiDocName = new StringBuilder();
			endpointJson = getEndpointDetails(resource.getMethod().name(), resource.getKey(), apiDocName);
			toRouteId = getRouteId(suffix, endpointJson, apiDocName);
		}else {
			// Only the first "direct-vm" becomes "direct", so
			// "direct-vm:acct.getAcct.orchestration.0" turns into
			// "direct:acct.getAcct.orchestration.0".
			toRouteId=toRouteId.replaceFirst("direct-vm", "direct");
		}
		
		from.setUri(toRouteId);
		routeDef.getFrom().add( from );

		// Fields with a header or property destination become setters, and property target
		// "function" is skipped. Mapping fields without a destination become numbered
		// publicConstantMapping or publicParameterMapping properties.
		for (Field field : resource.getFields()) {
			if( field.getDestination() != null ){
				switch (field.getDestination()) {
				case EXCHANGE_HEADER:
					routeDef.getAopOrAggregateOrBean().add(setExchangeHeader(field));
					break;
				case EXCHANGE_PROPERTY:
					if(!field.getTarget().equals("function")) {
						routeDef.getAopOrAggregateOrBean().add(setExchangeProperty(field));
					}
					break;
				default:
					break;
				}
			}
			else if(field.getDestination() == null && field.isMapping()){
				// Both counters at 1 mean no numbered mapping has been set yet, so
				// publicMapping=true goes before the first one. A mapping field with neither
				// constant nor parameter name leaves the counters at 1.
				if(paramCounter.get()==1 && constantCounter.get()==1){
					addSetPropertyDefinitionWithConstant(routeDef, "publicMapping", "true");
				}
				routeDef.getAopOrAggregateOrBean().add(setPublicMapping(field,paramCounter,constantCounter));
			}
		}
		
		// Every sub-route carries copyHeaders=Authorization, after the field setters and before
		// the provider call.
		addSetPropertyDefinitionWithConstant(routeDef, "copyHeaders", "Authorization");
		
		//Adding dynamic route
		if(StringUtils.isBlank(resource.getRouteId())){			
			// Uses the catalog entry looked up above for the route id; the call is built with the
			// given service type.
			setDynamicDefinitionValues(routeDef, endpointJson, serviceType);
		} 
		
		if(resource.isCreateDynamicRoute()) {
			// The resource key is the provider path template here; the catalog is read again only
			// for the HTTP method.
			String toDuri = resource.getKey();
			StringBuilder apiDocName = new StringBuilder();
			endpointJson = getEndpointDetails(resource.getMethod().name(), resource.getKey(), apiDocName);
			createDynamicRoute(routeDef, toDuri, endpointJson, serviceType);
		} else if(!StringUtils.isBlank(resource.getRouteId())) {
			// A non-blank route id is called as written, without the "direct-vm" replacement
			// applied to the from URI.
			to.setUri(resource.getRouteId());
			routeDef.getAopOrAggregateOrBean().add( to );
		}
		
		ToDynamicDefinition toD = new ToDynamicDefinition();
		
		ToDefinition td = new ToDefinition();
		if(StringUtils.isBlank(toRouteId)){
			toD.setUri(toRouteId);
			definitionList.add(toD);
			routeDef.setId(toRouteId);
		}
		// Dynamic-route resources are called from the parent through toD, the others through a
		// static to. Either way the sub-route's id is set to its from URI, so the caller and the
		// consumer match.
		if(resource.isCreateDynamicRoute()) {
			toD.setUri(toRouteId);
			definitionList.add(toD);
			routeDef.setId(toRouteId);
		} else {
			td.setUri(toRouteId);
			definitionList.add(td);
			routeDef.setId(toRouteId);
		}
		
		// Runs last, so the numbered mapping properties exist for every step before their removal.
		if(resource.isRemoveMapping()){
	      	removeAllMapping(routeDef, paramCounter, constantCounter);
		}
		return routeDef;
	}
	
	/**
	 * Appends a setProperty step with a constant value to the end of the route.
	 */
	private void addSetPropertyDefinitionWithConstant(RouteDefinition routeDef, String propertyName, String constantValue) {
		SetPropertyDefinition pd = new SetPropertyDefinition();
		ConstantExpression cex = new ConstantExpression();
		pd.setPropertyName(propertyName);
		cex.setValue(constantValue);
		pd.setConstant(cex);
		routeDef.getAopOrAggregateOrBean().add(pd);
	}
	
	/**
	 * Appends a setHeader step with a constant value to the end of the route.
	 */
	private void addSetHeaderDefinitionWithConstant(RouteDefinition routeDef, String headerName, String constantValue) {
		SetHeaderDefinition pd = new SetHeaderDefinition();
		ConstantExpression cex = new ConstantExpression();
		pd.setHeaderName(headerName);
		cex.setValue(constantValue);
		pd.setConstant(cex);
		routeDef.getAopOrAggregateOrBean().add(pd);
	}

	/**
	 * Builds an HTTP call to the catalog-listed provider. It clears Camel headers, sets the
	 * method, marshals any body, sets the path, calls baseUri, and unmarshals the reply. Standard
	 * calls get a JsonNode, and multicast branches marshal the reply back to JSON.
	 */
	private void setDynamicDefinitionValues(RouteDefinition routeDef, JsonNode endpointJson, Path.ServiceType serviceType) {
		RemoveHeadersDefinition rhd = new RemoveHeadersDefinition();
		// Runs before CamelHttpMethod and CamelHttpPath are set, so it clears the consumer's Camel
		// headers without erasing the new ones.
		rhd.setPattern("Camel*");
		routeDef.getAopOrAggregateOrBean().add(rhd);
		// endpointJson comes from getEndpointDetails, which returns a match or throws, and never
		// returns null.
		String method = endpointJson.get("method").asText();
		addSetHeaderDefinitionWithConstant(routeDef, "CamelHttpMethod", method);
		setMarshalDefinitionForPayload(routeDef, method);
		setProviderPath(routeDef, endpointJson.get("uri").asText());
		ToDynamicDefinition toD = new ToDynamicDefinition();
		String toDRouteId = "${properties:baseUri}";
		// An error status of the provider is a reply (for JSONAggregator), not an exception.
		toD.setUri(toDRouteId+"?throwExceptionOnFailure=false");
		routeDef.getAopOrAggregateOrBean().add(toD);
		
		UnmarshalDefinition unmarshal = setUnmarshalDefinition(routeDef);
		// A Standard path's reply as a JSON tree, whose text is the provider's JSON: on an error
		// status the REST binding writes the body back as it is (a Map as its toString).
		if(serviceType.equals(Path.ServiceType.Standard)) {
			unmarshal.getJson().setUnmarshalTypeName(JsonNode.class.getName());
		}
		
		if(serviceType.equals(Path.ServiceType.Multicast)) {
			// Multicast branches hand JSON text back to the multicast's aggregation strategy.
			setMarshalDefitnition(routeDef);
		}
	}

	/**
	 * The provider call's path (setHttpPath) from a URI template.
	 */
	private void setProviderPath(RouteDefinition routeDef, String toDuri) {
		List<String> urlparams = URLHelper.parseURLArguments(toDuri);
		// Each {name} in the URI template whose name matches a property or header set earlier in
		// this route becomes a Simple reference, encoded (PATH_VALUE). "/accounts/{accountId}" with
		// property accountId turns into "/accounts/${bean:…(${property.accountId})}". Placeholders
		// with no match stay as written, so the field setters must be added before this runs.
		for (String string : urlparams) {
			// Scans only the setters already added to this route. Once a placeholder is replaced,
			// later setters with the same name find nothing, so the first one in route order wins.
			for(ProcessorDefinition pd :routeDef.getAopOrAggregateOrBean()) {
				if(pd instanceof SetPropertyDefinition) {
					if(((SetPropertyDefinition) pd).getPropertyName().equals(string))
						toDuri = toDuri.replace("{"+string+"}",String.format(PATH_VALUE, "property."+((SetPropertyDefinition) pd).getPropertyName()));
				}else if(pd instanceof SetHeaderDefinition) {
					if(((SetHeaderDefinition) pd).getHeaderName().equals(string))
						toDuri = toDuri.replace("{"+string+"}",String.format(PATH_VALUE, "headers."+((SetHeaderDefinition) pd).getHeaderName()));
				}
			}
		}
		setHttpPath(routeDef, toDuri);
	}

	/**
	 * The path of the provider call, below the base URI of the toD that follows, as header
	 * CamelHttpPath (without its leading "/", which the HTTP component would match against the
	 * consumer's URI). Its encoded values reach the provider as they are, while Camel decodes those
	 * written into a toD URI.
	 */
	public static void setHttpPath(RouteDefinition routeDef, String path) {
		SetHeaderDefinition shd = new SetHeaderDefinition();
		shd.setHeaderName(Exchange.HTTP_PATH);
		SimpleExpression se = new SimpleExpression();
		// "/accounts/1" becomes "accounts/1". As a Simple expression, the embedded ${bean:...}
		// references are evaluated per exchange.
		se.setValue(path.startsWith("/") ? path.substring(1) : path);
		shd.setSimple(se);
		routeDef.getAopOrAggregateOrBean().add(shd);
	}

	public static void setMarshalDefinitionForPayload(RouteDefinition routeDef, String method) {
		// The marshal sits in a when guarded by ${body} != null, so a null body is left as it is.
		// The method argument is not used.
		WhenDefinition wd = new WhenDefinition();
		SimpleExpression se = new SimpleExpression();
		se.setValue("${body} != null");
		wd.setSimple(se);
		MarshalDefinition  marshal = new MarshalDefinition (); 
		JsonDataFormat jdf = new JsonDataFormat();
		marshal.setJson(jdf);				
		marshal.getJson().setLibrary(JsonLibrary.JACKSON);
		wd.getAopOrAggregateOrBean().add(marshal);
		routeDef.getAopOrAggregateOrBean().add(wd);
	}

	/**
	 * Returns the unmarshal step so the caller can set the target type on its JSON format.
	 */
	private UnmarshalDefinition setUnmarshalDefinition(RouteDefinition routeDef) {
		UnmarshalDefinition unmarshal = new UnmarshalDefinition();
		JsonDataFormat  jdf =new JsonDataFormat  ();        	
		unmarshal.setJson(jdf);
		unmarshal.getJson().setLibrary(JsonLibrary.JACKSON);
		routeDef.getAopOrAggregateOrBean().add(unmarshal);
		return unmarshal;
	}

	/**
	 * Appends a Jackson marshal step that turns the current body back into JSON text.
	 */
	private void setMarshalDefitnition(RouteDefinition routeDef) {
		MarshalDefinition  marshal = new MarshalDefinition (); 
		JsonDataFormat jdf = new JsonDataFormat();
		marshal.setJson(jdf);				
		marshal.getJson().setLibrary(JsonLibrary.JACKSON);
		routeDef.getAopOrAggregateOrBean().add(marshal);
	}
	
	/**
	 * Method to get provider route id
	 * @param suffix
	 * @param endpointJson
	 * @param apiDocName
	 * @return provider route id
	 */
	private String getRouteId(String suffix, JsonNode endpointJson, StringBuilder apiDocName) {
		String toRouteId = null;
		// Returns null when the catalog entry gave no key. The key must contain
		// "-swagger", and slashes are dropped. Key "acct-v1-swagger", operationId "getAcct" and
		// suffix ".op.orchestration.0" give "direct:acct-v1.getAcct.op.orchestration.0". A missing
		// operationId yields the text "null".
		if(!StringUtils.isBlank(apiDocName)) {
			String operationId = endpointJson.has("operationId") ? endpointJson.get("operationId").asText():null;
			String apiDoc = apiDocName.substring(0,apiDocName.indexOf("-swagger"));
			apiDoc = apiDoc.substring(0,apiDocName.lastIndexOf("-")).replaceAll("/", "");
			toRouteId= "direct:"+apiDoc+"."+operationId+suffix;
		}
		return toRouteId;
	}
	
	private void removeAllMapping(RouteDefinition routeDef, AtomicInteger paramCounter, AtomicInteger constantCounter){
  	  	// The counters end one past the last number used, so only numbers 1 to counter-1 are
  	  	// removed. Two constant mappings leave the counter at 3 and remove publicConstantMapping1
  	  	// and publicConstantMapping2.
  	  	for(int i =1;i<=constantCounter.get();i++){
  	  		if(i-1!=0){
  	  			RemovePropertyDefinition  rpd = new RemovePropertyDefinition();
    	  	  	rpd.setPropertyName("publicConstantMapping"+ (i-1));
    	  		routeDef.getAopOrAggregateOrBean().add(rpd);
  	  		}
  	  	}
  	  	for(int i =1;i<=paramCounter.get();i++){
  	  		if(i-1!=0){
  	  			RemovePropertyDefinition  rpd = new RemovePropertyDefinition();
    	  	  	rpd.setPropertyName("publicParameterMapping"+ (i-1));
    	  		routeDef.getAopOrAggregateOrBean().add(rpd);
  	  		}
  	  	}
  	  	
  	  
    }
	
	/**
	 * Method to create multicast router for public services
	 * @param routeDef
	 * @param resources
	 * @param operationId
	 * @param url
	 * @return list of route definitions
	 */
	public List<RouteDefinition> createPublicMulticastRouter (RouteDefinition routeDef, List<Resource> resources, String operationId, String url) {
		// Each resource's sub-route call becomes one branch of a single multicast, whose replies
		// are combined by the JSONAggregator bean. The multicast stops on the first branch
		// exception. Sub-route ids end in ".<operationId>.multicast.<n>".
		MulticastDefinition md = new MulticastDefinition ();
		List<RouteDefinition> routeList = new ArrayList<RouteDefinition> ();
		md.setStrategyRef("JSONAggregator");
		md.setStopOnException(true);
		Map<String, AtomicInteger> storedRoute = new LinkedHashMap<String, AtomicInteger>();
		String multicastSuffix = "." + operationId+".multicast.";
		int i = 0;
		for (Resource resource: resources){
			AtomicInteger suffixInt = getSuffixInteger(resource, storedRoute);
			routeList.add(createProcessorDefinition(resource, md.getAopOrAggregateOrBean (), multicastSuffix+suffixInt, operationId, url, Path.ServiceType.Multicast));
		}
		// The multicast is appended to the parent only after all its branches have been added.
		routeDef.getAopOrAggregateOrBean ().add (md);
		return routeList;
	}
	
	/**
	 * Method to create public routes
	 * @param routeDef
	 * @param pathResource
	 * @param operationId
	 * @param url
	 */
	public void createPublicRouter(RouteDefinition routeDef, Resource pathResource, String operationId, String url) {
		// Fills the given route itself rather than building sub-routes. It sets request properties
		// and field setters, then the provider call: catalog-driven for a blank route id, a
		// dynamic route, or a plain to the route id.
		String routeId = pathResource.getRouteId();
		AtomicInteger paramCounter = new AtomicInteger(1);
		AtomicInteger constantCounter = new AtomicInteger(1);
		
		if(pathResource.getMethod().equals(Path.MethodType.POST) || pathResource.getMethod().equals(Path.MethodType.PUT)) {
			SetPropertyDefinition spd = new SetPropertyDefinition();
			spd.setPropertyName("validate_only");
			HeaderExpression hExp	= new HeaderExpression();
			hExp.setValue("validate_only");
			spd.setHeader(hExp);
			routeDef.getAopOrAggregateOrBean().add( spd );
		}
		
		addSetPropertyDefinitionWithConstant(routeDef, REQUEST_ID, url.split("/")[1]+"-"+operationId);
		
		// Only destination fields record their target. The first field for a target wins, and a
		// mapping field is skipped only if a destination field for the same target came before it.
		List<String> processedTargets = new ArrayList<String>();
		for (Field field : pathResource.getFields()) {
			if( field.getDestination() != null && !processedTargets.contains(field.getTarget())) {
				switch (field.getDestination()) {
				case EXCHANGE_HEADER:
					routeDef.getAopOrAggregateOrBean().add( setExchangeHeader(field) );
					break;
				case EXCHANGE_PROPERTY:
					if(!field.getTarget().equals("function")) {
						routeDef.getAopOrAggregateOrBean().add( setExchangeProperty(field) );
					}
					break;
				default:
					break;
				}
				processedTargets.add(field.getTarget());
			}
			else if(field.getDestination() == null && !processedTargets.contains(field.getTarget()) && field.isMapping()){
				if(paramCounter.get()==1 && constantCounter.get()==1){
					addSetPropertyDefinitionWithConstant(routeDef, "publicMapping", "true");
				}
				routeDef.getAopOrAggregateOrBean().add(setPublicMapping(field,paramCounter,constantCounter));
			}
		}
		//Adding dynamic route
		if(StringUtils.isBlank(routeId)){			
			StringBuilder apiDocName = new StringBuilder();
			JsonNode endpointJson = getEndpointDetails(pathResource.getMethod().name(), pathResource.getKey(), apiDocName);
			// Standard service type, so the provider's reply is unmarshalled to a JsonNode.
			setDynamicDefinitionValues(routeDef, endpointJson, Path.ServiceType.Standard);
		} 

		ToDefinition td = new ToDefinition();
		
		if(pathResource.isCreateDynamicRoute()) {
			// On this path, copyHeaders is set only for dynamic-route resources, unlike the
			// sub-routes where it is always set.
			addSetPropertyDefinitionWithConstant(routeDef, "copyHeaders", "Authorization");
			String toDuri = pathResource.getKey();
			StringBuilder apiDocName = new StringBuilder();
			JsonNode endpointJson = getEndpointDetails(pathResource.getMethod().name(), pathResource.getKey(), apiDocName);
			createDynamicRoute(routeDef, toDuri, endpointJson, Path.ServiceType.Standard);
		}else if(!StringUtils.isBlank(routeId)) {
			td.setUri(routeId);
			routeDef.getAopOrAggregateOrBean().add(td);
		}
		
	}

	/**
	 * Method to create public mappings.
	 * @param field
	 * @param paramCounter
	 * @param constantCounter
	 * @return process definition
	 */
	private ProcessorDefinition setPublicMapping(Field field, AtomicInteger paramCounter, AtomicInteger constantCounter){
		// Names the property from the counter's value before incrementing: the first constant
		// mapping is publicConstantMapping1 and the counter moves to 2. A constant takes
		// precedence over a parameter name. With neither, no property name is set and no counter
		// moves.
		SetPropertyDefinition pmd = new SetPropertyDefinition();
		
		if(field.getConstant()!=null && !field.getConstant().isEmpty()){
			pmd.setPropertyName("publicConstantMapping"+constantCounter);
			constantCounter.addAndGet(1);
		} else if (field.getParameterName()!=null && !field.getParameterName().isEmpty()){
			pmd.setPropertyName("publicParameterMapping"+paramCounter);
			paramCounter.addAndGet(1);
		}
		// For a mapping field without a source, the value is a constant such as "acctNo>>$.id",
		// built from the target and the constant or parameter name.
		Expression exp = fetchParameter(field);
		if( exp instanceof ConstantExpression)
			pmd.setConstant((ConstantExpression) exp);
		else
			pmd.setExpressionDefinition(exp);
		return pmd;
		
	}
	
	/**
	 * Method to set exchange property for target
	 * @param field
	 * @return process definition
	 */
	private ProcessorDefinition setExchangeProperty(Field field) {
		// The schema model has one slot per expression language, so the expression's class picks
		// the setter. A null expression reaches setExpressionDefinition.
		SetPropertyDefinition spd = new SetPropertyDefinition ();
		spd.setPropertyName(field.getTarget());
		Expression exp = fetchParameter(field);
		if( exp instanceof SimpleExpression)
			spd.setSimple((SimpleExpression)exp);
		else if( exp instanceof HeaderExpression)
			spd.setHeader((HeaderExpression)exp);
		else if( exp instanceof JsonPathExpression)
			spd.setJsonpath((JsonPathExpression)exp);
		else if( exp instanceof ConstantExpression)
			spd.setConstant((ConstantExpression) exp);
		else
			spd.setExpressionDefinition(exp);
		return spd;
	}

	/**
	 * Method to set exchange header for target
	 * @param field
	 * @return process definition
	 */
	private ProcessorDefinition setExchangeHeader(Field field) {
		// Same dispatch as setExchangeProperty, filling a header named by the field's target.
		SetHeaderDefinition shd = new SetHeaderDefinition ();
		shd.setHeaderName(field.getTarget());
		Expression exp = fetchParameter(field);
		if( exp instanceof SimpleExpression)
			shd.setSimple((SimpleExpression)exp);
		else if( exp instanceof HeaderExpression)
			shd.setHeader((HeaderExpression)exp);
		else if( exp instanceof JsonPathExpression)
			shd.setJsonpath((JsonPathExpression)exp);
		else if( exp instanceof ConstantExpression)
			shd.setConstant((ConstantExpression) exp);
		else
			shd.setExpressionDefinition(exp);
		return shd;
		
	}

	private Expression fetchParameter(Field field) {
		// The source picks the language. A header source reads the header named by the parameter,
		// and a property source builds "${exchangeProperty.<name>}". A payload source uses
		// JSONPath with suppressed exceptions. A constant source uses the constant, or the
		// parameter name when the constant is empty.
		if( field.getSource()!= null ){
			switch (field.getSource()) {
			case EXCHANGE_HEADER:
				HeaderExpression he = new HeaderExpression ();
				if(field.getParameterName() != null && !field.getParameterName().isEmpty()) {
					he.setValue(field.getParameterName());
				}
				return he;
			case EXCHANGE_PROPERTY:
				SimpleExpression se = new SimpleExpression ();
				se.setValue("${exchangeProperty."+field.getParameterName()+"}");
				return se;
			case PAYLOAD:
				JsonPathExpression jpe = new JsonPathExpression ();
				jpe.setValue(field.getParameterName());
				jpe.setSuppressExceptions(true);
				return jpe;
			case CONSTANT:
				ConstantExpression  constant = new ConstantExpression ();
				if(field.getConstant() != null && !field.getConstant().isEmpty()){
					constant.setValue(field.getConstant());
				} else{
					// A constant-source field without a constant uses its parameter name as the
					// literal value.
					constant.setValue(field.getParameterName());
				}
				return constant;
			default:
				break;
			}
		}  else if (field.getSource()== null && field.isMapping()){
			ConstantExpression mappingConstant = new ConstantExpression ();
			// Without a target, the mapping constant keeps no value.
			if(field.getTarget()!=null && !field.getTarget().isEmpty()){
				if( field.getConstant() != null && !field.getConstant().isEmpty()){
					mappingConstant.setValue(field.getTarget()+">>"+field.getConstant());
				} else {
					mappingConstant.setValue(field.getTarget()+">>"+field.getParameterName());
				}
				
			}
			return mappingConstant;
		}
		// Reached for an unlisted source, or for a field with no source that is not a mapping.
		return null;
	}
	
	/**
	 * Method to get endpoint details
	 * @param method
	 * @param providerUrl
	 * @param apiDocName
	 * @return Json node
	 */
	private JsonNode getEndpointDetails(String method,String providerUrl, StringBuilder apiDocName) {
		// Searches body[].services[].endPoints[] in the catalog and returns the first endpoint
		// whose method and uri equal the arguments, ignoring case. That entry's key is appended to
		// apiDocName. No catalog, no match, or any parse or structure error throws
		// IllegalArgumentException, which the importer reports, and leaves apiDocName unchanged.
		String notFound = "provider endpoint not found in the API catalog: " + method + " " + providerUrl;
		String apiCatalogList = getApiCatalogList();
		if(!StringUtils.isBlank(apiCatalogList)) {
			ObjectMapper om = new ObjectMapper();
			try {
				JsonNode apiCatalogJson = om.readTree(apiCatalogList);
				ArrayNode bodyArr = (ArrayNode) apiCatalogJson.get("body");
				for (JsonNode keyJson : bodyArr) {
					ArrayNode services = (ArrayNode) keyJson.get("services");
					for (JsonNode service : services) {
						ArrayNode endPoints = (ArrayNode) service.get("endPoints");
						for (JsonNode endPoint : endPoints) {
							String endPointMethod = endPoint.get("method").asText();
							String endPointUri =  endPoint.get("uri").asText();
							if(method.equalsIgnoreCase(endPointMethod) && providerUrl.equalsIgnoreCase(endPointUri)) {
								apiDocName.append(keyJson.get("key").asText());
								return endPoint;
							}
						}
					}
				}
			} catch (Exception e) {
				throw new IllegalArgumentException(notFound, e);
			}
		}
		throw new IllegalArgumentException(notFound);
	}
	
	/**
	 * Method to get api catalog list
	 * @return string
	 */
	private String getApiCatalogList() {
		String apiCatalogList = null;
		// Headers are filled and used only on a cache miss.
		Map<String, Object> headers = new HashMap<String, Object>();
		Cache cache = Cache.getInstance();
		Object obj = cache.get(CACHE_NAME, "apiCatalogList_services");
		if (obj != null ) {
			logger.debug("Getting api catalog list from "+CACHE_NAME);
			// The cached object is used through its string form.
			apiCatalogList =  obj.toString();
			return apiCatalogList;	
		} 
		else {
			headers.put("target", "services");
			// On a miss the catalog is fetched with header target=services and a plain Object
			// body. The result is stored so later lookups with this cache name and key reuse it.
			apiCatalogList = invokeRoute("direct:catalogProcessor", "meta-apis.internal.service.v1.0.0", headers, new Object());
			cache.put(CACHE_NAME, "apiCatalogList_services", apiCatalogList);
		}
		return apiCatalogList;
	}
	
	private void createDynamicRoute(RouteDefinition routeDef, String toDuri, JsonNode endpointJson,
			Path.ServiceType serviceType) {
		// Clears the consumer's Camel headers before the method and path headers are set, as in
		// setDynamicDefinitionValues.
		RemoveHeadersDefinition rhd = new RemoveHeadersDefinition();
		rhd.setPattern("Camel*");
		routeDef.getAopOrAggregateOrBean().add(rhd);
		String method = endpointJson.get("method").asText();
		addSetHeaderDefinitionWithConstant(routeDef, "CamelHttpMethod", method);
		setMarshalDefinitionForPayload(routeDef, method);
		setProviderPath(routeDef, toDuri);
		ToDynamicDefinition toD = new ToDynamicDefinition();
		// Unlike the catalog-driven variant, the path template here is the resource key and the
		// base comes from provider.api.base.uri. The catalog entry supplies only the HTTP method.
		String toDRouteId = "${properties:provider.api.base.uri}";
		// Unlike setDynamicDefinitionValues, no throwExceptionOnFailure option is added to this
		// URI.
		toD.setUri(toDRouteId);
		routeDef.getAopOrAggregateOrBean().add(toD);
		
		// The reply is unmarshalled with Jackson's default type rather than JsonNode for every
		// service type.
		UnmarshalDefinition unmarshal = new UnmarshalDefinition();
		JsonDataFormat  jdf =new JsonDataFormat  ();        	
		unmarshal.setJson(jdf);
		unmarshal.getJson().setLibrary(JsonLibrary.JACKSON);
		routeDef.getAopOrAggregateOrBean().add(unmarshal);
		
		// Multicast branches turn the reply back into JSON text for the aggregation strategy.
		if(serviceType.equals(Path.ServiceType.Multicast)) {
			MarshalDefinition  marshal = new MarshalDefinition (); 
			JsonDataFormat jdf1 = new JsonDataFormat();
			marshal.setJson(jdf1);				
			marshal.getJson().setLibrary(JsonLibrary.JACKSON);
			routeDef.getAopOrAggregateOrBean().add(marshal);
		}
	}
}
