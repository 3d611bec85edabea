/*
 * Starts the web application and the probe route once per class, then checks the tenant the probe
 * reports for a request sent with a TenantId header and for one sent after it without.
 */
package com.fendenor.irf.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/** A9.2: the TenantId header sets the tenant of the request context, for that request only. */
public class RequestContextFilterTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		Probe.start();
	}

	@Test
	public void tenantHeaderSetsTheTenantOfThatRequestOnly() throws Exception {
		HttpResponse<String> withTenant = WebApp.get(Probe.PATH, "TenantId", "T1");
		assertEquals(200, withTenant.statusCode());
		assertTrue(withTenant.body(), withTenant.body().startsWith("tenant=T1\n"));

		// A later request without the header must not keep the tenant T1.
		assertTrue(WebApp.get(Probe.PATH).body().startsWith("tenant=null\n"));
	}
}
