package com.fendenor.irf.api.validator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fendenor.irf.cache.Cache;
import com.fendenor.irf.catalog.service.locator.IServiceLocator;
import com.fendenor.irf.catalog.service.locator.IServiceLocatorFactory;
import com.fendenor.irf.comms.exception.IRFSystemException;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.util.error.ErrorCodes;

import io.swagger.models.Path;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.HeaderParameter;
import io.swagger.models.parameters.PathParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.parser.SwaggerParser;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.parser.OpenAPIV3Parser;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SpecValidator class is responsible for validating incoming requests against a specification. It uses a cache to store and
 * retrieve specification parameters for validation.
 *
 */
public class SpecValidator {

    /**
     * Cache region holding one entry per operation id for every spec. Entries are keyed by
     * operation id alone, so the same id in two specs shares one entry, and the later put replaces
     * the earlier one.
     */
    String CACHE_NAME = "SPEC_PARAMETER_LOCATOR";

    private IServiceLocatorFactory serviceLocatorFactory;

    /**
     * This same list object is cleared at the start of every validateRequest call and returned to
     * the caller. A later call on this instance therefore empties a list handed out earlier.
     */
    private List<SpecValidatorErrorMessage> errorList = new ArrayList<>();

    private String uniqueKey = "";

    private String urlPath;

    private String userAgent;

    Logger logger = LoggerFactory.getLogger(SpecValidator.class);

    public IServiceLocatorFactory getServiceLocatorFactory() {
        return serviceLocatorFactory;
    }

    /**
     * Must be set before validateRequest runs, because that method dereferences it without a null
     * check.
     */
    public void setServiceLocatorFactory(IServiceLocatorFactory serviceLocatorFactory) {
        this.serviceLocatorFactory = serviceLocatorFactory;
    }

