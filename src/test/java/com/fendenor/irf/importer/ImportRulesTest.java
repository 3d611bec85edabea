/*
 * Builds small Swagger 2 specs from string pieces, writes each to a fresh temporary folder under
 * the working directory, and runs the OpenAPIImporter on it, sometimes with an Inventory read by
 * Jackson. The tests then check the route XML, test classes, response paths and mocks it produces.
 * assertSteps finds one route by id and checks that the expected fragments appear in it in order.
 * Other tests call the spec validators, the ImportProcessor, the MockResponder and CamelRouteTest
 * directly with hand-made input, and check their findings, error messages and answers.
 */
package com.fendenor.irf.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.irf.core.MockResponder;
import com.fendenor.irf.inventory.model.Inventory;
import com.fendenor.irf.oas.importer.OpenAPIImporter;
import com.fendenor.irf.oas.importer.service.ImportProcessor;
import com.fendenor.irf.oas.validator.MandatoryFieldValidator;
import com.fendenor.irf.oas.validator.OasSchemaValidator;
import com.fendenor.irf.testsupport.CamelRouteTest;

import io.swagger.parser.SwaggerParser;
import io.swagger.v3.parser.OpenAPIV3Parser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.junit.Test;

/**
 * A4: the importer's rules (operation names, the route steps written from an inventory, spec
 * findings), its error paths, and the mock answer of generated mock operations.
 */
public class ImportRulesTest {

	/**
	 * Customer is the response schema of every operation built by operation. CustomerQueryHeader,
	 * an object holding an array data, is the header definition that the inventory test finds in
	 * the mock's headerData.
	 */
	private static final String DEFINITIONS = "\"definitions\":{\"Customer\":{\"type\":\"object\",\"properties\":"
			+ "{\"customerId\":{\"type\":\"string\"},\"name\":{\"type\":\"string\"}}},"
			+ "\"CustomerQueryHeader\":{\"type\":\"object\",\"properties\":{\"data\":{\"type\":\"array\","
			+ "\"items\":{\"type\":\"object\",\"properties\":{\"total\":{\"type\":\"string\"}}}}}}}";

	/**
	 * Returns one method entry of a path item that always answers 200 with a Customer, so tests
	 * vary only the method and the operationId; operation("get", "getCustomer") gives
	 * "get":{"operationId":"getCustomer",...}.
	 */
	private static String operation(String method, String operationId) {
		return "\"" + method + "\":{\"operationId\":\"" + operationId + "\",\"description\":\"d\",\"responses\":{\"200\":"
				+ "{\"description\":\"ok\",\"schema\":{\"$ref\":\"#/definitions/Customer\"}}}}";
	}

	/**
	 * Wraps the path items in a Swagger 2.0 document with version 1.0.0, base path
	 * /api/v1.0.0/party and DEFINITIONS. The paths text must be comma-joined entries without outer
	 * braces.
	 */
	private static String spec(String title, String paths) {
		return "{\"swagger\":\"2.0\",\"info\":{\"title\":\"" + title + "\",\"description\":\"d\",\"version\":\"1.0.0\"},"
				+ "\"basePath\":\"/api/v1.0.0/party\",\"paths\":{" + paths + "}," + DEFINITIONS + "}";
	}

