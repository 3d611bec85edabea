/*
 * Tests the API directory and request validation. Four specs are written under deploy/api-docs
 * before the app starts, so the directory finds them on its first request. The listing, filtering
 * and single-spec reads go over HTTP. Validation calls the specValidator bean directly with
 * request maps built by request(), and codes() turns the returned errors into a bracketed list of
 * codes to compare.
 */
package com.fendenor.irf.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;
import com.fendenor.irf.api.validator.SpecValidator;
import com.fendenor.irf.api.validator.SpecValidatorErrorMessage;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A1: the API directory over the spec folder of the settings (deploy/api-docs), and
 * request-vs-spec validation through the bean specValidator.
 */
public class ApiDirectoryTest {

	/**
	 * The listing route; a spec name appended to it reads that one spec.
	 */
	private static final String LIST = "/api/v1.0.0/meta/apidocs";

	@BeforeClass
	public static void specsAndStart() throws Exception {
		// Swagger 2 spec with two GETs. getCustomer needs a number query parameter, amount.
		// getCustomerVisits needs a date query parameter, since.
		WebApp.write("deploy/api-docs/customers-customer-v1.0.0-swagger.json", "{\"swagger\":\"2.0\","
				+ "\"info\":{\"title\":\"Customer API\",\"version\":\"1.0.0\"},\"basePath\":\"/api/v1.0.0/party\","
				+ "\"paths\":{\"/customers/{customerId}\":{\"get\":{\"operationId\":\"getCustomer\",\"parameters\":["
				+ "{\"name\":\"customerId\",\"in\":\"path\",\"required\":true,\"type\":\"string\"},"
				+ "{\"name\":\"amount\",\"in\":\"query\",\"required\":true,\"type\":\"number\"}],"
				+ "\"responses\":{\"200\":{\"description\":\"ok\"}}}},"
				+ "\"/customers/{customerId}/visits\":{\"get\":{\"operationId\":\"getCustomerVisits\",\"parameters\":["
				+ "{\"name\":\"customerId\",\"in\":\"path\",\"required\":true,\"type\":\"string\"},"
				+ "{\"name\":\"since\",\"in\":\"query\",\"required\":true,\"type\":\"string\",\"format\":\"date\"}],"
				+ "\"responses\":{\"200\":{\"description\":\"ok\"}}}}}}");
		// Written in a subfolder, yet listed by its file name, so the directory looks below the
		// folder's top level.
		WebApp.write("deploy/api-docs/holdings/accounts-account-v1.0.0-swagger.json", "{\"swagger\":\"2.0\","
				+ "\"info\":{\"title\":\"Account API\",\"version\":\"1.0.0\"},\"tags\":[{\"name\":\"Accounts\"}],\"paths\":{}}");
		// Has the same tag as the account spec, but its name holds -service-, and it is left out
		// of both the listing and tag search.
		WebApp.write("deploy/api-docs/accounts-internal-service-v1.0.0-swagger.json", "{\"swagger\":\"2.0\","
				+ "\"info\":{\"title\":\"Internal\",\"version\":\"1.0.0\"},\"tags\":[{\"name\":\"Accounts\"}],\"paths\":{}}");
		// OpenAPI 3 spec whose amount parameter reaches its number type only through a $ref to
		// components.
		WebApp.write("deploy/api-docs/loans-loan-v1.0.0-swagger.json", "{\"openapi\":\"3.0.1\","
				+ "\"info\":{\"title\":\"Loan API\",\"version\":\"1.0.0\"},\"paths\":{\"/loans/{loanId}\":{\"get\":"
				+ "{\"operationId\":\"getLoan\",\"parameters\":[{\"name\":\"amount\",\"in\":\"query\",\"required\":true,"
				+ "\"schema\":{\"$ref\":\"#/components/schemas/Amount\"}}],\"responses\":{\"200\":{\"description\":\"ok\"}}}}},"
				+ "\"components\":{\"schemas\":{\"Amount\":{\"type\":\"number\"}}}}");
		// Started only after the specs are written.
		WebApp.start();
	}

	@Test
	public void listsEachExternalSpecOfTheFolder() throws Exception {
		HttpResponse<String> all = WebApp.get(LIST);
		assertEquals(200, all.statusCode());
		// Each entry carries an absolute localhost url; the port is not fixed here.
		assertTrue(all.body().contains("\"url\":\"http://localhost:"));
		assertTrue(all.body().contains(LIST + "/customers-customer-v1.0.0\""));
		assertTrue(all.body().contains("\"name\":\"accounts-account-v1.0.0\""));
		assertFalse(all.body().contains("accounts-internal-service"));

		// resource=acc keeps the names that start with acc.
		JSONArray some = new JSONObject(WebApp.get(LIST + "?resource=acc").body()).getJSONArray("body");
		for (int i = 0; i < some.length(); i++) {
			assertTrue(some.getJSONObject(i).getString("name").startsWith("acc"));
		}
		assertTrue(some.toString().contains("\"title\":\"Account API\""));

		// The lower-case tag accounts finds the spec tagged Accounts.
		String tagged = WebApp.get(LIST + "?tag=accounts").body();
		assertTrue(tagged.contains("\"name\":\"accounts-account-v1.0.0\""));
		assertFalse(tagged.contains("accounts-internal-service"));
	}