    /**
     * Validates the incoming request against the specified specification.
     *
     * @param requestParameter A map containing the request parameters.
     * @param specId           The id of the specification to validate against.
     * @return A list of validation error messages, if any.
     * @throws IRFSystemException If there is an issue during validation.
     */
    public List<SpecValidatorErrorMessage> validateRequest(Map<String, Object> requestParameter, String specId)
            throws IRFSystemException {

        Cache cache = Cache.getInstance();

        IServiceLocatorFactory iServiceLocatorFactory = serviceLocatorFactory;

        IServiceLocator iServiceLocator = iServiceLocatorFactory.getServiceLocatorInstance();

        // Operation id is the prefix of every key in the cached map, e.g. "getAccount_queryParam";
        // the spec id before it makes the cache key, so two specs may share an operation id.
        uniqueKey = (String) requestParameter.get("operationId");
        String cacheKey = specId + "_" + uniqueKey;

        urlPath = (requestParameter.get("urlPath") != null) ? (String) requestParameter.get("urlPath") : "";

        userAgent = (requestParameter.get("userAgent") != null) ? (String) requestParameter.get("userAgent") : "";

        // A hit skips reading and parsing the spec entirely. A miss loads every operation of the
        // spec, not just this one.
        Map<String, Object> operationMap = (Map) cache.get(CACHE_NAME, cacheKey);

        /** Step 1 : - Read swagger spec if the operation id is not present in cache */
        String swaggerString = null;
        try {

            // Cleared inside the try so errors from a previous call never leak into this result.
            errorList.clear();

            Swagger swagger = null;
            OpenAPI openAPI = null;
            boolean isOpenAPI = false;

            if (operationMap == null) {
                try {
                    swaggerString = iServiceLocator.readSwaggerSpec(specId);

                    if (null == swaggerString) {
                        logger.error(ErrorCodes.INVALID_SWAGGER, "Swagger file invalid or missing.");
                        errorList.add(new SpecValidatorErrorMessage("swagger", "swagger", SpecValidatorConstants.ERR_SWAGGER_NOT_FOUND));
                        throw new IRFSystemException();
                    }
                    // Swagger 2.0 is tried first. A null result falls through to the OpenAPI 3
                    // parser below.
                    swagger = new SwaggerParser().parse(swaggerString);

                    /** In case of failure to parse the swagger string, we need to read the data as openAPI */
                    if (null == swagger) {
                        openAPI = new OpenAPIV3Parser().readContents(swaggerString).getOpenAPI();
                        if (null == openAPI) {
                            logger.error(ErrorCodes.FILE_NOT_FOUND, "System could not find the file swagger spec");
                            errorList.add(new SpecValidatorErrorMessage("swagger", "swagger", SpecValidatorConstants.ERR_SWAGGER_NOT_FOUND));
                            throw new IRFSystemException(SpecValidatorConstants.ERR_SWAGGER_NOT_FOUND,
                                    " system could not find the file swagger spec");
                        }
                        // Only set once the v3 parse succeeded, so the branch below never sees a
                        // null model.
                        isOpenAPI = true;
                    }
                } catch (JsonProcessingException e) {
                    // This handler must stay above the IOException one. JsonProcessingException is
                    // a subclass of IOException, and Java rejects a catch that the earlier one
                    // already covers.
                    logger.error(2002, e.getMessage());
                    errorList.add(new SpecValidatorErrorMessage("swagger", "swagger", SpecValidatorConstants.ERR_SWAGGER_NOT_FOUND));
                    throw new IRFSystemException();
                } catch (IOException e) {
                    logger.error(3001, e.getMessage());
                    errorList.add(new SpecValidatorErrorMessage("swagger", "swagger", SpecValidatorConstants.ERR_SWAGGER_PARSE));
                    throw new IRFSystemException();
                }

                // Populates the cache for all operations in the spec. The lookup below then finds
                // the requested one only if its operation id appears in this spec.
                if (isOpenAPI) {
                    validateOpenAPISpec(openAPI, cache, specId);
                } else {
                    validateSwaggerSpec(swagger, cache, specId);
                }
            }

            /** Step 2 : - Map the incoming path with the swagger spec path */
            operationMap = (Map) cache.get(CACHE_NAME, cacheKey);
            // Also reached when the spec loaded but holds no operation with this id.
            if (operationMap == null) {
                logger.error(ErrorCodes.RESOURCE_NOT_FOUND,
                        "Requested service not present for " + (String) requestParameter.get("urlPath"));
                errorList.add(new SpecValidatorErrorMessage("Operation", "Operation", SpecValidatorConstants.ERR_OPERATION_NOT_FOUND));
                throw new IRFSystemException();
            }

            logger.info("validation start for the request " + (String) requestParameter.get("urlPath"));

            /** Step 3 : Validate the incoming request parameter with swagger spec parameter */
            String pathlist = (String) operationMap.get(uniqueKey + "_pathName");
            // Path parameters are substituted into this path template later and compared with the
            // incoming urlPath.
            checkParameterValidity((Map) cache.get(CACHE_NAME, cacheKey), requestParameter, pathlist);
        } catch (IRFSystemException e) {
            // Every internal failure ends here. The reason is already in errorList, so the caller
            // gets a list rather than an exception. The first failing check stops all later ones.
            logger.error(3001, e.getMessage());
            return errorList;
        }
        return errorList;
    }

