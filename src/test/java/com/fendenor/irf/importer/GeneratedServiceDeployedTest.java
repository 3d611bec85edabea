package com.fendenor.irf.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;
import com.fendenor.irf.config.ApplicationContextProvider;
import com.fendenor.irf.config.BeanAccessor;
import com.fendenor.irf.oas.importer.OpenAPIImporter;
import com.fendenor.irf.testsupport.CamelRouteTest;
import com.fendenor.irf.testsupport.CamelUnitTestHelper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.tools.ToolProvider;

import org.apache.camel.Exchange;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * A4: a generated service, deployed as the README says (its zip unzipped into the deploy folder, which
 * is on the class path), answers from its mocks, and the JUnit tests generated with it compile and
 * pass. The web application loads the deploy folder when it starts, so the service is generated with
 * the importer and deployed before WebApp.start(): this class runs in a JVM and a working directory of
 * its own, whose deploy folder is on the test class path (pom, execution deployed-test).
 */
public class GeneratedServiceDeployedTest {

	private static final String SPEC = "{\"swagger\":\"2.0\",\"info\":{\"title\":\"CustomerAPI\",\"description\":\"d\",\"version\":\"1.0.0\"},"
			+ "\"basePath\":\"/api/v1.0.0/party\",\"paths\":{"
			+ "\"/customers/{customerId}\":{\"get\":{\"operationId\":\"getCustomer\",\"description\":\"d\",\"parameters\":"
			+ "[{\"name\":\"customerId\",\"in\":\"path\",\"required\":true,\"type\":\"string\",\"description\":\"d\"}],"
			+ "\"responses\":{\"200\":{\"description\":\"ok\",\"schema\":{\"$ref\":\"#/definitions/Customer\"}}}}},"
			+ "\"/customers\":{\"get\":{\"operationId\":\"getCustomers\",\"description\":\"d\","
			+ "\"responses\":{\"200\":{\"description\":\"ok\",\"schema\":{\"$ref\":\"#/definitions/Customer\"}}}}}},"
			+ "\"definitions\":{\"Customer\":{\"type\":\"object\",\"properties\":{\"customerId\":{\"type\":\"string\"},\"name\":{\"type\":\"string\"},"
			+ "\"age\":{\"type\":\"integer\"},\"active\":{\"type\":\"boolean\"},\"rating\":{\"type\":\"number\",\"format\":\"double\"}}}}}";

	/** The generated files, as unzipped from the zip. */
	private static Path project;