	@Test
	public void readsOneSpec() throws Exception {
		HttpResponse<String> spec = WebApp.get(LIST + "/customers-customer-v1.0.0");
		assertEquals(200, spec.statusCode());
		assertEquals("Customer API", new JSONObject(spec.body()).getJSONObject("info").getString("title"));
	}

	@Test
	public void unknownOrIllFormedNamesGetTheirErrors() throws Exception {
		HttpResponse<String> unknown = WebApp.get(LIST + "/nothing-v1.0.0");
		assertEquals(404, unknown.statusCode());
		// The missing spec's message names it with .json added.
		assertTrue(unknown.body().contains("Could not locate the Spec : nothing-v1.0.0.json"));

		HttpResponse<String> illFormed = WebApp.get(LIST + "/customers..customer");
		// Two dots in a row make the name invalid, which gives 400, not 404.
		assertEquals(400, illFormed.statusCode());
		assertTrue(illFormed.body().contains("Invalid service name"));

		// A filter that matches nothing answers 404, not an empty list.
		assertEquals(404, WebApp.get(LIST + "?resource=zzz").statusCode());
	}

	@Test
	public void validatesARequestAgainstItsSpec() throws Exception {
		assertEquals("[]", codes(request("getCustomer", "/api/v1.0.0/party/customers/100", "100", "12.5"),
				"customers-customer-v1.0.0"));
		// a path value is taken as it is, a dollar sign included
		assertEquals("[]", codes(request("getCustomer", "/api/v1.0.0/party/customers/A$1", "A$1", "12.5"),
				"customers-customer-v1.0.0"));
	}

	@Test
	public void aDateParameterMustBeADayOfTheCalendar() throws Exception {
		// A leap day passes, while a day past the end of February gives 20009.
		assertEquals("[]", codes(visitsSince("2024-02-29"), "customers-customer-v1.0.0"));
		assertEquals("[20009]", codes(visitsSince("2024-02-30"), "customers-customer-v1.0.0"));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> visitsSince(String since) {
		// Built with customerId and no amount, with since added afterwards, so the query map holds
		// only since.
		Map<String, Object> visits = request("getCustomerVisits", "/api/v1.0.0/party/customers/100/visits", "100", null);
		((Map<String, String>) visits.get("requestQueryParam")).put("since", since);
		return visits;
	}

	@Test
	public void reportsMissingAndMistypedParameters() throws Exception {
		Map<String, Object> noCustomerId = request("getCustomer", "/api/v1.0.0/party/customers/100", null, "1");
		assertEquals("[20005]", codes(noCustomerId, "customers-customer-v1.0.0"));
		// A non-numeric amount gives 20008.
		assertEquals("[20008]", codes(request("getCustomer", "/api/v1.0.0/party/customers/100", "100", "ten"),
				"customers-customer-v1.0.0"));
		// The urlPath says 200 while the path map says 100, which gives 20006.
		assertEquals("[20006]", codes(request("getCustomer", "/api/v1.0.0/party/customers/200", "100", "1"),
				"customers-customer-v1.0.0"));
		// A spec name that does not exist gives 20000.
		assertEquals("[20000]", codes(request("getNothing", "/x", "1", "1"), "nothing-v1.0.0"));
	}

	@Test
	public void validatesAgainstAnOpenApi3Spec() throws Exception {
		// request() fills only customerId as a path value, so loanId is put in afterwards.
		Map<String, Object> loan = request("getLoan", "/api/v1.0.0/loans/L1", null, "12.5");
		((Map<String, String>) loan.get("requestPathParam")).put("loanId", "L1");
		assertEquals("[]", codes(loan, "loans-loan-v1.0.0"));
		// an operation id is looked up in the spec asked for, whichever spec was read before
		assertEquals("[20002]", codes(loan, "customers-customer-v1.0.0"));
		// A missing required query parameter in the OpenAPI 3 spec gives 20003.
		assertEquals("[20003]", codes(request("getLoan", "/api/v1.0.0/loans/L1", null, null), "loans-loan-v1.0.0"));
		assertEquals("[20008]", codes(request("getLoan", "/api/v1.0.0/loans/L1", null, "ten"), "loans-loan-v1.0.0"));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> request(String operationId, String urlPath, String customerId, String amount) {
		// Fresh maps on each call, so a test can change one request without touching another.
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("operationId", operationId);
		request.put("urlPath", urlPath);
		Map<String, String> path = new HashMap<String, String>();
		Map<String, String> query = new HashMap<String, String>();
		if (customerId != null) {
			path.put("customerId", customerId);
		}
		if (amount != null) {
			query.put("amount", amount);
		}
		request.put("requestPathParam", path);
		request.put("requestQueryParam", query);
		// The header map is always present, even though it is empty.
		request.put("requestHeaderParam", new HashMap<String, String>());
		return request;
	}

	private static String codes(Map<String, Object> request, String specId) throws Exception {
		// Taken from the running app's context, so it reads the specs written above.
		SpecValidator validator = (SpecValidator) WebApp.bean("specValidator");
		List<SpecValidatorErrorMessage> errors = validator.validateRequest(request, specId);
		StringBuilder codes = new StringBuilder("[");
		for (SpecValidatorErrorMessage error : errors) {
			// A comma goes only after the first code, because length 1 means only "[" so far:
			// codes 1 and 2 give "[1,2]".
			codes.append(codes.length() > 1 ? "," : "").append(error.getCode());
		}
		return codes.append("]").toString();
	}
}