    /**
     * Validates the swagger spec.
     *
     * @param openAPI The OpenAPI object.
     * @param cache   The cache used for storing spec parameters.
     * @param specId  The id of the spec, which prefixes the cache keys.
     */
    private void validateOpenAPISpec(OpenAPI openAPI, Cache cache, String specId) {
        /** Find the paths from the parsed swagger spec */
        if (openAPI.getPaths() != null) {
            // Each key is a path template such as "/accounts/{id}"; it is stored as the
            // operation's _pathName.
            for (String pathname : openAPI.getPaths().keySet()) {
                PathItem path = openAPI.getPaths().get(pathname);
                if (path.readOperations() != null) {

                    /** Find the operations for each paths */
                    for (Operation operation : path.readOperations()) {

                        // One map per operation, holding the four parameter lists plus the path
                        // template under operation-id-prefixed keys.
                        Map<String, Object> operationMapParam = new HashMap<String, Object>();
                        /** Get the parameter for operations */
                        List<Parameter> param = operation.getParameters();
                        List<SpecParameter> queryParam = new ArrayList<SpecParameter>();
                        List<SpecParameter> pathParam = new ArrayList<SpecParameter>();
                        List<SpecParameter> headerParam = new ArrayList<SpecParameter>();
                        List<SpecParameter> bodyParam = new ArrayList<SpecParameter>();
                        if (param != null) {
                            for (Parameter p : param) {
                                // Updating for OpenAPI Spec
                                if (Boolean.TRUE.equals(p.getRequired())) {
                                    // Type and format lie in the parameter's schema, or in the components'
                                    // schema that it references; a request body is no parameter here, so
                                    // bodyParam stays empty.
                                    Schema<?> schema = p.getSchema();
                                    if (schema != null && schema.get$ref() != null) {
                                        schema = openAPI.getComponents().getSchemas()
                                                .get(schema.get$ref().substring(schema.get$ref().lastIndexOf('/') + 1));
                                    }
                                    SpecParameter sp = createSpecParameter(p.getIn(), p.getName(), true,
                                            schema == null || schema.getType() == null ? "" : schema.getType(),
                                            schema == null ? "" : schema.getFormat());
                                    if ("path".equals(p.getIn())) {
                                        pathParam.add(sp);
                                    }
                                    if ("query".equals(p.getIn())) {
                                        queryParam.add(sp);
                                    }
                                    if ("header".equals(p.getIn())) {
                                        headerParam.add(sp);
                                    }
                                }
                            }
                        }
                        /** Store the validated data in cache */
                        operationMapParam.put(operation.getOperationId() + "_pathParam", pathParam);
                        operationMapParam.put(operation.getOperationId() + "_queryParam", queryParam);
                        operationMapParam.put(operation.getOperationId() + "_headerParam", headerParam);
                        operationMapParam.put(operation.getOperationId() + "_bodyParam", bodyParam);
                        operationMapParam.put(operation.getOperationId() + "_pathName", pathname);
                        // Written even when all lists are empty, so the operation is still found
                        // by the Step 2 lookup.
                        cache.put(CACHE_NAME, specId + "_" + operation.getOperationId(), operationMapParam);
                    }
                }
            }
        }
    }

