/*
 * Builds a Swagger spec from an inventory by sending each inventory path to a path creator. Typed
 * paths go to PublicPathCreator: standard paths one resource at a time, multicast and orchestrate
 * paths with all resources at once. Untyped paths go through initializePath, which chooses a
 * creator by resource type and loads the insight creator by reflection. Every creator fills one
 * shared definitions map, the resulting paths are merged by URL in setPaths, and setSwagger then
 * adds security, tags, host, base path, schemes and info. MicroservicesPathCreator reuses
 * setPaths, setOperation and setSwagger.
 */
package com.fendenor.irf.oas.creator;

import com.fendenor.irf.api.factory.SwaggerPathHelper;
import com.fendenor.irf.api.factory.VersionPathCreator;
import com.fendenor.irf.cache.Cache;
import com.fendenor.irf.inventory.model.Inventory;
import com.fendenor.irf.inventory.model.Path.MethodType;
import com.fendenor.irf.inventory.model.Resource;
import com.fendenor.irf.inventory.model.Resource.ResourceType;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.oa.swagger.GenericActivityPathCreator;
import com.fendenor.irf.oa.swagger.OriginationPathCreator;

import io.swagger.models.Info;
import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Scheme;
import io.swagger.models.SecurityRequirement;
import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.models.auth.ApiKeyAuthDefinition;
import io.swagger.models.auth.BasicAuthDefinition;
import io.swagger.models.auth.In;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OpenAPISpecCreator {

	/**
	 * The property path is held statically by SwaggerPathHelper, so a value set here is seen by
	 * every caller of that helper.
	 */
	public static String getPropertyPath() {
		return SwaggerPathHelper.getPropertyPath();
	}

	public static void setPropertyPath(String propertyPath) {
		SwaggerPathHelper.setPropertyPath(propertyPath);
	}

	private final Logger logger = LoggerFactory.getLogger(OpenAPISpecCreator.class);
	/**
	 * Removes anything that is not a letter or whitespace: the title "Retail API 2.0!" becomes
	 * "Retail API " with its trailing space kept.
	 */
	private static final String inventory_regex = "[^a-zA-Z\\s]";

	/**
	 * Creates a Swagger specification based on the passed inventory.
	 */
	public Swagger createSpec(Inventory inventory, String baseURL) {

		logger.info("Creating spec from: " + inventory.getKey());
		// Cleared first, so a creation that stopped with an error leaves nothing cached for this one.
		Cache.getInstance().clearCache("SWAGGERCACHE");
		List<Resource> missingArtefacts = new ArrayList<Resource>();
		List<String> operations = new ArrayList<String>();
		List<String> duplicateOperations = new ArrayList<String>();
		Map<String, Model> definitions = new LinkedHashMap<String, Model>();
		Swagger swagger = new Swagger();

		Map<String, Path> paths = new LinkedHashMap<String, Path>();
		for (com.fendenor.irf.inventory.model.Path p : inventory
				.getPaths()) {
			// Only the first path for an operation id is used; later paths with that id are
			// skipped.
			if (operations.contains(p.getOperationId())) {
				if (!duplicateOperations.contains(p.getOperationId())) {
					duplicateOperations.add(p.getOperationId());
				}
				continue;
			}

			// The inventory's company id is copied onto each path before any path creator reads
			// it.
			p.setCompanyId(inventory.getCompanyId());

			operations.add(p.getOperationId());

			Path path = null;
			Operation operation = null;

			// Every case ends in continue, so the resource-type loop below runs only for paths
			// with a null type, and a type not listed here produces no path at all.
			if (p.getType() != null) {
				switch (p.getType()) {
				case Standard:
					path = null;
					operation = null;
					for (Resource r : p.getResources()) {
						path = PublicPathCreator.createPath(r, p,
								definitions);
						if (path == null) {
							missingArtefacts.add(r);
							continue;
						}
						if (operation == null) {
							// The GET operation is tried first; setOperation then falls back to
							// POST, PUT and DELETE when GET is absent.
							operation = path.getGet();
						}
						operation = setOperation(operation, path);
						if (!p.getUrl().startsWith("/")) {
							p.setUrl("/" + p.getUrl());
						}
						paths = setPaths(paths, p, path);
					}
					continue;
				case Multicast:
					path = null;
					operation = null;
					// The returned path is used without a null check here, so this creator must
					// return a path.
					path = PublicPathCreator.createMulticastPath(
							p.getResources(), p, definitions);
					if (operation == null) {
						operation = path.getGet();
					}
					operation = setOperation(operation, path);
					if (!p.getUrl().startsWith("/")) {
						p.setUrl("/" + p.getUrl());
					}
					paths = setPaths(paths, p, path);
					continue;
				case Orchestrate:
					path = null;
					operation = null;
					path = PublicPathCreator.createOrchestrationPath(
							p.getResources(), p, definitions);
					if (operation == null) {
						operation = path.getGet();
					}
					operation = setOperation(operation, path);
					if (!p.getUrl().startsWith("/")) {
						p.setUrl("/" + p.getUrl());
					}
					paths = setPaths(paths, p, path);
					continue;
				default:
					continue;
				}
			}

			for (Resource r : p.getResources()) {
				path = null;
				operation = null;
				// Unlike the typed cases, the URL is normalized before the creator runs, so
				// initializePath and the creator both see the leading slash.
				if (!p.getUrl().startsWith("/")) {
					p.setUrl("/" + p.getUrl());
				}
				path = initializePath(definitions, p, r);
				if (path == null) {
					missingArtefacts.add(r);
					continue;
				}
				operation = setOperation(operation, path);

				if (r.getResourceType() == ResourceType.Query) {
					operation = path.getGet();
				}
				paths = setPaths(paths, p, path);
			}
		}

		setSwagger(inventory, definitions, swagger, paths);
		return swagger;
	}

	/**
	 * Registers HTTP basic auth and an API key in the Authorization header as two separate
	 * security requirements; in Swagger 2.0 either one alone satisfies the spec.
	 */
	protected static void setSwagger(Inventory inventory,
			Map<String, Model> definitions, Swagger swagger,
			Map<String, Path> paths) {
		BasicAuthDefinition basic = new BasicAuthDefinition();
		swagger.addSecurityDefinition("basicAuth", basic);
		SecurityRequirement basicReq = new SecurityRequirement();
		basicReq.requirement("basicAuth", null);
		swagger.addSecurity(basicReq);
		ApiKeyAuthDefinition apiKey = new ApiKeyAuthDefinition();
		apiKey.setName("Authorization");
		apiKey.setIn(In.HEADER);
		swagger.addSecurityDefinition("apiKey", apiKey);
		SecurityRequirement BearerReq = new SecurityRequirement();
		BearerReq.requirement("apiKey", null);
		swagger.addSecurity(BearerReq);
		swagger.setPaths(paths);
		swagger.setDefinitions(definitions);
		swagger.setHost(inventory.getHost());

		List<Tag> tags = new ArrayList<Tag>();
		if (inventory.getPaths() != null) {
			for (com.fendenor.irf.inventory.model.Path path : inventory
					.getPaths()) {
				if (path.getTags() != null && path.getTags().length > 0) {
					String[] tagsList = path.getTags();
					for (String tagName : tagsList) {
						Tag tag = new Tag();
						tag.setName(tagName);
						// Tags are collected across all paths in first-seen order, and the
						// contains check relies on Tag equality so that a name used on several
						// paths is added once.
						if (!tags.contains(tag)) {
							tags.add(tag);
						}
					}
				}
			}
		}
		swagger.setTags(tags);
		// The null check comes first so the equals and isEmpty calls never run on a null host.
		if (swagger.getHost() == null || swagger.getHost().equals("/")
				|| swagger.getHost().isEmpty()) {
			swagger.setHost("api.server.com");
		}
		String versionFromSpec = inventory.getVersion() == null ? ""
				: inventory.getVersion();

		// "1.0" becomes "v1.0". A null version is treated as empty, and an empty one is left as is.
		if (!versionFromSpec.isEmpty()
				&& !versionFromSpec.startsWith("v")) {
			versionFromSpec = "v" + versionFromSpec;
		}

		// Example: basepath "/api/" with version "1.0" gives "/api/v1.0/", and basepath "api"
		// gives "api/v1.0/", which the check below turns into "/api/v1.0/". A null basepath with
		// no version gives "//".
		if (inventory.getBasepath() != null
				&& inventory.getBasepath().endsWith("/")) {
			swagger.setBasePath(inventory.getBasepath() + versionFromSpec
					+ "/");
		} else {
			swagger.setBasePath((inventory.getBasepath() == null ? ""
					: inventory.getBasepath()) + "/"
					+ versionFromSpec + "/");
		}

		if (!swagger.getBasePath().startsWith("/")) {
			swagger.setBasePath("/" + swagger.getBasePath());
		}

		if (inventory.getSchemes() != null) {
			List<Scheme> schemes = new ArrayList<Scheme>();
			// Only "http" and "https" are kept and other values are dropped, so a list with
			// neither sets an empty scheme list; null schemes leave the spec's schemes unset.
			for (String scheme : inventory.getSchemes()) {
				if ("http".equals(scheme)) {
					schemes.add(Scheme.HTTP);
				}
				if ("https".equals(scheme)) {
					schemes.add(Scheme.HTTPS);
				}
			}

			swagger.setSchemes(schemes);
		}
		Info info = new Info();
		// The inventory title must be non-null, since it is cleaned with inventory_regex directly.
		info.setTitle(inventory.getTitle().replaceAll(inventory_regex,
				""));
		info.setDescription(inventory.getDescription());
		info.setVersion(inventory.getVersion());
		swagger.setInfo(info);
	}

	/**
	 * The first path for a URL is stored as given. A later path for the same URL copies only the
	 * slot for its own method into the stored path, replacing any operation already there, so
	 * several methods share one URL entry.
	 */
	protected static Map<String, Path> setPaths(
			Map<String, Path> paths,
			com.fendenor.irf.inventory.model.Path p, Path path) {
		Path existingPath = paths.get(p.getUrl());
		if (existingPath != null) {
			if (p.getMethod() == MethodType.DELETE) {
				existingPath.setDelete(path.getDelete());
			}
			if (p.getMethod() == MethodType.PUT) {
				existingPath.setPut(path.getPut());
			}
			if (p.getMethod() == MethodType.GET) {
				existingPath.setGet(path.getGet());
			}
			if (p.getMethod() == MethodType.POST) {
				existingPath.setPost(path.getPost());
			}
			paths.put(p.getUrl(), existingPath);
		} else {
			paths.put(p.getUrl(), path);
		}
		return paths;
	}

	/**
	 * Returns the given operation if it is non-null, otherwise the first present of POST, PUT and
	 * DELETE; GET is not checked here, so callers that want GET read it themselves.
	 */
	protected static Operation setOperation(Operation operation, Path p) {
		if (operation == null) {
			operation = p.getPost();
		}
		if (operation == null) {
			operation = p.getPut();
		}
		if (operation == null) {
			operation = p.getDelete();
		}
		return operation;
	}

	/**
	 * Loads the class named by getPathCreator and calls its static createPath(Resource, Path,
	 * Map). Any reflective failure, including an exception thrown inside the creator (wrapped as
	 * InvocationTargetException), is logged with a code, and null is returned, which createSpec
	 * records as a missing artefact.
	 */
	private Path getResourceSpecificPath(Resource resource,
			com.fendenor.irf.inventory.model.Path p,
			Map<String, Model> definitions) {
		Object pathObj = null;
		try {
			Class<?> c = Class.forName(getPathCreator(resource));
			Method createPathMethod = c.getDeclaredMethod(
					"createPath", Resource.class,
					com.fendenor.irf.inventory.model.Path.class, Map.class);
			pathObj = createPathMethod.invoke(null, resource, p, definitions);
		} catch (ClassNotFoundException e) {
			logger.error(5005,
					"Path Creator Not found" + resource.getResourceType(), e);
		} catch (NoSuchMethodException e) {
			logger.error(2003,
					"Path Creator Not found" + resource.getResourceType(), e);
		} catch (SecurityException e) {
			logger.error(1002,
					"Path Creator Not found" + resource.getResourceType(), e);
		} catch (IllegalAccessException e) {
			logger.error(5004,
					"Path Creator Not found" + resource.getResourceType(), e);
		} catch (IllegalArgumentException e) {
			logger.error(2003,
					"Path Creator Not found" + resource.getResourceType(), e);
		} catch (InvocationTargetException e) {
			logger.error(2001,
					"Path Creator Not found" + resource.getResourceType(), e);
		}
		return (Path) pathObj;
	}

	/**
	 * Chooses a creator by resource type and returns null for any type not listed. Only
	 * InsightQuery goes through reflection, and the origination creator is the only one that does
	 * not receive the definitions map.
	 */
	private Path initializePath(Map<String, Model> definitions,
			com.fendenor.irf.inventory.model.Path p, Resource r) {
		Path path = null;

		if (r.getResourceType() == ResourceType.Query) {

			path = EnquiryPathCreator.createPath(r, p, definitions);

			return path;
		}
		if (r.getResourceType() == ResourceType.Screen) {

			path = VersionPathCreator.createPath(r, p, definitions);

			return path;
		}
		if (r.getResourceType() == ResourceType.Activity) {

			path = ActivityPathCreator.createPath(r, p, definitions);

			return path;
		}
		if (r.getResourceType() == ResourceType.Origination) {

			path = OriginationPathCreator.createPath(r, p);

			return path;
		}
		if (r.getResourceType() == ResourceType.Evidence
				|| r.getResourceType() == ResourceType.NeedsAnalysis) {

			path = GenericActivityPathCreator.createPath(r, p, definitions);

			return path;
		}

		if (r.getResourceType() == ResourceType.InsightQuery) {
			path = getResourceSpecificPath(r, p, definitions);
			return path;
		}

		return null;
	}

	/**
	 * 
	 * Factory method to determine which Path Creator to use based on the
	 * resource passed.
	 * 
	 * @param res
	 * @return
	 */
	private static String getPathCreator(Resource res) {
		// Maps a resource type to a fully qualified creator class name; any type other than
		// InsightQuery and Activity maps to the enquiry creator.
		switch (res.getResourceType()) {
		case InsightQuery:
			return "com.fendenor.irf.insight.oas.creator.InsightQueryPathCreator";
		case Activity:
			return "com.fendenor.irf.oas.creator.ActivityPathCreator";
		default:
			return "com.fendenor.irf.oas.creator.EnquiryPathCreator";
		}
	}

}
