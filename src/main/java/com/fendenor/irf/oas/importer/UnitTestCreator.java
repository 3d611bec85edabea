/*
 * Builds the Java source of JUnit test classes for groups of Swagger operations, one class per
 * service key. createUnitTests walks each key, derives a class name with deriveClassName, builds
 * the Camel service id and route prefix, and hands them to createUnitTest. createUnitTest appends
 * imports, a @BeforeClass helper setup and one @Test method per operation to a StringBuilder and
 * returns the text. The generated tests leave header values and the request body empty, marking
 * required ones with a "THIS IS REQUIRED" comment for later filling.
 */
package com.fendenor.irf.oas.importer;

import io.swagger.models.Model;
import io.swagger.models.Operation;
import io.swagger.models.Swagger;
import io.swagger.models.parameters.Parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods, so the private constructor blocks instances.
 */
public class UnitTestCreator {
    private UnitTestCreator() {
    }

    /**
     * Returns the whole source of a class named className plus "Test" that extends CamelRouteTest;
     * the caller decides where to store it.
     */
    private static String createUnitTest(String className, String serviceId, String rootRoute, List<Operation> operations, String version, Map<String, Model> map) {
        StringBuilder out = new StringBuilder();
        out.append("import java.util.HashMap;\n");
        out.append("import java.util.List;\n");
        out.append("import java.util.Map;\n");
        out.append("import org.apache.camel.Exchange;\n");
        out.append("import org.junit.Test;\n\n");
        out.append("import org.junit.BeforeClass;\n");
        out.append("import com.fendenor.irf.testsupport.*;\n\n\n");

        out.append("public class ");
        out.append(className);
        out.append("Test extends CamelRouteTest\n");
        out.append("{\n");
        out.append("\n");
        out.append(" private static CamelUnitTestHelper helper;");
        out.append("\n");
        out.append("@BeforeClass\n");
        out.append("public static void init() {\n");
        // The helper receives "<serviceId>.service.<version>", the id of the service's Camel context,
        // and the test-data folder. For example, "customers-customer" and "v1.0.0" give
        // "customers-customer.service.v1.0.0".
        out.append("   helper = new CamelUnitTestHelper(\"");
        out.append(serviceId);
        out.append(".service." );
        out.append( version );
        out.append( "\", \"." + "/src/test/resources/test-data/");
        out.append("\");\n");
        out.append("}\n");
        // Emits one test method per operation in list order, named "test" plus the operationId, so
        // each operationId must be usable inside a Java method name and must be unique within the
        // list for the output to compile.
        for (Operation operation : operations) {
            out.append("@Test\n");
            out.append("public void test");
            out.append(operation.getOperationId());
            out.append("() {\n");
            out.append("  String requestName = \"");
            out.append(operation.getOperationId());
            out.append("\";\n");
            out.append("helper.getTestSupportConnectionFactory().setRequestName(requestName);\n");
            out.append("helper.getTestSupportConnectionFactory().setRecording(true);\n");
            out.append("Map<String, Object> headers = new HashMap<>();\n");
            // Body parameters get no header entry; they only flag the empty body line with a
            // reminder.
            boolean bodyRequired=false;
            // Every non-body parameter (path, query, header and so on) becomes a header entry with
            // an empty value, and a required one gets a trailing "// THIS IS REQUIRED" in the
            // generated line.
            for (Parameter parameter : operation.getParameters()) {
                if ("body".equals(parameter.getIn())) {
                    bodyRequired=true;
                } else {
                    out.append("headers.put(\"");
                    out.append(parameter.getName());
                    out.append("\", \"\");");
                    if (parameter.getRequired()) {
                    	out.append("// THIS IS REQUIRED");
                    }
                    out.append("\n");
                }
            }
            // The HTTP method is guessed from the operationId prefix, case-sensitively:
            // "createOrder" gives POST, "updateOrder" PUT, "deleteOrder" or "removeOrder" DELETE,
            // and "findOrder" or "CreateOrder" stays GET.
            String  httpMethod = "GET";
            if ( operation.getOperationId().startsWith("create") ){
                httpMethod = "POST";
            }
            if ( operation.getOperationId().startsWith("update") ){
                httpMethod = "PUT";
            }
            if ( operation.getOperationId().startsWith("remove") || operation.getOperationId().startsWith("delete") ){
                httpMethod = "DELETE";
            }
            out.append("headers.put(Exchange.HTTP_METHOD, \"" + httpMethod + "\");\n");
            out.append("String body = \"\";");
            if (bodyRequired) {
            	out.append(" // THIS IS REQUIRED");
            }
            out.append("\n");
            // The endpoint is "direct-vm:" plus rootRoute, a dot and the operationId; for
            // rootRoute "customers.v1.0.0" and operationId "getCustomer" this gives
            // "direct-vm:customers.v1.0.0.getCustomer".
            out.append("Object result = helper.getProducerTemplate().requestBodyAndHeaders(\"direct-vm:");
            out.append(rootRoute);
            out.append(".");
            out.append(operation.getOperationId());
            out.append("\", body, headers);");
            out.append("\n");
            // The response is checked against data stored under the request name, which was set on
            // the connection factory, with recording switched on, at the start of the method.
            out.append(" Map<String, List<String>> testResults = helper.checkResponse(requestName, result);\n");
            out.append("super.checkPaths(testResults);\n");
            out.append("}\n");
        }
        out.append("}\n");
        return out.toString();
    }

    /**
     * Produces one test source per service key, keyed by derived class name. Two keys that derive
     * the same name, such as "a-b" and "aB" (both "AB"), keep only the one iterated last. The tests
     * name the Camel context "<key>-<serviceId>.service.<version>" and the routes
     * "direct-vm:<key>.<version>.<operationId>", as the importer writes them.
     */
    public static Map<String, String> createUnitTests(Map<String, List<Operation>> operationsByService, Swagger swagger, String importServiceId, String version) {
        // A HashMap, so the order of the returned classes is not fixed.
        Map<String, String> tests = new HashMap<>();
        for (Map.Entry<String, List<Operation>> entry : operationsByService.entrySet()) {
            String className = deriveClassName(entry.getKey());
            // For key "customers" and importServiceId "customer" the service id is
            // "customers-customer".
            String serviceId = entry.getKey() + "-" + importServiceId;
            String testClass = createUnitTest(className, serviceId, entry.getKey() + "." + version, entry.getValue(), version, swagger.getDefinitions());
            tests.put(className, testClass);
        }
        return tests;
    }

    /**
     * Splits the key on hyphens and upper-cases the first character of each part, so "order-item"
     * gives "OrderItem". Trailing hyphens are dropped by split ("order-" gives "Order"), but a
     * leading or doubled hyphen leaves an empty part, and substring on it throws
     * StringIndexOutOfBoundsException.
     */
    public static String deriveClassName(String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("key is mandatory");
        }
        String className = "";
        String[] parts = key.split("-");
        for (String part : parts) {
            className += (part.substring(0, 1).toUpperCase() + part.substring(1));
        }
        return className;
    }
}