	private static Path write(String name, String text) throws Exception {
		// Each call makes a new temporary folder, and tests use that folder as the importer's
		// output folder too, so the output of one import never mixes with another's.
		Path file = Files.createTempDirectory(Path.of("").toAbsolutePath(), "import").resolve(name);
		return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	@Test
	public void repeatedOperationIdsGetDistinctNamesAndOneTestEach() throws Exception {
		// All three paths use the same operationId getCustomer.
		Path source = write("customer.json", spec("Customers", "\"/customers\":{" + operation("get", "getCustomer") + "},"
				+ "\"/customers/{customerId}\":{" + operation("get", "getCustomer") + "},"
				+ "\"/customers/{customerId}/{branch}\":{" + operation("get", "getCustomer") + "}"));
		Path out = source.getParent();
		OpenAPIImporter importer = new OpenAPIImporter(source.toString(), false, false, true, out.toString(), "", "", null, "customer");
		importer.process();

		// The unzipped output lies under out in a folder named after the zip without its .zip
		// ending.
		Path generated = out.resolve("out/" + importer.getZipFileName().replace(".zip", ""));
		String xml = read(generated.resolve("services/customers/customers-customer-service-v1.0.0.xml"));
		for (String id : new String[] { "getCustomer", "getCustomer1", "getCustomer2" }) {
			// Splitting on the route tag gives one more piece than there are matches, so length -
			// 1 counts them. Each of getCustomer, getCustomer1 and getCustomer2 must occur exactly
			// once, which shows the repeats were renamed with 1 and 2.
			assertEquals(id, 1, xml.split("<route id=\"direct-vm.customers.v1.0.0." + id + "\">").length - 1);
		}
		String test = read(generated.resolve("src/test/java/CustomersTest.java"));
		for (String id : new String[] { "getCustomer", "getCustomer1", "getCustomer2" }) {
			// The parentheses are escaped because split takes a regular expression.
			assertEquals(id, 1, test.split("public void test" + id + "\\(\\)").length - 1);
		}
	}

	@Test
	public void responsePathsFollowNestedDefinitionsAndStopAtADefinitionThatRefersToItself() throws Exception {
		// Customer refers to Address and, through parent, to itself.
		Path source = write("customer.json", spec("Customers", "\"/customers/{customerId}\":{" + operation("get", "getCustomer") + "}")
				.replace(DEFINITIONS, "\"definitions\":{\"Customer\":{\"type\":\"object\",\"properties\":{\"customerId\":{\"type\":\"string\"},"
						+ "\"address\":{\"$ref\":\"#/definitions/Address\"},\"parent\":{\"$ref\":\"#/definitions/Customer\"}}},"
						+ "\"Address\":{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"}}}}"));
		OpenAPIImporter importer = new OpenAPIImporter(source.toString(), false, false, false, source.getParent().toString(), "", "", null, "customer");
		importer.process();

