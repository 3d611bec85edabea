package com.fendenor.irf.oa;

import static org.junit.Assert.assertEquals;

import com.fendenor.irf.WebApp;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A6: an evidence record (EV.EVIDENCE EV1001 of the T24 stand-in) read with its class instance,
 * through the route of irf-spring/origination.xml.
 */
public class EvidenceTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@Test
	public void anEvidenceIsReadWithItsClassInstances() throws Exception {
		HttpResponse<String> response = WebApp.get("/api/v1.0.0/party/evidences/EV1001", "Authorization", "Basic SU5QVVRURVI6MTIzNDU2");
		assertEquals(response.body(), 200, response.statusCode());
		JSONObject body = new JSONObject(response.body()).getJSONObject("body");
		assertEquals("100100", body.getString("customerId"));
		assertEquals("OA.APPLICATION", body.getJSONArray("linkedApplications").getJSONObject(0).getString("applicationType"));
		JSONObject passport = body.getJSONObject("passport");
		assertEquals("P1234567", passport.getString("documentNumber"));
		assertEquals("20230615", passport.getJSONArray("visas").getJSONObject(0).getJSONArray("entries").getJSONObject(1).getString("entryDate"));
		assertEquals("CA", passport.getJSONArray("visas").getJSONObject(1).getString("visaCountry"));
	}

	@Test
	public void anUnknownEvidenceIsNotFound() throws Exception {
		HttpResponse<String> response = WebApp.get("/api/v1.0.0/party/evidences/EV0", "Authorization", "Basic SU5QVVRURVI6MTIzNDU2");
		assertEquals(400, response.statusCode());
		assertEquals("TGVCP-007", new JSONObject(response.body()).getJSONObject("error").getJSONArray("errorDetails").getJSONObject(0).getString("code"));
	}

	@Test
	public void theBasicAuthenticationCredentialsReachT24() throws Exception {
		// INPUTTER:wrong: the class instance is read with these credentials, and T24 refuses them
		HttpResponse<String> response = WebApp.get("/api/v1.0.0/party/evidences/EV1001", "Authorization", "Basic SU5QVVRURVI6d3Jvbmc=");
		assertEquals(400, response.statusCode());
		assertEquals("TGVCP-010", new JSONObject(response.body()).getJSONObject("error").getJSONArray("errorDetails").getJSONObject(0).getString("code"));

		// a header too short to hold credentials is refused the same way
		HttpResponse<String> noCredentials = WebApp.get("/api/v1.0.0/party/evidences/EV1001", "Authorization", "Basic");
		assertEquals(noCredentials.body(), 400, noCredentials.statusCode());
		assertEquals("TGVCP-010", new JSONObject(noCredentials.body()).getJSONObject("error").getJSONArray("errorDetails").getJSONObject(0).getString("code"));
	}
}
