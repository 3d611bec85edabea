/*
 * Exercises the running web application over HTTP against its deployed generated services: the
 * catalogue listings, live calls and the usage figures they leave, the integrity check and its
 * fix, a version's screen, the metadata warm-up and the error reply of a failing route. Every test
 * shares one server in the JVM, so usage records and cache entries left by one test are seen by
 * the others. The usage checks are therefore written as lower bounds, which hold whatever else has
 * been recorded. Replies are parsed as JSON objects or compared as raw substrings.
 */
package com.fendenor.irf.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;
import com.fendenor.irf.cache.Cache;
import com.fendenor.irf.core.Packager;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A7 over two generated services deployed as the README says (the importer's service files in the
 * deploy folder, loaded when the web application starts; the build copies src/test/deployed there): a
 * mock one, accounts-account (Swagger 2, no inventory), and a T24-backed one, clients-client (an
 * inventory: an enquiry and two versions, one of which T24 lacks), on the T24 stand-in's records.
 */
public class CatalogueDeployedTest {

	/**
	 * Prefix of each catalogue route called here; service calls instead start with /api/ and the
	 * service's own path.
	 */
	private static final String META = "/api/v1.0.0/meta";
	/**
	 * Service id as the catalogue reports it; it picks entries from replies and is the serviceId
	 * query value.
	 */
	private static final String CLIENTS = "clients-client.service.v1.0.0";

	/**
	 * start returns at once when another test class has already started the server in this JVM.
	 */
	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	private static JSONObject json(HttpResponse<String> response) {
		return new JSONObject(response.body());
	}

	/** The endpoints of a service in a catalogue body, keyed "METHOD uri". */
	private static Map<String, JSONObject> endPoints(JSONArray apis, String service) {
		// Walks every api and each service in it, keeping the service whose name matches; an
		// endpoint listed twice under the same method and uri keeps the last entry. An unknown
		// service gives an empty map, so a lookup on it gives null.
		Map<String, JSONObject> endPoints = new HashMap<>();
		for (int i = 0; i < apis.length(); i++) {
			JSONArray services = apis.getJSONObject(i).getJSONArray("services");
			for (int j = 0; j < services.length(); j++) {
				if (services.getJSONObject(j).getString("service").equals(service)) {
					for (Object e : services.getJSONObject(j).getJSONArray("endPoints")) {
						endPoints.put(((JSONObject) e).getString("method") + " " + ((JSONObject) e).getString("uri"), (JSONObject) e);
					}
				}
			}
		}
		return endPoints;
	}

	@Test
	public void theCatalogueListsBothServicesWithTheirEndpointsAndOperations() throws Exception {
		// target=services asks for the full entries, with the operationId and routeId read below.
		JSONArray apis = json(WebApp.get(META + "/apis?target=services")).getJSONArray("body");
		JSONObject account = endPoints(apis, "accounts-account.service.v1.0.0").get("GET /holdings/v1.0.0/accounts/{accountId}");
		assertEquals("getAccount", account.getString("operationId"));
		assertEquals("direct-vm:accounts.v1.0.0.getAccount", account.getString("routeId"));
		Map<String, JSONObject> clients = endPoints(apis, CLIENTS);
		// Three client endpoints, matching the routes getClients, getClient and updateClient used
		// by the other tests.
		assertEquals(3, clients.size());
		assertEquals("updateClient", clients.get("PUT /party/v1.0.0/clients/{clientId}").getString("operationId"));
		// without target=services only uri and method
		assertFalse(endPoints(json(WebApp.get(META + "/apis")).getJSONArray("body"), CLIENTS)
				.get("GET /party/v1.0.0/clients/{clientId}").has("operationId"));
		// The internal listing holds no generated service, so the filter finds nothing.
		assertTrue(endPoints(json(WebApp.get(META + "/apis/internal")).getJSONArray("body"), CLIENTS).isEmpty());

		// Compared as raw text, so the reply must write method before uri for these substrings to
		// match.
		String endpoints = WebApp.get(META + "/endpoints").body();
		assertTrue(endpoints.contains("{\"method\":\"GET\",\"uri\":\"/holdings/v1.0.0/accounts/{accountId}\"}"));
		assertTrue(endpoints.contains("{\"method\":\"PUT\",\"uri\":\"/party/v1.0.0/clients/{clientId}\"}"));
		// the operation ids of the catalogue (015, resourceManager iris)
		assertTrue(WebApp.get(META + "/operations").body().contains("{\"displayName\":\"getClients\",\"id\":\"getClients\"}"));
	}

	@Test
	public void theServicesAnswerAndTheirRequestsMakeTheUsageFigures() throws Exception {
		JSONObject account = json(WebApp.get("/api/holdings/v1.0.0/accounts/AC1")).getJSONArray("body").getJSONObject(0);
		assertEquals("AC1", account.getString("accountId"));
		assertTrue(account.getString("currency").matches("USD|EUR"));
		assertEquals("[{\"customerId\":\"100300\",\"name\":\"Anna Brown\"}]",
				json(WebApp.get("/api/party/v1.0.0/clients?name=...Brown")).getJSONArray("body").toString());
		assertEquals(2, json(WebApp.get("/api/party/v1.0.0/clients")).getJSONArray("body").length());
		// A record id the backend lacks comes back as 400 with the backend's RECORD MISSING text,
		// not as 404.
		HttpResponse<String> missing = WebApp.get("/api/party/v1.0.0/clients/999");
		assertEquals(400, missing.statusCode());
		assertTrue(missing.body().contains("RECORD MISSING"));

		// The calls above are recorded, so the clients service has at least those three requests;
		// other tests may add more.
		JSONArray usage = json(WebApp.get(META + "/usage?serviceId=" + CLIENTS)).getJSONArray("body");
		assertEquals(CLIENTS, usage.getJSONObject(0).getString("service"));
		assertTrue(json(WebApp.get(META + "/usage/response?serviceId=" + CLIENTS)).getJSONArray("body").length() >= 3);
		JSONObject all = json(WebApp.get(META + "/usage/summary?serviceId=" + CLIENTS)).getJSONObject("body").getJSONObject("all");
		assertTrue(all.getLong("count") >= 3);
		// The highest response time can't be below the average, whatever the count.
		assertTrue(all.getLong("highResponseTime") >= all.getLong("averageResponseTime"));
	}

