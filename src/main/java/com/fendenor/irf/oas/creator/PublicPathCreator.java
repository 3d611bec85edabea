/*
 * Builds Swagger 2 path entries for a public API document from inventory paths and resources, and
 * fills a caller-owned definitions map with the models those entries refer to. For each resource
 * it looks up the provider's api-doc key in a catalog fetched through a route, then loads that
 * provider's private swagger JSON through another route, or from a cached external URL when that
 * route answers with an error. It parses the JSON with SwaggerParser, finds the provider path and
 * the operation for the HTTP method, and copies responses, the body payload, parameters and
 * referenced definitions into the public operation. Single, multicast and orchestration paths each
 * have their own entry point, and each prunes null definitions before returning. The static
 * property path must be set before the external fallback runs.
 */
package com.fendenor.irf.oas.creator;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fendenor.irf.api.factory.SwaggerPathHelper;
import com.fendenor.irf.cache.Cache;
import com.fendenor.irf.config.StandardPropertyReader;
import com.fendenor.irf.inventory.model.Field;
import com.fendenor.irf.inventory.model.Path.MethodType;
import com.fendenor.irf.inventory.model.Resource;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.model.core.RouteInvoker;
import com.fendenor.irf.util.URLHelper;

import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.Parameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.parser.SwaggerParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class contains methods used to create individual paths for the public
 * swagger document. Different methods are available for creating paths of Single Provider
 * operations, Multicast operations and Orchestration operations.
 */
public class PublicPathCreator extends RouteInvoker {
    /**
     * Shared by every call: getProperties hands it to StandardPropertyReader, so it must be set
     * through setPath(String) before getSwaggerJson takes its external fallback branch.
     */
    private static String path;
    /**
     * Cache region for swagger documents fetched from the external api-docs URL; entries are keyed
     * "swagger_" + URL + api-doc name.
     */
    private static String CACHE_NAME = "SWAGGERCACHE";
    private static Logger logger = LoggerFactory
        .getLogger(PublicPathCreator.class);

    /**
     * Suffix for the multicast 200 response description, and the marker at which a provider's 200
     * response reference name is cut in createMulticastPath.
     */
    private static final String RESPONSE = "Response";

    /**
     * Definition name that createOperationDefinition checks for; when present, the merged
     * multicast payload gets a "header" property referring to it.
     */
    private static final String PAYLOAD_HEADER = "PayloadHeader";

    /**
     * Suffix that names a payload body definition: operationId + "Body", for example "createOrder"
     * gives "createOrderBody".
     */
    private static final String BODY = "Body";

    /**
     * Get path
     * 
     * @return path
     */
    public static String getPath() {
        return path;
    }

    /**
     * Set path
     * 
     * @param path
     *            path used to read the properties
     */
    public static void setPath(String path) {
        // Static, so one value serves every caller of this class.
        PublicPathCreator.path = path;
    }

    /**
     * Single instance through which the static methods call invokeRoute, which is inherited from
     * RouteInvoker.
     */
    private static final PublicPathCreator route = new PublicPathCreator();

