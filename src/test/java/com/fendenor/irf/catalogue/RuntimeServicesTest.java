/*
 * Checks the internal meta routes over HTTP on the shared embedded server, and drives two beans of
 * the running program directly: the enquiry template processor and the JSON multicast aggregator.
 * Mock tests first write their own files under deploy/mockFiles in the working directory, then
 * check both the replies and the file's text afterwards. Usage figures are recorded straight into
 * MetricsRecorder inside WebApp.call, with the web application's class loader as context loader.
 * Beans are driven with exchanges of the catalogue's internal context, built by one helper.
 */
package com.fendenor.irf.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;
import com.fendenor.irf.core.MetricItem;
import com.fendenor.irf.core.MetricsRecorder;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.impl.DefaultExchange;
import org.apache.camel.processor.aggregate.AggregationStrategy;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A7: the catalogue's meta routes, mock data, vetting lookup and usage figures over HTTP; the beans
 * generated routes use (enquiry template, multicast aggregation) as the program registers them.
 */
public class RuntimeServicesTest {

	private static final String META = "/api/v1.0.0/meta";

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	private static JSONObject json(HttpResponse<String> response) {
		return new JSONObject(response.body());
	}

	@Test
	public void theCatalogueListsInternalOrOtherServices() throws Exception {
		// The internal listing needs no target parameter and includes the catalogue's own service.
		String internal = WebApp.get(META + "/apis/internal").body();
		assertTrue(internal.contains("\"service\":\"meta-apis.internal.service.v1.0.0\""));
		assertTrue(internal.contains("{\"method\":\"GET\",\"uri\":\"/v1.0.0/meta/endpoints\"}"));
		JSONObject external = json(WebApp.get(META + "/apis"));
		assertTrue(external.getJSONObject("header").getInt("serviceCount") > 0);
		// A plain substring test over the whole reply: no internal service name may appear
		// anywhere in it.
		assertFalse(external.toString().contains("internal"));
	}

	@Test
	public void theEndpointListHoldsEveryRestEndpointOnce() throws Exception {
		JSONObject endpoints = json(WebApp.get(META + "/endpoints"));
		JSONArray body = endpoints.getJSONArray("body");
		// The header's count has to match the number of listed entries.
		assertEquals(body.length(), endpoints.getJSONObject("header").getInt("endPointCount"));
		assertTrue(body.toString().contains("{\"method\":\"POST\",\"uri\":\"/v1.0.0/meta/warmup\"}"));
		// a verb without uri is its rest path, the same endpoint as its servlet consumer
		assertTrue(body.toString().contains("{\"method\":\"GET\",\"uri\":\"/v1.0.0/consents\"}"));
		// No string value in the list may end with the text null.
		assertFalse(body.toString().contains("null\""));
	}

	@Test
	public void mockDataIsCreatedUpdatedReadAndDeleted() throws Exception {
		// Seeds the file with one entry, currency; Files.write replaces whatever a previous run
		// left, so each run starts from the same state.
		WebApp.write("deploy/mockFiles/mock-cards.json", "{\"currency\":{\"allowed_values\":\"USD,EUR\"}}");
		assertEquals(200, WebApp.send("POST", META + "/mocks/cards", "{\"body\":[{\"fieldName\":\"status\",\"allowed_values\":\"OPEN\"}]}").statusCode());
		// PUT on an existing entry merges the allowed values: EUR,GBP added to USD,EUR gives
		// USD,EUR,GBP, with EUR kept once.
		assertEquals(200, WebApp.send("PUT", META + "/mocks/cards", "{\"body\":[{\"fieldName\":\"currency\",\"allowed_values\":\"EUR,GBP\"}]}").statusCode());
		JSONObject currency = json(WebApp.get(META + "/mocks/cards/currency"));
		assertEquals("success", currency.getJSONObject("header").getString("status"));
		assertEquals("USD,EUR,GBP", currency.getJSONObject("body").getJSONObject("Fields").getString("allowed_values"));
		// ALL lists every entry, now currency and status.
		assertEquals(2, json(WebApp.get(META + "/mocks/cards/ALL")).getJSONObject("body").getJSONArray("Fields").length());
		assertEquals(200, WebApp.send("DELETE", META + "/mocks/cards/status", null).statusCode());
		// After status is deleted, the file holds currency alone, in the compact form compared
		// here.
		assertEquals("{\"currency\":{\"allowed_values\":\"USD,EUR,GBP\"}}",
				new String(Files.readAllBytes(Paths.get("deploy/mockFiles/mock-cards.json"))));
	}

