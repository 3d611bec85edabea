package com.fendenor.irf.oas.importer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fendenor.irf.api.importer.BasePathAndMethod;
import com.fendenor.irf.cache.Cache;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.model.core.RouteInvoker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.camel.schema.spring.RouteDefinition;
import org.apache.camel.schema.spring.ToDefinition;
import org.apache.commons.lang3.StringUtils;

public class GenericServicesCreator extends RouteInvoker
{
	
	/**
	 * Matches "/v" and three groups of 1 to 5 digits. The dots are unescaped, so any single
	 * character may separate the numbers.
	 */
	private static final String regex = "\\/(v)([0-9]{1,5}).([0-9]{1,5}).([0-9]{1,5})";
	private static final String CACHE_NAME = "SERVICESCACHE";
	private static Logger logger = LoggerFactory.getLogger(GenericServicesCreator.class);
	/**
	 * Static, so it is shared by every instance. It is refilled from the catalog for each method and
	 * path asked.
	 */
	private static Map<String,String> versionToRoute = new HashMap<String,String>();

	/**
	 * Creates the latest To definition. The route of the matching main
	 * endpoint is used unless the services catalog holds a later deployed
	 * version of the same path and method, in which case that route is used.
	 * 
	 * @param routeDef
	 *            coming from OASImport
	 * @param majorCamelService
	 * @param mainEndPointToRoute
	 * @param path
	 *            path from swagger
	 * @param version
	 *            version from swagger
	 * @param method
	 *            restmethod from swagger
	 * @param findMinor
	 * @param findPatch
	 * @param returnlatestVersion
	 *            receives the route when route definition is null; else the
	 *            To element is added inside the route definition.
	 */
	public void createLatestToD(RouteDefinition routeDef, Map<String, CamelService> majorCamelService, Map<BasePathAndMethod, String> mainEndPointToRoute, String path, String version, String method,
			Boolean findMinor, Boolean findPatch, StringBuilder returnlatestVersion)
	{
		String latestVersion = "";
		String latestRoute = "";
		StringBuilder sb = new StringBuilder();
		Map<BasePathAndMethod, String> mainEndPointPathToRoute= new HashMap<BasePathAndMethod, String>();
		mainEndPointPathToRoute = mainEndPointToRoute;
		ToDefinition to = new ToDefinition();
		
		// If several main endpoints share this path and method, the last one met in map order
		// supplies the version and route.
		if (mainEndPointPathToRoute.size() > 0)
		{
			for (Iterator<Map.Entry<BasePathAndMethod, String>> it = mainEndPointPathToRoute.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<BasePathAndMethod, String> entry = it.next();
				BasePathAndMethod basePathAndMethod = entry.getKey();

				if (path.equals(basePathAndMethod.getBasePath()) && method.equalsIgnoreCase(basePathAndMethod.getRestMethod()))
				{
					latestVersion = basePathAndMethod.getVersion();
					latestRoute = entry.getValue();
				}
			}
		}
		versionToRoute = getEndpointDetails(method, path, sb);
		
		if(versionToRoute.size() > 0){
			// Starts from the main endpoint version and folds in each catalog version. For
			// example, main "v1.0.0" and catalog "v1.2.0" give "v1.2.0".
			String latestDeployVersion = latestVersion;
			
			for (Iterator<java.util.Map.Entry<String, String>> it = versionToRoute.entrySet().iterator();it.hasNext();) {
				java.util.Map.Entry<String, String> entry = it.next();
				String key = entry.getKey();
				latestDeployVersion = compareVersion(key, latestDeployVersion, findMinor, findPatch);

			}
				// A catalog version differs from the main one, so its routeId is used instead of
				// the main route.
				if(!latestVersion.equals(latestDeployVersion)){
					to.setUri(versionToRoute.get(latestDeployVersion));
					if (routeDef != null){
					routeDef.getAopOrAggregateOrBean().add(to);
					}else{
						// With no route definition, the chosen route goes into the caller's
						// builder instead.
						returnlatestVersion.append(versionToRoute.get(latestDeployVersion));
					}
					return;
				}else if(latestDeployVersion.isEmpty()){
					return;
				}
		}
		// Falls back to the main endpoint route. This is "" when no main endpoint matched.
		if (null != routeDef){
		to.setUri(latestRoute);
		routeDef.getAopOrAggregateOrBean().add(to);
		}else{
			returnlatestVersion.append(latestRoute);
		}
	}
	