		// The self-reference parent adds no path at all, and address adds only its leaf city, so
		// exactly two paths remain.
		assertEquals(Set.of(".customerId", ".address.city"), new HashSet<>(importer.getOperationResponsePaths().get("getCustomer")));
	}

	@Test
	public void inventoryPathsGetTheRouteStepsOfTheirResources() throws Exception {
		// Six operations over five resource paths, one for each resource kind used by the
		// inventory below: Query, Screen, Activity, a Standard Provider, a Multicast Provider and
		// a Microservice.
		String paths = "\"/customers/{customerId}\":{" + operation("get", "getCustomer") + "," + operation("put", "updateCustomer") + "},"
				+ "\"/arrangements/{arrangementId}\":{" + operation("get", "getArrangement") + "},"
				+ "\"/partners/{partnerId}\":{" + operation("get", "getPartner") + "},"
				+ "\"/overviews/{customerId}\":{" + operation("get", "getOverview") + "},"
				+ "\"/balances/{accountId}\":{" + operation("get", "getBalance") + "}";
		Path source = write("customer.json", spec("Customers", paths));
		Inventory inventory = new ObjectMapper().readValue("{\"version\":\"1.0.0\",\"basepath\":\"/api/v1.0.0/party\",\"paths\":["
				+ "{\"operationId\":\"getCustomer\",\"url\":\"/customers/{customerId}\",\"method\":\"GET\",\"properties\":{\"rules\":\"R1\"},"
				+ " \"resources\":[{\"resourceType\":\"Query\",\"key\":\"API.CUSTOMER.1.0.0\","
				+ "  \"selections\":[{\"field\":\"CUSTOMER.CODE\",\"operand\":\"EQ\",\"param\":\"customerId\"}]}]},"
				+ "{\"operationId\":\"updateCustomer\",\"url\":\"/customers/{customerId}\",\"method\":\"PUT\",\"function\":\"input\","
				+ " \"resources\":[{\"resourceType\":\"Screen\",\"key\":\"CUSTOMER,API.INPUT\","
				+ "  \"fields\":[{\"target\":\"SHORT.NAME\",\"parameterName\":\"name\"}]}]},"
				+ "{\"operationId\":\"getArrangement\",\"url\":\"/arrangements/{arrangementId}\",\"method\":\"GET\","
				+ " \"resources\":[{\"resourceType\":\"Activity\",\"activity\":\"LENDING-READ-ARRANGEMENT\",\"actualActivity\":\"LENDING-READ-ARRANGEMENT\"}]},"
				+ "{\"operationId\":\"getPartner\",\"url\":\"/partners/{partnerId}\",\"method\":\"GET\",\"type\":\"Standard\","
				+ " \"resources\":[{\"resourceType\":\"Provider\",\"method\":\"GET\",\"routeId\":\"direct-vm:partners.v2.0.0.getPartner\"}]},"
				+ "{\"operationId\":\"getOverview\",\"url\":\"/overviews/{customerId}\",\"method\":\"GET\",\"type\":\"Multicast\","
				+ " \"resources\":[{\"resourceType\":\"Provider\",\"method\":\"GET\",\"routeId\":\"direct-vm:customers.v1.0.0.getCustomer\"},"
				+ "  {\"resourceType\":\"Provider\",\"method\":\"GET\",\"routeId\":\"direct-vm:partners.v2.0.0.getPartner\"}]},"
				+ "{\"operationId\":\"getBalance\",\"url\":\"/balances/{accountId}\",\"method\":\"GET\",\"type\":\"Standard\","
				+ " \"resources\":[{\"resourceType\":\"Microservice\",\"key\":\"/v1.0/balances/{accountId}\","
				+ "  \"fields\":[{\"target\":\"currency\",\"parameterName\":\"ccy\"}]}]}]}", Inventory.class);
		OpenAPIImporter importer = new OpenAPIImporter(source.toString(), false, false, false, source.getParent().toString(), "", "", null, "customer");
		importer.setInventory(inventory);
		importer.process();

		String customers = importer.getCamelServices().get("customers").getCamelContext();
		// Query: the rules property R1 sets the invokeRuleEngine header, the key becomes the
		// target property, and each selection becomes "field operand {param}", here CUSTOMER.CODE
		// EQ {customerId}. The enquiry processor runs last.
		assertSteps(customers, "direct-vm.customers.v1.0.0.getCustomer", "<setHeader headerName=\"invokeRuleEngine\">",
				"<setProperty propertyName=\"target\">", "<constant>API.CUSTOMER.1.0.0</constant>",
				"<setProperty propertyName=\"selection1\">", "<constant>CUSTOMER.CODE EQ {customerId}</constant>",
				"<process ref=\"t24EnquiryProcessor\"/>");
		// Screen: the recordid comes from the customerId path header, and each field becomes
		// parameterName>>target, written as &gt;&gt; in the XML, before the version processor
		// runs.
		assertSteps(customers, "direct-vm.customers.v1.0.0.updateCustomer", "<constant>CUSTOMER,API.INPUT</constant>",
				"<setProperty propertyName=\"mapping\">", "<setProperty propertyName=\"recordid\">", "<header>customerId</header>",
				"<setProperty propertyName=\"parameterMapping1\">", "<constant>name&gt;&gt;SHORT.NAME</constant>",
				"<process ref=\"t24VersionProcessor\"/>");
		// Activity: the activity and the product are set, the arrangementId header is taken in,
		// dynamic_model is used, and the version processor runs last.
		assertSteps(importer.getCamelServices().get("arrangements").getCamelContext(), "direct-vm.arrangements.v1.0.0.getArrangement",
				"<setProperty propertyName=\"activity\">", "<constant>LENDING-READ-ARRANGEMENT</constant>",
				"<setProperty propertyName=\"product\">", "<header>productId</header>", "<header>arrangementId</header>",
				"<constant>dynamic_model</constant>", "<process ref=\"t24VersionProcessor\"/>");
		// A Standard Provider passes on to the routeId it names, even one of another version
		// (v2.0.0).
		assertSteps(importer.getCamelServices().get("partners").getCamelContext(), "direct-vm.partners.v1.0.0.getPartner",
				"<setProperty propertyName=\"requestIdentifier\">", "<to uri=\"direct-vm:partners.v2.0.0.getPartner\"/>");
		String overviews = importer.getCamelServices().get("overviews").getCamelContext();
		// Multicast: each provider gets a direct route named routeId + operationId + "multicast."
		// + index, and the multicast joins the answers with JSONAggregator.
		assertSteps(overviews, "direct-vm.overviews.v1.0.0.getOverview", "<multicast strategyRef=\"JSONAggregator\"",
				"<to uri=\"direct:customers.v1.0.0.getCustomer.getOverview.multicast.0\"/>",
				"<to uri=\"direct:partners.v2.0.0.getPartner.getOverview.multicast.0\"/>");
		// Each multicast branch route only passes on to its provider's direct-vm endpoint.
		assertSteps(overviews, "direct:customers.v1.0.0.getCustomer.getOverview.multicast.0", "<to uri=\"direct-vm:customers.v1.0.0.getCustomer\"/>");
		String balances = importer.getCamelServices().get("balances").getCamelContext();
		// Microservice: the Camel* headers are removed so that those of the incoming exchange do
		// not steer the outgoing HTTP call. The key, without its leading slash, becomes the path
		// with each path parameter encoded. Each field becomes a query parameter target=RAW(header
		// of parameterName), e.g. ccy gives currency=RAW(${header.ccy}).
		assertSteps(balances, "direct-vm.balances.v1.0.0.getBalance", "<removeHeaders pattern=\"Camel*\"/>",
				"<setHeader headerName=\"CamelHttpMethod\">", "<constant>GET</constant>",
				"<setHeader headerName=\"CamelHttpPath\">",
				"<simple>v1.0/balances/${bean:com.fendenor.irf.util.URLHelper?method=encodePathSegment(${header.accountId})}</simple>",
				"<toD uri=\"${properties:provider.api.base.uri}?currency=RAW(${header.ccy})\"/>");
		// the toD needs the property placeholder of the generated context
		assertTrue(balances.contains("<propertyPlaceholder ") && balances.contains(" id=\"properties\"/>"));

		// the query's header definition (CustomerQueryHeader, an array "data") gives the mock's headerData
		Map<String, String> mocks = importer.getCamelServices().get("customers").getMockResponses();
		// total carries the type name string from the header schema.
		assertEquals("string", new ObjectMapper().readTree(mocks.get("getCustomer")).get("headerData").get("total").asText());
	}

	@Test
	public void publishedInventoryPathsCallTheProviderBaseUri() throws Exception {
		Path source = write("published.json", spec("Published", "\"/rates\":{" + operation("get", "getRates") + "}"));
		Inventory inventory = new ObjectMapper().readValue("{\"version\":\"1.0.0\",\"basepath\":\"/api/v1.0.0/party\",\"paths\":["
				+ "{\"operationId\":\"getRates\",\"url\":\"/rates\",\"method\":\"GET\",\"resources\":[{\"resourceType\":\"Published\","
				+ " \"key\":\"/markets/v1.0.0/rates\",\"selections\":[{\"field\":\"ccy\",\"operand\":\"EQ\",\"param\":\"currency\"}]}]}]}",
				Inventory.class);
		OpenAPIImporter importer = new OpenAPIImporter(source.toString(), false, false, false, source.getParent().toString(), "", "", null, "rate");
		importer.setInventory(inventory);
		// Unlike process, processUsingInventory is given only the inventory path here.
		importer.processUsingInventory();

		// Published: each selection copies the header named by field into a property named by
		// param (header ccy into property currency), and the key is appended to the provider base
		// URI.
		assertSteps(importer.getCamelServices().get("rates").getCamelContext(), "direct-vm.rates.v1.0.0.getRates",
				"<setProperty propertyName=\"currency\">", "<header>ccy</header>",
				"<toD uri=\"${properties:provider.api.base.uri}/markets/v1.0.0/rates\"/>");
	}

	@Test
	public void aProviderThatTheCatalogLacksIsReported() throws Exception {
		// The provider's key points to an endpoint that the API catalog used by the importer does
		// not hold.
		Path source = write("summary.json", spec("Summaries", "\"/summaries/{accountId}\":{" + operation("get", "getSummary") + "}"));
		Inventory inventory = new ObjectMapper().readValue("{\"version\":\"1.0.0\",\"basepath\":\"/api/v1.0.0/party\",\"paths\":["
				+ "{\"operationId\":\"getSummary\",\"url\":\"/summaries/{accountId}\",\"method\":\"GET\",\"type\":\"Standard\","
				+ " \"resources\":[{\"resourceType\":\"Provider\",\"method\":\"GET\",\"key\":\"/nowhere/v1.0.0/accounts/{accountId}\"}]}]}",
				Inventory.class);
		OpenAPIImporter importer = new OpenAPIImporter(source.toString(), false, false, false, source.getParent().toString(), "", "", null, "summary");
		importer.setInventory(inventory);
		try {
			// fail() is reached only if no exception comes, so an import that passes fails the
			// test.
			importer.processUsingInventory();
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("provider endpoint not found in the API catalog: GET /nowhere/v1.0.0/accounts/{accountId}", e.getMessage());
		}
	}

	/** The steps follow one another in the route of that id. */
	private static void assertSteps(String xml, String routeId, String... steps) {
		// The search runs from the route's opening tag to its first closing tag, so steps of later
		// routes cannot match.
		int at = xml.indexOf("<route id=\"" + routeId + "\">");
		assertTrue(routeId + " in " + xml, at >= 0);
		String route = xml.substring(at, xml.indexOf("</route>", at));
		for (String step : steps) {
			int next = route.indexOf(step);
			assertTrue(step + " in " + route, next >= 0);
			// The rest of the route is cut after each match, so each step must come after the
			// previous one; a step found only earlier fails.
			route = route.substring(next + step.length());
		}
	}

	@Test
	public void specFindingsStopAfterMissingMandatoryFields() throws Exception {
		Path titled = write("titled.json", spec("Customer-API", "\"/customers\":{" + operation("get", "getCustomers") + "}"));
		List<String> findings = new OasSchemaValidator(titled.toString()).validateSwagger(new SwaggerParser().read(titled.toString()));
		// The hyphen in the title gives the only finding; the spec is otherwise complete.
		assertEquals(Arrays.asList("INVALID_TITLE:Title should contain only alphanumeric characters:Customer-API"), findings);

		// This spec lacks descriptions and responses and keeps the same hyphenated title, yet the
		// only finding is the missing responses, so checks stop after a missing mandatory field.
		Path bare = write("bare.json", "{\"swagger\":\"2.0\",\"info\":{\"title\":\"Customer-API\",\"version\":\"1.0.0\"},"
				+ "\"paths\":{\"/customers\":{\"get\":{\"operationId\":\"getCustomers\"}}}}");
		findings = new OasSchemaValidator(bare.toString()).validateSwagger(new SwaggerParser().read(bare.toString()));
		assertEquals(Arrays.asList("Responses are mandatory"), findings);

		// OpenAPI 3: the path parameter id has neither a type nor a schema.
		List<String> openApi = new MandatoryFieldValidator().validateOpenAPI(new OpenAPIV3Parser().readContents(
				"{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"A\",\"version\":\"1\"},\"paths\":{\"/a/{id}\":{\"get\":{"
						+ "\"parameters\":[{\"name\":\"id\",\"in\":\"path\",\"required\":true}],"
						+ "\"responses\":{\"200\":{\"description\":\"ok\"}}}}}}").getOpenAPI());
		assertEquals(Arrays.asList("type is mandatory in parameters"), openApi);
	}

	@Test
	public void theImportProcessorNeedsItsProcessAndTheDownloadItsZipId() throws Exception {
		// A bare exchange lacks the process property, which is checked first. Once process is
		// download, the missing zipId is reported next. Each message starts with its code.
		ImportProcessor processor = new ImportProcessor();
		Exchange exchange = new DefaultExchange(new DefaultCamelContext());
		try {
			processor.process(exchange);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("OAI-003,mandatory property 'process' not set", e.getMessage());
		}
		exchange.setProperty("process", "download");
		try {
			processor.process(exchange);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("OAI-004,mandatory parameter 'zipId' not set", e.getMessage());
		}
	}

	/** The answer of the mock mockresponder/check-mock.json over a data file with field code (C1) and label. */
	private static JsonNode mockAnswer(String method, String request) throws Exception {
		// A temporary folder becomes the responder's base path, with a data file where code has
		// the allowed value C1 and label is a plain value.
		Path data = Files.createTempDirectory(Path.of("").toAbsolutePath(), "mocks");
		Files.createDirectories(data.resolve("mockFiles"));
		Files.write(data.resolve("mockFiles/mock-check.json"), "{\"code\":{\"allowed_values\":\"C1\"},\"label\":\"plain\"}".getBytes());
		MockResponder responder = new MockResponder();
		responder.setBasePath(data.toString());
		Exchange exchange = new DefaultExchange(new DefaultCamelContext());
		// mockTarget names the template the responder fills. The HTTP method and the request body
		// are set too, as the tests vary them.
		exchange.setProperty("mockTarget", "mockresponder/check-mock.json");
		exchange.getIn().setHeader(Exchange.HTTP_METHOD, method);
		exchange.getIn().setBody(request);
		responder.process(exchange);
		// The responder leaves its answer as a Jackson tree in the out message.
		return (JsonNode) exchange.getOut().getBody();
	}

	@Test
	public void mockAnswersFillEachFieldFromItsOwnDataAndSendHeaderDataInTheHeader() throws Exception {
		JsonNode answer = mockAnswer("GET", null);
		JsonNode body = answer.get("body").get(0);
		// code takes one of its allowed_values, and C1 is the only one; label has no
		// allowed_values, so it comes out empty.
		assertEquals("C1", body.get("customer").get("code").asText());
		assertEquals("", body.get("customer").get("label").asText());
		// headerData does not stay in the body. It goes to header.data, where total is a
		// six-character value.
		assertFalse(body.has("headerData"));
		assertEquals(6, answer.get("header").get("data").get("total").asText().length());
	}

	@Test
	public void aPostWhoseRequestHasNoBodyMemberIsAnsweredFromTheMockData() throws Exception {
		// The request JSON has no body member, so the fields come from the mock data rather than
		// from the request.
		JsonNode body = mockAnswer("POST", "{\"code\":\"X\"}").get("body");
		assertEquals("C1", body.get("customer").get("code").asText());
	}

	@Test
	public void anyExpectsOnlyAPresentValue() {
		// The expected value "any" accepts any present value, here ABC; the test passes if
		// checkPaths throws nothing.
		new CamelRouteTest().checkPaths(Map.of("$.body.id", Arrays.asList("ABC", "any")));
	}
}
