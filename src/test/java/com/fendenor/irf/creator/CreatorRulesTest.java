package com.fendenor.irf.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.inventory.model.Inventory;
import com.fendenor.irf.oas.creator.OpenAPISpecCreator;

import io.swagger.util.Json;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A5: the rules of the path creators (parameter typing, required lists, descriptions, error
 * models), through OpenAPISpecCreator in the running program, on the T24 stand-in's VERSION
 * CUSTOMER,API.UPDATE.1.0.0 and ENQUIRY AC.API.ACCOUNT.BALANCES.1.0.0 and the vocabulary stand-in.
 */
public class CreatorRulesTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	/** The Swagger 2 spec of an inventory with these paths, as JSON. */
	private static JSONObject spec(String paths) throws Exception {
		Inventory inventory = JSONHelper.createObjectMapper().readValue(
				"{\"key\":\"rules\",\"title\":\"Rules\",\"version\":\"v1.0.0\",\"basepath\":\"/api\",\"paths\":[" + paths + "]}", Inventory.class);
		return new JSONObject(Json.mapper().writeValueAsString(WebApp.call(() -> new OpenAPISpecCreator().createSpec(inventory, ""))));
	}

	/** The definition that a "$ref" names. */
	private static JSONObject ref(JSONObject spec, JSONObject withRef) {
		return spec.getJSONObject("definitions").getJSONObject(withRef.getString("$ref").replace("#/definitions/", ""));
	}

	private static JSONObject parameter(JSONObject operation, String name) {
		for (Object p : operation.getJSONArray("parameters")) {
			if (((JSONObject) p).getString("name").equals(name)) {
				return (JSONObject) p;
			}
		}
		throw new AssertionError("no parameter " + name + " in " + operation);
	}

	private static String errorModels(JSONObject operation) {
		JSONObject responses = operation.getJSONObject("responses");
		return responses.getJSONObject("400").getString("description") + " " + responses.getJSONObject("500").getString("description")
				+ " " + responses.getJSONObject("default").getString("description");
	}

	private static final String BALANCES = """
			{"url":"/holdings/accounts/{accountId}/balances","method":"GET","operationId":"listAccountBalances","resources":[
			 {"resourceType":"Query","key":"AC.API.ACCOUNT.BALANCES.1.0.0","selections":[
			  {"field":"@ID","operand":"EQ","param":"accountId","type":"integer"},
			  {"field":"OPENING.DATE","operand":"GE","param":"openedFrom","type":"date","required":"Y"},
			  {"field":"WORKING.BALANCE","operand":"GT","param":"minimum","type":"amount"}]}]}""";

	@Test
	public void aQueryPathTypesItsParametersAndColumns() throws Exception {
		JSONObject spec = spec(BALANCES);
		JSONObject get = spec.getJSONObject("paths").getJSONObject("/holdings/accounts/{accountId}/balances").getJSONObject("get");
		JSONObject accountId = parameter(get, "accountId");
		assertEquals("path integer int32", accountId.getString("in") + " " + accountId.getString("type") + " " + accountId.getString("format"));
		assertEquals("The identifier of the account held", accountId.getString("description"));
		JSONObject openedFrom = parameter(get, "openedFrom");
		assertEquals("query string date true", openedFrom.getString("in") + " " + openedFrom.getString("type") + " "
				+ openedFrom.getString("format") + " " + openedFrom.getBoolean("required"));
		assertFalse(parameter(get, "minimum").getBoolean("required"));
		assertEquals("number", parameter(get, "minimum").getString("type"));
		assertEquals("int32", parameter(get, "page_size").getString("format"));
		assertEquals("header", parameter(get, "disablePagination").getString("in"));

		// the columns, typed by irf-config/datatypes.properties; a group with a sub-group, each with its own description
		JSONObject row = ref(spec, ref(spec, get.getJSONObject("responses").getJSONObject("200").getJSONObject("schema"))
				.getJSONObject("properties").getJSONObject("body")).getJSONObject("items").getJSONObject("properties");
		assertEquals("date", row.getJSONObject("openingDate").getString("format"));
		assertEquals("number", row.getJSONObject("workingBalance").getString("type"));
		JSONObject balances = row.getJSONObject("balances");
		assertEquals("The balances of the account", balances.getString("description"));
		assertEquals("The movements of a balance", balances.getJSONObject("items").getJSONObject("properties")
				.getJSONObject("movements").getString("description"));
		assertEquals("BusinessQueryErrorResponse SystemQueryErrorResponse QueryErrorResponse", errorModels(get));
	}

	@Test
	public void headerColumnsGoToTheHeaderOfTheirOwnResponseModel() throws Exception {
		// both operations give the title "AccountBalancesResponse": the second model gets another name, and its header
		String accounts = "{\"url\":\"/holdings/accounts\",\"method\":\"GET\",\"operationId\":\"getAccountBalances\",\"resources\":["
				+ "{\"resourceType\":\"Query\",\"key\":\"AC.API.ACCOUNT.LIST.1.0.0\"}]}";
		JSONObject spec = spec(accounts + "," + BALANCES);
		JSONObject response = ref(spec, spec.getJSONObject("paths").getJSONObject("/holdings/accounts/{accountId}/balances")
				.getJSONObject("get").getJSONObject("responses").getJSONObject("200").getJSONObject("schema"));
		JSONObject header = ref(spec, response.getJSONObject("properties").getJSONObject("header"));
		assertTrue(header.getJSONObject("properties").getJSONObject("data").getJSONObject("properties").has("customerId"));
	}

	@Test
	public void aScreenPathHasTheRequiredListsOfItsScreen() throws Exception {
		JSONObject spec = spec("""
				{"url":"party/accounts/{accountId}","method":"PUT","operationId":"updateCustomer","function":"input","resources":[
				 {"resourceType":"Screen","key":"CUSTOMER,API.UPDATE.1.0.0","fields":[{"target":"CUSTOMER.NO","parameterName":"accountId"}]}]},
				{"url":"/party/customers/{customerId}","method":"DELETE","operationId":"deleteCustomer","function":"delete","resources":[
				 {"resourceType":"Screen","key":"CUSTOMER,API.UPDATE.1.0.0","fields":[{"target":"CUSTOMER.NO","parameterName":"customerId"}]}]}""");
		JSONObject put = spec.getJSONObject("paths").getJSONObject("/party/accounts/{accountId}").getJSONObject("put");
		JSONObject accountId = parameter(put, "accountId");
		// typed by the screen field it targets; described for the domain "party" of a URL without its leading "/"
		assertEquals("integer int32", accountId.getString("type") + " " + accountId.getString("format"));
		assertEquals("The identifier of an account of the customer", accountId.getString("description"));
		assertEquals("boolean", parameter(put, "validate_only").getString("type"));

		JSONObject payload = parameter(put, "payload");
		assertTrue(payload.getBoolean("required"));
		JSONObject body = ref(spec, ref(spec, payload.getJSONObject("schema")).getJSONObject("properties").getJSONObject("body"));
		JSONObject fields = body.getJSONObject("properties");
		// neither the field of the path parameter nor a no-input field is sent
		assertFalse(fields.has("customerNo") || fields.has("mnemonic"));
		assertEquals("[\"shortName\"]", body.getJSONArray("required").toString());
		JSONObject address = fields.getJSONObject("addresses").getJSONObject("items");
		assertEquals("[\"street\"]", address.getJSONArray("required").toString());
		assertEquals("[\"phone\"]", address.getJSONObject("properties").getJSONObject("phones").getJSONObject("items")
				.getJSONArray("required").toString());
		assertEquals(new JSONArray("[\"1000\",\"2000\"]").toString(), fields.getJSONObject("sector").getJSONArray("enum").toString());
		assertEquals("date", fields.getJSONObject("birthDate").getString("format"));
		// the response shows every field, none required
		JSONObject answer = ref(spec, ref(spec, put.getJSONObject("responses").getJSONObject("200").getJSONObject("schema"))
				.getJSONObject("properties").getJSONObject("body"));
		assertTrue(answer.getJSONObject("properties").has("mnemonic") && !answer.has("required"));
		assertEquals("BusinessScreenErrorResponse SystemScreenErrorResponse ScreenErrorResponse", errorModels(put));

		// a delete sends an optional payload of a header only
		JSONObject delete = parameter(spec.getJSONObject("paths").getJSONObject("/party/customers/{customerId}").getJSONObject("delete"), "payload");
		assertFalse(delete.getBoolean("required"));
		assertEquals("[\"header\"]", ref(spec, delete.getJSONObject("schema")).getJSONObject("properties").names().toString());
	}

	@Test
	public void anActivityPathHasARequestPerPropertyAndTheArrangementModels() throws Exception {
		Inventory inventory = JSONHelper.createObjectMapper().readValue("{\"key\":\"loans\",\"title\":\"Loans\",\"version\":\"v1.0.0\",\"paths\":["
				+ "{\"url\":\"holdings/loans\",\"method\":\"POST\",\"operationId\":\"createLoan\",\"function\":\"input\",\"resources\":["
				+ "{\"resourceType\":\"Activity\",\"product\":\"PERSONAL.LOAN\",\"activity\":\"LENDING-NEW-ARRANGEMENT\"}]}]}", Inventory.class);
		JSONObject spec = new JSONObject(Json.mapper().writeValueAsString(WebApp.call(() -> new OpenAPISpecCreator().createSpec(inventory, ""))));
		// the route generator reads the activity that the path creator found
		assertEquals("LENDING-NEW-ARRANGEMENT", inventory.getPaths().get(0).getResources().get(0).getActualActivity());
		JSONObject post = spec.getJSONObject("paths").getJSONObject("/holdings/loans").getJSONObject("post");
		JSONObject request = ref(spec, ref(spec, parameter(post, "payload").getJSONObject("schema")).getJSONObject("properties").getJSONObject("body"));
		assertEquals("array", request.getJSONObject("properties").getJSONObject("principalint").getString("type"));
		JSONObject response = ref(spec, ref(spec, post.getJSONObject("responses").getJSONObject("200").getJSONObject("schema"))
				.getJSONObject("properties").getJSONObject("body")).getJSONObject("properties");
		assertTrue(response.has("arrangementActivity") && response.has("activities") && response.has("properties"));
		assertEquals("BusinessArrangementErrorResponse SystemArrangementErrorResponse ArrangementErrorResponse", errorModels(post));
	}

	@Test
	public void anActivityPutWithoutAFunctionSendsARequiredPayload() throws Exception {
		JSONObject put = spec("""
				{"url":"holdings/loans/{arrangementId}","method":"PUT","operationId":"updateLoan","resources":[
				 {"resourceType":"Activity","product":"PERSONAL.LOAN","activity":"LENDING-NEW-ARRANGEMENT"}]}""")
				.getJSONObject("paths").getJSONObject("/holdings/loans/{arrangementId}").getJSONObject("put");
		assertTrue(parameter(put, "payload").getBoolean("required"));
	}

	@Test
	public void anInsightQueryPathComesFromTheCreatorLoadedByName() throws Exception {
		JSONObject get = spec("""
				{"url":"/insight/customers/{customerId}/segments","method":"GET","operationId":"getSegments","resources":[
				 {"resourceType":"InsightQuery","key":"SEGMENTS","selections":[{"param":"period","required":"Y"}]}]}""")
				.getJSONObject("paths").getJSONObject("/insight/customers/{customerId}/segments").getJSONObject("get");
		assertEquals("path", parameter(get, "customerId").getString("in"));
		assertTrue(parameter(get, "period").getBoolean("required"));
		assertEquals("InsightQueryErrorResponse", get.getJSONObject("responses").getJSONObject("default").getString("description"));
	}
}
