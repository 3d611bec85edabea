/*
 * Posts JSON bodies with event.* headers to the subscriptions route and reads back the request
 * built from them. event.request.keys maps body field names to key names, so customerId=customer
 * turns the body's customerId into customer=value; in keyFieldsData. event.path.param gives
 * id=value;. Without event.type the body comes back unchanged.
 */
package com.fendenor.irf.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** A10 event-subscription request: built from the body and the event.* headers. */
public class EventSubscriptionTest {

	private static final String SUBSCRIPTIONS = "/api/v1.0.0/events/subscriptions";
	private static final String JSON = "application/json; charset=UTF-8";

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@Test
	public void theRequestIsBuiltFromTheBodyAndHeaders() throws Exception {
		// The account id sits inside an array of objects and is a number, yet it still comes out
		// as account=42. The non-ASCII name checks that the UTF-8 body survives the round trip.
		HttpResponse<String> sent = WebApp.send("POST", SUBSCRIPTIONS,
				"{\"customerId\":\"Zoë\",\"accounts\":[{\"accountId\":42}]}", "Content-Type", JSON,
				"event.id", "EV.ACCOUNT.CREATED", "event.type", "ACCOUNT", "event.request.keys",
				"customerId=customer;accountId=account", "event.callbackUrl", "http://localhost/cb");
		assertEquals(200, sent.statusCode());
		JSONObject request = new JSONObject(sent.body());
		assertEquals("EV.ACCOUNT.CREATED", request.getString("eventId"));
		assertEquals("ACCOUNT", request.getString("eventType"));
		assertEquals("http://localhost/cb", request.getString("callbackUrl"));
		// contains, not equals, so the order of the two pairs is not fixed.
		assertTrue(request.getString("keyFieldsData").contains("customer=Zoë;"));
		assertTrue(request.getString("keyFieldsData").contains("account=42;"));

		HttpResponse<String> byPath = WebApp.send("POST", SUBSCRIPTIONS, "{}", "Content-Type", JSON, "event.id", "EV.X",
				"event.type", "ACCOUNT", "event.path.param", "77");
		// With an empty body, the path parameter alone makes the key.
		assertEquals("id=77;", new JSONObject(byPath.body()).getString("keyFieldsData"));
	}

	@Test
	public void theDefaultKeyIsTakenPastPlainArrayValuesAndAnEmptyBodyGivesNoKeys() throws Exception {
		HttpResponse<String> tagged = WebApp.send("POST", SUBSCRIPTIONS, "{\"id\":\"1\",\"tags\":[\"a\",\"b\"]}",
				"Content-Type", JSON, "event.id", "EV.X", "event.type", "ACCOUNT");
		assertEquals(200, tagged.statusCode());
		// Without event.request.keys the key is id, and the array of plain strings before it is
		// passed over.
		assertEquals("id=1;", new JSONObject(tagged.body()).getString("keyFieldsData"));

		HttpResponse<String> empty = WebApp.send("POST", SUBSCRIPTIONS, "", "Content-Type", JSON, "event.id", "EV.X",
				"event.type", "ACCOUNT");
		assertEquals(200, empty.statusCode());
		// An empty body still answers 200, with empty key data.
		assertEquals("", new JSONObject(empty.body()).getString("keyFieldsData"));
	}

	@Test
	public void withoutTheEventTypeTheRequestIsLeftAsItCame() throws Exception {
		HttpResponse<String> sent = WebApp.send("POST", SUBSCRIPTIONS, "{\"id\":\"1\"}", "Content-Type", JSON,
				"event.id", "EV.ACCOUNT.CREATED");
		assertEquals(200, sent.statusCode());
		// The body is returned exactly as sent.
		assertEquals("{\"id\":\"1\"}", sent.body());
	}
}
