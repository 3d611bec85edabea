package com.fendenor.irf.api.validator;

/**
 * This class contains constants that represent error codes used in the Specification Validator.
 * These constants are used to categorize different types of errors encountered during the validation process.
 *
 * Constants:
 * 1. ERR_SWAGGER_NOT_FOUND: Error code for when the Swagger file is invalid or missing.
 * 2. ERR_SWAGGER_PARSE: Error code for when the system encountered an error while parsing the Swagger file.
 * 3. ERR_OPERATION_NOT_FOUND: Error code for when the requested service is not present in the Swagger file.
 * 4. ERR_MANDATORY_QUERY_PARAM_NOT_FOUND: Error code for when a mandatory query parameter is missing in the incoming request.
 * 5. ERR_MANDATORY_HEADER_PARAM_NOT_FOUND: Error code for when a mandatory header parameter is missing in the incoming request.
 * 6. ERR_MANDATORY_PATH_PARAM_NOT_FOUND: Error code for when a mandatory path parameter is missing in the incoming request.
 * 7. ERR_URI_PATH_NOT_MATCHING: Error code for when the incoming URI path is mismatched with the Swagger file path.
 * 8. ERR_MANDATORY_BODY_PARAM_NOT_FOUND: Error code for when a mandatory body parameter is missing in the incoming request.
 * 9. ERR_INVALID_DATATYPE_FOUND: Error code for when a request parameter has an invalid data type in the incoming request.
 * 10. ERR_INVALID_DATETYPE_FORMAT_FOUND: Error code for when a request parameter has an invalid data type format in the incoming request.
 */
public class SpecValidatorConstants {
    /**
     * Each value is the code carried in SpecValidatorErrorMessage, so changing it changes what
     * callers receive. It is also used when the text parses as neither Swagger 2.0 nor OpenAPI 3,
     * and on JSON processing errors.
     */
    public static final String ERR_SWAGGER_NOT_FOUND = "20000";
    /**
     * Used only when reading the spec raises an IOException that is not a JSON processing error.
     */
    public static final String ERR_SWAGGER_PARSE = "20001";
    public static final String ERR_OPERATION_NOT_FOUND = "20002";
    public static final String ERR_MANDATORY_QUERY_PARAM_NOT_FOUND = "20003";
    public static final String ERR_MANDATORY_HEADER_PARAM_NOT_FOUND = "20004";
    public static final String ERR_MANDATORY_PATH_PARAM_NOT_FOUND = "20005";
    public static final String ERR_URI_PATH_NOT_MATCHING = "20006";
    public static final String ERR_MANDATORY_BODY_PARAM_NOT_FOUND = "20007";
    /**
     * Covers numeric and boolean values that fail conversion.
     */
    public static final String ERR_INVALID_DATATYPE_FOUND = "20008";
    /**
     * Covers "date" and "date-time" strings that do not fit the expected pattern.
     */
    public static final String ERR_INVALID_DATETYPE_FORMAT_FOUND = "20009";
}
