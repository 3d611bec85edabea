/*
 * Drives the running web application over HTTP. importAndDownload posts a spec to the meta import
 * route with a serviceId header, takes the download link from the JSON reply, fetches that zip and
 * returns its entries as text by name. The tests then look for generated services, minor and major
 * alias services, mocks, api-docs, test data and test classes. Other tests check the import
 * route's error messages and run the directvm and aliases tools of the meta services route on XML
 * files written to a temporary folder.
 */
package com.fendenor.irf.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A4: a Swagger 2 and an OpenAPI 3 spec are imported over the meta import route into zips of
 * generated services, which are downloaded; the tools on service XML files run over their routes.
 */
public class ImportTest {

	/**
	 * POST uploads a spec here, and GET of this path plus a zip link downloads the result.
	 */
	private static final String IMPORT = "/api/v1.0.0/meta/import";

	/**
	 * The import request puts the spec under body, next to a group.
	 */
	static final String SWAGGER2 = """
			{"group":"party","body":{"swagger":"2.0","info":{"title":"CustomerAPI","description":"Customers","version":"1.0.0"},
			 "basePath":"/api/v1.0.0/party","paths":{
			  "/customers/{customerId}":{"get":{"operationId":"getCustomer","description":"Reads a customer",
			   "parameters":[{"name":"customerId","in":"path","required":true,"type":"string","description":"The customer"}],
			   "responses":{"200":{"description":"The customer","schema":{"$ref":"#/definitions/Customer"}}}}},
			  "/customers":{"post":{"operationId":"createCustomer","description":"Creates a customer",
			   "parameters":[{"name":"body","in":"body","required":true,"schema":{"$ref":"#/definitions/Customer"}}],
			   "responses":{"201":{"description":"Created","schema":{"$ref":"#/definitions/Customer"}}}}}},
			 "definitions":{"Customer":{"type":"object","properties":{"customerId":{"type":"string"},"name":{"type":"string"}}}}}}""";

