/*
 * Builds an OpenAPI spec for an inventory from a provider's base spec. Each inventory path is
 * matched, through its resources' keys, to a provider operation. That operation's responses are
 * reused, while its parameters are rebuilt from the URL, the inventory fields and the provider's
 * headers and query parameters. A resource with no provider match adds nothing.
 */
package com.fendenor.irf.openapi.creator;

import com.fendenor.irf.api.generator.OpenApiCreator;
import com.fendenor.irf.inventory.model.Field;
import com.fendenor.irf.inventory.model.Inventory;
import com.fendenor.irf.inventory.model.Resource;
import com.fendenor.irf.util.URLHelper;
import com.fendenor.vocab.VocabularyEntry;
import com.fendenor.vocab.VocabularyLoader;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.parameters.HeaderParameter;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.PathParameter;
import io.swagger.v3.oas.models.parameters.QueryParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

/**
 * The OpenAPI 3 counterpart of oas.creator.MicroservicesPathCreator: the operations of a micro
 * service's own spec that the inventory's resources name by key, each under its inventory path with
 * the path, query and header parameters that MicroservicesPathCreator gives. Info, servers and
 * security are those that OpenApiCreator gives the same inventory.
 */
public class MicroservicesPathItemCreator {

	/** As in MicroservicesPathCreator: "/v1.0/holdings/accounts" becomes "/holdings/accounts". */
	private static final String version_regex = "/[a-zA-Z]+[0-9.]+";
	/**
	 * Matches a {name} placeholder, which is removed before the URL is split into the resource
	 * stack.
	 */
	private static final String urlStack_regex = "\\{[A-Za-z0-9-]+\\}";

	public OpenAPI createSpec(Inventory inventory, OpenAPI baseOpenAPI, String providerURL) {
		// Only descriptive properties are copied; the paths of the result are overwritten by
		// setPaths below.
		Inventory header = new Inventory();
		header.setKey(inventory.getKey());
		header.setTitle(inventory.getTitle());
		header.setDescription(inventory.getDescription());
		header.setVersion(inventory.getVersion());
		header.setHost(inventory.getHost());
		header.setBasepath(inventory.getBasepath());
		header.setSchemes(inventory.getSchemes());
		OpenAPI openAPI = new OpenApiCreator().createOpenAPISpec(header, providerURL);

		Paths paths = new Paths();
		List<String> operations = new ArrayList<>();
		// Only the first path with a given operationId is built, as in MicroservicesPathCreator.
		for (com.fendenor.irf.inventory.model.Path p : inventory.getPaths()) {
			// A later path whose operationId was already seen is skipped entirely; a repeated null
			// operationId is skipped too.
			if (operations.contains(p.getOperationId())) {
				continue;
			}
			operations.add(p.getOperationId());
			// This changes the inventory's own Path object; the leading slash is what makes
			// split("/")[1] give the first segment.
			if (!p.getUrl().startsWith("/")) {
				p.setUrl("/" + p.getUrl());
			}
			for (Resource r : p.getResources()) {
				Operation operation = createOperation(r, p, baseOpenAPI);
				if (operation != null) {
					// Resources of one url share a PathItem; a second operation with the same
					// method replaces the first.
					paths.computeIfAbsent(p.getUrl(), url -> new PathItem())
							.operation(PathItem.HttpMethod.valueOf(p.getMethod().name()), operation);
				}
			}
		}
		openAPI.setPaths(paths);
		if (baseOpenAPI.getComponents() != null) {
			openAPI.getComponents().setSchemas(baseOpenAPI.getComponents().getSchemas());
		}
		return openAPI;
	}