    /**
     * Validates the swagger spec.
     *
     * @param swagger The Swagger object.
     * @param cache   The cache used for storing spec parameters.
     * @param specId  The id of the spec, which prefixes the cache keys.
     */
    private void validateSwaggerSpec(Swagger swagger, Cache cache, String specId) {
        /** Find the paths from the parsed swagger spec */
        if (swagger.getPaths() != null) {
            for (String pathname : swagger.getPaths().keySet()) {
                Path path = swagger.getPaths().get(pathname);
                if (path.getOperations() != null) {

                    /** Find the operations for each paths */
                    for (io.swagger.models.Operation operation : path.getOperations()) {

                        Map<String, Object> operationMapParam = new HashMap<String, Object>();
                        /** Get the parameter for operations */
                        List<io.swagger.models.parameters.Parameter> param = operation.getParameters();
                        List<SpecParameter> queryParam = new ArrayList<SpecParameter>();
                        List<SpecParameter> pathParam = new ArrayList<SpecParameter>();
                        List<SpecParameter> headerParam = new ArrayList<SpecParameter>();
                        List<SpecParameter> bodyParam = new ArrayList<SpecParameter>();
                        // Walks the spec's parameters for this operation in declared order.
                        for (io.swagger.models.parameters.Parameter p : param) {

                            /** If the parameter is mandatory, then add it to the map of mandatory parameters */
                            if (p.getRequired()) {
                                // The checks are independent ifs, but a parameter is an instance
                                // of only one of these subclasses.
                                if (p instanceof PathParameter) {
                                    PathParameter pp = (PathParameter) p;
                                    SpecParameter sp = createSpecParameter(pp.getIn(), pp.getName(), pp.getRequired(),
                                            pp.getType(), pp.getFormat());
                                    pathParam.add(sp);
                                }
                                if (p instanceof QueryParameter) {
                                    QueryParameter qp = (QueryParameter) p;
                                    SpecParameter sp = createSpecParameter(qp.getIn(), p.getName(), qp.getRequired(),
                                            qp.getType(), qp.getFormat());
                                    queryParam.add(sp);
                                }
                                if (p instanceof HeaderParameter) {
                                    HeaderParameter hp = (HeaderParameter) p;
                                    SpecParameter sp = createSpecParameter(hp.getIn(), p.getName(), hp.getRequired(),
                                            hp.getType(), hp.getFormat());
                                    headerParam.add(sp);
                                }
                                if (p instanceof BodyParameter) {
                                    BodyParameter bp = (BodyParameter) p;
                                    // A body parameter carries a schema rather than a scalar type,
                                    // so its type and format are stored as empty strings.
                                    SpecParameter sp = createSpecParameter(bp.getIn(), bp.getName(), bp.getRequired(),
                                            "", "");
                                    bodyParam.add(sp);
                                }
                            }
                        }
                        /** Store the validated data in cache */
                        operationMapParam.put(operation.getOperationId() + "_pathParam", pathParam);
                        operationMapParam.put(operation.getOperationId() + "_queryParam", queryParam);
                        operationMapParam.put(operation.getOperationId() + "_headerParam", headerParam);
                        operationMapParam.put(operation.getOperationId() + "_bodyParam", bodyParam);
                        operationMapParam.put(operation.getOperationId() + "_pathName", pathname);
                        cache.put(CACHE_NAME, specId + "_" + operation.getOperationId(), operationMapParam);
                    }
                }
            }
        }
    }

    /**
     * Checks the validity of request parameters against the specification parameters.
     *
     * @param swaggerParameter The specification parameters.
     * @param requestParameter The request parameters.
     * @param pathName         The path name for validation.
     * @throws IRFSystemException If there is an issue during validation.
     */
    public void checkParameterValidity(Map<String, List<SpecParameter>> swaggerParameter,
            Map<String, Object> requestParameter, String pathName) throws IRFSystemException {

        // The query and header maps are read only while a required parameter of that kind is being
        // checked. They may be absent when the spec requires none.
        Map<String, String> requestQueryParam = ((Map) requestParameter.get("requestQueryParam"));
        Map<String, String> requestHeaderParam = ((Map) requestParameter.get("requestHeaderParam"));
        // Must be present, even if empty, because its keys are always iterated below.
        Map<String, String> requestPathParam = ((Map) requestParameter.get("requestPathParam"));

        String urlName = pathName;

        /** Step 3.1 : - Compare the presence of query, header, path and body parameters with its swagger spec */
        /** check the presence of 'mandatory' query param */
        parameterValidation(swaggerParameter.get(uniqueKey + "_queryParam"), requestQueryParam,
                SpecValidatorConstants.ERR_MANDATORY_QUERY_PARAM_NOT_FOUND);
        // Runs after the presence check, so every required name has a value here. Type errors for
        // the whole group are collected first, then one exception is thrown.
        parameterDataTypeValidation(swaggerParameter.get(uniqueKey + "_queryParam"),
                requestQueryParam);

        /** check the presence of 'mandatory' header param */
        parameterValidation(swaggerParameter.get(uniqueKey + "_headerParam"), requestHeaderParam,
                SpecValidatorConstants.ERR_MANDATORY_HEADER_PARAM_NOT_FOUND);
        parameterDataTypeValidation(swaggerParameter.get(uniqueKey + "_headerParam"),
                requestHeaderParam);

        /** check the presence of 'mandatory' path param */
        parameterValidation(swaggerParameter.get(uniqueKey + "_pathParam"), requestPathParam,
                SpecValidatorConstants.ERR_MANDATORY_PATH_PARAM_NOT_FOUND);
        parameterDataTypeValidation(swaggerParameter.get(uniqueKey + "_pathParam"),
                requestPathParam);

        // Substitutes values for every path parameter sent in the request, not only the required
        // ones from the spec.
        for (String paramKey : requestPathParam.keySet()) {
            String paramValue = requestPathParam.get(paramKey);
            // Example: template "/accounts/{id}" with id=42 becomes "/accounts/42".
            urlName = urlName.replace("{" + paramKey + "}", paramValue);
        }

        // Containment, not equality. "/api/v1/accounts/42" matches "/accounts/42", so any prefix
        // before the template is accepted.
        if (!urlPath.contains(urlName)) {
            logger.error(ErrorCodes.PATH_NOT_FOUND, "uri path mismatching for request " + urlPath);
            errorList.add(new SpecValidatorErrorMessage("url", "url", SpecValidatorConstants.ERR_URI_PATH_NOT_MATCHING));
            throw new IRFSystemException();
        }
    }