	@BeforeClass
	public static void importDeployAndStart() throws Exception {
		Path spec = WebApp.write("import/in/customer.json", SPEC);
		OpenAPIImporter importer = new OpenAPIImporter(spec.toString(), false, false, true, "import", "", "", null, "customer");
		importer.process();
		project = Paths.get("import/out", importer.getZipFileName().replace(".zip", "")).toAbsolutePath();
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get("import/zip", importer.getZipFileName())))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				Path file = Paths.get("deploy", e.getName());
				Files.createDirectories(file.getParent());
				Files.copy((InputStream) zip, file, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		WebApp.write("deploy/mockFiles/mock-customers.json", "{\"name\":{\"allowed_values\":\"Ann,Bob\"}}");
		WebApp.start();
	}

	@Test
	public void aGeneratedMockOperationAnswersFromItsMock() throws Exception {
		HttpResponse<String> one = WebApp.get("/api/party/v1.0.0/customers/100");
		assertEquals(one.body(), 200, one.statusCode());
		JSONObject customer = new JSONObject(one.body()).getJSONArray("body").getJSONObject(0);
		assertEquals("100", customer.getString("customerId"));
		assertTrue(Arrays.asList("Ann", "Bob").contains(customer.getString("name")));
		// the integer and boolean fields: the literals of the mock template
		assertEquals(1, customer.get("age"));
		assertEquals(true, customer.get("active"));
		// the major-version alias passes on to the main route
		JSONObject viaAlias = new JSONObject(WebApp.get("/api/party/v1/customers").body()).getJSONArray("body").getJSONObject(0);
		assertTrue(Arrays.asList("Ann", "Bob").contains(viaAlias.getString("name")));
	}

	@Test
	public void aNumberFieldOfTheMockAnswersANumber() throws Exception {
		assertEquals(1, new JSONObject(WebApp.get("/api/party/v1.0.0/customers/100").body()).getJSONArray("body").getJSONObject(0).get("rating"));
	}

	@Test
	public void theAliasOfAnOperationAtSlashGoesToTheNewestDeployedVersion() throws Exception {
		// holdings-loans v1.0.0 and v1.1.0 of src/test/deployed (the API creator's), createLoan at uri "/"
		Path folder = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "aliases");
		Files.createDirectories(folder.resolve("holdings-loans"));
		Files.copy(Paths.get("deploy/services/holdings-loans/holdings-loans-holdings-service-v1.0.0.xml"),
				folder.resolve("holdings-loans/holdings-loans-holdings-service-v1.0.0.xml"));
		assertEquals(200, WebApp.send("POST", "/api/v1.0.0/meta/services/aliases", null, "fileLocation", folder.toString()).statusCode());
		assertTrue(Files.readString(folder.resolve("holdings-loans/holdings-loans-holdings-service-v1.xml"))
				.contains("<to uri=\"direct-vm:holdings-loans.v1.1.0.createLoan\"/>"));
	}

	@Test
	public void theGeneratedRouteTestsCompileAndPass() throws Exception {
		Path classes = Files.createDirectories(project.resolve("classes"));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-classpath", System.getProperty("java.class.path"),
				"-d", classes.toString(), project.resolve("src/test/java/CustomersTest.java").toString()));
		// CamelUnitTestHelper looks the Camel context and the connection factories up in the running web application
		BeanAccessor.getInstance().setApplicationContextProvider((ApplicationContextProvider) WebApp.bean("applicationContextProvider"));
		// and reads the test data ./src/test/resources/test-data/ of the generated files under irfconfig.base.path
		String base = System.getProperty("irfconfig.base.path");
		System.setProperty("irfconfig.base.path", project + "/");
		Result result;
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toUri().toURL() }, getClass().getClassLoader())) {
			result = JUnitCore.runClasses(loader.loadClass("CustomersTest"));
		} finally {
			System.setProperty("irfconfig.base.path", base);
		}
		assertEquals(2, result.getRunCount());
		assertTrue(result.getFailures().toString(), result.wasSuccessful());
	}

	@Test
	public void aGeneratedT24RouteTestRecordsT24sRepliesAndReplaysThem() throws Exception {
		// the steps of the generated test of getClient (T24 service clients-client of src/test/deployed)
		BeanAccessor.getInstance().setApplicationContextProvider((ApplicationContextProvider) WebApp.bean("applicationContextProvider"));
		WebApp.write("test-data/getClient-paths.properties", "body.shortName=Anna Brown\n");
		// its base path lies under irfconfig.base.path (config/)
		CamelUnitTestHelper helper = new CamelUnitTestHelper("clients-client.service.v1.0.0", "../target/test-run-deployed/test-data/");
		Map<String, Object> headers = new HashMap<>();
		headers.put("clientId", "100300");
		headers.put(Exchange.HTTP_METHOD, "GET");
		Path record = Paths.get("stubs/t24-records/CUSTOMER/100300.txt");
		String before = Files.readString(record);
		try {
			for (boolean recording : new boolean[] { true, false }) {
				helper.getTestSupportConnectionFactory().setRequestName("getClient");
				helper.getTestSupportConnectionFactory().setRecording(recording);
				Object result = helper.getProducerTemplate().requestBodyAndHeaders("direct-vm:clients.v1.0.0.getClient", "", headers);
				new CamelRouteTest().checkPaths(helper.checkResponse("getClient", result));
				// T24's record changes after the recording: the replay still gives the recorded reply
				Files.writeString(record, before.replace("Anna Brown", "Anna Green"));
			}
			assertTrue(Files.readString(Paths.get("test-data/clients-client.service.v1.0.0.properties")).contains("getClient=100300//1"));
		} finally {
			Files.writeString(record, before);
			helper.getTestSupportConnectionFactory().setFileName(null);
		}
	}
}
