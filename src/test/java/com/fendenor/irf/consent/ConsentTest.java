/*
 * Drives the consent endpoints over HTTP against the one embedded web application that
 * WebApp.start shares across the test JVM. One test reads the stored consent back. The others post
 * to the view endpoint, where the consent check either passes the request through with its body
 * unchanged or answers 403 with an error code in the body. A read without its parties gives 400.
 */
package com.fendenor.irf.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A10 consent over the consent of config/irf-config/consent.properties: 100100 grants TPP7
 * VIEWACCOUNT on ACC1 from 2024-01-01 to 2099-12-31.
 */
public class ConsentTest {

	private static final String VIEW = "/api/v1.0.0/consents/accounts/view";

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	private static HttpResponse<String> view(String account, String... dates) throws Exception {
		// Headers go as name, value pairs; a missing date is sent as an empty header, so
		// view("ACC1") asks for no window.
		String[] headers = { "Content-Type", "application/json", "customerId", "100100", "tppId", "TPP7", "accountId", account,
				"fromDate", dates.length > 0 ? dates[0] : "", "toDate", dates.length > 1 ? dates[1] : "" };
		return WebApp.send("POST", VIEW, "{\"amount\":1}", headers);
	}

	@Test
	public void theConsentIsReadBackAndAllowsARequestInsideItsWindow() throws Exception {
		HttpResponse<String> read = WebApp.get("/api/v1.0.0/consents?grantedBy=100100&grantedTo=TPP7");
		assertEquals(200, read.statusCode());
		JSONObject consent = new JSONObject(read.body()).getJSONObject("body");
		assertEquals("TPP7", consent.getString("grantedToId"));
		assertEquals("ACC1", consent.getJSONArray("permissions").getJSONObject(0).getString("target"));

		// June 2024 lies inside the granted 2024-01-01 to 2099-12-31 window, so the body comes
		// back exactly as sent.
		HttpResponse<String> allowed = view("ACC1", "2024-06-01", "2024-06-30");
		assertEquals(200, allowed.statusCode());
		assertEquals("{\"amount\":1}", allowed.body());

		// a request without dates is allowed and given the granted window back
		HttpResponse<String> open = view("ACC1");
		assertEquals(200, open.statusCode());
		assertEquals("2024-01-01", open.headers().firstValue("fromDate").orElse(null));
		assertEquals("2099-12-31", open.headers().firstValue("toDate").orElse(null));
	}

	@Test
	public void readingAConsentWithoutItsPartiesIsABadRequest() throws Exception {
		assertEquals(400, WebApp.get("/api/v1.0.0/consents").statusCode());
	}

	@Test
	public void requestsOutsideTheWindowOrForAnotherTargetAreDenied() throws Exception {
		// The first window starts before 2024-01-01, the second ends after 2099-12-31, and the
		// third asks for ACC2, which the consent does not name.
		for (HttpResponse<String> denied : new HttpResponse[] { view("ACC1", "2023-06-01", "2024-06-30"),
				view("ACC1", "2024-06-01", "2100-01-31"), view("ACC2") }) {
			assertEquals(403, denied.statusCode());
			assertTrue(denied.body().contains("CEP-001,Insufficient consent"));
		}
	}

	@Test
	public void aDateInAnotherFormIsAnInvalidConfig() throws Exception {
		// The date is not yyyy-MM-dd, and the endpoint reports this as an invalid config rather
		// than as insufficient consent.
		HttpResponse<String> invalid = view("ACC1", "01/06/2024");
		assertEquals(403, invalid.statusCode());
		assertTrue(invalid.body().contains("CEP-002,Invalid config"));
	}
}