    /**
     * Validates the presence of parameters against the specification parameters.
     *
     * @param swaggerParameter The specification parameters.
     * @param reuestParameter  The request parameters.
     * @param errorCode        The error code to be added to the error list.
     * @throws IRFSystemException If there is an issue during validation.
     */
    private void parameterValidation(List<SpecParameter> swaggerParameter, Map<String, String> reuestParameter,
            String errorCode) throws IRFSystemException {

        boolean valid = true;
        // Stops at the first missing parameter, so at most one missing-parameter error is recorded
        // per call.
        for (SpecParameter p : swaggerParameter) {
            valid = searchParameter(p.getName(), reuestParameter);
            if (!valid) {
                logger.error(5001,
                        "[" + userAgent + "] " + " Mandatory " + p.getIn() + " parameter '" + p.getName()
                                + "' is missing for the request " + urlPath);
                errorList.add(
                        new SpecValidatorErrorMessage(p.getName(), p.getIn(), errorCode));
                throw new IRFSystemException();
            } else {
                logger.info("[" + userAgent + "] " + "validated : query parameter '" + p.getName()
                        + "' for the request " + urlPath);
            }
        }

    }

    /**
     * Validates the data types of parameters against the specification parameters.
     *
     * @param swaggerParameter The specification parameters.
     * @param reuestParameter  The request parameters.
     * @throws IRFSystemException If there is an issue during validation.
     */
    private void parameterDataTypeValidation(List<SpecParameter> swaggerParameter, Map<String, String> reuestParameter)
            throws IRFSystemException {

        // Absent names yield "". Callers run the presence check first, so only present values
        // reach the type check here.
        String reuestValue = "";

        for (SpecParameter p : swaggerParameter) {
            reuestValue = getRequestParametervalue(p.getName(), reuestParameter);
            dataTypeValidation(p, reuestValue);
        }
        // Also throws on errors recorded before this group, since errorList is shared across all
        // checks of the call.
        if (!errorList.isEmpty()) {
            throw new IRFSystemException();
        }

    }

