package com.fendenor.irf.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;

import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A5 Provider paths: an inventory over a deployed provider service (accounts-account of
 * src/test/deployed, its spec in the spec folder deploy/api-docs), found through the catalogue
 * (direct:catalogProcessor) and read through direct:readSpecProcessor. The creator's services of
 * src/test/deployed (holdings-*, portfolio-accounts with OpenAPI 3, wallet-accounts of a micro-service
 * inventory) call the providers over HTTP, at baseUri and provider.api.base.uri (here this server).
 */
public class CreatorDeployedTest {

	private static final String PROVIDER = "{\"resourceType\":\"Provider\",\"key\":\"/holdings/v1.0.0/accounts/{accountId}\",\"method\":\"GET\"}";

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		System.setProperty("baseUri", "http4://localhost:" + WebApp.port() + "/api");
		System.setProperty("provider.api.base.uri", System.getProperty("baseUri"));
	}

	@Test
	public void aCreatorZipWithAProductGroupActivityAndABlankRouteIdLoadsAndItsStandardPathAnswersFromTheProvider() throws Exception {
		assertEquals("AC1", new JSONObject(WebApp.get("/api/v1.0.0/holdings/accounts/AC1/summary").body())
				.getJSONArray("body").getJSONObject(0).getString("accountId"));
	}

	@Test
	public void aMulticastGivesBothRepliesAndAProvidersErrorAsItIs() throws Exception {
		JSONObject data = new JSONObject(WebApp.get("/api/v1.0.0/holdings/accounts/AC1/cards/C7").body()).getJSONObject("data");
		assertEquals("AC1", data.getJSONObject("response1").getJSONArray("body").getJSONObject(0).getString("accountId"));
		assertTrue(data.getJSONObject("response2").has("body"));
		// offers has no mock data: 404
		assertEquals(404, WebApp.get("/api/v1.0.0/holdings/accounts/AC1/offers/O1").statusCode());
	}

	@Test
	public void openApi3AndMicroserviceRoutesFindTheirBaseUriWithoutAPropertyPlaceholder() throws Exception {
		assertEquals(200, WebApp.get("/api/v1.0.0/portfolio/accounts/AC2").statusCode());
		assertTrue(WebApp.get("/api/v1.0.0/wallet/accounts/AC3").body().contains("\"accountId\":\"AC3\""));
	}

	@Test
	public void providerPathsCopyTheProviderOperation() throws Exception {
		String inventory = "{\"key\":\"holdings\",\"title\":\"Holdings\",\"version\":\"v1.0.0\",\"basepath\":\"/api\",\"paths\":["
				+ "{\"url\":\"/holdings/accounts/{accountId}/summary\",\"method\":\"GET\",\"operationId\":\"getAccountSummary\",\"type\":\"Standard\",\"resources\":["
				+ PROVIDER.replace("\"method\"", "\"fields\":[{\"parameterName\":\"view\",\"source\":\"EXCHANGE_HEADER\"}],\"method\"") + "]},"
				+ "{\"url\":\"/holdings/accounts/{accountId}/overview\",\"method\":\"GET\",\"operationId\":\"getAccountOverview\",\"type\":\"Multicast\",\"resources\":["
				+ PROVIDER + "," + PROVIDER + "]},"
				+ "{\"url\":\"/holdings/accounts/{accountId}/details\",\"method\":\"GET\",\"operationId\":\"getAccountDetails\",\"type\":\"Orchestrate\",\"resources\":["
				+ PROVIDER + "]}]}";
		Map<String, String> zip = CreatorTest.upload(inventory, "serviceId", "holdings");
		JSONObject spec = new JSONObject(zip.get("api-docs/holdings-v1.0.0-swagger.json"));
		JSONObject paths = spec.getJSONObject("paths");

		JSONObject summary = paths.getJSONObject("/holdings/accounts/{accountId}/summary").getJSONObject("get");
		assertEquals("#/definitions/AccountResponse", summary.getJSONObject("responses").getJSONObject("200").getJSONObject("schema").getString("$ref"));
		// the path argument, the resource's field, the provider's header and query parameters
		StringBuilder parameters = new StringBuilder();
		for (Object p : summary.getJSONArray("parameters")) {
			parameters.append(((JSONObject) p).getString("name")).append(':').append(((JSONObject) p).getString("in")).append(' ');
		}
		assertEquals("accountId:path view:query channel:header fields:query", parameters.toString().trim());
		assertTrue(spec.getJSONObject("definitions").getJSONObject("AccountResponse").getJSONObject("properties").has("body"));
		assertTrue(spec.getJSONObject("definitions").has("Account"));

		JSONObject data = paths.getJSONObject("/holdings/accounts/{accountId}/overview").getJSONObject("get").getJSONObject("responses")
				.getJSONObject("200").getJSONObject("schema").getJSONObject("properties").getJSONObject("data").getJSONObject("properties");
		assertEquals("#/definitions/AccountResponse", data.getJSONObject("response2").getString("$ref"));
		assertTrue(paths.getJSONObject("/holdings/accounts/{accountId}/details").getJSONObject("get").getJSONObject("responses").has("200"));

		String services = zip.get("services/holdings-accounts/holdings-accounts-holdings-service-v1.0.0.xml");
		// no route id: the HTTP call alone, which takes the provider's error status as a reply (as src/test/deployed's)
		assertTrue(services.contains("id=\"getAccountSummary\"") && services.contains("/holdings/v1.0.0/accounts/{accountId}?throwExceptionOnFailure=false"));
		assertFalse(services.contains("<to/>"));
		assertTrue(services.contains("strategyRef=\"JSONAggregator\""));
	}
}