	/**
	 * Calls the catalogProcessor route with target as services and
	 * showendPointName as true. Gets the apiCatalogList from cache if present
	 * else inserts into the cache and return the catalog.
	 * 
	 * @return
	 */
	public String getApiCatalogList()
	{
		String apiCatalogList = null;
		Map<String, Object> headers = new HashMap<String, Object>();
		boolean showendPointName; 
		Cache c = Cache.getInstance();
		// The catalog is cached under one fixed key. Once it is stored, later calls never invoke
		// the catalog route.
		Object obj = c.get(CACHE_NAME, "apiCatalogList_servicesWithRoute");

		if (obj != null)
		{
			logger.debug("Getting api catalog list from " +CACHE_NAME);
			return obj.toString();
		}
	    showendPointName = true;

		headers.put("target", "services");
		headers.put("showendPointName", showendPointName);
		apiCatalogList = invokeRoute("direct:catalogProcessor", "meta-apis.internal.service.v1.0.0", headers, new Object());
		c.put(CACHE_NAME, "apiCatalogList_servicesWithRoute", apiCatalogList);
		return apiCatalogList;
	}

	/**
	 * Looks through the services catalog and collects, for the versioned
	 * endPoints matching the given method and path, their version and routeId.
	 * 
	 * @param method
	 * @param providerUrl
	 * @param builder
	 * @return map of version to routeId
	 */
	private Map<String, String> getEndpointDetails(String method, String providerUrl, StringBuilder builder)
	{
		String apiCatalogList = getApiCatalogList();
		Map<String, String> versionToRoute = new HashMap<String,String>();
		if (!StringUtils.isBlank(apiCatalogList))
		{
			ObjectMapper om = new ObjectMapper();
			String endPointMethod;
			String endPointUri;
			String routeId;
			try
			{
				JsonNode apiCatalogJson = om.readTree(apiCatalogList);
				// Unlike the class regex, this one needs a segment after the version, and
				// matches() needs the URI to start with it. "/v1.0.0" alone is skipped.
				Pattern versionPattern = Pattern.compile("\\/(v)([0-9]{1,5}).([0-9]{1,5}).([0-9]{1,5})\\/.*");
				// Assumes body, services and endPoints are arrays. Any missing or differently
				// typed node throws, and the catch returns an empty map, dropping everything
				// collected so far.
				ArrayNode bodyArr = (ArrayNode) apiCatalogJson.get("body");
				Iterator<JsonNode> keys = (bodyArr.iterator());

				while (keys.hasNext())
				{
					JsonNode keyJson = keys.next();
					ArrayNode services = (ArrayNode) keyJson.get("services");
					Iterator<JsonNode> service = services.iterator();

					while (service.hasNext())
					{
						JsonNode serviceJson = service.next();
						ArrayNode endPoints = (ArrayNode) serviceJson.get("endPoints");
						Iterator<JsonNode> endPoint = (endPoints.iterator());

						while (endPoint.hasNext())
						{
							JsonNode endPointJson = endPoint.next();
							endPointMethod = endPointJson.get("method").asText();
							endPointUri = endPointJson.get("uri").asText();
							Matcher versionMatcher = versionPattern.matcher(endPointUri);
							if (versionMatcher.matches())
							{
								// Strips the version: "/v1.2.0/accounts/" becomes "/accounts/",
								// and the next step drops the trailing slash to give "/accounts".
								String uriPath = versionReplacer(regex, "", endPointUri);
								if(!(uriPath.length()>0 && Character.compare('/', uriPath.charAt(uriPath.length()-1)) ==0)) {
								}else{
									uriPath = uriPath.substring(0,uriPath.length()-1);
								}
								// Method and path are both compared ignoring case.
								if (method.equalsIgnoreCase(endPointMethod) && providerUrl.equalsIgnoreCase(uriPath))
								{
									String updatedVersion= versionSeparator(endPointUri);
									if(null!=updatedVersion && !updatedVersion.isEmpty() && endPointJson.hasNonNull("routeId")){
										routeId = endPointJson.get("routeId").asText();
										// A later endpoint with the same version overwrites the
										// routeId.
										versionToRoute.put(updatedVersion, routeId);
									}
								}
							}
						}
					}
				}
				return versionToRoute;
			}
			catch (Exception e)
			{
				logger.error(3001, "error in finding latest route from catalog services " + e.getMessage());
				return new HashMap<String,String>();
			}
		}
		return versionToRoute;
	}
	/**
	 * separate the version from the endPointUri and returns it as SemVer.
	 * @param endPointUri
	 * @return SemVer
	 */
	public String versionSeparator(String endPointUri)
	{
		String regex = "\\/(v)([0-9]{1,5}).([0-9]{1,5}).([0-9]{1,5})\\/";
		Pattern versionPattern = Pattern.compile(regex);
		String versionWithoutUri = "";
		Matcher versionMatcher = versionPattern.matcher(endPointUri);
		int start = -1;
		int end = -1;
		try
		{
			// Keeps only the last match. "/v1.2.3/x" gives "v1.2.3". Without a trailing slash
			// after the version nothing matches and "" is returned.
			while (versionMatcher.find())
			{
				start = versionMatcher.start();
				end = versionMatcher.end();
			}
			if ((start > -1) && (end > -1))
			{
				versionWithoutUri = endPointUri.substring(start+1, end-1);
			}
		}
		catch (Exception e)
		{
			logger.error("error in extracting the version from " + endPointUri + e.getMessage());
		}
		return versionWithoutUri;

	}
	