	@Test
	public void theIntegrityCheckFindsTheTargetsOnT24() throws Exception {
		JSONObject body = json(WebApp.get(META + "/integrity")).getJSONObject("body");
		JSONArray present = body.getJSONArray("present");
		assertTrue(present.toList().contains("API.CUSTOMERS.1.0.0"));
		assertTrue(present.toList().contains("CUSTOMER,API.INPUT.1.0.0"));
		assertTrue(body.getJSONArray("missing").toString().contains("{\"type\":\"version\",\"target\":\"CUSTOMER,API.AMEND.1.0.0\"}"));
		// Maps each artefact uri of the clients service to type, target and status in one string,
		// so each artefact is checked with one comparison.
		Map<String, String> artefacts = new HashMap<>();
		for (Object service : body.getJSONArray("services")) {
			if (((JSONObject) service).getString("service").equals(CLIENTS)) {
				for (Object a : ((JSONObject) service).getJSONArray("artefacts")) {
					JSONObject artefact = (JSONObject) a;
					artefacts.put(artefact.getString("uri"), artefact.getString("type") + " " + artefact.getString("target") + " " + artefact.getString("status"));
				}
			}
		}
		assertEquals("enquiry API.CUSTOMERS.1.0.0 present", artefacts.get("direct-vm://clients.v1.0.0.getClients"));
		assertEquals("version CUSTOMER,API.AMEND.1.0.0 missing", artefacts.get("direct-vm://clients.v1.0.0.updateClient"));
		// The fix finds at least the missing version but reports none fixed.
		JSONObject fix = json(WebApp.send("POST", META + "/integrity/fix", null)).getJSONObject("header");
		assertTrue(fix.getInt("missingItemCount") >= 1);
		assertEquals(0, fix.getInt("fixedItemCount"));
	}

	@Test
	public void theScreenBehindARouteIsTheMetadataOfItsVersion() throws Exception {
		// The route id goes into the path as it stands, colon included.
		HttpResponse<String> screen = WebApp.get(META + "/routes/direct-vm:clients.v1.0.0.getClient/screen");
		assertEquals(200, screen.statusCode());
		assertEquals("CUSTOMER,API.INPUT.1.0.0", json(screen).getJSONObject("header").getString("id"));
		assertTrue(screen.body().contains("\"field\":\"SHORT.NAME\""));
		// an enquiry's route has no screen
		assertEquals(404, WebApp.get(META + "/routes/direct-vm:clients.v1.0.0.getClients/screen").statusCode());
	}

	@Test
	public void theWarmUpLoadsTheMetadataOfTheRouteTargets() throws Exception {
		// companyId is passed as a header, as the name and value pair of send.
		JSONObject warmup = json(WebApp.send("POST", META + "/warmup", null, "companyId", "GB0010001"));
		assertEquals("success", warmup.getJSONObject("header").getString("status"));
		// Cache keys are model_ plus the target name, under one region per kind of target.
		assertNotNull(Cache.getInstance().get("T24ENQUIRY", "model_API.CUSTOMERS.1.0.0"));
		assertNotNull(Cache.getInstance().get("T24VERSION", "model_CUSTOMER,API.INPUT.1.0.0"));

		// the artefacts with metadata, as the packager reads the targets the routes set as properties
		Map<String, Map<String, String>> items = WebApp.call(() -> ((Packager) WebApp.bean("packager")).read(CLIENTS));
		// The TreeMap sorts the targets so the printed map has a fixed order; the version the
		// backend lacks is absent from this map rather than listed as missing.
		assertEquals("{API.CUSTOMERS.1.0.0=present, CUSTOMER,API.INPUT.1.0.0=present}", new TreeMap<>(items.get(CLIENTS)).toString());
	}

	@Test
	public void anExceptionInAGeneratedRouteGetsTheCodesReply() throws Exception {
		// A text/plain body the route can't read still gets the generic IRF-00 reply, with status
		// 500 and a failed header.
		HttpResponse<String> failed = WebApp.send("PUT", "/api/party/v1.0.0/clients/100300", "not json", "Content-Type", "text/plain");
		assertEquals(500, failed.statusCode());
		JSONObject error = json(failed).getJSONObject("error");
		assertEquals("IRF-00", error.getString("code"));
		assertEquals("Unexpected error occured", error.getString("message"));
		assertEquals("failed", json(failed).getJSONObject("header").getString("status"));
		// an exception of the route's processor (t24VersionProcessor reads a body that is no JSON object)
		failed = WebApp.send("PUT", "/api/party/v1.0.0/clients/100300", "\"x\"", "Content-Type", "application/json");
		// The JSON string reaches the processor and fails there, yet the reply keeps the same
		// code.
		assertEquals(500, failed.statusCode());
		assertEquals("IRF-00", json(failed).getJSONObject("error").getString("code"));
	}
}
