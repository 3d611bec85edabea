/*
 * Fixed test settings: a provider base address and a relative temporary path.
 */
package com.fendenor.irf.testhelper;

public class TestConfigProvider {
	public static final String PROVIDER_URL = "http://localhost:8080/api/";

	public static final String TEMP_PATH = "../../tmp/";
}
