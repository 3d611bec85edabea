package com.fendenor.irf.oa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A6: origination over the records of the T24 stand-in (definition LOAN.APPLICATION with the forms
 * PERSONAL.DETAILS and LOAN.DETAILS, both owned by AGENT), through the routes of
 * irf-spring/origination.xml.
 */
public class OriginationTest {

	private static final String APPLICATIONS = "/api/v1.0.0/origination/applications";
	private static final String NEW_APPLICATION = "{\"header\":{},\"body\":[{"
			+ "\"personalDetails\":{\"uniqueIdentifier\":\"P1\",\"customer\":{\"firstName\":\"Ann\",\"lastName\":\"Lee\"},"
			+ "\"address\":{\"lines\":[{\"street\":\"1 High St\"},{\"street\":\"Flat 2\"}],\"town\":\"Leeds\"}},"
			+ "\"loanDetails\":{\"uniqueIdentifier\":\"L1\",\"loan\":{\"amount\":\"5000\",\"term\":\"24\"}}}]}";

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	private static JSONObject send(int status, String method, String path, String body, String... headers) throws Exception {
		String[] all = new String[headers.length + 4];
		System.arraycopy(new String[] { "credentials", "INPUTTER/123456", "Content-Type", "application/json" }, 0, all, 0, 4);
		System.arraycopy(headers, 0, all, 4, headers.length);
		HttpResponse<String> response = WebApp.send(method, path, body, all);
		assertEquals(response.body(), status, response.statusCode());
		return new JSONObject(response.body());
	}

	/** The forms of a purpose API body: each element holds one. */
	private static JSONObject forms(JSONObject reply) {
		JSONObject forms = new JSONObject();
		JSONArray body = reply.getJSONArray("body");
		for (int i = 0; i < body.length(); i++) {
			for (String form : body.getJSONObject(i).keySet()) {
				forms.put(form, body.getJSONObject(i).getJSONObject(form));
			}
		}
		return forms;
	}

	private static String create() throws Exception {
		return send(200, "POST", APPLICATIONS, NEW_APPLICATION).getJSONObject("header").getString("id");
	}

	@Test
	public void anApplicationIsCreatedWithTwoFormsUpdatedSubmittedAndReadBack() throws Exception {
		JSONObject created = send(200, "POST", APPLICATIONS, NEW_APPLICATION);
		String id = created.getJSONObject("header").getString("id");
		JSONObject forms = forms(created);
		assertEquals("Ann", forms.getJSONObject("personalDetails").getJSONObject("customer").getString("firstName"));
		assertEquals("P1", forms.getJSONObject("personalDetails").getString("uniqueIdentifier"));
		assertEquals("Live", forms.getJSONObject("loanDetails").getJSONObject("loan").getString("transactionStatus"));

		JSONObject updated = forms(send(200, "PUT", APPLICATIONS + "/" + id, "{\"body\":[{"
				+ "\"personalDetails\":{\"uniqueIdentifier\":\"P1\",\"customer\":{\"firstName\":\"Anna\"},\"action\":\"submit\"},"
				+ "\"loanDetails\":{\"uniqueIdentifier\":\"L1\",\"action\":\"submit\"}}]}"));
		assertEquals("Anna", updated.getJSONObject("personalDetails").getJSONObject("customer").getString("firstName"));
		assertEquals("SUBMIT-FORM*AGENT", updated.getJSONObject("personalDetails").getString("action"));
		// a form submitted without an update keeps its submit result
		assertEquals("SUBMIT-FORM*AGENT", updated.getJSONObject("loanDetails").getString("action"));

		JSONObject read = forms(send(200, "GET", APPLICATIONS + "/" + id, null));
		JSONObject personal = read.getJSONObject("personalDetails");
		assertEquals("{\"firstName\":\"Anna\",\"lastName\":\"Lee\"}", personal.getJSONObject("customer").toString());
		assertEquals("Flat 2", personal.getJSONObject("address").getJSONArray("lines").getJSONObject(1).getString("street"));
		assertEquals("P1", personal.getString("uniqueIdentifier"));
		assertEquals("5000", read.getJSONObject("loanDetails").getJSONObject("loan").getString("amount"));
	}

	@Test
	public void anUnknownApplicationGetsReferenceNotFound() throws Exception {
		JSONObject reply = send(404, "GET", APPLICATIONS + "/NO.SUCH.APPLICATION", null);
		assertEquals("Reference not found", reply.getJSONObject("error").getJSONArray("errorDetails").getJSONObject(0).getString("message"));
	}

