/*
 * Tests the creator route against the running web app. Each upload POSTs an inventory and reads a
 * link from the answer's body. The link is then fetched as a zip and unpacked into a map from
 * entry name to text, so each test can check the generated spec under api-docs/ and the route XML
 * files under services/. The upload helper asserts the Success status before downloading, so a
 * refused upload fails there and not at a later missing entry. The app is started once, before any
 * test runs.
 */
package com.fendenor.irf.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A5: inventories become specs and zips of generated services over the creator routes
 * (irf-spring/creator.xml), on the metadata of the T24 stand-in (stubs/t24-records).
 */
public class CreatorTest {

	/**
	 * The link from an answer is appended to this route to download its zip. The bulk route and
	 * the DELETE that empties the zip folder are built on it too.
	 */
	static final String CREATOR = "/api/v1.0.0/meta/creator";

	/**
	 * Five paths, one for each resource type: Query, Screen, Activity, Origination and Evidence.
	 * The first test checks that each one becomes one operation in the spec and one service file
	 * named after the first two URL segments.
	 */
	static final String INVENTORY = """
			{"key":"holdings","title":"Holdings API","description":"Accounts and loans","version":"v1.0.0","basepath":"/api","paths":[
			 {"url":"/holdings/customers/{customerId}/accounts","method":"GET","operationId":"getCustomerAccounts","resources":[
			  {"resourceType":"Query","key":"AC.API.ACCOUNT.LIST.1.0.0","selections":[{"field":"CUSTOMER","operand":"EQ","param":"customerId","type":"string"}]}]},
			 {"url":"/party/customers/{customerId}","method":"PUT","operationId":"updateCustomer","function":"input","resources":[
			  {"resourceType":"Screen","key":"CUSTOMER,API.INPUT.1.0.0","fields":[{"target":"recordid","parameterName":"customerId"}]}]},
			 {"url":"/holdings/loans","method":"POST","operationId":"createLoan","function":"input","resources":[
			  {"resourceType":"Activity","product":"PERSONAL.LOAN","activity":"LENDING-NEW-ARRANGEMENT"}]},
			 {"url":"/origination/applications/{applicationId}","method":"PUT","operationId":"updateApplication","function":"input","resources":[
			  {"resourceType":"Origination","key":"LOAN.APPLICATION","role":"AGENT"}]},
			 {"url":"/party/evidences","method":"POST","operationId":"createEvidence","function":"input","tags":["evidence"],"resources":[
			  {"resourceType":"Evidence","key":"PASSPORT","activity":"EVIDENCE-NEW"}]}]}""";

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	/** The answer of an upload (POST with header name, value pairs). */
	static JSONObject post(String path, String body, String... headers) throws Exception {
		// Two slots more than the caller's pairs, so the content type pair can go first. The
		// caller's pairs follow from index 2, so post(p, b, "serviceId", "x") sends Content-Type,
		// application/json, serviceId, x.
		String[] all = new String[headers.length + 2];
		all[0] = "Content-Type";
		all[1] = "application/json";
		System.arraycopy(headers, 0, all, 2, headers.length);
		// The body is parsed as JSON whatever the status code, so refusals can be read through
		// error.msg, as the last test does.
		return new JSONObject(WebApp.send("POST", path, body, all).body());
	}