	/** The public operation of one resource, or null when the base spec has no operation for it. */
	private static Operation createOperation(Resource r, com.fendenor.irf.inventory.model.Path p, OpenAPI base) {
		// For example, key /v1.0/holdings/accounts loses /v1.0 to the first regex, and any further
		// all-numeric segment such as /2 is then removed.
		String providerUrl = r.getKey().replaceFirst(version_regex, "").replaceAll("/[0-9.]+", "");
		PathItem providerPath = base.getPaths().get(providerUrl);
		// Retried with the trailing slash toggled, so /holdings/accounts and /holdings/accounts/
		// find each other.
		if (providerPath == null) {
			providerPath = base.getPaths().get(providerUrl.endsWith("/")
					? providerUrl.substring(0, providerUrl.length() - 1) : providerUrl + "/");
		}
		Operation providerOp = providerPath == null ? null
				: providerPath.readOperationsMap().get(PathItem.HttpMethod.valueOf(p.getMethod().name()));
		if (providerOp == null) {
			return null;
		}
		String domain = p.getUrl().split("/")[1];
		List<String> segments = Arrays.asList(p.getUrl().replaceAll(urlStack_regex, "").split("/"));
		Stack<String> urlResourceStack = new Stack<>();
		// Pushed from the end, so the first segment sits on top: for
		// /holdings/accounts/{accountId}, holdings is above accounts. Empty segments left by
		// removed placeholders are skipped.
		for (int i = segments.size() - 1; i >= 0; i--) {
			if (!segments.get(i).isEmpty()) {
				urlResourceStack.push(segments.get(i));
			}
		}
		Operation operation = new Operation().operationId(p.getOperationId()).summary(p.getSummary())
				.description(p.getDescription()).responses(providerOp.getResponses());

		// Path arguments, then the inventory fields, then the provider's headers and query parameters
		List<String> args = URLHelper.parseURLArguments(p.getUrl());
		// Seeded with the path arguments so that provider query parameters of the same name are
		// not added twice.
		List<String> addedParams = new ArrayList<>(args);
		for (String arg : args) {
			operation.addParametersItem(parameter(new PathParameter(), arg, domain, urlResourceStack).required(true));
		}
		for (Field field : r.getFields()) {
			// Mapped fields, fields already bound to a path argument, and constant fields get no
			// query parameter.
			if (!field.isMapping() && !args.contains(field.getParameterName())
					&& field.getSource() != Field.PositionType.CONSTANT) {
				addedParams.add(field.getParameterName());
				operation.addParametersItem(parameter(new QueryParameter(), field.getParameterName(), domain, urlResourceStack));
			}
		}
		List<Parameter> providerParams = providerOp.getParameters() == null ? new ArrayList<>() : providerOp.getParameters();
		for (Parameter param : providerParams) {
			// Provider headers are rebuilt as optional string parameters with a vocabulary
			// description, not reused as they are.
			if ("header".equals(param.getIn())) {
				operation.addParametersItem(parameter(new HeaderParameter(), param.getName(), domain, urlResourceStack));
			}
		}
		for (Parameter param : providerParams) {
			// Provider query parameters are reused as they are, including their schema and
			// required flag, unless the name is already taken.
			if ("query".equals(param.getIn()) && !addedParams.contains(param.getName())) {
				addedParams.add(param.getName());
				operation.addParametersItem(param);
			}
		}
		return operation;
	}

	/**
	 * Every parameter starts optional; the path loop sets required(true) after this call.
	 */
	private static Parameter parameter(Parameter parameter, String name, String domain, Stack<String> urlResourceStack) {
		return parameter.name(name).required(false).schema(new StringSchema())
				.description(getFieldDescription(domain, name, urlResourceStack));
	}

	/** As MicroservicesPathCreator.getFieldDescription: the URL context first, then the domain's text. */
	private static String getFieldDescription(String domain, String name, Stack<String> urlResourceStack) {
		// Without a retail vocabulary entry the description is empty, even if the descriptions map
		// knows the name.
		VocabularyEntry entry = VocabularyLoader.getInstance().search("retail", name);
		if (entry == null) {
			return "";
		}
		if (VocabularyLoader.getInstance().getDescriptions().containsKey(name)) {
			// A clone is passed, so the shared stack stays intact for the other parameters of this
			// operation.
			return VocabularyLoader.getInstance().getDescriptions().get(name)
					.findDescription(urlResourceStack.clone(), new Stack<String>());
		}
		if (entry.getDomainSpecificDescriptions() != null && !entry.getDomainSpecificDescriptions().isEmpty()) {
			return entry.getDomainSpecificDescriptions().getOrDefault(domain, entry.getDescription());
		}
		return entry.getDescription();
	}
}
