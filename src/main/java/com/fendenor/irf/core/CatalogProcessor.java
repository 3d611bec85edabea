/*
 * Serves catalog and diagnostic requests as a Camel processor, choosing a JSON report from the
 * exchange's "action" property and writing it, converted to Jackson, as the out body. The default
 * report walks Spring bean definitions for Camel contexts named as services and collects their
 * REST endpoints grouped by API doc key or by domain. It can also merge in operations read from
 * external Swagger documents listed at a configured URI. The integrity report checks each route's
 * target record over a lazily created OFS connection that is kept in a field, and "fix" reads the
 * missing-target list that integrity leaves behind. The metric reports aggregate items from
 * MetricsRecorder.
 */
package com.fendenor.irf.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.jayway.jsonpath.JsonPath;
import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.comms.IT24ConnectionFactory;
import com.fendenor.irf.comms.ServiceContext;
import com.fendenor.irf.config.ApplicationContextProvider;
import com.fendenor.irf.config.IPropertyReader;
import com.fendenor.irf.config.StandardPropertyReader;
import com.fendenor.irf.core.metrics.MetricsSummaryItem;
import com.fendenor.irf.core.services.EndpointFilter;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.model.core.RouteInvoker;
import com.fendenor.irf.ofs.screen.OFSScreenRequestHelper;
import com.fendenor.irf.ofs.screen.OFSScreenResponseParser;
import com.fendenor.irf.ofs.screen.OFSSecurityContext;
import com.fendenor.irf.ofs.screen.T24Function;
import com.fendenor.irf.util.FileHelper;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import io.swagger.models.HttpMethod;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Swagger;
import io.swagger.parser.SwaggerParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.Route;
import org.apache.camel.model.ProcessDefinition;
import org.apache.camel.model.ProcessorDefinition;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.model.SetHeaderDefinition;
import org.apache.camel.model.SetPropertyDefinition;
import org.apache.camel.spi.RestRegistry;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

/**
 * Extends RouteInvoker so invokeRoute can fetch external Swagger documents through a direct route.
 * Fields keep a connection and lists that live across requests.
 */
public class CatalogProcessor extends RouteInvoker implements Processor {

	/**
	 * When null, checkT24Status returns null for every target, so each target found by the
	 * integrity scan is reported as not present.
	 */
	private IT24ConnectionFactory connectionFactory;
	/**
	 * Created on first use by checkT24Status or createFixResponse and then reused. Its service
	 * context is set only while it has none.
	 */
	private AbstractT24Connection connection;
	private ApplicationContextProvider applicationContextProvider;
	/**
	 * Replaced by a new list at the start of each integrity run and read by createFixResponse
	 * right after that run, so it holds the distinct targets found missing or unapproved in the
	 * latest scan.
	 */
	private List<String> missingList = new ArrayList<String>();
	/**
	 * Concatenated directly with file names in loadBootstrapItems, so it must end with a path
	 * separator.
	 */
	private String manifestPath = "../irf-config/bootstrap/";
	/**
	 * Location of the domain list JSON: either a "classpath:"-prefixed resource or a file path. It
	 * is read only when domain grouping is requested while domainsList is empty.
	 */
	private String path;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * Filled by getDomainsList and never cleared, so once loaded it also affects getDomainFromUri
	 * in later non-domain requests.
	 */
	private List<String> domainsList = new ArrayList<String>();
	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Property keys read from the file at uri; their values are joined as baseUri + metaApidocsUri
	 * to form the Swagger list address.
	 */
	private static final String BASE_URI = "baseUri";
	private static final String META_APIDOCS_URI = "metaApidocsUri";
	/**
	 * Properties file for the external Swagger catalog. When it is blank, createResponse skips the
	 * external lookup entirely.
	 */
	private String uri;

	/**
	 * Sends an OFS "See" request for the target record against the VERSION application when type
	 * is "version", and against ENQUIRY for any other type, including null. It maps the parsed
	 * reply to "missing" when unsuccessful, "present" when successful and live, and "unapproved"
	 * when successful but not live.
	 */
	private String checkT24Status(String target, String type) {
		if (connectionFactory == null) {
			return null;
		}

		String status = "missing";
		String versionId = "ENQUIRY";
		if ("version".equalsIgnoreCase(type)) {
			versionId = "VERSION";
		}
		String recordId = target;
		OFSScreenRequestHelper helper = new OFSScreenRequestHelper(versionId);
		helper.setId(recordId);
		helper.setFunction(T24Function.See);

		if (connection == null) {
			connection = connectionFactory.createConnection();
		}

		IPropertyReader propertyReader = connection.getPropertyReader();
		Properties props = null;
		if (propertyReader != null) {
			props = propertyReader.getProperties();
		}
		// Credentials come only from the connection's property reader. When there is no reader,
		// props is null and the request is treated as a metadata request.
		OFSSecurityContext sc = OFSSecurityContext.createSecurityContext(
				null,
				props);
		// If no credentials, this is a metadata request
		boolean isMetaDataRequest = sc.getCredentials() == null
				|| sc.getCredentials().isEmpty();

		helper.setSecurityContext(sc);

		// The context is installed only once, so the metadata flag from the first call stays with
		// the connection for its lifetime.
		if (connection.getSrvContext() == null) {
			ServiceContext srvContext = new ServiceContext("", false,
					isMetaDataRequest);
			connection.setSrvContext(srvContext);
		}

		// send the request through the connection
		String ofsRequest = helper.produceOFS();

		String response = connection.sendOFSRequest(ofsRequest);
		OFSScreenResponseParser ofsScreenResponseParser = new OFSScreenResponseParser(
				response);
		if (ofsScreenResponseParser.getSuccess()) {
			if (ofsScreenResponseParser.getTransactionStatus() == OFSScreenResponseParser.TransactionStatus.Live) {
				status = "present";
			} else {
				status = "unapproved";
			}
		}
		return status;
	}