	@Test
	public void mockDataOfAnUnknownFileOrEntryIsNotFoundAndAnEditMustFitTheEntries() throws Exception {
		// loans has one entry, term, so both an update of an unknown entry and a create of an
		// existing one can be tried.
		WebApp.write("deploy/mockFiles/mock-loans.json", "{\"term\":{\"allowed_values\":\"1Y\"}}");
		HttpResponse<String> file = WebApp.get(META + "/mocks/nothing/ALL");
		assertEquals(404, file.statusCode());
		// The message begins with the code MP-005 for a mock file that isn't there.
		assertTrue(json(file).getJSONObject("error").getString("message").startsWith("MP-005"));
		assertEquals(404, WebApp.get(META + "/mocks/loans/rate").statusCode());
		assertEquals(404, WebApp.send("DELETE", META + "/mocks/loans/rate", null).statusCode());
		HttpResponse<String> update = WebApp.send("PUT", META + "/mocks/loans", "{\"body\":[{\"fieldName\":\"rate\",\"allowed_values\":\"2\"}]}");
		// A PUT needs every entry to exist already; rate doesn't, so it gets 400.
		assertEquals(400, update.statusCode());
		HttpResponse<String> create = WebApp.send("POST", META + "/mocks/loans", "{\"body\":[{\"fieldName\":\"term\",\"allowed_values\":\"2Y\"}]}");
		// A POST needs new entries; term exists, so it also gets 400.
		assertEquals(400, create.statusCode());
		// Neither refused edit changed the file.
		assertEquals("{\"term\":{\"allowed_values\":\"1Y\"}}", new String(Files.readAllBytes(Paths.get("deploy/mockFiles/mock-loans.json"))));
	}

	@Test
	public void aVettingTableIsLookedUpInItsFile() throws Exception {
		HttpResponse<String> table = WebApp.get(META + "/vettingtables/CUSTOMER.STATUS");
		assertEquals(200, table.statusCode());
		// The table's values come back joined by commas under response.
		assertEquals("ACTIVE,INACTIVE,DECEASED", json(table).getString("response"));
		HttpResponse<String> unknown = WebApp.get(META + "/vettingtables/NO.TABLE");
		assertEquals(404, unknown.statusCode());
		// An unknown table gets 404 with a fixed error text.
		assertEquals("property not available.", json(unknown).getString("error"));
	}

	@Test
	public void usageFiguresSummariseTheRecordedRequestsOfAService() throws Exception {
		String service = "usage-test.service.v1.0.0";
		Date now = new Date();
		// Three requests are recorded under a service no route uses, with response times of 10, 30
		// and 5 and one shared timestamp.
		WebApp.call(() -> {
			MetricsRecorder.getInstance().record(new MetricItem(now, 10, "", "1", "this", "/x", service, "t24.enquiry"));
			MetricsRecorder.getInstance().record(new MetricItem(now, 30, "", "2", "this", "/x", service, "t24.version"));
			MetricsRecorder.getInstance().record(new MetricItem(now, 5, "", "3", "this", "/x", service, "ext.t24.provider"));
			return null;
		});

		JSONArray usage = json(WebApp.get(META + "/usage?serviceId=" + service)).getJSONArray("body");
		assertEquals(1, usage.length());
		assertEquals(service, usage.getJSONObject(0).getString("service"));
		assertEquals(1.0, usage.getJSONObject(0).getDouble("frequency"), 0);
		assertEquals(3, json(WebApp.get(META + "/usage/response?serviceId=" + service)).getJSONArray("body").length());
		JSONObject summary = json(WebApp.get(META + "/usage/summary?serviceId=" + service)).getJSONObject("body");
		// Grouped by the route-kind prefix: t24 holds the enquiry and the version, 10 and 30, so
		// its high is 30 and its average (10 + 30) / 2 = 20.
		assertEquals(3, summary.getJSONObject("all").getLong("count"));
		assertEquals(2, summary.getJSONObject("t24").getLong("count"));
		assertEquals(30, summary.getJSONObject("t24").getLong("highResponseTime"));
		assertEquals(20, summary.getJSONObject("t24").getLong("averageResponseTime"));
		// "ext." wins over "t24." in the same route
		assertEquals(1, summary.getJSONObject("ext").getLong("count"));
		// irf has no requests yet is still reported, with a count of 0.
		assertEquals(0, summary.getJSONObject("irf").getLong("count"));
	}