	@Test
	public void aRequestThatT24RefusesGetsItsErrorAsBusinessError() throws Exception {
		HttpResponse<String> response = WebApp.send("POST", APPLICATIONS, NEW_APPLICATION, "credentials", "INPUTTER/wrong");
		assertEquals(400, response.statusCode());
		JSONObject error = new JSONObject(response.body()).getJSONObject("error");
		assertEquals("BUSINESS", error.getString("type"));
		assertEquals("SECURITY VIOLATION", error.getJSONArray("errorDetails").getJSONObject(0).getString("message"));
	}

	private static List<String> formsFor(String role, String method) throws Exception {
		JSONArray body = send(200, "GET", "/api/v1.0.0/origination/definitions/LOAN.APPLICATION?role=" + role + "&method=" + method, null)
				.getJSONArray("body");
		List<String> forms = new ArrayList<>();
		for (int i = 0; i < body.length(); i++) {
			JSONObject form = body.getJSONObject(i).getJSONObject("form");
			forms.add(form.getString("key") + ":" + form.getString("title") + ":" + form.getJSONArray("formlets").length());
		}
		return forms;
	}

	@Test
	public void aDefinitionsMetadataListsItsFormsForARole() throws Exception {
		assertEquals(List.of("PERSONAL.DETAILS:Customer details:2", "LOAN.DETAILS:Loan terms:1"), formsFor("AGENT", "get"));
		JSONObject formlet = send(200, "GET", "/api/v1.0.0/origination/definitions/LOAN.APPLICATION?role=AGENT&method=get", null)
				.getJSONArray("body").getJSONObject(0).getJSONObject("form").getJSONArray("formlets").getJSONObject(1);
		assertEquals("ADDRESS", formlet.getString("key"));
		assertEquals("lines", formlet.getJSONArray("fields").getJSONObject(0).getString("groupBy"));
		assertEquals("[\"GB\",\"DE\",\"US\"]", formlet.getJSONArray("fields").getJSONObject(2).getJSONArray("allowedValues").toString());
	}

	@Test
	public void formsAreSelectedByOwnerAndDefaultRolePrivilege() throws Exception {
		// CUSTOMER: PERSONAL.DETAILS with INPUT, LOAN.DETAILS with SEE; UNDERWRITER: LOAN.DETAILS with INPUT
		assertEquals(List.of("LOAN.DETAILS:Loan terms:1"), formsFor("CUSTOMER", "get"));
		assertEquals(List.of("PERSONAL.DETAILS:Customer details:2"), formsFor("CUSTOMER", "put"));
		assertEquals(List.of("LOAN.DETAILS:Loan terms:1"), formsFor("UNDERWRITER", "post"));
		assertEquals(List.of(), formsFor("UNDERWRITER", "get"));

		JSONObject read = forms(send(200, "GET", "/api/v1.0.0/origination/customer/applications/" + create(), null));
		assertEquals("[\"loanDetails\"]", read.names().toString());
	}

	@Test
	public void theOtherOriginationActionsAnswerFromT24() throws Exception {
		JSONArray created = send(200, "POST", "/api/v1.0.0/origination/instances", "{\"header\":{\"originationDefinitionId\":\"LOAN.APPLICATION\","
				+ "\"role\":\"AGENT\"},\"body\":[{\"form\":\"PERSONAL.DETAILS\",\"formlet\":\"CUSTOMER\",\"key\":\"FIRST.NAME\",\"value\":\"Ann\"}]}")
				.getJSONArray("body");
		String id = created.getJSONObject(0).getJSONObject("header").getString("id");
		assertEquals("Ann", created.getJSONObject(1).getJSONObject("body").getString("firstName"));
		JSONObject instance = send(200, "GET", "/api/v1.0.0/origination/instances/" + id, null);
		assertEquals(id, instance.getJSONObject("header").getString("id"));

		JSONObject updated = send(200, "PUT", "/api/v1.0.0/origination/instances/" + id, "{\"header\":{\"originationId\":\"" + id
				+ "\",\"role\":\"AGENT\"},\"body\":[{\"form\":\"PERSONAL.DETAILS\",\"formlet\":\"CUSTOMER\",\"key\":\"BIRTH.DATE\",\"value\":\"1990-02-03\"}]}")
				.getJSONArray("body").getJSONObject(0);
		assertEquals(id + "-PERSONAL.DETAILS-AGENT-1-CUSTOMER", updated.getJSONObject("header").getString("id"));
		assertEquals("19900203", updated.getJSONObject("body").getString("birthDate"));
		assertEquals("Ann", updated.getJSONObject("body").getString("firstName"));

		assertTrue(send(200, "GET", "/api/v1.0.0/origination/needs/LOAN.APPLICATION", null).getJSONArray("body").isEmpty());
	}
}