	/**
	 * Runs the integrity scan only to refresh missingList and discards its JSON. It then loads the
	 * bootstrap manifest items and parses the data of every missing target that has a matching
	 * item. Finally it writes a header with missingItemCount and fixedItemCount, plus the body
	 * array, straight to the out message.
	 */
	private void createFixResponse(Exchange exchange)
			throws JsonProcessingException, IOException {
		// Run the integrity report to get the list of missing/unapproved
		// artefacts
		createIntegrityResponse(exchange);

		if (connection == null) {
			connection = connectionFactory.createConnection();
		}

		// Because the integrity scan runs first, checkT24Status has usually installed a context
		// already whenever some route target was found.
		if (connection.getSrvContext() == null) {
			ServiceContext srvContext = new ServiceContext(
					exchange.getProperties());
			connection.setSrvContext(srvContext);
		}
		JSONObject json = new JSONObject();

		JSONObject header = new JSONObject();
		JSONArray body = new JSONArray();

		int fixed = 0;

		// Counts distinct targets, because the integrity scan keys missing entries by target
		// alone.
		header.put("missingItemCount", missingList.size());
		// Get the list of bootstrap items
		Map<String, String> map = loadBootstrapItems();
		String jsonFields;
		// loop through the missing items
		for (String item : missingList) {
			// check for a matching bootstrap item
			if (map.containsKey(item)) {
				jsonFields = map.get(item);
				JsonPath.parse(jsonFields
						.toString());
			}
		}

		json.put("header", header);
		header.put("fixedItemCount", fixed);
		json.put("body", body);
		// convert JSONObject to Jackson
		exchange.getOut().setBody(JSONHelper.convertToJackson(json));
	}

	/**
	 * Scans every bean definition for CamelContext beans whose name contains ".service." or
	 * "-service-" but not ".router". For each route, it reads the route definition's outputs to
	 * find a target and a type, checks the target, and records the result. Routes without a target
	 * are skipped. The body holds the missing items, the services that had target routes, and the
	 * present targets.
	 */
	public JSONObject createIntegrityResponse(Exchange exchange) {

		JSONObject service;
		JSONArray services = new JSONArray();

		JSONObject response;
		JSONObject header;
		JSONObject body;
		JSONArray endPoints;
		JSONArray missing = new JSONArray();

		ApplicationContext context = applicationContextProvider
				.getApplicationContext();

		// Reset so the missing list reflects only this run.
		missingList = new ArrayList<String>();
		List<String> presentList = new ArrayList<String>();

		String[] names = context.getBeanDefinitionNames();
		Object o;
		int serviceCount = 0;
		for (String name : names) {
			// we are only interested in classes that implement CamelContext
			o = context.getBean(name);

			if (o instanceof CamelContext) {
				if ((name.contains(".service.") || name.contains("-service-"))
						&& !name.contains(".router")) {
					service = new JSONObject();
					service.put("service", name);
					// Counts every matching context, including contexts that later add no
					// artefacts and are therefore left out of the services array.
					serviceCount++;

					endPoints = new JSONArray();

					CamelContext camelContext = (CamelContext) o;
					Collection<Route> routes = camelContext.getRoutes();
					for (Route route : routes) {
						String uri = route.getEndpoint().getEndpointUri();

						String target = null;
						String type = null;

						RouteDefinition rDef = route.getRouteContext()
								.getRoute();

						// loop through the route output
						for (ProcessorDefinition<?> pr : rDef.getOutputs()) {

							if (pr instanceof SetHeaderDefinition) {
								SetHeaderDefinition shd = (SetHeaderDefinition) pr;
								if ("target".equals(shd.getHeaderName())) {
									// Takes the expression text literally. For example, a
									// setHeader "target" with constant "ACCOUNT.LIST" gives target
									// "ACCOUNT.LIST". If several outputs set target, the last one
									// wins.
									target = shd.getExpression()
											.getExpression();
								}
							}
							if (pr instanceof SetPropertyDefinition) {
								SetPropertyDefinition shd = (SetPropertyDefinition) pr;
								if ("target".equals(shd.getPropertyName())) {
									target = shd.getExpression()
											.getExpression();
								}
							}
							if (pr instanceof ProcessDefinition) {
								ProcessDefinition pd = (ProcessDefinition) pr;
								// The ref is compared case-insensitively. A route with neither
								// processor keeps a null type, which checkT24Status treats as an
								// enquiry.
								if ("t24enquiryprocessor"
										.equalsIgnoreCase(pd.getRef())) {
									type = "enquiry";
								}
								if ("t24versionprocessor"
										.equalsIgnoreCase(pd.getRef())) {
									type = "version";
								}
							}
						}

						if (target != null) {
							JSONObject item = new JSONObject();
							item.put("uri", uri);
							item.put("target", target);
							item.put("type", type);
							// Check if on T24
							String status = checkT24Status(target, type);
							item.put("status", status);
							endPoints.put(item);
							// A status of "missing", "unapproved" or null all count as not
							// present. Because entries are keyed by target only, the same target
							// reached with different types is listed once, with the first type
							// seen.
							if (!"present".equals(status)) {
								// add to missing list if it's missing or
								// unapproved
								String key = target;
								if (!missingList.contains(key)) {
									JSONObject missingItem = new JSONObject();
									missingItem.put("target", target);
									missingItem.put("type", type);
									missing.put(missingItem);
									missingList.add(key);
								}
							} else {
								// add to present list
								if (!presentList.contains(target))
									presentList.add(target);
							}
						}
					}

					if (endPoints.length() > 0) {
						service.put("artefacts", endPoints);
						services.put(service);
					}
				}
			}
		}

		response = new JSONObject();
		header = new JSONObject();
		// The header carries only serviceCount here; process adds the audit object later.
		header.put("serviceCount", serviceCount);
		response.put("header", header);

		body = new JSONObject();
		body.put("missing", missing);
		body.put("services", services);
		body.put("present", presentList);
		response.put("body", body);
		return response;
	}

