/*
 * Builds a separate Camel context with two servlet routes, each running a small processor inside
 * an AspectJ proxy whose aspect is a bean taken from the running web app, and checks the HTTP
 * status each aspect sets. The time-limit test lowers apiTimeOut on the shared property reader and
 * restores it in finally. The authorisation test needs no route of its own and uses /meta/rules
 * with two role headers. The rules test feeds rule metadata through an exchange property.
 */
package com.fendenor.irf.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;
import com.fendenor.irf.config.IPropertyReader;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

/**
 * A8.6-A8.8, the aspects of irf-spring/aspects.xml around processor calls: the time limit (408),
 * the authorisation (403 for the role that the policy data denies) and the business rules (422).
 * Routes of the tests on the program's Camel servlet call processors of the tests wrapped in the
 * program's aspect beans.
 */
public class AspectsTest {

	/**
	 * One rule, limit, whose amount input is read from the request by the JSON path $.body.amount.
	 * It is Base64-encoded into ruleMetadata, and the tests expect 5000 to fail and 5 to pass.
	 */
	private static final String RULES = "[{\"nameSpace\":\"payments\",\"modelName\":\"limit\",\"containerId\":\"payments-1.0.0\","
			+ "\"input\":{\"amount\":\"$.body.amount\"}}]";
	/**
	 * Shared by all tests and created once; the null check in start keeps its routes from being
	 * added twice.
	 */
	private static CamelContext camel;

	/** Answers after half a second. */
	public static class SlowProcessor implements Processor {
		@Override
		public void process(Exchange exchange) throws Exception {
			// Sleeps for the sleep header in milliseconds, 500 by default, so a call with sleep 0
			// answers at once.
			Thread.sleep(Long.parseLong(exchange.getIn().getHeader("sleep", "500", String.class)));
			exchange.getMessage().setBody("done");
		}
	}

	/** Answers with the body it is given. */
	public static class EchoProcessor implements Processor {
		@Override
		public void process(Exchange exchange) {
			exchange.getMessage().setBody(exchange.getIn().getBody(String.class));
		}
	}

	/**
	 * The route receives the proxy, so the aspect's advice runs around process calls made through
	 * it.
	 */
	private static Processor wrapped(Processor processor, String aspectBean) {
		AspectJProxyFactory factory = new AspectJProxyFactory(processor);
		factory.addAspect(WebApp.bean(aspectBean));
		return factory.getProxy();
	}

	@BeforeClass
	public static synchronized void start() throws Exception {
		// The web app is started on every call, but the context below only on the first.
		WebApp.start();
		if (camel != null) {
			return;
		}
		camel = new DefaultCamelContext();
		camel.addRoutes(new RouteBuilder() {
			@Override
			public void configure() {
				from("servlet:/a8/slow").routeId("a8.slow").process(wrapped(new SlowProcessor(), "irisSchedulerProcessor"));
				from("servlet:/a8/payments").routeId("a8.payments").convertBodyTo(String.class)
						.setProperty("ruleMetadata", constant(Base64.getEncoder().encodeToString(RULES.getBytes(StandardCharsets.UTF_8))))
						.process(wrapped(new EchoProcessor(), "rulesEngineProcessInterceptor"));
			}
		});
		camel.start();
	}

	@Test
	public void aProcessorOverTheTimeLimitGets408() throws Exception {
		IPropertyReader settings = (IPropertyReader) WebApp.bean("metricsPropertyReader");
		String limit = settings.getProperty("apiTimeOut");
		// Set on the Properties object itself so the aspect sees 200 ms; the old value is put back
		// in finally.
		settings.getProperties().setProperty("apiTimeOut", "200");
		try {
			HttpResponse<String> slow = WebApp.get("/api/a8/slow");
			assertEquals(408, slow.statusCode());
			assertTrue(slow.body(), slow.body().contains("Exceeded time limit of  (200 ms)"));
			// With sleep 0 the same wrapped route answers, so only slow calls exceed the limit.
			assertEquals("done", WebApp.get("/api/a8/slow", "sleep", "0").body());
		} finally {
			settings.getProperties().setProperty("apiTimeOut", limit);
		}
	}

	@Test
	public void aRoleThePoliciesDenyGets403() throws Exception {
		HttpResponse<String> denied = WebApp.get("/api/v1.0.0/meta/rules", "roleId", "GUEST", "sub", "eve");
		assertEquals(403, denied.statusCode());
		assertTrue(denied.body().contains("Authorization denied to access the Api"));
		// The same subject passes as TELLER, so the denial depends on the role.
		assertEquals(200, WebApp.get("/api/v1.0.0/meta/rules", "roleId", "TELLER", "sub", "eve").statusCode());
	}

	@Test
	public void aFailingRuleGets422() throws Exception {
		HttpResponse<String> failed = WebApp.send("POST", "/api/a8/payments", "{\"body\":{\"amount\":5000}}", "invokeRuleEngine", "true");
		assertEquals(422, failed.statusCode());
		assertTrue(failed.body(), failed.body().contains("Business Rule limit is failed"));

		HttpResponse<String> passed = WebApp.send("POST", "/api/a8/payments", "{\"body\":{\"amount\":5}}", "invokeRuleEngine", "true");
		assertEquals(200, passed.statusCode());
		assertEquals("{\"body\":{\"amount\":5}}", passed.body());
	}
}