    /**
     * Sets the operation on a Path object for a public swagger based on the type
     * of method (GET, POST, PUT, DELETE) of the operation.
     * 
     * @param method
     *            method type
     * @param path
     *            Swagger Path
     * @param operation
     *            Swagger Operation
     * @return Swagger Path with the operation set, or null for other method types
     */
    private static Path setPath(MethodType method, Path path,
            Operation operation) {
        // The same operation object is stored, so fields the caller sets on it afterwards still
        // show up in the returned path. For any MethodType other than these four the caller's path
        // variable becomes null.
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
     * Returns the operation of the provider path matching the
     * type of method (GET, POST, PUT, DELETE).
     * 
     * @param providerPath
     *            Swagger Path of the provider
     * @param method
     *            method type
     * @return Swagger Operation, or null for other method types
     */
    private static Operation setProviderPath(Path providerPath,
            MethodType method) {
        // The new Operation is only a placeholder that each case overwrites with whatever the
        // provider path holds for that verb.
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
     * The public swagger path is created based on the information given by the
     * resource and path objects. 
     * The private swagger document is converted to a Swagger object and its corresponding
     * model definitions are used to populate the request payload and response objects.
     * Converts path parameters as well as query and header parameters from the private swagger document.
     * 
     * @param r Resource
     * @param p Inventory Path
     * @param definitions Swagger Definitions
     * @return Swagger Path
     */
    public static Path createPath(Resource r,
            com.fendenor.irf.inventory.model.Path p, Map<String, Model> definitions) {
        // The path method decides both the verb slot on the public path and, through
        // getSwaggerJson, which catalog endpoint is matched.
        MethodType method = p.getMethod();
        Path path = new Path();
        List<String> produces = new ArrayList<String>();
        produces.add("application/json");
        Operation operation = new Operation();
        operation.setOperationId(p.getOperationId());
        operation.setSummary(p.getSummary());
        operation.setDescription(p.getDescription());
        operation.setProduces(produces);
        // Removes version segments so the resource key matches provider path keys; for example
        // "/accounts/v1.0/list" becomes "/accounts/list".
        String providerUrl = r.getKey().replaceAll("/v[0-9.]+", "");
        JsonNode swaggerJson = getSwaggerJson((p.getMethod().toString()), r);
        // When no swagger could be loaded, the returned path has no operation, but null
        // definitions are still pruned below.
        if (swaggerJson != null) {
            Swagger swagger = new SwaggerParser().read(swaggerJson);
            Path providerPath = getProviderPath(providerUrl, swagger);
            Operation providerOp = new Operation();
            // The operation is registered before it is filled in; since the object is shared, the
            // later steps still reach the returned path.
            path = setPath(method, path, operation);
            providerOp = setProviderPath(providerPath, method);
            // The public operation reuses the provider's responses map as it is.
            operation.setResponses(providerOp.getResponses());
            // Collects every definition name reachable from response schemas, both direct refs and
            // refs nested in properties, so that setResponseDefinitions can copy them all.
            List<String> responseDefinitionId = getResponseDefinitionNames(providerOp.getResponses(), swagger.getDefinitions());
            // This step can replace the operation's parameter list with a new list holding only
            // the body parameter. It must therefore run before the collected parameters are
            // appended below, or they would be discarded.
            setPayloadDefinitions(swagger, definitions, operation, providerOp, r);
            setResponseDefinitions(swagger, definitions, responseDefinitionId);
            List<Parameter> params = new ArrayList<Parameter>();
            // Get URL arguments
            List<String> args = URLHelper.parseURLArguments(p.getUrl());
            // Names already emitted. Each later step skips a name listed here, so the first source
            // to produce a name wins.
            List<String> addedParams = new ArrayList<String>();
            if (args != null && !args.isEmpty()) {
                // Each URL argument becomes a string path parameter.
                for (String arg : args) {
                    PathParameter pp = new PathParameter();
                    pp.setType("string");
                    pp.setName(arg);
                    params.add(pp);
                    addedParams.add(arg);
                }
            }
            // Mark query
            setQueryParams(args, r, addedParams, params);
            // Mark header params
            setHeaderParams(swagger, addedParams, params, providerOp);
            // Provider query parameters are kept with their original definitions, but only when no
            // earlier step has used the name.
            List<Parameter> parameters = providerOp.getParameters();
            if (parameters != null) {
                for (Parameter param : parameters) {
                    if (param instanceof QueryParameter) {
                        if (!addedParams.contains(param.getName())) {
                            params.add(param);
                            addedParams.add(param.getName());
                        }
                    }
                }
            }
            if (!params.isEmpty()) {
                operation.getParameters().addAll(params);
            }
        }
        // Entries copied for names that the provider document lacks are null at this point; this
        // call removes them.
        removeNullDefinitions(definitions);
        return path;
    }
    
    /**
     * Turns each resource field into an optional string query parameter unless the field is a
     * mapping, is already a URL argument, or has a CONSTANT source. For example, with fields a
     * (mapping), b (in the URL), c (constant) and d, only d is added.
     */
    private static void setQueryParams(List<String> args, Resource r, List<String> addedParams, List<Parameter> params) {
        for (Field field : r.getFields()) {
            QueryParameter qp = new QueryParameter();
            // args is used here without a null check, unlike the URL-argument loop in the callers.
            if (!field.isMapping() && !args.contains(field.getParameterName())
                    && !field.getSource().equals(Field.PositionType.CONSTANT)) {
                if (!addedParams.contains(field.getParameterName())) {
                    qp.setName(field.getParameterName());
                    addedParams.add(field.getParameterName());
                    qp.setType("string");
                    qp.setRequired(false);
                    params.add(qp);
                }
            }
        }
    }

    /**
     * Copies each provider header parameter whose name is not yet used. The copy is an optional
     * string header, so the provider's declared type and required flag are dropped.
     */
    private static void setHeaderParams(Swagger swagger, List<String> addedParams, List<Parameter> params,
            Operation providerOp) {

        List<Parameter> parameters = providerOp.getParameters();
        for (Parameter parameter : parameters) {
            HeaderParameter hp = new HeaderParameter();
            if (parameter.getIn().equals("header") && !addedParams.contains(parameter.getName())) {
                hp.setName(parameter.getName());
                addedParams.add(parameter.getName());
                hp.setType("string");
                hp.setRequired(false);
                params.add(hp);
            }
        }
    }

    /**
     * For each response whose schema is a $ref, removes the "#/definitions/" prefix, records the
     * name, and then walks that model's properties. For example, a 200 response pointing at
     * "#/definitions/OrderResponse" yields "OrderResponse" followed by every name it references.
     * Names are not deduplicated at this level; setResponseDefinitions only stores the same key
     * again.
     */
    private static List<String> getResponseDefinitionNames(Map<String, Response> responses,
            Map<String, Model> definitions) {
        List<String> responseDefinitionId = new ArrayList<>();
        for(String key : responses.keySet()) {
            if(responses.get(key) != null && responses.get(key).getSchema() instanceof RefProperty) {
                RefProperty refProperty = (RefProperty) responses.get(key).getSchema();
                String responseId = refProperty.get$ref();
                responseId = responseId.replaceAll("#\\/definitions\\/", "");
                responseDefinitionId.add(responseId);
                if(definitions.get(responseId) != null) {
                    getResponseDefinitionNames(definitions.get(responseId).getProperties(), definitions, responseDefinitionId);
                }
            }
        }
        return responseDefinitionId;
    }
    
    /**
     * Recursive walk that adds the names of referenced definitions to the list. It follows direct
     * $ref properties, arrays of $ref items, and arrays of inline objects. The contains check
     * stops a definition from being walked twice, which also ends cycles such as A referring to B
     * and B referring back to A.
     */
    private static void getResponseDefinitionNames(Map<String, Property> properties, Map<String, Model> definitions,
            List<String> responseDefinitionsList) {
        String responseId;
        if (properties != null) {
            for (String prop : properties.keySet()) {
                if (properties.get(prop) instanceof RefProperty) {
                    responseId = ((RefProperty) properties.get(prop)).get$ref();
                    responseId = responseId.replaceAll("#\\/definitions\\/", "");
                    if (!responseDefinitionsList.contains(responseId)) {
                        responseDefinitionsList.add(responseId);
                        // The referenced name must exist in definitions, since its properties are
                        // read straight away.
                        getResponseDefinitionNames(definitions.get(responseId).getProperties(), definitions,
                                responseDefinitionsList);
                    }
                } else if (properties.get(prop) instanceof ArrayProperty) {
                    ArrayProperty arrProperty = (ArrayProperty) properties.get(prop);
                    Property items = arrProperty.getItems();
                    if (items instanceof RefProperty) {
                        String itemsRefId = ((RefProperty) items).get$ref();
                        itemsRefId = itemsRefId.replaceAll("#\\/definitions\\/", "");
                        if (!responseDefinitionsList.contains(itemsRefId)) {
                            responseDefinitionsList.add(itemsRefId);
                            getResponseDefinitionNames(definitions.get(itemsRefId).getProperties(), definitions,
                                    responseDefinitionsList);
                        }
                    } else if (items instanceof ObjectProperty) {
                        getResponseDefinitionNames(((ObjectProperty) items).getProperties(), definitions,
                                responseDefinitionsList);
                    }
                }
            }
        }
    }

    /**
     * Copies the non-null entries in their existing order, then clears and refills the caller's
     * map. The caller's map object is updated in place, and its key set is never changed while it
     * is being iterated.
     */
    private static void removeNullDefinitions(Map<String, Model> definitions) {
        String key;
        Model model;
        Map<String, Model> cleanedDefinitions = new LinkedHashMap<>();
        for (Iterator<String> iterator = definitions.keySet().iterator(); iterator.hasNext();) {
            key = iterator.next();
            model = definitions.get(key);
            if (model != null) {
                cleanedDefinitions.put(key, model);
            }
        }
        definitions.clear();
        definitions.putAll(cleanedDefinitions);
    }

    /**
     * Copies provider models by name into the public map. A name the provider lacks stores null,
     * which removeNullDefinitions later drops.
     */
    private static void setResponseDefinitions(Swagger swagger, Map<String, Model> definitions,
            List<String> responseDefinitionId) {
        Map<String, Model> providerDefs = swagger.getDefinitions();
        for (String responseDefinition : responseDefinitionId) {
            definitions.put(responseDefinition, providerDefs.get(responseDefinition));
        }
    }

    /**
     * Finds the provider's body parameter, records the definition it refers to, and points that
     * reference at the public operation id. The referenced model is stored under the operation id.
     * If that model has a $ref property named "body" (any case), the referenced model loses its
     * mapped fields and is stored as operationId + "Body", and the property is repointed to it.
     * Other $ref properties are copied under their own names. Example: operation "createOrder"
     * with body ref OrderRequest gives definitions "createOrder" and "createOrderBody".
     */
    private static void setPayloadDefinitions(Swagger swagger,
            Map<String, Model> definitions, Operation operation, Operation providerOp, Resource r) {
        List<Parameter> parameters = providerOp.getParameters();
        String parameterDefinitionId = "";
        for (Parameter parameter : parameters) {
            if (parameter.getIn().equals("body")) {
                BodyParameter bodyParameter = (BodyParameter) parameter;
                if (bodyParameter.getSchema() instanceof RefModel) {
                    RefModel bodyModel = (RefModel) bodyParameter.getSchema();
                    parameterDefinitionId = bodyModel.get$ref();
                    parameterDefinitionId = parameterDefinitionId.replaceAll("#\\/definitions\\/", "");
                    // The provider's parameter object itself is changed, and it is then reused as
                    // the public body parameter.
                    bodyModel.set$ref(operation.getOperationId());
                }
                // Each body parameter replaces the whole list, so with several body parameters
                // only the last one remains.
                operation.setParameters(new ArrayList<Parameter>());
                operation.getParameters().add(parameter);
            }
        }

        Map<String, Model> providerDefs = swagger.getDefinitions();
        // When no body parameter refers to a known definition, no payload definitions are copied.
        if (providerDefs.containsKey(parameterDefinitionId)) {
            Map<String, Property> bodyProperties = providerDefs
                .get(parameterDefinitionId).getProperties();
            if (bodyProperties != null) {
                for (String prop : bodyProperties.keySet()) {
                    if (bodyProperties.get(prop) != null
                            && bodyProperties.get(prop) instanceof RefProperty) {
                        String propDefinitionId = ((RefProperty) bodyProperties
                            .get(prop)).get$ref().replaceAll(
                                "#\\/definitions\\/", "");
                        if (prop.equalsIgnoreCase("body")) {
                            removeMappedFieldsFromSwagger(
                                providerDefs.get(propDefinitionId)
                                    .getProperties(), r.getFields());
                            // Repoints the "body" reference in the same provider model that is
                            // stored under the operation id below, so the public payload refers to
                            // operationId + "Body".
                            modifyPayloadRefs(bodyProperties,
                                operation.getOperationId());
                            definitions.put(operation.getOperationId() + BODY,
                                providerDefs.get(propDefinitionId));
                        } else {
                            definitions.put(propDefinitionId,
                                providerDefs.get(propDefinitionId));
                        }
                    }
                }
                // The entry is keyed by the bare operation id, which matches the $ref written into
                // the body parameter above.
                definitions.put(operation.getOperationId(),
                    providerDefs.get(parameterDefinitionId));
            }
        }
    }

    /**
     * Sets any $ref property named "body" (any case) to operationId + "Body".
     */
    private static void modifyPayloadRefs(Map<String, Property> map,
            String operationId) {
        for (String key : map.keySet()) {
            if (key.equalsIgnoreCase("body") && map.get(key) instanceof RefProperty) {
                ((RefProperty) map.get(key)).set$ref(operationId + BODY);
            }
        }
    }

    /**
     * Each mapping field's target is a "::"-separated path of up to three levels, and the named
     * property is removed from the payload. For example, "items::sku" removes sku from the object
     * items of the items array, and removes items itself if nothing is left. Non-final levels are
     * cast to an array whose items are an object, so targets must follow that shape. Targets with
     * more than three parts are ignored. The passed map is changed directly.
     */
    private static void removeMappedFieldsFromSwagger(
            Map<String, Property> properties, List<Field> fields) {
        for (Field field : fields) {
            if (field.isMapping()) {
                String[] parts = field.getTarget().split("::");
                if (parts.length == 1) {
                    properties.remove(parts[0]);
                } else if (parts.length == 2) {
                    ArrayProperty multiValue = (ArrayProperty) properties
                        .get(parts[0]);
                    ObjectProperty multiItems = (ObjectProperty) multiValue
                        .getItems();
                    multiItems.getProperties().remove(parts[1]);
                    if (multiItems.getProperties().size() == 0) {
                        properties.remove(parts[0]);
                    }
                } else if (parts.length == 3) {
                    ArrayProperty multiValue = (ArrayProperty) properties
                        .get(parts[0]);
                    ObjectProperty multiItems = (ObjectProperty) multiValue
                        .getItems();
                    ArrayProperty subValue = (ArrayProperty) multiItems
                        .getProperties().get(parts[1]);
                    ObjectProperty subItems = (ObjectProperty) subValue
                        .getItems();
                    subItems.getProperties().remove(parts[2]);
                    if (subItems.getProperties().size() == 0) {
                        multiItems.getProperties().remove(parts[1]);
                    }
                    if (multiItems.getProperties().size() == 0) {
                        properties.remove(parts[0]);
                    }
                }
            }
        }
    }

    /**
     * Sends the service name as the "serviceName" header to the readSpecProcessor route and
     * returns its raw string answer, which getSwaggerJson parses.
     */
    private static String generateSwaggerString(String apiDoc) {
        Map<String, Object> headers = new LinkedHashMap<>();
        headers.put("serviceName", apiDoc);
        String response = route.invokeRoute(
            "direct:readSpecProcessor","meta-apidocs-internal-service.v1.0.0",
            headers, new Object());
        return response;
    }

    /**
     * The public swagger multi cast path is created based on the information given by all the resource objects.
     * The private swagger document is converted to a Swagger object and its corresponding
     * model definitions are used to populate the request payload and response objects.
     * For multi cast operations the 200 response is an object whose data property holds
     * the 200 response of each resource as response1, response2 and so on.
     * If two or more request payloads exist for the different resources, their properties
     * are combined into one body definition.
     * Converts path parameters as well as query and header parameters from the private swagger document.
     * 
     * @param list Resources
     * @param p Inventory Path
     * @param definitions Swagger Definitions
     * @return Swagger Path
     */
    public static Path createMulticastPath(List<Resource> list,
            com.fendenor.irf.inventory.model.Path p, Map<String, Model> definitions) {
        MethodType method = p.getMethod();
        List<String> addedParams = new ArrayList<String>();
        List<Parameter> params = new ArrayList<Parameter>();
        AtomicBoolean hasBody = new AtomicBoolean(false);
        Path path = new Path();
        List<String> produces = new ArrayList<String>();
        produces.add("application/json");
        Operation operation = new Operation();
        operation.setOperationId(p.getOperationId());
        operation.setSummary(p.getSummary());
        operation.setDescription(p.getDescription());
        operation.setProduces(produces);
        // Builds the combined 200 response, shaped as {data: {response1, response2, ...}} and
        // described as operationId + "Response". Its data map is filled by
        // createMultiCastResponseSpec.
        Response example200Response = new Response();
        example200Response.setDescription(p.getOperationId() + RESPONSE);
        ObjectProperty response = new ObjectProperty();
        ObjectProperty data = new ObjectProperty();
        Map<String, Property> dataMap = new LinkedHashMap<String, Property>();
        dataMap.put("data", data);
        data.setProperties(new LinkedHashMap<String, Property>());
        response.setProperties(dataMap);
        example200Response.setSchema(response);
        // Get URL arguments
        List<String> args = URLHelper.parseURLArguments(p.getUrl());
        if (args != null && !args.isEmpty()) {
            for (String arg : args) {
                PathParameter pp = new PathParameter();
                pp.setType("string");
                pp.setName(arg);
                params.add(pp);
                addedParams.add(arg);
            }
        }

        // The resources share one public operation, one set of parameter names and the hasBody
        // flag. Re-registering the operation on each pass just stores the same object again.
        for (Resource r : list) {
            String providerUrl = r.getKey().replaceAll("/v[0-9.]+", "");
            JsonNode swaggerJson = getSwaggerJson((p.getMethod().toString()),
                r);
            if (swaggerJson != null) {
                Swagger swagger = new SwaggerParser().read(swaggerJson);
                Path providerPath = getProviderPath(providerUrl, swagger);
                Operation providerOp = new Operation();
                path = setPath(method, path, operation);
                providerOp = setProviderPath(providerPath, method);
                // The provider's 200 response must be a $ref whose name contains "Response". For
                // example, "#/definitions/GetOrderResponse" is cut to "#/definitions/GetOrder" and
                // then stripped to "GetOrder".
                RefProperty successResponse = (RefProperty) providerOp
                    .getResponses().get("200").getSchema();
                String response200OperationId = successResponse.get$ref();
                response200OperationId = response200OperationId.substring(0,
                    response200OperationId.indexOf(RESPONSE));
                response200OperationId = response200OperationId.replaceAll(
                    "#\\/definitions\\/", "");
                List<String> responseDefinitionId = new ArrayList<String>();
                responseDefinitionId.add(response200OperationId);
                setMultiCastPayloadDefinitions(swagger, definitions,
                    response200OperationId, operation, providerOp,
                    p.getOperationId(), r, hasBody);
                // The key comes from list.indexOf(r), so the first resource becomes response1, the
                // second response2, and so on.
                createMultiCastResponseSpec(swagger, definitions, data,
                    providerOp, list.indexOf(r));
                // The responses map is rebuilt on each pass, so it always ends up holding only the
                // combined 200 response and the shared error response.
                Response errorResponse = SwaggerPathHelper.createErrorSpec(definitions);
                Map<String, Response> map = new LinkedHashMap<String, Response>();
                map.put("200", example200Response);
                map.put("default", errorResponse);
                operation.setResponses(map);
                // Copies the definition named by the trimmed id when the provider has it;
                // otherwise a null entry is left for pruning.
                setResponseDefinitions(swagger, definitions,
                    responseDefinitionId);
                // addedParams is shared across resources, so a parameter name offered by several
                // resources appears once, taken from the first.
                setQueryParams(args, r, addedParams, params);
                setHeaderParams(swagger, addedParams, params, providerOp);
                List<Parameter> parameters = providerOp.getParameters();
                if (parameters != null) {
                    for (Parameter param : parameters) {
                        if(param instanceof QueryParameter) {
                            if (!addedParams.contains(param.getName())) {
                                params.add(param);
                                addedParams.add(param.getName());
                            }
                        }
                    }
                }
            }
        }

        if (!params.isEmpty()) {
            operation.getParameters().addAll(params);
        }
        // A body parameter is added only when some resource had a body and a merged operationId +
        // "Body" definition exists; it refers to the definition that createOperationDefinition
        // builds.
        if (hasBody.get()) {
            if (definitions
                .containsKey(p.getOperationId() + BODY)) {
                BodyParameter bodyParameter = new BodyParameter();
                bodyParameter.setName("payload");
                bodyParameter.setDescription("body Payload");
                bodyParameter.setRequired(true);
                RefModel ref = new RefModel();
                String referenceId = p.getOperationId();
                // Spaces are removed from the operation id used in the reference.
                referenceId = referenceId.replaceAll(" ", "");
                ref.set$ref(referenceId);
                ref.setTitle(p.getOperationId());
                createOperationDefinition(definitions, p.getOperationId());
                bodyParameter.setSchema(ref);
                operation.addParameter(bodyParameter);
            }
        }
        removeNullDefinitions(definitions);
        return path;
    }

    /**
     * Finds the provider path for a URL through several fallbacks. It tries the exact key first,
     * then the key with its trailing slash removed or one added. As a last step it strips the part
     * of basePath after the API version from the URL. Example: basePath "/gateway/1.0/retail" with
     * version "1.0" gives "/retail", so "/retail/orders" becomes "/orders". That segment is used
     * as a regular expression.
     */
    private static Path getProviderPath(String providerUrl, Swagger swagger) {
        Path providerPath = swagger.getPath(providerUrl);
        if (providerUrl.endsWith("/") && providerPath == null) {
            providerPath = swagger.getPath(providerUrl.substring(0, providerUrl
                .lastIndexOf("/")));
        } else if (providerPath == null) {
            providerPath = swagger.getPath(providerUrl + "/");
        }
        if (providerPath == null) {
            String basePath = swagger.getBasePath();
            basePath = basePath.substring(basePath
                .indexOf(swagger.getInfo().getVersion()));
            basePath = basePath.substring(basePath.indexOf("/"));
            providerUrl = providerUrl.replaceAll(basePath, "");
            providerUrl = providerUrl.replaceAll("//", "/");
            providerPath = swagger.getPath(providerUrl);
        }
        return providerPath;
    }

    /**
     * Moves the merged operationId + "Body" definition under the bare operation id. When a
     * PayloadHeader definition exists, it first adds a "header" reference to it. The caller checks
     * that the Body entry exists, since its properties are read here.
     */
    private static void createOperationDefinition(
            Map<String, Model> definitions, String operation) {
        ModelImpl model = new ModelImpl();
        RefProperty refBody = new RefProperty();
        refBody.set$ref(operation + BODY);
        if (definitions.containsKey(PAYLOAD_HEADER)) {
            RefProperty refHeader = new RefProperty();
            refHeader.set$ref(PAYLOAD_HEADER);
            model.addProperty("header", refHeader);
        }
        model.setProperties(definitions.get(operation + BODY).getProperties());
        definitions.remove(operation + BODY);
        definitions.put(operation, model);
    }

    /**
     * Records whether this resource's provider operation takes a body, keeping the last body
     * parameter's schema, and sets the shared hasBody flag. The first resource with a referenced
     * body creates operationId + "Body" from its model. Later ones merge their properties in, and
     * a later resource overwrites a property of the same name. Example: {a, b} followed by {b, c}
     * gives {a, b, c}, with b taken from the second resource.
     */
    private static void setMultiCastPayloadDefinitions(Swagger swagger, Map<String, Model> definitions,
            String providerOperationId, Operation operation, Operation providerOp, String publicOperationId, Resource r,
            AtomicBoolean hasBody) {
        Map<String, Model> providerDefs = swagger.getDefinitions();
        Model publicModel = new ModelImpl();
        boolean resourceHasBody = false;
        List<Parameter> parameters = providerOp.getParameters();
        BodyParameter bodyParameter = new BodyParameter();
        for (Parameter parameter : parameters) {
            if (parameter.getIn().equals("body")) {
                resourceHasBody = true;
                bodyParameter.setSchema(((BodyParameter) parameter).getSchema());
            }
        }
        if (resourceHasBody) {
            hasBody.set(true);
            if (definitions.containsKey(publicOperationId + BODY)) {
                // Merge this resource's payload properties into the existing body definition
                publicModel = definitions.get(publicOperationId + BODY);
                if (bodyParameter.getSchema() instanceof RefModel) {
                    Model modelToAdd = new ModelImpl();
                    getModelToAddInPayload(swagger, definitions, r, providerDefs, bodyParameter, modelToAdd);
                    // A payload left with no properties after mapped fields are removed adds
                    // nothing to the merged body.
                    if (modelToAdd.getProperties() != null && !modelToAdd.getProperties().isEmpty()) {
                        if (publicModel.getProperties() == null) {
                            publicModel.setProperties(modelToAdd.getProperties());
                        } else {
                            publicModel.getProperties().putAll(modelToAdd.getProperties());
                        }
                    }
                }
            } else if (bodyParameter.getSchema() instanceof RefModel) {
                Model modelToAdd = new ModelImpl();
                getModelToAddInPayload(swagger, definitions, r, providerDefs, bodyParameter, modelToAdd);
                definitions.put(publicOperationId + BODY, modelToAdd);
            }
        }
    }

    /**
     * Looks up the referenced provider model, which must exist, and gives its properties to
     * modelToAdd. It then copies every definition those properties reference into the public map,
     * and finally removes the resource's mapped fields from the payload.
     */
    private static void getModelToAddInPayload(Swagger swagger, Map<String, Model> definitions, Resource r,
            Map<String, Model> providerDefs, BodyParameter bodyParameter, Model modelToAdd) {
        String bpRefId = ((RefModel) bodyParameter.getSchema()).get$ref();
        Map<String, Property> properties = providerDefs.get(bpRefId.replaceAll("#\\/definitions\\/", ""))
                .getProperties();
        modelToAdd.setProperties(properties);
        addPropertiesToBody(properties, modelToAdd, providerDefs, swagger, definitions);
        removeMappedFieldsFromSwagger(modelToAdd.getProperties(), r.getFields());
    }

    /**
     * Copies into the public definitions every definition reachable from the given properties,
     * using the same walk as for responses.
     */
    private static void addPropertiesToBody(Map<String, Property> properties, Model modelFrst,
            Map<String, Model> providerDefs, Swagger swagger, Map<String, Model> definitions) {
        List<String> resDefNames = new ArrayList<>();
        if (properties != null) {
            getResponseDefinitionNames(properties, providerDefs, resDefNames);
            setResponseDefinitions(swagger, definitions, resDefNames);
        }
    }

    /**
     * Puts the provider's 200 schema into the data object under "response" + (index + 1), so index
     * 0 gives response1. When the schema is a $ref, the referenced model and everything it reaches
     * are copied into the public definitions.
     */
    private static void createMultiCastResponseSpec(Swagger swagger, Map<String, Model> definitions,
            ObjectProperty response, Operation providerOp, int index) {
        Property resourceProperty = providerOp.getResponses().get("200").getSchema();
        String responseKey = "response" + (index + 1);
        response.getProperties().put(responseKey, resourceProperty);
        if (resourceProperty instanceof RefProperty) {
            String ref = ((RefProperty) resourceProperty).getSimpleRef();
            List<String> responseDefinitionId = new ArrayList<>();
            responseDefinitionId.add(ref);
            // The referenced name must exist in the provider definitions, since its properties are
            // read directly.
            getResponseDefinitionNames(swagger.getDefinitions().get(ref).getProperties(),
                    swagger.getDefinitions(), responseDefinitionId);
            setResponseDefinitions(swagger, definitions, responseDefinitionId);
        }
    }

    /**
     * The public swagger orchestration path is created based on the information given by all the resource objects.
     * The private swagger document is converted to a Swagger object and its corresponding
     * model definitions are used to populate the request payload and response objects.
     * For orchestration operations the first resource in the list is the resource used to
     * generate the request payload object while the last resource in the list is used
     * to generate the response object.
     * Converts path parameters as well as query and header parameters from the private swagger document.
     * 
     * @param resources Resources
     * @param p Inventory Path
     * @param definitions Swagger Definitions
     * @return Swagger Path
     */
    public static Path createOrchestrationPath(List<Resource> resources,
            com.fendenor.irf.inventory.model.Path p, Map<String, Model> definitions) {
        MethodType method = p.getMethod();
        Path path = new Path();
        List<String> produces = new ArrayList<String>();
        produces.add("application/json");
        Operation operation = new Operation();
        operation.setOperationId(p.getOperationId());
        operation.setSummary(p.getSummary());
        operation.setDescription(p.getDescription());
        operation.setProduces(produces);
        List<Parameter> params;
        // The first resource supplies the payload and the last supplies the response; with one
        // resource, that resource does both.
        Resource payloadResource = resources.get(0);
        params = new ArrayList<Parameter>();
        Resource responseResource = resources.get(resources.size() - 1);
        // The operation is registered before it is filled, as in the other builders.
        path = setPath(method, path, operation);
        List<Parameter> parameters = new ArrayList<Parameter>();
        List<String> addedParams = new ArrayList<String>();
        // Fills parameters with all the payload provider's parameters, which are used below for
        // query parameters, and returns that provider's header parameters.
        params = setOrchestrationPayload(payloadResource, p, definitions,
            operation, method, parameters);
        // The response side uses the last resource's own method, not the method of the public
        // path.
        setOrchestrationResponse(responseResource, p, definitions, operation,
            method);
        // Get URL arguments
        List<String> args = URLHelper.parseURLArguments(p.getUrl());
        if (args != null && !args.isEmpty()) {
            for (String arg : args) {
                PathParameter pp = new PathParameter();
                pp.setType("string");
                pp.setName(arg);
                // Added straight to the operation's list after any body parameter placed there by
                // setPayloadDefinitions.
                operation.getParameters().add(pp);
                addedParams.add(arg);
            }
        }
        // Query parameters come only from the payload resource's fields.
        setQueryParams(args, payloadResource, addedParams, operation.getParameters());
        if (parameters != null) {
            for (Parameter param : parameters) {
                if(param instanceof QueryParameter) {
                    if (!addedParams.contains(param.getName())) {
                        operation.getParameters().add(param);
                        addedParams.add(param.getName());
                    }
                }    
            }
        }
        // Header parameters from the payload provider come last; their names were not checked
        // against the path and query names added above.
        if (!params.isEmpty())
            operation.getParameters().addAll(params);
        removeNullDefinitions(definitions);
        return path;
    }

    /**
     * Loads the last resource's provider swagger, copies its responses onto the public operation,
     * and copies every definition reachable from them.
     */
    private static void setOrchestrationResponse(Resource responseResource,
            com.fendenor.irf.inventory.model.Path p, Map<String, Model> definitions,
            Operation operation, MethodType method) {
        String providerUrl = responseResource.getKey().replaceAll(
            "/v[0-9.]+", "");
        JsonNode swaggerJson = getSwaggerJson((responseResource.getMethod()
            .toString()), responseResource);
        if (swaggerJson != null) {
            Swagger swagger = new SwaggerParser().read(swaggerJson);
            Path providerPath = getProviderPath(providerUrl, swagger);
            Operation providerOp = new Operation();
            MethodType methodType = responseResource.getMethod();
            providerOp = setProviderPath(providerPath, methodType);
            List<String> responseDefinitionId = getResponseDefinitionNames(
                providerOp.getResponses(), swagger.getDefinitions());
            operation.setResponses(providerOp.getResponses());
            setResponseDefinitions(swagger, definitions, responseDefinitionId);
        }
    }

    /**
     * Loads the payload resource's provider swagger and resolves the operation for the public
     * method. It adds that operation's parameters to the caller's list, copies the body payload
     * definitions, and returns the header parameters it built. For any other method type it
     * returns null.
     */
    private static List<Parameter> setOrchestrationPayload(
            Resource payloadResource, com.fendenor.irf.inventory.model.Path p,
            Map<String, Model> definitions, Operation operation,
            MethodType method, List<Parameter> parameters) {
        String providerUrl = payloadResource.getKey().replaceAll(
            "/v[0-9.]+", "");
        JsonNode swaggerJson = getSwaggerJson((p.getMethod().toString()),
            payloadResource);
        List<String> addedParams = new ArrayList<String>();
        List<Parameter> params = new ArrayList<Parameter>();
        if (swaggerJson != null) {
            Swagger swagger = new SwaggerParser().read(swaggerJson);
            Path providerPath = getProviderPath(providerUrl, swagger);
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

            if (providerOp.getParameters() != null) {
                parameters.addAll(providerOp.getParameters());
            }
            setPayloadDefinitions(swagger, definitions,
                operation, providerOp, payloadResource);
            setHeaderParams(swagger, addedParams, params, providerOp);
        }     
        return params;
    }

    /**
     * Fetches the api catalog through a route on every call and matches the method and the full
     * resource key to an api-doc key. Everything from "-swagger" on is removed to get the service
     * name, so "orders-swagger" becomes "orders". That name is fetched through the spec route. If
     * the resource has no route id and the answer has an "error" field, the full key is fetched
     * from the external api-docs URL instead. Parse failures return null, and callers then skip
     * the resource.
     */
    private static JsonNode getSwaggerJson(String method,
            Resource payloadResource) {
        String providerUrl = payloadResource.getKey();
        ObjectMapper mapper = new ObjectMapper();
        String apiCatalogList = route.invokeRoute(
            "direct:catalogProcessor","meta-apis.internal.service.v1.0.0",
            new LinkedHashMap<String, Object>(), new Object());
        String apiDoc = null; 
        String cpApiDoc = null;
        try {
            apiDoc = generateApiDocName(mapper.readTree(apiCatalogList),
                method, providerUrl);
            cpApiDoc = apiDoc;
        } catch (IOException e1) {
            return null;
        }
        // The matched key must contain "-swagger", otherwise indexOf returns -1 and substring
        // throws.
        apiDoc = apiDoc.substring(0, apiDoc.indexOf("-swagger"));
        String swaggerString = generateSwaggerString(apiDoc);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        String routeId = payloadResource.getRouteId();
        try {
            // The external fallback applies only to resources without a route id; otherwise the
            // spec route's answer is used even when it reports an error.
            if (routeId == null && mapper.readTree(swaggerString).has("error")) {
                Map<String, Object> headers = new HashMap<>();
                Properties properties = getProperties();
                String swaggerResponse = getSwaggerString(cpApiDoc, headers, properties);
                return mapper.readTree(swaggerResponse);
            } else {
                return mapper.readTree(swaggerString);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Builds the api-docs URL from the baseUri and metaApidocsUri properties and returns a cached
     * document when one exists. Otherwise it calls the external response route with "uri" set to
     * URL + name + ".json" and caches whatever comes back. Later calls for the same name then
     * reuse it without calling the route.
     */
    private static String getSwaggerString(String cpApiDoc, Map<String, Object> headers, Properties properties) {
        String apidocUrl = properties.getProperty("baseUri") + properties.getProperty("metaApidocsUri");
        Cache cache = Cache.getInstance();
        Object obj = cache.get(CACHE_NAME, "swagger_" + apidocUrl + cpApiDoc);
        if (obj != null) {
            logger.debug("Getting swagger from " + CACHE_NAME);
            return obj.toString();
        } else {
            logger.debug("Getting swagger from " + apidocUrl);
            headers.put("uri", apidocUrl + cpApiDoc + ".json");
            String swaggerResponse = route.invokeRoute(
                "direct:externalResponse", "external-model.service.v1.0.0", headers, null);
            cache.put(CACHE_NAME, "swagger_" + apidocUrl + cpApiDoc, swaggerResponse);
            return swaggerResponse;
        }
    }

    /**
     * Creates a new reader on each call, pointed at the static path.
     */
    private static Properties getProperties() {
        StandardPropertyReader reader = new StandardPropertyReader();
        reader.setPath(path);
        Properties properties = reader.getProperties();
        return properties;
    }

    /**
     * Walks body[].services[].endPoints[] in the catalog and returns the top-level "key" of the
     * first entry whose endpoint method and uri equal the arguments, ignoring case. Example shape:
     * {"body":[{"key":"orders-swagger","services":[{"endPoints":[{"method":"GET","uri":"/orders/v1"}]}]}]}.
     * It returns null when nothing matches.
     */
    private static String generateApiDocName(JsonNode catalog, String method,
            String providerUrl) {
        ArrayNode bodyArr = (ArrayNode) catalog.get("body");
        for (JsonNode keyJson : bodyArr) {
            ArrayNode services = (ArrayNode) keyJson.get("services");
            for (JsonNode service : services) {
                ArrayNode endPoints = (ArrayNode) service.get("endPoints");
                for (JsonNode endPoint : endPoints) {
                    String endPointMethod = endPoint.get("method").asText();
                    String endPointUri = endPoint.get("uri").asText();
                    // The uri is compared with the full resource key, version included, unlike the
                    // version-stripped URL used to find provider paths.
                    if (method.equalsIgnoreCase(endPointMethod)
                            && providerUrl.equalsIgnoreCase(endPointUri)) {
                        return keyJson.get("key").asText();
                    }
                }
            }
        }
        return null;
    }

}