	/**
	 * Builds the default catalog. The serviceId header restricts the output to one context,
	 * matched by exact bean name. A target header of "services" adds routeId and operationId to
	 * each endpoint, and "domains" groups the output by domain instead of by API doc key. The
	 * "process" property chooses internal or external services.
	 */
	private JSONObject createResponse(Exchange exchange) {
		// This is the default response when no action is given
		JSONObject service;

		String serviceId = (String) exchange.getIn().getHeader(
				"serviceId");
		String pathparam = (String) exchange.getIn().getHeader(
				"pathparam");

		Object target = exchange.getIn().getHeader("target");
		boolean services = false;
		boolean domains = false;
		if (target != null) {

			services = target.toString().equalsIgnoreCase("services");
			domains = target.toString().equalsIgnoreCase("domains");
			
		}

		// The "process" property must be set on the exchange, because equalsIgnoreCase is called
		// on its value directly.
		boolean onlyInternal = exchange.getProperty(
				"process", String.class)
				.equalsIgnoreCase("internal");
		if (serviceId == null) {
			serviceId = "";
		}

		if (pathparam == null) {
			pathparam = "";
		}

		ApplicationContext context = applicationContextProvider
				.getApplicationContext();

		Map<String, List<JSONObject>> domainNames = new HashMap<String, List<JSONObject>>();
		Map<String, JSONArray> apidocs = new HashMap<String, JSONArray>();
		ArrayList<String> serviceNames = new ArrayList<String>();
		String[] names = context.getBeanDefinitionNames();
		Object o;
		int serviceCount = 0;
		int apiCount = 0;
		int endPointCount = 0;

		// Loop through the services and look for internal.service or
		// internal-service - these should be removed otherwise
		if (onlyInternal) {
			for (String name : names) {
				// we are only interested in classes that implement CamelContext
				o = context.getBean(name);

				if (o instanceof CamelContext) {

					// Internal mode accepts names containing "internal.service." or
					// "internal-service" and excludes ".router". For example,
					// "my-internal-service-v1" matches.
					if ((name.contains("internal.service.") || name
							.contains("internal-service"))
							&& !name.contains(".router")) {
						serviceNames.add(name);
					}
				}
			}
		} else {
			for (String name : names) {
				// we are only interested in classes that implement CamelContext
				o = context.getBean(name);

				if (o instanceof CamelContext) {

					// For example, "customer.service.v1" matches, but
					// "customer.internal.service.v1" is dropped because it contains "internal".
					if ((name.contains(".service.") || name.contains("-service-"))
							&& !name.contains(".router")
							&& !name.contains("internal")) {
						serviceNames.add(name);
					}
				}
			}
		}
		for (String name : serviceNames) {
			// we are only interested in classes that implement CamelContext
			o = context.getBean(name);
			service = new JSONObject();
			if (serviceId.isEmpty() || (serviceId.equals(name))) {
				service.put("service", name);
				serviceCount++;

				JSONArray endPoints = new JSONArray();

				CamelContext camelContext = (CamelContext) o;
				// Contexts without a REST configuration are still counted in serviceCount but
				// contribute no endpoints and no domain entry.
				if (camelContext != null
						&& camelContext.getRestConfiguration() != null) {
					String apidoc = camelContext.getRestConfiguration()
							.getProducerApiDoc();
					Map<String, Endpoint> endMap = camelContext
							.getEndpointMap();

					System.out.print(endMap);
					// Missing doc names fall back to a fixed system key, and a ".json" suffix is
					// stripped, so "customer-v1.json" and "customer-v1" share one bucket. apiCount
					// counts distinct keys.
					if (apidoc == null || apidoc.isEmpty()) {
						apidoc = "system-service-v1.0.0-swagger";
					} else if (apidoc.endsWith(".json")) {
						apidoc = apidoc.substring(0, apidoc.length() - 5);
					}

					JSONArray api = apidocs.get(apidoc);
					if (api == null) {
						apiCount++;
						api = new JSONArray();
						apidocs.put(apidoc, api);
					}

					List<String> uris = new ArrayList<String>();

					String restComponent = camelContext.getRestConfiguration()
							.getComponent() + ":";

					Collection<Endpoint> eps = camelContext.getEndpoints();

					Map<String, Object> map = new HashMap<String, Object>();

					List<RestRegistry.RestService> restServices = new ArrayList<RestRegistry.RestService>();

					if (camelContext.getRestRegistry() != null) {
						restServices = camelContext.getRestRegistry()
								.listAllRestServices();
					}

					String domain = null;
					if (restServices != null && restServices.size() > 0) {

						// Only the first REST service's base path decides the domain. With a
						// leading slash, segment 2 is used: "/api/party/v1" splits into "", "api",
						// "party", "v1" and gives "party". Without a leading slash, segment 1 is
						// used. Too short a path, such as "/api", leaves the domain null, which
						// then becomes "other".
						String basePath = restServices.get(0).getBasePath();
						if (domains) {

							int basePathLength = basePath.split("/").length;
							if (domainsList.size() <= 0) {
								getDomainsList(path);
							}
							if (basePath.startsWith("/")) {
								if (basePathLength > 2) {
									domain = basePath.split("/")[2];
								}
							} else {
								if (basePathLength > 1) {
									domain = basePath.split("/")[1];
								}

							}

							// Any domain not listed in the domain file is grouped under "other".
							// Outside domains mode, domain stays null.
							if (!domainsList.contains(domain)) {
								domain = "other";

							}
						}
					}
					List<RouteDefinition> routedef = camelContext
							.getRouteDefinitions();

					// Scanning through routeDefinitions to get RouteId and
					// operationId
					for (RouteDefinition rd : routedef) {
						// The first input URI is reported as "routeId", and the text after the
						// last dot of the route id becomes the operationId. For example,
						// "customer.service.getCustomer" gives "getCustomer". An id with no dot
						// yields itself and the route is skipped.
						String ruri = null, opId = null;
						if (rd.getInputs() != null && rd.getInputs().size() > 0) {
							ruri = rd.getInputs().get(0).getUri();
						}
						String routeId = rd.getId();
						if (routeId != null) {
							opId = routeId
									.substring(routeId.lastIndexOf(".") + 1);
						}
						if (routeId == null || routeId.equalsIgnoreCase(opId))
							continue;

						// Comparing the routeId of the apidoc and route
						for (RestRegistry.RestService restService : restServices) {

							if (restService.getRouteId() != null
									&& restService.getRouteId().equals(opId)) {
								// Storing the required values inside a json
								// object
								JSONObject object1 = new JSONObject();
								object1.put("operationId", opId);
								object1.put("routeId", ruri);

								// putting all the values in a map , with key as
								// basepath + uriTemplate + method
								map.put(restService.getBasePath()
										+ restService.getUriTemplate()
										+ restService.getMethod()
												.toLowerCase(), object1);
							}
						}
					}
					for (Endpoint ep : eps) {
						// catch rest endpoints
						if (ep.getEndpointUri().startsWith(restComponent)
								|| ep.getEndpointUri().contains(
										"componentName="
												+ camelContext
														.getRestConfiguration()
														.getComponent())) {
							String tmp = ep.getEndpointUri();
							try {
								tmp = URLDecoder.decode(ep.getEndpointUri(),
										"UTF-8");
							} catch (UnsupportedEncodingException e) {
							}

							JSONObject item = new JSONObject();
							String method = EndpointFilter
									.getMethodFromEndPoint(ep);
							String url = EndpointFilter.getURLFromEndPoint(ep);
							item.put("uri", url);
							item.put("method", method);
							if (services) {
								// While parsing the endpoints, the object is
								// consisting of the uri,
								// if user requests getServices, then information
								// from the JSON object is put
								JSONObject values = (JSONObject) map.get(url
										+ method.toLowerCase());
								if (values != null) {
									item.put("routeId",
											values.get("routeId"));
									item.put("operationId",
											values.get("operationId"));
								}
							}
							// De-duplicates by method and URL within one context, for example "GET
							// /customers". endPointCount counts only the first occurrence.
							String key = item.getString("method") + " "
									+ item.getString("uri");

							if (!uris.contains(key)) {
								uris.add(key);
								endPoints.put(item);
								endPointCount++;
							}
						}
					}
					// The service enters the API doc bucket only when it has endpoints, but it is
					// appended to the domain bucket below regardless.
					if (endPoints.length() > 0) {
						service.put("endPoints", endPoints);
						api.put(service);
					}

					List<JSONObject> list = new ArrayList<JSONObject>();
					JSONObject obj = new JSONObject();
					JSONArray jarray = new JSONArray();
					// Each domain holds a list of {key, services} objects. The entry for this API
					// doc key is removed and re-added with the service appended, so each key
					// appears once per domain and moves to the end. Outside domains mode the list
					// is built but not stored, because domain is null.
					if (domainNames.containsKey(domain)) {
						list = domainNames.get(domain);
						for (JSONObject jsonObject : list) {
							if (jsonObject.getString("key")
									.equalsIgnoreCase(apidoc)) {
								obj = list.get(list.indexOf(jsonObject));
								jarray = obj.getJSONArray("services");
								list.remove(obj);
								break;
							}
						}
					}

					jarray.put(service);
					obj.put("key", apidoc);
					obj.put("services", jarray);
					list.add(obj);
					if(domain != null)
					domainNames.put(domain, list);
				}
			}
		}
		JSONArray cpApisList = new JSONArray();
		int cpEndPointCount = 0;
		int cpServiceCount = 0;
		// An exception anywhere in fetching or parsing stops the remaining external documents.
		// Entries and counts already added stay in the response.
		if (!StringUtils.isBlank(uri)) {
			Properties properties = getProperties();
			Map<String, Object> headers = new HashMap<String, Object>();
			try {
				String response = getSwaggerList(properties, headers);
				JSONArray swaggerList = new JSONArray(response);

				for (int i = 0; i < swaggerList.length(); i++) {
					JSONObject obj = swaggerList.getJSONObject(i);
					// Keeps the URL from one character before the first occurrence of the version.
					// For example, ".../docs/v1.0.0/customer-v1.0.0.json" with version "v1.0.0"
					// gives "/v1.0.0/customer-v1.0.0.json", which is then prefixed with baseUri.
					String swaggerUrl = obj.getString("url").substring(
							obj.getString("url").indexOf(
									obj.getString("version")) - 1);
					logger.debug("Swagger url :" + swaggerUrl);

					if (!StringUtils.isBlank(swaggerUrl)) {
						// Invoke the route for each swagger url
						swaggerUrl = properties.getProperty("baseUri")
								+ swaggerUrl;
						headers = new HashMap<String, Object>();
						headers.put("uri", swaggerUrl);
						String swaggerJson = invokeRoute(
								"direct:externalResponse",
								"external-model.service.v1.0.0", headers, null);
						Swagger swagger = new SwaggerParser()
								.parse(swaggerJson);

						String version = swagger.getInfo().getVersion();

						Map<String, Path> paths = swagger.getPaths();
						JSONArray array = new JSONArray();

						// For each path, add it to the array
						for (String pathUrl : paths.keySet()) {
							setValuesFromPath(services, paths, array, pathUrl,
									swagger, domains);
						}
						// Adds one for each GET, POST, PUT or DELETE operation found across the
						// document's paths.
						cpEndPointCount = cpEndPointCount + array.length();

						// Reduces the URL to the file stem. For example,
						// ".../customer-v1.0.0.json" becomes "customer-v1.0.0", which is used as
						// the bucket key and as the source of the service name.
						swaggerUrl = swaggerUrl.substring(swaggerUrl
								.lastIndexOf("/"));
						swaggerUrl = swaggerUrl.replace(".json", "");
						swaggerUrl = swaggerUrl.substring(1);
						// Add " endPoints " : [] into " services " : []
						JSONArray arr = addEndpointsToServices(swaggerUrl,
								version, array);

						// Uses domainsList, which is loaded only by a domains request. Until then,
						// every external API maps to "other".
						String cpDomainName = getDomainFromUri(swagger, version);


						// add array to services
						cpServiceCount++;
						addServices(domainNames, cpApisList, swaggerUrl, arr,
								cpDomainName);
					}
				}
			} catch (Exception e) {

			}
		}

		JSONObject response = new JSONObject();
		JSONObject header = new JSONObject();

		// loop through the domain set and populate the camel apis

		JSONArray apis = new JSONArray();
		Map.Entry<String, JSONArray> entry;
		Map.Entry<String, List<JSONObject>> entry1;
		Iterator<Map.Entry<String, JSONArray>> it = apidocs.entrySet().iterator();
		// Domains mode emits one {domain, services} entry per domain; otherwise one {key,
		// services} entry per API doc key. Both come from HashMap iteration, so their order is not
		// defined.
		if (domains) {
			Iterator<Map.Entry<String, List<JSONObject>>> iter = domainNames
					.entrySet().iterator();
			while (iter.hasNext()) {
				entry1 = iter.next();

				JSONObject api = new JSONObject();
				api.put("domain", entry1.getKey());
				api.put("services", entry1.getValue());
				apis.put(api);
			}
		} else {
			while (it.hasNext()) {
				entry = it.next();
				JSONObject api = new JSONObject();
				api.put("key", entry.getKey());
				api.put("services", entry.getValue());
				apis.put(api);
			}
		}

		// External entries are appended only outside domains mode, because in domains mode
		// addServices has already placed them in the domain buckets. The counts are added in both
		// branches.
		if ((!domains) && (cpApisList != null && cpApisList.length() > 0)) {
			for (Object object : cpApisList) {
				apis.put(object);
			}
			apiCount = apiCount + cpApisList.length();
			endPointCount = endPointCount + cpEndPointCount;
			serviceCount = serviceCount + cpServiceCount;
		} else {
			apiCount = apiCount + cpApisList.length();
			endPointCount = endPointCount + cpEndPointCount;
			serviceCount = serviceCount + cpServiceCount;
		}
		header.put("apiCount", apiCount);
		header.put("serviceCount", serviceCount);
		header.put("endPointCount", endPointCount);
		response.put("header", header);
		response.put("body", apis);

		return response;

	}