	/**
	 * An OpenAPI 3 spec whose base path comes from the servers URL. getAccounts carries an example
	 * value, and getAccount only a schema.
	 */
	static final String OPENAPI3 = """
			{"group":"holdings","body":{"openapi":"3.0.1","info":{"title":"AccountAPI","description":"Accounts","version":"1.0.0"},
			 "servers":[{"url":"http://localhost/api/v1.0.0/holdings"}],"paths":{
			  "/accounts/{accountId}":{"get":{"operationId":"getAccount","description":"Reads an account",
			   "parameters":[{"name":"accountId","in":"path","required":true,"schema":{"type":"string"}}],
			   "responses":{"200":{"description":"The account","content":{"application/json":{"schema":{"$ref":"#/components/schemas/Account"}}}}}}},
			  "/accounts":{"get":{"operationId":"getAccounts","description":"Lists accounts",
			   "responses":{"200":{"description":"The accounts","content":{"application/json":{"schema":{"$ref":"#/components/schemas/Account"},
			    "examples":{"list":{"value":{"accountId":"AC1","currency":"EUR"}}}}}}}}}},
			 "components":{"schemas":{"Account":{"type":"object","properties":{"accountId":{"type":"string"},"currency":{"type":"string"}}}}}}}""";

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	/** Uploads a spec and downloads the zip of its link: entry name to text. */
	private static Map<String, String> importAndDownload(String serviceId, String spec) throws Exception {
		// The serviceId header becomes part of the generated names, e.g. customer gives
		// customers-customer-service-v1.0.0.xml.
		HttpResponse<String> upload = WebApp.send("POST", IMPORT, spec, "serviceId", serviceId, "Content-Type", "application/json");
		JSONObject reply = new JSONObject(upload.body());
		assertEquals("Success", reply.getJSONObject("header").getString("status"));
		// The reply's link is the zip name, which is appended to the import path.
		HttpResponse<byte[]> zip = WebApp.getBytes(IMPORT + "/" + reply.getJSONObject("body").getString("link"));
		assertEquals(200, zip.statusCode());
		assertEquals("application/zip", zip.headers().firstValue("Content-Type").get());
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				// readAllBytes on a ZipInputStream reads only up to the end of the current entry.
				entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	@Test
	public void swagger2SpecBecomesAZipOfServicesMocksApiDocsAndTests() throws Exception {
		Map<String, String> zip = importAndDownload("customer", SWAGGER2);

		String main = zip.get("services/customers/customers-customer-service-v1.0.0.xml");
		assertTrue(main.contains("id=\"customers-customer.service.v1.0.0\""));
		// The base path /api/v1.0.0/party becomes the REST path /party/v1.0.0/customers: the
		// version moves after the group segment.
		assertTrue(main.contains("<rest path=\"/party/v1.0.0/customers\""));
		assertTrue(main.contains("<from uri=\"direct-vm:customers.v1.0.0.getCustomer\"/>"));
		// A mock operation's route names its mock file by resource folder, mock folder and
		// version.
		assertTrue(main.contains("<constant>customers/customers_mock_v1.0.0/getCustomer-mock-v1.0.0.json</constant>"));
		// the minor and major services pass on to the main routes and name the spec that is written
		for (String alias : new String[] { "v1.0", "v1" }) {
			String xml = zip.get("services/customers/customers-customer-service-" + alias + ".xml");
			assertTrue(xml.contains("<to uri=\"direct-vm:customers.v1.0.0.getCustomer\"/>"));
			assertTrue(xml.contains("producerApiDoc=\"customer-v1.0.0-swagger.json\""));
		}
		assertTrue(zip.containsKey("api-docs/customer-v1.0.0-swagger.json"));
		JSONObject mock = new JSONObject(zip.get("services/customers/customers_mock_v1.0.0/getCustomer-mock-v1.0.0.json"));
		// A mock built from the schema refers to the data file mock-customers and lists each
		// property's type.
		assertEquals("mock-customers", mock.getString("ref"));
		assertEquals("string", mock.getString("name"));
		// The test data list each response path with null as its expected value.
		assertTrue(zip.get("src/test/resources/test-data/getCustomer-paths.properties").contains(".customerId=null"));

		String test = zip.get("src/test/java/CustomersTest.java");
		assertTrue(test.contains("new CamelUnitTestHelper(\"customers-customer.service.v1.0.0\""));
		assertTrue(test.contains("\"direct-vm:customers.v1.0.0.getCustomer\""));
		// The generated test holds one method per operation, so testgetCustomer must appear
		// exactly once.
		assertEquals(1, test.split("public void testgetCustomer\\(\\)").length - 1);
	}

	@Test
	public void openApi3SpecBecomesAZipOfServicesAndMocks() throws Exception {
		Map<String, String> zip = importAndDownload("account", OPENAPI3);

		String main = zip.get("services/accounts/accounts-account-service-v1.0.0.xml");
		assertTrue(main.contains("id=\"accounts-account.service.v1.0.0\""));
		assertTrue(main.contains("<rest path=\"/holdings/v1.0.0/accounts\""));
		assertTrue(zip.get("services/accounts/accounts-account-service-v1.xml").contains("<to uri=\"direct-vm:accounts.v1.0.0.getAccounts\"/>"));
		// a mock from the example's value, one from the schema
		assertEquals("{\"accountId\":\"AC1\",\"currency\":\"EUR\"}", zip.get("services/accounts/accounts_mock_v1.0.0/getAccounts-mock-v1.0.0.json"));
		assertEquals("mock-accounts", new JSONObject(zip.get("services/accounts/accounts_mock_v1.0.0/getAccount-mock-v1.0.0.json")).getString("ref"));
		assertTrue(zip.containsKey("api-docs/account-v1.0.0-swagger.json"));
		assertTrue(zip.get("src/test/resources/test-data/getAccount-paths.properties").contains(".currency=null"));
	}

	@Test
	public void openApi3SpecWithoutServersIsImportedUnderTheVersionAlone() throws Exception {
		// Removing servers leaves no base path, so the REST path is only /v1.0.0/accounts; the
		// serviceId ledger keeps these files apart from the account import.
		Map<String, String> zip = importAndDownload("ledger", OPENAPI3.replace("\"servers\":[{\"url\":\"http://localhost/api/v1.0.0/holdings\"}],", ""));

		String main = zip.get("services/accounts/accounts-ledger-service-v1.0.0.xml");
		assertTrue(main.contains("id=\"accounts-ledger.service.v1.0.0\""));
		assertTrue(main.contains("<rest path=\"/v1.0.0/accounts\""));
	}

	@Test
	public void anImportWithoutServiceIdOrSpecAndAnUnknownZipGetTheirErrors() throws Exception {
		// A missing serviceId header gives OAI-001, a request without a spec body gives OAI-002,
		// and an unknown zip name is echoed in its error.
		assertEquals("OAI-001,ServiceId not set", new JSONObject(WebApp.send("POST", IMPORT, SWAGGER2, "Content-Type", "application/json").body())
				.getJSONObject("error").getString("msg"));
		assertEquals("OAI-002,Service specification not set", new JSONObject(WebApp.send("POST", IMPORT, "{\"group\":\"party\"}",
				"serviceId", "customer", "Content-Type", "application/json").body()).getJSONObject("error").getString("msg"));
		assertTrue(new JSONObject(WebApp.get(IMPORT + "/unknown.zip").body()).getJSONObject("error").getString("msg").contains("unknown.zip"));
	}

	@Test
	public void serviceXmlFilesGetDirectVmEndpointsAndMinorAndMajorCopies() throws Exception {
		Path folder = Files.createTempDirectory(Path.of("").toAbsolutePath(), "services");
		// Two versions, one with two-digit parts, so the minor and major names must split at the
		// dots: v10.12.3 gives v10.12 and v10.
		for (String version : new String[] { "v1.2.3", "v10.12.3" }) {
			WebApp.write(folder.resolve("accounts/accounts-svc-service-" + version + ".xml").toString(), legacyService(version));
		}
		// directvm rewrites the direct: endpoints of each file in place as direct-vm: ones.
		assertEquals(200, WebApp.send("POST", "/api/v1.0.0/meta/services/directvm", null, "fileLocation", folder.toString()).statusCode());
		String updated = read(folder.resolve("accounts/accounts-svc-service-v1.2.3.xml"));
		assertTrue(updated.contains("<from uri=\"direct-vm:accounts.getAccount\"/>"));
		assertTrue(updated.contains("<to uri=\"direct-vm:accounts.getAccount\"/>"));

		// aliases writes minor and major copies next to each file, with the version in the context
		// id, REST path and from URI cut down. Their to stays the endpoint of the main route.
		WebApp.send("POST", "/api/v1.0.0/meta/services/aliases", null, "fileLocation", folder.toString());
		String minor = read(folder.resolve("accounts/accounts-svc-service-v1.2.xml"));
		assertTrue(minor.contains("id=\"accounts-svc.service.v1.2\""));
		assertTrue(minor.contains("path=\"/v1.2/accounts\""));
		assertTrue(minor.contains("<from uri=\"direct-vm:accounts.v1.2.getAccount\"/>"));
		assertTrue(minor.contains("<to uri=\"direct-vm:accounts.getAccount\"/>"));
		assertTrue(read(folder.resolve("accounts/accounts-svc-service-v1.xml")).contains("path=\"/v1/accounts\""));
		assertTrue(read(folder.resolve("accounts/accounts-svc-service-v10.12.xml")).contains("path=\"/v10.12/accounts\""));
		assertTrue(read(folder.resolve("accounts/accounts-svc-service-v10.xml")).contains("path=\"/v10/accounts\""));
	}

	private static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	/**
	 * A minimal service XML with direct: endpoints, whose context id and REST path carry the given
	 * version.
	 */
	private static String legacyService(String version) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<beans xmlns=\"http://www.springframework.org/schema/beans\">\n"
				+ "<camelContext xmlns=\"http://camel.apache.org/schema/spring\" id=\"accounts-svc.service." + version + "\">\n"
				+ "  <rest path=\"/" + version + "/accounts\" id=\"accounts.service.restlet\">\n"
				+ "    <get uri=\"/{accountId}\" id=\"getAccount\"><to uri=\"direct:accounts.getAccount\"/></get>\n"
				+ "  </rest>\n"
				+ "  <route id=\"direct.accounts.getAccount\">\n"
				+ "    <from uri=\"direct:accounts.getAccount\"/>\n"
				+ "    <to uri=\"direct:mockResponder\"/>\n"
				+ "  </route>\n"
				+ "</camelContext>\n"
				+ "</beans>\n";
	}
}
