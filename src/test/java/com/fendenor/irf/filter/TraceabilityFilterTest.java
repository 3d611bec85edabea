/*
 * Sends requests to the probe route with payload tracing or signature checking switched on in the
 * shared config bean, then checks the probe's answer, the one trace message put on the queue
 * irf.trace, and the 401 answer to an altered payload. Before each test a JMS consumer on the
 * in-VM broker drains messages already waiting, so the message read afterwards belongs to that
 * test. After each test both switches go off and the connection closes, because the config bean
 * lives on in the running application.
 */
package com.fendenor.irf.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;
import com.fendenor.irf.config.MessageIntegrityTraceabilityConfiguration;
import com.fendenor.security.java.Integrity;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A9.3: payload signature and traceability, turned on through the settings bean config of
 * irf-config/tracebility-info.properties (turned off after each test). The trace queue is read
 * back from the broker that the program started.
 */
public class TraceabilityFilterTest {

	private static final String BODY = "{\"customerId\":\"100100\"}";
	/** The user irf of config/jetty-realm.properties */
	private static final String USER = "Basic " + Base64.getEncoder().encodeToString("irf:irf".getBytes(StandardCharsets.UTF_8));

	private MessageIntegrityTraceabilityConfiguration config;
	private Connection connection;
	private MessageConsumer traceQueue;

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		Probe.start();
	}

	@Before
	public void readTraceQueue() throws Exception {
		config = (MessageIntegrityTraceabilityConfiguration) WebApp.bean("config");
		// With create=false the factory attaches to the broker the application already runs
		// instead of creating a new, empty one, so the consumer sees the queue the filter writes
		// to.
		connection = new ActiveMQConnectionFactory("vm://irf?create=false").createConnection();
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		traceQueue = session.createConsumer(session.createQueue("irf.trace"));
		// Each receive waits up to 100 ms, and the loop ends at the first wait that brings
		// nothing.
		while (traceQueue.receive(100) != null) {
			// left by an earlier run
		}
	}

	@After
	public void turnOff() throws Exception {
		config.setValidatePayloadSignature(false);
		config.setEnableIrisLevelTracing(false);
		connection.close();
	}

	@Test
	public void tracedRequestPutsOneMessageOnTheQueue() throws Exception {
		config.setEnableIrisLevelTracing(true);
		HttpResponse<String> answer = WebApp.send("POST", Probe.PATH, BODY, "Authorization", USER, "UUID", "caller-7");
		assertEquals(200, answer.statusCode());
		assertTrue(answer.body(), answer.body().endsWith("\nbody=" + BODY));

		TextMessage message = (TextMessage) traceQueue.receive(5000);
		// Only the prefix caller-7- is fixed, since the UUID on the message carries more after the
		// value sent in the header.
		assertTrue(message.getStringProperty("UUID"), message.getStringProperty("UUID").startsWith("caller-7-"));
		assertEquals("TPP-IRIS-REQUEST", message.getStringProperty("TraceType"));
		JSONObject trace = new JSONObject(message.getText());
		assertEquals("CATEG.USER.ID:irf", trace.getJSONArray("categories").getString(0));
		String content = new String(Base64.getDecoder().decode(trace.getJSONObject("message").getString("content")),
				StandardCharsets.UTF_8);
		// The trace holds the request body in Base64, so the expected text is encoded the same
		// way.
		assertTrue(content, content.contains("ORIGINAL.PAYLOAD :" + Base64.getEncoder().encodeToString(BODY.getBytes())));
		assertTrue(content, content.contains("UUID :caller-7-"));
		// Exactly one trace per request: no second message may follow within 500 ms.
		assertNull(traceQueue.receive(500));
	}

	@Test
	public void payloadMustCarryItsSignature() throws Exception {
		config.setValidatePayloadSignature(true);
		// The signature comes from the application's own integrity bean with the key id the config
		// names, so it is the one the filter checks against.
		String signature = ((Integrity) WebApp.bean("integrity")).sign(BODY, config.getPayloadKeyConfigId());

		HttpResponse<String> signed = WebApp.send("POST", Probe.PATH, BODY, "X-Payload-Signature", signature);
		assertEquals(200, signed.statusCode());
		assertTrue(signed.body(), signed.body().endsWith("\nbody=" + BODY));

		// Replacing each '1' with '2' turns customerId 100100 into 200200 while the old signature
		// is kept, so the check must fail with a JSON error.
		HttpResponse<String> altered = WebApp.send("POST", Probe.PATH, BODY.replace('1', '2'), "X-Payload-Signature", signature);
		assertEquals(401, altered.statusCode());
		assertEquals(401, new JSONObject(altered.body()).getInt("status"));
		assertEquals("Request payload signature failed", new JSONObject(altered.body()).getString("message"));
	}
}
