/*
 * Points conf.ms.url.host at the port of the config service bean, reruns the auto initializer and
 * reads the loaded configuration through /meta/config. It then adds a LOW timeout to the file,
 * posts a reload and expects the new value. The file, the property and the static configuration
 * map are all restored in finally.
 */
package com.fendenor.irf.metrics;

import static org.junit.Assert.assertEquals;

import com.fendenor.irf.WebApp;
import com.fendenor.irf.core.config.microservice.ConfigMicroserviceAutoInitializer;
import com.fendenor.irf.core.config.microservice.ConfigMicroserviceReader;
import com.fendenor.irf.core.config.microservice.standin.ConfigServiceStandIn;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A8.10: the configuration of the config micro service stand-in (data in stubs/config-service)
 * loaded at start, reloaded on request and read back.
 */
public class ConfigTest {

	@Test
	public void theConfigurationIsLoadedReloadedAndReadBack() throws Exception {
		WebApp.start();
		// A copy of the static map, since init and reload replace entries that other tests read.
		Map<String, Object> before = new HashMap<>(ConfigMicroserviceReader.configMicroServMap);
		int port = ((ConfigServiceStandIn) WebApp.bean("configServiceStandIn")).getPort();
		System.setProperty("conf.ms.url.host", "http4://localhost:" + port + "?bridgeEndpoint=true");
		try {
			((ConfigMicroserviceAutoInitializer) WebApp.bean("configMicroserviceAutoInitializer")).init();
			JSONObject loaded = new JSONObject(WebApp.get("/api/v1.0.0/meta/config").body());
			assertEquals(5000, loaded.getJSONObject("apiTimeOut").getInt("STANDARD"));
			assertEquals("STANDARD", loaded.getJSONObject("slaMappings").getJSONObject("meta").getString("getUsageStatistics"));
			assertEquals(true, loaded.getJSONObject("system").getBoolean("isConfigMs"));

			WebApp.write("stubs/config-service/apiTimeOut.json", "{\"STANDARD\":5000,\"LOW\":2000}");
			HttpResponse<String> reload = WebApp.send("POST", "/api/v1.0.0/meta/config/reload", null);
			assertEquals(200, reload.statusCode());
			assertEquals("{\"message\":\"config reloaded successfully.\"}", reload.body());
			assertEquals(2000, new JSONObject(WebApp.get("/api/v1.0.0/meta/config").body()).getJSONObject("apiTimeOut").getInt("LOW"));
		} finally {
			// Puts back the file's content with only STANDARD.
			WebApp.write("stubs/config-service/apiTimeOut.json", "{\"STANDARD\":5000}\n");
			System.clearProperty("conf.ms.url.host");
			ConfigMicroserviceReader.configMicroServMap.clear();
			ConfigMicroserviceReader.configMicroServMap.putAll(before);
		}
	}
}
