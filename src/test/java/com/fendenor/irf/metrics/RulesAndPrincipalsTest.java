package com.fendenor.irf.metrics;

import static org.junit.Assert.assertEquals;

import com.fendenor.irf.WebApp;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A8.9 the deployed rules of the rules engine stand-in (stubs/rules), A8.11 the principals of the
 * remote IAM stand-in.
 */
public class RulesAndPrincipalsTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	@Test
	public void theDeployedRulesAreListed() throws Exception {
		HttpResponse<String> rules = WebApp.get("/api/v1.0.0/meta/rules");
		assertEquals(200, rules.statusCode());
		assertEquals("[{\"nameSpace\":\"payments\",\"modelName\":\"limit\",\"containerId\":\"payments-1.0.0\","
				+ "\"input\":{\"amount\":\"$.body.amount\"}}]", rules.body());
	}

	@Test
	public void theCallerIsAuthenticatedByTheRemoteIam() throws Exception {
		// alice:secret
		HttpResponse<String> principals = WebApp.get("/api/v1.0.0/meta/security/principals", "Authorization", "Basic YWxpY2U6c2VjcmV0");
		assertEquals(200, principals.statusCode());
		assertEquals("[alice]", principals.body());
	}
}