	@Test
	public void enquiryRowsFillACompactTemplate() throws Exception {
		// Taken from the running program and called without a route.
		Processor template = (Processor) WebApp.bean("t24EnquiryJSONTemplateProcessor");
		Exchange exchange = exchange();
		// templateMapping names the template resource; hid becomes the reply's header id.
		exchange.getIn().setHeader("templateMapping", "templates/customers.json");
		exchange.getIn().setHeader("hid", "H1");
		exchange.getIn().setBody(new JSONObject("{\"body\":[{\"NAME\":\"A\"},{\"NAME\":\"B\"}]}"));
		template.process(exchange);
		// similar ignores key order; each row's upper-case NAME becomes name.
		assertTrue(new JSONObject("{\"header\":{\"id\":\"H1\"},\"body\":[{\"name\":\"A\"},{\"name\":\"B\"}]}")
				.similar(new JSONObject(exchange.getOut().getBody().toString())));

		Exchange quoted = exchange();
		quoted.getIn().setHeader("templateMapping", "templates/customers.json");
		// A value with quotes must come back as the same string, so the template's output has to
		// stay valid JSON.
		quoted.getIn().setBody(new JSONObject().put("body", new JSONArray().put(new JSONObject().put("NAME", "ACME \"UK\" LTD"))));
		template.process(quoted);
		assertEquals("ACME \"UK\" LTD", new JSONObject(quoted.getOut().getBody().toString()).getJSONArray("body")
				.getJSONObject(0).getString("name"));

		Exchange withoutTemplate = exchange();
		// Without templateMapping the processor throws with a TEJTP-001 message; the catch
		// returns, so reaching the final throw means nothing was thrown.
		try {
			template.process(withoutTemplate);
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().startsWith("TEJTP-001"));
			return;
		}
		throw new AssertionError("no template header passed");
	}

	@Test
	public void multicastRepliesAreAggregatedUnlessOneFailed() throws Exception {
		AggregationStrategy aggregator = (AggregationStrategy) WebApp.bean("JSONAggregator");
		// The first call has no earlier exchange; the second adds its body after the first, as
		// response2 under data, and the result carries the later reply's 200.
		Exchange result = aggregator.aggregate(aggregator.aggregate(null, reply("{\"a\":1}", null)), reply("{\"b\":2}", "200"));
		assertEquals("200", result.getOut().getHeader(Exchange.HTTP_RESPONSE_CODE));
		assertTrue(new JSONObject("{\"data\":{\"response1\":{\"a\":1},\"response2\":{\"b\":2}}}")
				.similar(new JSONObject(result.getOut().getBody().toString())));

		// A reply with code 404 counts as failed: aggregating after it gives its code and body on
		// the in message, and the later reply's body is left out.
		Exchange refused = reply("{\"error\":\"no\"}", "404");
		Exchange passed = aggregator.aggregate(refused, reply("{\"b\":2}", null));
		assertEquals("404", passed.getIn().getHeader(Exchange.HTTP_RESPONSE_CODE));
		assertEquals("{\"error\":\"no\"}", passed.getIn().getBody().toString());
	}

	/**
	 * The body is a string and the code a header; null sets no code.
	 */
	private static Exchange reply(String body, String code) {
		Exchange exchange = exchange();
		exchange.getIn().setBody(body);
		exchange.getIn().setHeader(Exchange.HTTP_RESPONSE_CODE, code);
		return exchange;
	}

	/** An exchange of a route of the catalogue's (internal) context, as the program's aspects expect one. */
	private static Exchange exchange() {
		// The internal context is looked up as a bean by its service id.
		Exchange exchange = new DefaultExchange((CamelContext) WebApp.bean("meta-apis.internal.service.v1.0.0"));
		exchange.setFromRouteId("direct.catalogProcessor");
		return exchange;
	}
}
