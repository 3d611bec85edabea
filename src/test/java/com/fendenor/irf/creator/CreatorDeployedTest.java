package com.fendenor.irf.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A5 Provider paths: an inventory over a deployed provider service (accounts-account of
 * src/test/deployed, its spec in the spec folder deploy/api-docs), found through the catalogue
 * (direct:catalogProcessor) and read through direct:readSpecProcessor. The creator's services of
 * src/test/deployed (holdings-*, portfolio-accounts with OpenAPI 3, wallet-accounts of a micro-service
 * inventory) call the providers over HTTP, at baseUri and provider.api.base.uri (here this server); its
 * T24 services (an activity POST and arrangement view, an evidence POST, a Screen PUT over a version
 * with a group and sub-group, an origination POST and PUT) write T24's records.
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
		// a path value reaches the provider as it came, reserved characters included
		assertEquals("AC1?x=1", new JSONObject(WebApp.get("/api/v1.0.0/holdings/accounts/AC1%3Fx%3D1/summary").body())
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
		assertTrue(WebApp.get("/api/v1.0.0/wallet/accounts/AC3%3Fx%3D1").body().contains("\"accountId\":\"AC3?x=1\""));
	}

	@Test
	public void aMicroservicePostSendsItsBodyAsJson() throws Exception {
		// wallet-subscriptions passes it on to the event-subscription route, which answers it as sent
		assertEquals("{\"accountId\":\"AC3\"}", WebApp.send("POST", "/api/v1.0.0/wallet/subscriptions", "{\"accountId\":\"AC3\"}",
				"Content-Type", "application/json").body());
	}

	@Test
	public void theAliasesOfAnOpenApi3ServiceAnswer() throws Exception {
		assertEquals(200, WebApp.get("/api/v1.0/portfolio/accounts/AC2").statusCode());
		assertEquals(200, WebApp.get("/api/v1/portfolio/accounts/AC2").statusCode());
	}

	@Test
	public void aStandardPathGivesTheProvidersErrorWithItsJsonBody() throws Exception {
		// offers has no mock data: 404
		HttpResponse<String> deal = WebApp.get("/api/v1.0.0/holdings/accounts/AC1/deals/O1");
		assertEquals(404, deal.statusCode());
		assertEquals(WebApp.get("/api/holdings/v1.0.0/offers/O1").body(), deal.body());
	}

	@Test
	public void theReadmesHoldingsExampleWritesTheDeployedSummaryRoute() throws Exception {
		String readme = Files.readString(Paths.get(System.getProperty("project.basedir"), "README.md"));
		String example = readme.substring(readme.indexOf("{\"key\":\"holdings\""), readme.indexOf("the creator answers with a link"));
		String services = CreatorTest.upload(example, "serviceId", "holdings", "companyId", "GB0010001")
				.get("services/holdings-accounts/holdings-accounts-holdings-service-v1.0.0.xml");
		String route = services.substring(services.indexOf("<route id=\"direct-vm.holdings-accounts.v1.0.0.getAccountSummary\">"));
		// as holdings-accounts of src/test/deployed has it, which answers for the account of the URL
		assertTrue(Files.readString(Paths.get("deploy/services/holdings-accounts/holdings-accounts-holdings-service-v1.0.0.xml"))
				.contains(route.substring(0, route.indexOf("</route>"))));
		assertEquals("AC9", new JSONObject(WebApp.get("/api/v1.0.0/holdings/accounts/AC9/summary").body())
				.getJSONArray("body").getJSONObject(0).getString("accountId"));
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
		assertTrue(services.contains("id=\"getAccountSummary\"") && services.contains("<simple>holdings/v1.0.0/accounts/{accountId}</simple>")
				&& services.contains("${properties:baseUri}?throwExceptionOnFailure=false"));
		assertFalse(services.contains("<to/>"));
		assertTrue(services.contains("strategyRef=\"JSONAggregator\""));
	}

	private static JSONObject send(String method, String path, String body) throws Exception {
		HttpResponse<String> response = WebApp.send(method, path, body, "Content-Type", "application/json", "credentials", "INPUTTER/123456");
		assertEquals(response.body(), 200, response.statusCode());
		return new JSONObject(response.body());
	}

	/** A record of the T24 stand-in (the tests' copy of stubs/t24-records). */
	private static String record(String application, String id) throws IOException {
		return Files.readString(Paths.get("stubs/t24-records", application, id + ".txt"));
	}

	@Test
	public void anActivityPostWritesItsActivityThatTheArrangementViewLists() throws Exception {
		String id = send("POST", "/api/v1.0.0/holdings/loans", "{\"body\":{\"productId\":\"PERSONAL.LOAN\",\"arrangementId\":\"AA1001\",\"currencyId\":\"EUR\","
				+ "\"parties\":[{\"partyId\":\"100100\",\"partyRole\":\"OWNER\"}],\"commitment\":[{\"Amount\":\"5000\",\"Term\":\"24M\"}]}}")
				.getJSONObject("header").getString("id");
		assertEquals("ACTIVITY:1:1=LENDING-NEW-ARRANGEMENT\nPRODUCT:1:1=PERSONAL.LOAN\nARRANGEMENT:1:1=AA1001\nCUSTOMER:1:1=100100\n"
				+ "CUSTOMER.ROLE:1:1=OWNER\nCURRENCY:1:1=EUR\nPROPERTY:1:1=COMMITMENT\nFIELD.NAME:1:1=AMOUNT:1:1\nFIELD.VALUE:1:1=5000\n"
				+ "FIELD.NAME:1:2=TERM:1:1\nFIELD.VALUE:1:2=24M\n", record("AA.ARRANGEMENT.ACTIVITY", id));
		JSONObject view = send("GET", "/api/v1.0.0/holdings/loans/AA1001", null).getJSONArray("body").getJSONObject(0);
		assertEquals("PERSONAL.LOAN", view.getString("productId"));
	}

	@Test
	public void aNewArrangementGetsItsIdFromT24AndItsViewListsItsActivity() throws Exception {
		String arrangementId = send("POST", "/api/v1.0.0/holdings/loans", "{\"body\":{\"productId\":\"PERSONAL.LOAN\",\"currencyId\":\"USD\"}}")
				.getJSONObject("body").getString("arrangementId");
		assertEquals("LENDING-NEW-ARRANGEMENT", send("GET", "/api/v1.0.0/holdings/loans/" + arrangementId, null)
				.getJSONArray("body").getJSONObject(0).getString("activityId"));
	}

	@Test
	public void anEvidencePostWritesItsClassInstanceThatTheEvidenceReadsBack() throws Exception {
		JSONObject reply = send("POST", "/api/v1.0.0/party/evidences", "{\"body\":{\"customerId\":\"100100\",\"linkedApplications\":["
				+ "{\"applicationType\":\"OA.APPLICATION\",\"applicationId\":\"7\"},{\"applicationId\":\"8\"}],\"passport\":{\"documentNumber\":\"P7654321\","
				+ "\"visas\":[{\"visaCountry\":\"US\",\"entries\":[{\"entryDate\":\"20220101\"},{\"entryDate\":\"20220601\"}]}]}}}");
		// the reply by the version of the route, EV.EVIDENCE,EV.API
		assertEquals("8", reply.getJSONObject("body").getJSONArray("linkedApplications").getJSONObject(1).getString("applicationId"));
		HttpResponse<String> read = WebApp.get("/api/v1.0.0/party/evidences/" + reply.getJSONObject("header").getString("id"),
				"Authorization", "Basic SU5QVVRURVI6MTIzNDU2");
		JSONObject passport = new JSONObject(read.body()).getJSONObject("body").getJSONObject("passport");
		assertEquals("P7654321", passport.getString("documentNumber"));
		assertEquals("20220601", passport.getJSONArray("visas").getJSONObject(0).getJSONArray("entries").getJSONObject(1).getString("entryDate"));
	}

	@Test
	public void aScreenPutWritesEachGroupValueAsItsOwnMultiValue() throws Exception {
		send("PUT", "/api/v1.0.0/party/customers/100400", "{\"body\":{\"shortName\":\"Tom Green\",\"addresses\":["
				+ "{\"street\":\"1 High St\",\"phones\":[{\"phone\":\"0111\"},{\"phone\":\"0222\"}]},{\"street\":\"Flat 2\"}]}}");
		assertEquals("MNEMONIC:1:1=TGREEN\nSHORT.NAME:1:1=Tom Green\nSECTOR:1:1=1001\nSTREET:1:1=1 High St\nSTREET:2:1=Flat 2\n"
				+ "PHONE:1:1=0111\nPHONE:1:2=0222\n", record("CUSTOMER", "100400"));
	}

	@Test
	public void aGeneratedOriginationPostAndPutWriteTheirForms() throws Exception {
		String id = send("POST", "/api/v1.0.0/origination/loanapplications", "{\"body\":[{\"personalDetails\":{\"uniqueIdentifier\":\"P9\","
				+ "\"customer\":{\"firstName\":\"Zoe\",\"lastName\":\"Ray\"}},\"loanDetails\":{\"uniqueIdentifier\":\"L9\",\"loan\":{\"amount\":\"900\"}}}]}")
				.getJSONObject("header").getString("id");
		send("PUT", "/api/v1.0.0/origination/loanapplications/" + id, "{\"body\":[{\"loanDetails\":{\"uniqueIdentifier\":\"L9\",\"loan\":{\"amount\":\"950\"}}}]}");
		assertEquals("FIRST.NAME:1:1=Zoe\nLAST.NAME:1:1=Ray\nACTIVITY:1:1=UPDATE-CUSTOMER\n", record("OA.APP.CUSTOMER", id + "-PERSONAL.DETAILS-AGENT-1-CUSTOMER"));
		assertEquals("AMOUNT:1:1=950\nACTIVITY:1:1=UPDATE-LOAN\n", record("OA.APP.LOAN", id + "-LOAN.DETAILS-AGENT-1-LOAN"));
	}
}