	/** Downloads the zip of a link: entry name to text. */
	static Map<String, String> download(String link) throws IOException, InterruptedException {
		// The whole zip is held in memory before it is unpacked.
		byte[] zip = WebApp.getBytes(CREATOR + "/" + link).body();
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// getNextEntry returns null after the last entry, which ends the loop. readAllBytes
			// reads only to the end of the current entry.
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				// If two entries had the same name, the later one would replace the earlier in the
				// map.
				entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	static Map<String, String> upload(String body, String... headers) throws Exception {
		JSONObject answer = post(CREATOR, body, headers);
		// The whole answer is the assertion message, so a failure shows the error the creator
		// gave.
		assertEquals(answer.toString(), "Success", answer.getJSONObject("header").getString("status"));
		return download(answer.getJSONObject("body").getString("link"));
	}

	@Test
	public void anInventoryGivesASpecAndServicesHoldingEachPath() throws Exception {
		Map<String, String> zip = upload(INVENTORY, "serviceId", "holdings", "companyId", "GB0010001");
		// The spec name joins the inventory key and version: key holdings with version v1.0.0
		// gives holdings-v1.0.0-swagger.json.
		JSONObject paths = new JSONObject(zip.get("api-docs/holdings-v1.0.0-swagger.json")).getJSONObject("paths");
		assertEquals("getCustomerAccounts", paths.getJSONObject("/holdings/customers/{customerId}/accounts").getJSONObject("get").getString("operationId"));
		assertEquals("updateCustomer", paths.getJSONObject("/party/customers/{customerId}").getJSONObject("put").getString("operationId"));
		assertEquals("createLoan", paths.getJSONObject("/holdings/loans").getJSONObject("post").getString("operationId"));
		assertTrue(paths.getJSONObject("/origination/applications/{applicationId}").has("put"));
		assertTrue(paths.getJSONObject("/party/evidences").has("post"));

		// A service file is named from the first two path segments plus the serviceId and version.
		// For example, /holdings/customers/... with serviceId holdings gives
		// holdings-customers/holdings-customers-holdings-service-v1.0.0.xml. A Query resource is
		// routed to t24EnquiryProcessor.
		String query = zip.get("services/holdings-customers/holdings-customers-holdings-service-v1.0.0.xml");
		assertTrue(query.contains("id=\"getCustomerAccounts\"") && query.contains("ref=\"t24EnquiryProcessor\""));
		String screen = zip.get("services/party-customers/party-customers-holdings-service-v1.0.0.xml");
		assertTrue(screen.contains("id=\"updateCustomer\"") && screen.contains("ref=\"t24VersionProcessor\""));
		String activity = zip.get("services/holdings-loans/holdings-loans-holdings-service-v1.0.0.xml");
		// The Activity resource's activity name shows up in its route as a constant, and the route
		// goes through the same processor as a Screen.
		assertTrue(activity.contains("<constant>LENDING-NEW-ARRANGEMENT</constant>") && activity.contains("ref=\"t24VersionProcessor\""));
		String origination = zip.get("services/origination-applications/origination-applications-holdings-service-v1.0.0.xml");
		assertTrue(origination.contains("ref=\"originationProcessor\""));
		String evidence = zip.get("services/party-evidences/party-evidences-holdings-service-v1.0.0.xml");
		// The route carries EV.EVIDENCE as a constant, not the resource key PASSPORT.
		assertTrue(evidence.contains("<constant>EV.EVIDENCE</constant>") && evidence.contains("ref=\"t24VersionProcessor\""));
	}

	@Test
	public void anInventoryAfterOneThatFailedGivesItsLink() throws Exception {
		// Copies the good inventory and adds a Multicast path whose Provider key points to a path
		// that has no spec. The creator answers 500 for the whole upload.
		JSONObject bad = new JSONObject(INVENTORY);
		bad.getJSONArray("paths").put(new JSONObject("{\"url\":\"/holdings/x\",\"method\":\"GET\",\"operationId\":\"getX\",\"type\":\"Multicast\","
				+ "\"resources\":[{\"resourceType\":\"Provider\",\"key\":\"/nowhere/v1.0.0/x\",\"method\":\"GET\"}]}"));
		// Sent through WebApp.send directly, because upload would assert Success. Only the
		// serviceId and companyId headers are given.
		assertEquals(500, WebApp.send("POST", CREATOR, bad.toString(), "serviceId", "holdings", "companyId", "GB0010001").statusCode());
		// The same good inventory, sent right after the failure, still yields a zip with its spec,
		// so the failed upload leaves nothing that blocks the next one.
		assertTrue(upload(INVENTORY, "serviceId", "holdings", "companyId", "GB0010001").containsKey("api-docs/holdings-v1.0.0-swagger.json"));
	}

	@Test
	public void version30GivesAnOpenApi3Spec() throws Exception {
		// No companyId header here. The version header 3.0 makes the spec OpenAPI 3.
		Map<String, String> zip = upload(INVENTORY, "serviceId", "holdings", "version", "3.0");
		JSONObject spec = new JSONObject(zip.get("api-docs/holdings-v1.0.0-swagger.json"));
		assertEquals("3.0.1", spec.getString("openapi"));
		// Derived from basepath /api and inventory version v1.0.0, with a fixed host and no
		// scheme.
		assertEquals("//api.server.com/api/v1.0.0/", spec.getJSONArray("servers").getJSONObject(0).getString("url"));
		JSONObject put = spec.getJSONObject("paths").getJSONObject("/party/customers/{customerId}").getJSONObject("put");
		// The PUT body points to schema Customer, while the component list also holds
		// CustomerBody.
		assertEquals("#/components/schemas/Customer", put.getJSONObject("requestBody").getJSONObject("content")
				.getJSONObject("*/*").getJSONObject("schema").getString("$ref"));
		assertTrue(spec.getJSONObject("components").getJSONObject("schemas").has("CustomerBody"));
		// the services of the OpenAPI 3 importer, under the version of the inventory
		assertTrue(zip.get("services/party-customers/party-customers-holdings-service-v1.0.0.xml").contains("rest path=\"/v1.0.0/party/customers\""));
		// For one path the zip holds two route files: one under the full version v1.0.0 and one
		// under the major version v1.
		assertTrue(zip.get("services/party-customers/party-customers-holdings-service-v1.xml").contains("rest path=\"/v1/party/customers\""));
	}

	@Test
	public void aBulkUploadZipsOneSpecPerInventory() throws Exception {
		// A second inventory built only from the PUT path at index 1 of INVENTORY. Its version,
		// 1.0.0, has no leading v.
		String people = "{\"key\":\"people\",\"title\":\"People\",\"version\":\"1.0.0\",\"basepath\":\"/api\",\"paths\":["
				+ new JSONObject(INVENTORY).getJSONArray("paths").get(1) + "]}";
		// The bulk route takes the inventories as an array under body, with no serviceId header.
		JSONObject answer = post(CREATOR + "/bulk", "{\"body\":[" + INVENTORY + "," + people + "]}");
		Map<String, String> zip = download(answer.getJSONObject("body").getString("link"));
		// Exactly two entries, so a bulk zip holds specs only, with no service files. Its spec
		// names leave out the version, e.g. holdings-swagger.json.
		assertEquals(zip.keySet().toString(), 2, zip.size());
		assertTrue(new JSONObject(zip.get("api-docs/holdings-swagger.json")).getJSONObject("paths").has("/holdings/loans"));
		assertEquals("People", new JSONObject(zip.get("api-docs/people-swagger.json")).getJSONObject("info").getString("title"));
	}

	/** A micro service's own spec, with one operation that the inventory names and one it does not. */
	static final String MICROSERVICE_INVENTORY = """
			{"key":"people","title":"People API","version":"v1.0.0","basepath":"/api","paths":[
			 {"url":"/party/people/{customerId}","method":"GET","operationId":"getPerson","resources":[
			  {"resourceType":"Microservice","key":"/v1.0.0/customers/{customerId}","fields":[{"parameterName":"accountId","source":"EXCHANGE_HEADER"}]}]}]}""";

	/**
	 * Swagger 2 spec of the micro service, with paths under basePath /api/v1.0.0/party.
	 * getCustomer has path, header and query parameters, while createCustomer is not named by the
	 * inventory.
	 */
	static final String SWAGGER2_BASE = """
			{"swagger":"2.0","info":{"title":"CustomerMS","version":"1.0.0"},"basePath":"/api/v1.0.0/party","paths":{
			 "/customers/{customerId}":{"get":{"operationId":"getCustomer","parameters":[{"name":"customerId","in":"path","required":true,"type":"string"},
			  {"name":"channel","in":"header","type":"string"},{"name":"fields","in":"query","type":"string"}],
			  "responses":{"200":{"description":"ok","schema":{"$ref":"#/definitions/Customer"}}}}},
			 "/customers":{"post":{"operationId":"createCustomer","responses":{"200":{"description":"ok"}}}}},
			 "definitions":{"Customer":{"type":"object","properties":{"customerId":{"type":"string"}}}}}""";

	/**
	 * The same micro service in OpenAPI 3 form: a servers url in place of basePath, a schema for
	 * each parameter, and components in place of definitions.
	 */
	static final String OPENAPI3_BASE = """
			{"openapi":"3.0.1","info":{"title":"CustomerMS","version":"1.0.0"},"servers":[{"url":"/api/v1.0.0/party"}],"paths":{
			 "/customers/{customerId}":{"get":{"operationId":"getCustomer","parameters":[{"name":"customerId","in":"path","required":true,"schema":{"type":"string"}},
			  {"name":"channel","in":"header","schema":{"type":"string"}},{"name":"fields","in":"query","schema":{"type":"string"}}],
			  "responses":{"200":{"description":"ok","content":{"application/json":{"schema":{"$ref":"#/components/schemas/Customer"}}}}}}},
			 "/customers":{"post":{"operationId":"createCustomer","responses":{"200":{"description":"ok"}}}}},
			 "components":{"schemas":{"Customer":{"type":"object","properties":{"customerId":{"type":"string"}}}}}}""";

	private static Map<String, String> uploadMicroservice(String base) throws Exception {
		// The inventory and the base spec travel as two JSON strings inside one object, posted to
		// the same route as a plain inventory.
		JSONObject body = new JSONObject().put("inventory", MICROSERVICE_INVENTORY).put("swagger", base);
		return upload(body.toString(), "serviceId", "people");
	}

	/** The names and places of an operation's parameters, in order, e.g. "customerId:path". */
	private static String parameters(JSONObject operation) {
		// Each name:place is followed by a space, and trim drops the last one. An empty parameters
		// array gives "".
		StringBuilder names = new StringBuilder();
		// getJSONArray throws if the operation has no parameters key.
		for (Object p : operation.getJSONArray("parameters")) {
			names.append(((JSONObject) p).getString("name")).append(':').append(((JSONObject) p).getString("in")).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void aMicroserviceSpecHoldsTheOperationsTheInventoryNames() throws Exception {
		Map<String, String> zip = uploadMicroservice(SWAGGER2_BASE);
		JSONObject spec = new JSONObject(zip.get("api-docs/people-v1.0.0-swagger.json"));
		// Only the operation the inventory names is kept; createCustomer is left out.
		assertEquals(1, spec.getJSONObject("paths").length());
		JSONObject get = spec.getJSONObject("paths").getJSONObject("/party/people/{customerId}").getJSONObject("get");
		// Order: the inventory URL's path parameter, then accountId from the inventory's fields as
		// a query parameter, then the base operation's header and query parameters. customerId
		// appears once, though both sides have it.
		assertEquals("customerId:path accountId:query channel:header fields:query", parameters(get));
		// The response schema reference is kept in its Swagger 2 form from the base spec.
		assertEquals("#/definitions/Customer", get.getJSONObject("responses").getJSONObject("200").getJSONObject("schema").getString("$ref"));
		String service = zip.get("services/party-people/party-people-people-service-v1.0.0.xml");
		// a body goes as JSON, the micro service's JSON reply is the route's (as wallet-* of src/test/deployed)
		assertTrue(service.contains("id=\"getPerson\"") && service.contains("<marshal>") && service.contains("<unmarshal>"));
	}

	@Test
	public void anOpenApi3MicroserviceSpecGivesAnOpenApi3Spec() throws Exception {
		Map<String, String> zip = uploadMicroservice(OPENAPI3_BASE);
		JSONObject spec = new JSONObject(zip.get("api-docs/people-v1.0.0-swagger.json"));
		// startsWith accepts any 3.x version string.
		assertTrue(spec.getString("openapi").startsWith("3."));
		assertEquals(1, spec.getJSONObject("paths").length());
		JSONObject get = spec.getJSONObject("paths").getJSONObject("/party/people/{customerId}").getJSONObject("get");
		assertEquals("customerId:path accountId:query channel:header fields:query", parameters(get));
		// descriptions from the vocabulary: customerId by the URL, accountId by the domain
		assertEquals("The identifier of the customer", get.getJSONArray("parameters").getJSONObject(0).getString("description"));
		assertEquals("The identifier of an account of the customer", get.getJSONArray("parameters").getJSONObject(1).getString("description"));
		assertTrue(spec.getJSONObject("components").getJSONObject("schemas").has("Customer"));
		assertTrue(zip.get("services/party-people/party-people-people-service-v1.0.0.xml").contains("id=\"getPerson\""));
	}

	@Test
	public void cleanEmptiesTheZipFolder() throws Exception {
		// A bulk upload gives a link whose zip lies under tmp/zip.
		JSONObject answer = post(CREATOR + "/bulk", "{\"body\":[" + INVENTORY + "]}");
		String link = answer.getJSONObject("body").getString("link");
		// The DELETE has no body.
		assertEquals(200, WebApp.send("DELETE", CREATOR, null).statusCode());
		// Relative to the working directory the app was started from.
		assertFalse(Files.exists(Paths.get("tmp/zip", link)));
		// After the clean, fetching the old link answers an error whose msg is the zip's relative
		// path.
		assertEquals("tmp/zip/" + link, new JSONObject(WebApp.get(CREATOR + "/" + link).body()).getJSONObject("error").getString("msg"));
	}

	@Test
	public void anInventoryWithoutKeyOrARequestWithoutServiceIdIsRefused() throws Exception {
		// A body without key, even with serviceId set, is refused with OAC-002.
		assertEquals("OAC-002,Service specification not set", post(CREATOR, "{\"title\":\"No key\",\"paths\":[]}", "serviceId", "x")
				.getJSONObject("error").getString("msg"));
		// The full inventory with only the Content-Type header is refused with OAC-001.
		assertEquals("OAC-001,ServiceId not set", post(CREATOR, INVENTORY).getJSONObject("error").getString("msg"));
	}
}