	/**
	 * Replaces the first match of the regex in the endPointUri with the
	 * specified latest version.
	 * 
	 * @param regex
	 *            regex pattern
	 * @param latestVersion
	 *            latest version
	 * @param fromEndPoint
	 *            endPointUri from matching endPoint
	 * @return String updated endPointUri with latest version.
	 * 
	 */
	public String versionReplacer(String regex, String latestVersion, String fromEndPoint)
	{
		Pattern versionPattern = Pattern.compile(regex);
		Matcher versionMatcher = versionPattern.matcher(fromEndPoint);

		// The replacement is a regex replacement string, so "$" and "\" in latestVersion are
		// treated as special characters.
		return versionMatcher.replaceFirst(latestVersion);
	}

	/**
	 * 
	 * @param deployVersionOnly
	 * @param latestVersion
	 * @param findMinor
	 * @param findPatch
	 * @return latestDeployVersion
	 */
	private String compareVersion(String deployVersionOnly, String latestVersion, boolean findMinor, boolean findPatch)
	{
		StringBuilder updatedLatestVersion = new StringBuilder("v");
		try
		{
			// Removes every "v" and splits on literal dots. A deployed version with fewer than
			// three parts leaves the current latest unchanged.
			String[] deployVersion = deployVersionOnly.replace("v", "").split("\\.");
			String[] latestVersionsplit = latestVersion.replace("v", "").split("\\.");
			if (deployVersion.length < 3)
				return latestVersion;
			// Patch mode: major and minor must be equal, and only a higher patch wins.
			if (findPatch)
			{
				if (Integer.parseInt(deployVersion[0]) != Integer.parseInt(latestVersionsplit[0]))
					return latestVersion;

				if (Integer.parseInt(deployVersion[1]) != Integer.parseInt(latestVersionsplit[1]))
					return latestVersion;

				Integer v1 = Integer.parseInt(deployVersion[2]);
				Integer v2 = Integer.parseInt(latestVersionsplit[2]);
				int compare = v1.compareTo(v2);
				if (compare > 0)
				{
					// Returned as given. Otherwise the latest is rebuilt from its parts below.
					return deployVersionOnly;
				}
			}
			else
			{
				// Confirming whether its for Major Version
				if (Integer.parseInt(deployVersion[0]) != Integer.parseInt(latestVersionsplit[0]))
					return latestVersion;

				// The first differing part of minor and patch decides. A higher minor brings its
				// patch along: latest 1.2.5 against deployed 1.3.0 gives v1.3.0. A lower minor
				// stops with no change.
				for (int i = 1; i < 3; i++)
				{
					Integer v1 = Integer.parseInt(deployVersion[i]);
					Integer v2 = Integer.parseInt(latestVersionsplit[i]);
					int compare = v1.compareTo(v2);
					if (compare != 0)
					{
						if (compare > 0)
						{
							latestVersionsplit[i] = deployVersion[i];
							if (i == 1)
								latestVersionsplit[i + 1] = deployVersion[i + 1];
						}
						break;
					}
				}

			}

			// Rebuilds "v" plus the parts joined by dots, e.g. "v1.3.0".
			for (int i = 0; i < 3; i++)
			{
				updatedLatestVersion = updatedLatestVersion.append(latestVersionsplit[i] + ".");
			}
			return updatedLatestVersion.substring(0, updatedLatestVersion.length() - 1);
		}
		catch (Exception e)
		{
			logger.error(3001, "error in finding latest route from catalog services " + e.getMessage());
		}
		// Any parse failure, such as an empty latest version, gives "".
		return "";
	}

	/**
	 * Replaces the map shared by all instances. An empty map makes the next call reload it from
	 * the catalog.
	 */
	public void setVersionToRoute(Map<String, String> versionToRoute) {
		GenericServicesCreator.versionToRoute = versionToRoute;
	}
}
