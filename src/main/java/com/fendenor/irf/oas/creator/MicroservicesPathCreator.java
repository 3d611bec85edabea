/*
 * Builds a Swagger spec for an inventory by copying operations from a provider Swagger supplied by
 * the caller. createSpec walks the inventory paths and skips any operation id it has already seen.
 * For each resource, createPath looks up the provider path that matches the resource key once
 * version segments are stripped. It copies that method's responses and all provider definitions,
 * then assembles path, query and header parameters whose descriptions come from the "retail"
 * vocabulary. Paths are merged by URL through OpenAPISpecCreator.setPaths, and
 * OpenAPISpecCreator.setSwagger adds security, tags, base path and info. One definitions map is
 * shared by every resource and changed in place.
 */
package com.fendenor.irf.oas.creator;

import com.fendenor.irf.cache.Cache;
import com.fendenor.irf.inventory.model.Field;
import com.fendenor.irf.inventory.model.Inventory;
import com.fendenor.irf.inventory.model.Path.MethodType;
import com.fendenor.irf.inventory.model.Resource;
import com.fendenor.irf.inventory.model.Resource.ResourceType;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.model.core.RouteInvoker;
import com.fendenor.irf.util.URLHelper;
import com.fendenor.vocab.Description;
import com.fendenor.vocab.VocabularyEntry;
import com.fendenor.vocab.VocabularyLoader;

