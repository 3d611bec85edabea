package com.fendenor.irf.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;

import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A5 Provider paths: an inventory over a deployed provider service (accounts-account of
 * src/test/deployed, its spec in the spec folder deploy/api-docs), found through the catalogue
 * (direct:catalogProcessor) and read through direct:readSpecProcessor.
 */
public class CreatorDeployedTest {

	private static final String PROVIDER = "{\"resourceType\":\"Provider\",\"key\":\"/holdings/v1.0.0/accounts/{accountId}\",\"method\":\"GET\"}";

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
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
		assertTrue(services.contains("id=\"getAccountSummary\"") && services.contains("/holdings/v1.0.0/accounts/{accountId}"));
		assertTrue(services.contains("strategyRef=\"JSONAggregator\""));
	}
}