    /**
     * Performs data type validation for individual parameters.
     *
     * @param specParameter The specification parameter.
     * @param value         The value of the request parameter.
     */
    private void dataTypeValidation(SpecParameter specParameter, String value) {
        String type = specParameter.getType();
        String format = specParameter.getFormat();
        // Type is matched case-insensitively here. Format decides the parse, e.g. "int32" rejects
        // "2147483648" while "int64" accepts it.
        if (type.equalsIgnoreCase("integer") || type.equalsIgnoreCase("Number")) {
            try {
                if ("int32".equals(format)) {
                    Integer.valueOf(value);
                } else if ("int64".equals(format)) {
                    Long.valueOf(value);
                } else if ("double".equals(format)) {
                    // Double.valueOf also accepts forms like "1e3" and "NaN".
                    Double.valueOf(value);
                } else if ("float".equals(format)) {
                    Float.valueOf(value);
                } else {
                    if (type.equalsIgnoreCase("integer")) {
                        Integer.valueOf(value);
                    } else if (type.equalsIgnoreCase("Number")) {
                        Double.valueOf(value);
                    }
                }

            } catch (NumberFormatException e) {
                logger.error(ErrorCodes.DATATYPEERROR,
                        "Data type validation : fail for " + specParameter.getIn() + " parameter '"
                                + specParameter.getName() + "' value : " + value);
                errorList.add(new SpecValidatorErrorMessage(specParameter.getName(), specParameter.getIn(),
                        SpecValidatorConstants.ERR_INVALID_DATATYPE_FOUND));
            }
        } else if (type.equalsIgnoreCase("boolean")) {
            // Only "1", "0", "y" or "n" are accepted, with the letters case-insensitive. Any other
            // text is a type error.
            if (value.equals("1") || value.equalsIgnoreCase("y") || value.equalsIgnoreCase("n") || value.equals("0")) {
            } else {
                logger.error(ErrorCodes.DATATYPEERROR,
                        "Data type validation : fail for " + specParameter.getIn() + " parameter '"
                                + specParameter.getName() + "' value : " + value);
                errorList.add(new SpecValidatorErrorMessage(specParameter.getName(), specParameter.getIn(),
                        SpecValidatorConstants.ERR_INVALID_DATATYPE_FOUND));
            }
        } else if (type.equalsIgnoreCase("String")) {
            // Kept in a variable so the log message below shows the pattern that was expected.
            String dateFormat = format;
            try {
                if ("date".equals(format)) {
                    dateFormat = "yyyy-MM-dd";
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
                    simpleDateFormat.setLenient(false);
                    // SimpleDateFormat.parse reads from the start of the text and stops once the
                    // pattern is matched, so trailing characters do not cause a failure.
                    simpleDateFormat.parse(value);
                } else if ("date-time".equals(format)) {
                    // Compact pattern with two digits per field and no separators.
                    dateFormat = "YYMMddHHmm";
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
                    simpleDateFormat.parse(value);
                }
            } catch (ParseException ex) {
                logger.error(ErrorCodes.DATATYPEERROR,
                        "Data type validation : for fail for" + specParameter.getIn() + " parameter '"
                                + specParameter.getName() + "' value : " + value + " , format should be '"
                                + dateFormat + "'");
                errorList.add(new SpecValidatorErrorMessage(specParameter.getName(), specParameter.getIn(),
                        SpecValidatorConstants.ERR_INVALID_DATETYPE_FORMAT_FOUND));
            }
        }
    }

    /**
     * Creates a SpecParameter object.
     *
     * @param pType     The parameter type (query, header, path, or body).
     * @param pName     The parameter name.
     * @param pRequired Indicates if the parameter is required.
     * @param pDataType The parameter data type.
     * @param format    The parameter format (if applicable).
     * @return The created SpecParameter object.
     */
    private SpecParameter createSpecParameter(String pType, String pName, boolean pRequired, String pDataType, String format) {
        SpecParameter sp = new SpecParameter(pType, pName, pRequired, pDataType, format);
        return sp;
    }

    /**
     * Searches for a specific parameter in the request parameters.
     *
     * @param name           The name of the parameter to search for.
     * @param reuestParameter The request parameters.
     * @return True if the parameter is found, false otherwise.
     */
    private boolean searchParameter(String name, Map<String, String> reuestParameter) {
        // A key mapped to a null value still counts as present.
        return reuestParameter.containsKey(name);
    }

    /**
     * Retrieves the value of a specific parameter from the request parameters.
     *
     * @param name           The name of the parameter to retrieve.
     * @param reuestParameter The request parameters.
     * @return The value of the parameter if found, otherwise an empty string.
     */
    private String getRequestParametervalue(String name, Map<String, String> reuestParameter) {
        // Returns "" only when the key is absent. A key mapped to null yields null.
        return reuestParameter.containsKey(name) ? reuestParameter.get(name) : "";
    }

}