import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class MicroservicesPathCreator extends RouteInvoker {
	private final Logger logger = LoggerFactory
			.getLogger(this.getClass());
	/**
	 * Matches a slash, letters, then digits or dots, such as "/v1.0"; createPath removes only the
	 * first such segment from the resource key.
	 */
	private static final String version_regex = "/[a-zA-Z]+[0-9.]+";
	/**
	 * Matches a brace placeholder such as "{customerId}", so placeholders are dropped before the
	 * URL is split into resource names.
	 */
	private static final String urlStack_regex = "\\{[A-Za-z0-9-]+\\}";

	/**
	 * Puts the operation in the slot for the method and returns the same Path; returns null for
	 * any method other than GET, POST, PUT or DELETE.
	 */
	private static Path setPath(MethodType method, Path path,
			Operation operation) {
		switch (method) {
		case GET:
			path.setGet(operation);
			break;
		case POST:
			path.setPost(operation);
			break;
		case PUT:
			path.setPut(operation);
			break;
		case DELETE:
			path.setDelete(operation);
			break;
		default:
			return null;
		}
		return path;
	}

	/**
	 * Reads the provider's operation for the method. The result is null when the method is not one
	 * of the four, or when the provider path has no operation for it, and createPath treats both
	 * cases as no match.
	 */
	private static Operation setProviderPath(Path providerPath, MethodType method) {
		Operation providerOp = new Operation();
		switch (method) {
		case GET:
			providerOp = providerPath.getGet();
			break;
		case POST:
			providerOp = providerPath.getPost();
			break;
		case PUT:
			providerOp = providerPath.getPut();
			break;
		case DELETE:
			providerOp = providerPath.getDelete();
			break;
		default:
			return null;
		}
		return providerOp;
	}

	/**
	 * Creates a Swagger specification based on the passed inventory.
	 */
	public Swagger createSpec(Inventory inventory,Swagger baseSwagger, String baseURL) {

		// baseSwagger and its info must be non-null here, even though createPath itself accepts a
		// null swagger.
		logger.info("Creating microservice spec from swagger provided : "
				+ baseSwagger.getInfo().getTitle());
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

			// The first inventory path with a given operation id wins, and later paths with the
			// same id add nothing to the spec.
			if (operations.contains(p.getOperationId())) {
				if (!duplicateOperations.contains(p.getOperationId())) {
					duplicateOperations.add(p.getOperationId());
				}
				continue;
			}
			
			operations.add(p.getOperationId());

			Path path = null;
			Operation operation = null;
			
			for (Resource r : p.getResources()) {
				path = null;
				operation = null;
				// A null result means no matching provider path or operation was found, so the
				// resource is recorded and nothing is added for it.
				path = createPath(r, p, baseSwagger, definitions);
				if (path == null) {
					missingArtefacts.add(r);
					continue;
				}
				operation = OpenAPISpecCreator.setOperation(operation, path);

				if (r.getResourceType() == ResourceType.Query) {
					operation = path.getGet();
				}
				
				// The URL is the key of the paths map, so it is given a leading slash first; this
				// also changes the inventory path itself.
				if (!p.getUrl().startsWith("/")) {
					p.setUrl("/" + p.getUrl());
				}
				paths = OpenAPISpecCreator.setPaths(paths, p, path);

			}

		}

		OpenAPISpecCreator.setSwagger(inventory, definitions, swagger, paths);
		return swagger;
	}
	
	

	/**
	 * Builds the path for an inventory path from the matching path of the
	 * provider swagger.
	 * 
	 * @param r
	 * @param p
	 * @param swagger
	 * @param definitions
	 * @return
	 */
	public static Path createPath(Resource r,
			com.fendenor.irf.inventory.model.Path p,
			Swagger swagger,
			Map<String, Model> definitions) {
		Path path = new Path();

		// Example: key "/v1.0/accounts/2.1/balances" becomes "/accounts/2.1/balances" here, then
		// "/accounts/balances" on the next line, where every remaining slash followed by digits or
		// dots is removed.
		String providerUrl = r.getKey().replaceFirst(version_regex, "");
		providerUrl = providerUrl.replaceAll("/[0-9.]+", "");

		if (null != swagger) {
			
			// get the matching path
			Path providerPath = swagger.getPath(providerUrl);
			// The lookup is retried with the trailing slash toggled: "/accounts/" falls back to
			// "/accounts", and "/accounts" falls back to "/accounts/".
			if (providerUrl.endsWith("/") && providerPath == null) {
				providerPath = swagger.getPath(providerUrl.substring(0, providerUrl.lastIndexOf("/")));
			} else if(providerPath == null) {
				providerPath = swagger.getPath(providerUrl + "/");
			}
			
			String url = p.getUrl();
			if (!url.startsWith("/")) {
				url = "/" + url;
			}
			// The domain is the first URL segment, so "/customers/{id}" gives "customers"; the URL
			// needs at least one segment after the slash, or this index fails.
			String domain = url.split("/")[1];
			MethodType method = p.getMethod();
			List<String> produces = new ArrayList<String>();
			produces.add("application/json");
			Operation operation = new Operation();
			operation.setOperationId(p.getOperationId());
			Operation op = null;
			op = OpenAPISpecCreator.setOperation(operation, path);
			operation.setSummary(p.getSummary());
			operation.setDescription(p.getDescription());
			operation.setProduces(produces);		
			Operation providerOp = new Operation();
			// The operation is placed on the path before the provider checks, but on either null
			// return below nothing is kept.
			path = setPath(method, path, operation);
			if (providerPath == null) {
				return null;
			}
			providerOp = setProviderPath(providerPath, method);
			if (providerOp == null) {
				return null;
			}
			// Responses are taken directly from the provider's operation, and every provider
			// definition is merged into the shared map, where a later put replaces an entry with
			// the same name.
			operation.setResponses(providerOp.getResponses());
			if (swagger.getDefinitions() != null) {
				definitions.putAll(swagger.getDefinitions());
			}
			

			List<Parameter> params = new ArrayList<Parameter>();
		

			// Example: "/customers/{id}/accounts" becomes ["", "customers", "", "accounts"]; empty
			// parts are skipped and parts are pushed last to first, so "customers" ends on top.
			List<String> urlResourceStackList = Arrays.asList(url.replaceAll(urlStack_regex, "").split("/"));
			Stack<String> urlResourceStack = new Stack<String>();

			for (int i = urlResourceStackList.size() - 1; i >= 0; i--) {
				if (urlResourceStackList.get(i) != null
						&& !urlResourceStackList.get(i).isEmpty()) {
					urlResourceStack.push(urlResourceStackList.get(i));
				}
			}

			List<String> args = URLHelper.parseURLArguments(p.getUrl());

			List<String> addedParams = new ArrayList<String>();
			if (args != null && !args.isEmpty()) {
				for (String arg : args) {
					// add path params
					PathParameter pp = new PathParameter();
					pp.setType("string");
					pp.setDescription(getFieldDescription(domain, arg,
							urlResourceStack));
					pp.setName(arg);
					params.add(pp);
					addedParams.add(arg);
				}
			}
			

			// Parameters are added in a fixed order: path arguments, then resource fields as query
			// parameters, then provider headers, and finally any provider query parameters whose
			// names are not already in addedParams.
			setQueryParams(args, r, addedParams, params, domain,
					urlResourceStack);
			setHeaderParams(swagger, addedParams, params, providerOp, domain,
					urlResourceStack);

			List<Parameter> parameters = providerOp.getParameters();

			if (parameters != null) {
				for (Parameter param : parameters) {
					if ((param instanceof QueryParameter)
							&& !addedParams.contains(param.getName())) {
						params.add(param);
						addedParams.add(param.getName());
					}
				}
			}
			 
			if (!params.isEmpty()) {
				operation.getParameters().addAll(params);
			}
		}
		// Null-valued definitions are dropped even when no provider swagger was given.
		removeNullDefinitions(definitions);
		return path;
	}

	/**
	 * Each resource field becomes an optional string query parameter unless it is a mapping, is
	 * already a path argument, or has a constant source. Its name is recorded so that a provider
	 * query parameter with the same name is skipped later.
	 */
	private static void setQueryParams(List<String> args, Resource r,
			List<String> addedParams, List<Parameter> params, String domain,
			Stack<String> urlResourceStack) {
		for (Field field : r.getFields()) {

			QueryParameter qp = new QueryParameter();
			if (!field.isMapping()
					&& !args.contains(field.getParameterName())
					&& !field.getSource().equals(
							Field.PositionType.CONSTANT)) {
				qp.setName(field.getParameterName());
				addedParams.add(field.getParameterName());
				qp.setDescription(getFieldDescription(domain,
						field.getParameterName(), urlResourceStack));
				qp.setType("string");
				qp.setRequired(false);
				params.add(qp);
			}

		}
	}

	/**
	 * Each provider parameter located in "header" is recreated as an optional string header with a
	 * vocabulary description. The provider operation's parameter list must be non-null here, and
	 * header names are not added to addedParams.
	 */
	private static void setHeaderParams(Swagger swagger,
			List<String> addedParams, List<Parameter> params,
			Operation providerOp, String domain, Stack<String> urlResourceStack) {
		/* add headers params */
		List<Parameter> parameters = providerOp.getParameters();

		for (Parameter parameter : parameters) {
			HeaderParameter hp = new HeaderParameter();
			if (parameter.getIn().equals("header")) {

				if (!params.contains(parameter)) {
					hp.setName(parameter.getName());
					hp.setType("string");
					hp.setDescription(getFieldDescription(domain,
							parameter.getName(), urlResourceStack));
					hp.setRequired(false);
					params.add(hp);
				}
			}
		}
	}

	/**
	 * Always searches the "retail" vocabulary and returns "" when there is no entry. A context
	 * description keyed by the parameter wins first. It is walked with a clone, so pops do not
	 * change the caller's stack. Next, when domain-specific descriptions exist, the one for this
	 * domain is used. Otherwise the general description is used.
	 */
	private static String getFieldDescription(String domain,
			String pathParameter, Stack<String> urlResourceStack) {
		VocabularyEntry entry = VocabularyLoader.getInstance().search("retail",
				pathParameter);

		String description = "";

		if (entry != null) {
			if (VocabularyLoader.getInstance().getDescriptions()
					.containsKey(pathParameter)) {
				description = ((Description) VocabularyLoader.getInstance()
						.getDescriptions().get(pathParameter))
						.findDescription(urlResourceStack.clone(), new Stack());
			} else {
				if (entry.getDomainSpecificDescriptions() != null
						&& entry.getDomainSpecificDescriptions().keySet()
								.size() > 0) {
					if (entry.getDomainSpecificDescriptions().containsKey(
							domain)) {
						description = entry.getDomainSpecificDescriptions()
								.get(domain);
					} else {
						description = entry.getDescription();
					}
				} else {
					description = entry.getDescription();
				}
			}
		}
		return description;
	}

	/**
	 * Builds a new map and then refills the original, keeping insertion order while dropping null
	 * models; this avoids removing entries while iterating over the keySet.
	 */
	private static void removeNullDefinitions(Map<String, Model> definitions) {
		Map<String, Model> cleanedDefinitions = new LinkedHashMap<String, Model>();
		for (String key : definitions.keySet()) {
			Model model = definitions.get(key);
			if (model != null) {
				cleanedDefinitions.put(key, model);
			}
		}
		definitions.clear();
		definitions.putAll(cleanedDefinitions);
	}

}
