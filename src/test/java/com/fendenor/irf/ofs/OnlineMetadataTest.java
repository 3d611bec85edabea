/*
 * Starts the web application once, then checks online metadata end to end. Screen and query
 * metadata are read over the HTTP API, including the error for an unknown record. Activity
 * metadata is built through a RecordHelper, which one test subclasses to drop a single field.
 * Basic credentials are fed through the security filter into the internal screen route.
 */
package com.fendenor.irf.ofs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;
import com.fendenor.irf.config.IPropertyReader;
import com.fendenor.irf.model.ModelFactory;
import com.fendenor.irf.ofs.aa.model.ProductGroupActivityResult;
import com.fendenor.irf.ofs.aa.util.RecordHelper;
import com.fendenor.irf.ofs.screen.OFSSecurityContext;
import com.fendenor.irf.util.camel.CamelResponseHelper;
import com.fendenor.irf.util.security.ISecurityFilter;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Message;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultMessage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A3: online metadata (the default mode) from the VERSION, ENQUIRY and AA records of the T24
 * stand-in (stubs/t24-records), through the metadata routes of irf-spring/t24.xml.
 */
public class OnlineMetadataTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@Test
	public void theMetadataApiAnswersForAVersionAndAnEnquiry() throws Exception {
		HttpResponse<String> screen = WebApp.get("/api/v1.0.0/meta/screens/ACCOUNT,API.INPUT.1.0.0/fields");
		assertEquals(200, screen.statusCode());
		JSONObject fields = new JSONObject(screen.body()).getJSONObject("body");
		// Index 1 is the second field of the screen, while the defaults are checked at their first
		// entry.
		assertEquals("Currency", fields.getJSONArray("fields").getJSONObject(1).getString("label"));
		assertEquals("ISO currency code", fields.getJSONArray("fields").getJSONObject(1).getString("explanation"));
		assertEquals("EUR", fields.getJSONArray("defaults").getJSONObject(0).getString("defaultValue"));

		HttpResponse<String> query = WebApp.get("/api/v1.0.0/meta/queries/AC.API.ACCOUNT.LIST.1.0.0/selections");
		assertEquals(200, query.statusCode());
		JSONObject enquiry = new JSONObject(query.body()).getJSONObject("body");
		assertEquals("CUSTOMER", enquiry.getJSONArray("selections").getJSONObject(0).getString("selectionField"));
		// The third column of the enquiry, whose second operation is expected to name
		// ACCOUNT.TITLE.2.
		JSONArray operations = enquiry.getJSONArray("columns").getJSONObject(2).getJSONArray("operations");
		assertEquals("ACCOUNT.TITLE.2", operations.getJSONObject(1).getString("operation"));

		// This is an exact text match, so it depends on the key order and the absence of
		// whitespace in the serialised list.
		assertTrue(WebApp.get("/api/v1.0.0/meta/queries").body()
				.contains("{\"queryId\":\"AC.API.ACCOUNT.LIST.1.0.0\",\"displayName\":\"Accounts of a customer\"}"));
	}

	@Test
	public void anUnknownRecordGetsTheBusinessError() throws Exception {
		HttpResponse<String> missing = WebApp.get("/api/v1.0.0/meta/screens/CUSTOMER,NONE/fields");
		// An unknown record id comes back as HTTP 400, with the host's message carried in the
		// first error detail.
		assertEquals(400, missing.statusCode());
		JSONObject json = new JSONObject(missing.body());
		assertEquals("failed", json.getJSONObject("header").getString("status"));
		assertEquals("RECORD MISSING", json.getJSONObject("error").getJSONArray("errorDetails").getJSONObject(0).getString("message"));
	}

	@Test
	public void aHostMessageEndingInItsCodeIsSplitIntoMessageAndCode() throws Exception {
		// A trailing parenthesised code is split off the text: "Account not found(E-12)" gives
		// message "Account not found" and code "E-12".
		JSONObject error = CamelResponseHelper.createEnquiryErrorObject("TGVCP-010", "Account not found(E-12)", null, "BUSINESS")
				.getJSONObject("error");
		assertEquals("Account not found", error.getString("message"));
		assertEquals("E-12", error.getString("code"));
	}

	@Test
	public void activityIntrospectionListsTheInputPropertiesOfAProductWithTheirScreens() throws Exception {
		Map<String, String> expected = new LinkedHashMap<>();
		expected.put("CUSTOMER Customer", "CUSTOMER");
		expected.put("ACCOUNT Account", "ACCOUNT.TITLE.1");
		expected.put("COMMITMENT Commitment", "AMOUNT");
		expected.put("PRINCIPALINT Principal Interest", "FIXED.RATE");
		// Map equality ignores entry order, so this checks which properties appear and their first
		// screen fields, not the order of the results.
		assertEquals(expected, inputProperties(new RecordHelper("GB0010001")));
	}

	@Test
	public void aPropertyClassWithoutItsUserInputFlagIsNoInput() throws Exception {
		// the activity class as read, less the USER.INPUT of its property class ACCOUNT
		RecordHelper withoutFlag = new RecordHelper("GB0010001") {
			@Override
			public Map<String, String> readRecord(String table, String key) {
				Map<String, String> record = super.readRecord(table, key);
				if (table.equals("AA.ACTIVITY.CLASS")) {
					// Only the AA.ACTIVITY.CLASS record loses its second USER.INPUT value. Its
					// property class ACCOUNT then drops out of the results, while the others are
					// unchanged.
					record.remove("USER.INPUT:2:1");
				}
				return record;
			}
		};
		Map<String, String> expected = new LinkedHashMap<>();
		expected.put("CUSTOMER Customer", "CUSTOMER");
		expected.put("COMMITMENT Commitment", "AMOUNT");
		expected.put("PRINCIPALINT Principal Interest", "FIXED.RATE");
		assertEquals(expected, inputProperties(withoutFlag));
	}

	/** The input properties of PERSONAL.LOAN's LENDING-NEW-ARRANGEMENT with the first field of their screens. */
	private static Map<String, String> inputProperties(RecordHelper recordHelper) throws Exception {
		List<ProductGroupActivityResult> results = WebApp.call(() -> ModelFactory.getInstance()
				.getActivityMetaData("PERSONAL.LOAN", "LENDING-NEW-ARRANGEMENT", recordHelper, "default", null));
		Map<String, String> screens = new LinkedHashMap<>();
		for (ProductGroupActivityResult result : results) {
			// The key joins property id and display name with a space, and the value is the first
			// field of that property's screen.
			screens.put(result.getPropertyId() + " " + result.getDisplayName(), result.getScreen().getFields().get(0).getField());
		}
		return screens;
	}

	@Test
	public void basicAuthenticationCredentialsReachT24() throws Exception {
		// The right password gives a successful screen reply, while a wrong one must give the
		// SECURITY VIOLATION message.
		assertTrue(screenAs("INPUTTER:123456").contains("\"status\":\"success\""));
		String refused = screenAs("INPUTTER:wrong");
		// Passing the reply as the assertion message shows the full reply text if the check fails.
		assertTrue(refused, refused.contains("\"message\":\"SECURITY VIOLATION\""));
	}

	/**
	 * A Basic-authenticated request's credentials, as the processors that call T24 take them
	 * (security filter t24BasicAuthenticationCheck) and hand them on to the metadata routes.
	 */
	private static String screenAs(String user) throws Exception {
		Message request = new DefaultMessage(new DefaultCamelContext());
		// The header is "Basic " followed by the Base64 of the UTF-8 "user:password" text.
		request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		OFSSecurityContext securityContext = OFSSecurityContext.createSecurityContext(request,
				((IPropertyReader) WebApp.bean("t24ConnectionProperties")).getProperties(),
				(ISecurityFilter) WebApp.bean("t24BasicAuthenticationCheck"), false);
		Map<String, Object> headers = new HashMap<>();
		headers.put("screenId", "CUSTOMER,API.INPUT.1.0.0");
		// The credentials taken from the header by the security filter are handed to the route as
		// a header, beside the screen to read.
		headers.put("credentials", securityContext.getCredentials());
		CamelContext metadata = (CamelContext) WebApp.bean("internal-model.service.v1.0.0");
		// The route's reply body is returned as text so callers can search it.
		return WebApp.call(() -> metadata.createProducerTemplate().requestBodyAndHeaders("direct:internalGetScreen", "", headers).toString());
	}
}