	/**
	 * Wraps the operation array into a one-element services array, named by getServiceName.
	 */
	private JSONArray addEndpointsToServices(String swaggerUrl, String version,
			JSONArray array) {
		JSONObject endPointServ = new JSONObject();
		endPointServ.put("endPoints", array);
		String serviceName = getServiceName(swaggerUrl, version);
		endPointServ.put("service", serviceName);

		JSONArray arr = new JSONArray();
		arr.put(endPointServ);
		return arr;
	}

	/**
	 * Replaces any entry with the same key in the domain bucket rather than merging into it,
	 * unlike the Camel grouping in createResponse. The entry is always appended to cpApisList, so
	 * a Swagger URL listed twice appears there twice.
	 */
	private void addServices(Map<String, List<JSONObject>> domainNames,
			JSONArray cpApisList, String swaggerUrl, JSONArray arr,
			String cpDomainName) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONObject jsonobj = new JSONObject();
		if (domainNames.containsKey(cpDomainName)) {
			list = domainNames.get(cpDomainName);
			if (list != null && !list.isEmpty()) {
				for (JSONObject jsonObject : list) {
					if (jsonObject.getString("key").equalsIgnoreCase(swaggerUrl)) {
						jsonobj = list.get(list.indexOf(jsonObject));
						list.remove(jsonobj);
						break;
					}
				}
			}
		}

		JSONObject jo = new JSONObject();
		jo.put("services", arr);
		jo.put("key", swaggerUrl);

		// Add the json obj to domain bucket
		if (list != null) {
			list.add(jo);
		}
		if (cpDomainName != null) {
			domainNames.put(cpDomainName, list);
		}
		cpApisList.put(jo);
	}

	/**
	 * Takes the text before the version, drops slashes and one trailing dash, and appends
	 * ".service." plus the version. For example, "customer-v1.0.0" with version "v1.0.0" gives
	 * "customer-", then "customer", then "customer.service.v1.0.0".
	 */
	private String getServiceName(String swaggerUrl, String version) {
		String serviceName = swaggerUrl.substring(0,
				swaggerUrl.indexOf(version));
		serviceName = serviceName.replace("/", "");
		serviceName = serviceName.endsWith("-") ? serviceName.substring(0,
				serviceName.length() - 1) : serviceName;
		serviceName = serviceName + ".service." + version;
		return serviceName;
	}

	/**
	 * The URI is the base path from one character before the info version, followed by the path
	 * key. For example, base path "/api/v1.0.0/party" and version "v1.0.0" with path "/customers"
	 * give "/v1.0.0/party/customers". Only GET, POST, PUT and DELETE operations are listed.
	 */
	private void setValuesFromPath(boolean services, Map<String, Path> paths,
			JSONArray array, String pathUrl, Swagger swagger, boolean domains) {
		JSONObject jobj = new JSONObject();
		String uri = swagger.getBasePath().substring(
				swagger.getBasePath().indexOf(swagger.getInfo().getVersion()) - 1)
				+ pathUrl;
		jobj.put("uri", uri);

		Path path = paths.get(pathUrl);
		if (path.getGet() != null) {
			setValues(array, uri, path.getGet(), HttpMethod.GET, services);
		}
		if (path.getPost() != null) {
			setValues(array, uri, path.getPost(), HttpMethod.POST, services);
		}
		if (path.getPut() != null) {
			setValues(array, uri, path.getPut(), HttpMethod.PUT, services);
		}
		if (path.getDelete() != null) {
			setValues(array, uri, path.getDelete(), HttpMethod.DELETE, services);
		}
	}

	/**
	 * The operationId is added only when the caller asked for service details, matching the Camel
	 * endpoint entries.
	 */
	private void setValues(JSONArray array, String uri, Operation operation,
			HttpMethod method, boolean services) {
		JSONObject jobj = new JSONObject();
		jobj.put("uri", uri);
		
		if (services) {
			jobj.put("operationId", operation.getOperationId());
		}
		jobj.put("method", method);
		array.put(jobj);
	}

	/**
	 * Reads the domain file either from the classpath or from disk. When reading or parsing fails,
	 * the error is logged, json stays empty and nothing is added. Each entry whose entryType is
	 * "domain" (case-insensitive) contributes its "key". The list is appended to, never cleared.
	 */
	private void getDomainsList(String path) {
		JSONObject json = new JSONObject();

		if (path.startsWith("classpath:")) {
			String pathToread = path.substring("classpath:".length());
			InputStream is = null;
			try {
				is = this.getClass().getClassLoader()
						.getResourceAsStream(pathToread);
				String text = IOUtils.toString(is, "UTF-8");
				json = new JSONObject(text);
			} catch (Exception e) {
				logger.error(e.getMessage());
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
					logger.error(e.getMessage());
				}
			}
		} else {

			File f;
			try {
				f = new File(path);
				String s = FileUtils.readFileToString(f);
				json = new JSONObject(s);
			} catch (IOException e) {
				logger.error(e.getMessage());
			}
		}

		JSONObject domainEntry = new JSONObject();
		if (json.has("entries")) {
			for (Object entry : json.getJSONArray("entries")) {
				domainEntry = (JSONObject) entry;

				if (domainEntry.has("entryType") && domainEntry.getString("entryType")
						.equalsIgnoreCase("domain")) {
					domainsList.add(domainEntry.getString("key"));
				}
			}
		}
	}

	/**
	 * Lists every recorded metric item, or only those of the requested service, each turned into
	 * JSON through its getters.
	 */
	private JSONObject createResponseResponse(Exchange exchange) {

		JSONObject item;
		JSONArray body = new JSONArray();
		String serviceId = getServiceIdSafely(exchange);
		List<MetricItem> list = MetricsRecorder.getInstance().getAllMetrics();
		for (MetricItem mi : list) {
			if (!serviceId.isEmpty() && !mi.getService().equals(serviceId))
				continue;
			item = new JSONObject(mi);
			body.put(item);

		}

		JSONObject response = new JSONObject();
		JSONObject header = new JSONObject();
		response.put("header", header);
		response.put("body", body);
		return response;

	}

	/**
	 * Every matching item feeds "all". Items with a route are then bucketed by the first test that
	 * matches: "ext." first, then "t24.", otherwise irf. A route such as "ext.t24.x" therefore
	 * counts as ext. Items with a null route appear only in "all".
	 */
	private JSONObject createSummaryResponse(Exchange exchange) {

		String serviceId = getServiceIdSafely(exchange);
		List<MetricItem> list = MetricsRecorder.getInstance().getAllMetrics();
		MetricsSummaryItem t24 = new MetricsSummaryItem();
		MetricsSummaryItem irf = new MetricsSummaryItem();
		MetricsSummaryItem ext = new MetricsSummaryItem();
		MetricsSummaryItem all = new MetricsSummaryItem();

		for (MetricItem mi : list) {
			if (!serviceId.isEmpty() && !mi.getService().equals(serviceId))
				continue;
			all.addRepsonseTime(mi.getElapsed());
			if (null != mi.getRoute()) {
				if (mi.getRoute().contains("ext.")) {
					ext.addRepsonseTime(mi.getElapsed());
				} else if (mi.getRoute().contains("t24.")) {
					t24.addRepsonseTime(mi.getElapsed());
				} else {
					irf.addRepsonseTime(mi.getElapsed());
				}
			}
		}

		JSONObject body = new JSONObject();
		JSONObject allj = new JSONObject(all);
		JSONObject t24j = new JSONObject(t24);
		JSONObject irfj = new JSONObject(irf);
		JSONObject extj = new JSONObject(ext);

		body.put("all", allj);
		body.put("ext", extj);
		body.put("irf", irfj);
		body.put("t24", t24j);

		JSONObject response = new JSONObject();
		JSONObject header = new JSONObject();
		response.put("header", header);
		response.put("body", body);

		return response;

	}

	/**
	 * Counts items per service, while high counts every matched item. Each frequency is therefore
	 * the service's share of the total, rounded to two places half-up; for example, 1 of 3 gives
	 * 0.33. With no items the second loop never runs, so nothing is divided by zero.
	 */
	private JSONObject createUsageResponse(Exchange exchange) {

		JSONObject item;
		JSONArray body = new JSONArray();
		String serviceId = getServiceIdSafely(exchange);
		List<MetricItem> list = MetricsRecorder.getInstance().getAllMetrics();
		Map<String, Long> usage = new HashMap<String, Long>();
		Long count;
		Long high = new Long(0);
		for (MetricItem mi : list) {
			if (!serviceId.isEmpty() && !mi.getService().equals(serviceId))
				continue;
			count = usage.get(mi.getService());

			if (count == null) {
				count = new Long(0);
			}
			count = count + 1;
			high = high + 1;
			usage.put(mi.getService(), count);

		}
		for (Map.Entry<String, Long> entry : usage.entrySet()) {
			item = new JSONObject();
			item.put("service", entry.getKey());
			BigDecimal freq = (new BigDecimal(entry.getValue())).divide(
					new BigDecimal(high), 2, RoundingMode.HALF_UP);
			item.put("frequency", freq);
			body.put(item);
		}

		JSONObject response = new JSONObject();
		JSONObject header = new JSONObject();
		response.put("header", header);
		response.put("body", body);
		return response;

	}

	public ApplicationContextProvider getApplicationContextProvider() {
		return applicationContextProvider;
	}

	public IT24ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	private String getServiceIdSafely(Exchange exchange) {
		// get the requested service id
		String serviceId = (String) exchange.getIn().getHeader("serviceId");
		if (serviceId == null) {
			serviceId = "";
		}
		return serviceId;
	}

	/**
	 * Load all the bootstrap items into a map
	 * 
	 * @return the bootstrap item data keyed by item name
	 */
	private Map<String, String> loadBootstrapItems() {

		Map<String, String> map = new HashMap<String, String>();

		String mPath = manifestPath;
		// The manifest must hold an "items" array whose entries name an "item". Each item's data
		// is read from manifestPath + item + ".json". Items whose data is null or empty are left
		// out, so fix finds no match for them.
		String manifest = FileHelper.loadFromFile(mPath + "irf-manifest.json");
		JSONObject m = new JSONObject(manifest);

		JSONArray items = m.getJSONArray("items");

		JSONObject item;
		String key, data;
		// loop manifest items
		for (int i = 0; i < items.length(); i++) {
			item = items.getJSONObject(i);
			key = item.getString("item");
			// get the item data from a file
			data = FileHelper.loadFromFile(mPath + key + ".json");

			if (data != null && !data.isEmpty()) {
				// put into the map
				map.put(key, data);
			}

		}
		return map;
	}

	/**
	 * Dispatches on the "action" property, with a missing action treated as the default catalog.
	 * An unrecognised action produces a 404 error response. "fix" writes its own body and skips
	 * the audit, and every other builder must return a response containing a "header" object to
	 * receive processTime.
	 */
	@Override
	public void process(Exchange exchange) throws Exception {
		long stime = System.currentTimeMillis();
		// get the requested action
		String action = (String) exchange.getProperty("action");
		if (action == null) {
			action = "";
		}

		JSONObject response = null;

		if ("usage".equals(action)) {
			response = createUsageResponse(exchange);
		} else if ("response".equals(action)) {
			response = createResponseResponse(exchange);
		} else if ("summary".equals(action)) {
			response = createSummaryResponse(exchange);
		} else if ("integrity".equals(action)) {
			response = createIntegrityResponse(exchange);
		} else if ("endpoints".equals(action)) {
			response = createEndpointsResponse(exchange);
		} else if ("".equals(action)) {
			response = createResponse(exchange);
		} else if ("fix".equals(action)) {
			// Fix sets the exchange body itself
			createFixResponse(exchange);
			return;
		}

		if (response == null) {
			CamelResponseHelper.createErrorResponse(exchange, "Unknown resource", 404);
			return;
		}

		JSONObject audit = new JSONObject();
		long time = System.currentTimeMillis() - stime;
		// Millis can be 0 so set as 1
		if (time <= 0) {
			time = 1;
		}
		audit.put("processTime", time);

		// Add the audit object to the header object
		response.getJSONObject("header").put("audit", audit);

		// convert JSONObject to Jackson
		exchange.getOut().setBody(JSONHelper.convertToJackson(response));
	}

	/**
	 * Lets EndpointFilter select the endpoints across the whole application context and lists each
	 * one's URL and method. Unlike createResponse, it does not remove duplicates.
	 */
	private JSONObject createEndpointsResponse(Exchange exchange) {
		EndpointFilter filter = new EndpointFilter();
		List<Endpoint> endPoints = filter.process(applicationContextProvider
				.getApplicationContext());

		JSONObject response = new JSONObject();
		JSONObject header = new JSONObject();

		JSONArray body = new JSONArray();
		int endPointCount = 0;

		for (Endpoint endPoint : endPoints) {
			JSONObject api = new JSONObject();
			api.put("uri", EndpointFilter.getURLFromEndPoint(endPoint));
			api.put("method", EndpointFilter.getMethodFromEndPoint(endPoint));
			endPointCount++;
			body.put(api);
		}
		header.put("endPointCount", endPointCount);
		response.put("header", header);
		response.put("body", body);
		return response;
	}

	/**
	 * Cuts the base path at the version itself, without the one-character offset used elsewhere.
	 * For example, "/api/v1.0.0/party/x" with "v1.0.0" gives "v1.0.0/party/x", whose segment 1 is
	 * "party". Names not in domainsList become "other".
	 */
	private String getDomainFromUri(Swagger swagger, String version) {
		String cpDomainName = swagger.getBasePath().substring(
				swagger.getBasePath().indexOf(version));

		if (cpDomainName.startsWith("/")) {
			cpDomainName = cpDomainName.split("/")[2];
		} else {
			cpDomainName = cpDomainName.split("/")[1];

		}

		if (!domainsList.contains(cpDomainName)) {
			cpDomainName = "other";
		}
		return cpDomainName;
	}

	/**
	 * Returns an empty string when either property is blank. Parsing that as a JSONArray then
	 * throws inside createResponse's try block, so no external entries are added.
	 */
	private String getSwaggerList(Properties properties,
			Map<String, Object> headers) {
		String response = "";
		String baseUri = properties.getProperty(BASE_URI);
		String apiDocsUri = properties.getProperty(META_APIDOCS_URI);
		if (!StringUtils.isBlank(baseUri) && !StringUtils.isBlank(apiDocsUri)) {
			headers.put("uri", baseUri + apiDocsUri);
			response = invokeRoute("direct:externalResponse",
					"external-model.service.v1.0.0", headers, null);

		}
		return response;
	}

	/**
	 * Re-reads the properties file at uri on every call.
	 */
	private Properties getProperties() {
		StandardPropertyReader p = new StandardPropertyReader();
		p.setPath(uri);
		return p.getProperties();
	}

	public void setApplicationContextProvider(
			ApplicationContextProvider applicationContextProvider) {
		this.applicationContextProvider = applicationContextProvider;
	}

	public void setConnectionFactory(
			IT24ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public String getManifestPath() {
		return manifestPath;
	}

	public void setManifestPath(String manifestPath) {
		this.manifestPath = manifestPath;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
