/*
 * Shared string keys, messages and default timeouts used by the core classes. The timeout defaults
 * are in milliseconds, because IrisSchedulerProcessor passes them to future.get with
 * TimeUnit.MILLISECONDS.
 */
package com.fendenor.irf.core;

public class Constants {
    public static final String SYSTEM = "system";
    public static final String STATUS_SUCCESS = "{\"message\":\"config reloaded successfully.\"}";
    public static final String STATUS_FAIL = "{\"message\":\"internal server error.\"}";
    public static final String SLA_MAPPINGS = "slaMappings";
    public static final String IS_CONF_MS = "isConfigMs";
    public static final String SYSTEM_ENVIRONMENT = "system.environment";
    /**
     * Takes the SLA name (%s) and the timeout in milliseconds (%d, a Long). For example, "fast"
     * and 1000 give "Exceeded time limit of fast (1000 ms)".
     */
    public static final String EXCEEDED_TIME_LIMIT = "Exceeded time limit of %s (%d ms)";
    public static final String DEVELOPMENT = "DEVELOPMENT";
    public static final String PRODUCTION = "PRODUCTION";
    public static final Long DEFAULT_NON_AA_TIMEOUT = 1000L;
    public static final Long DEFAULT_AA_TIMEOUT = 5000L;
    public static final String SYSTEM_HAS_CONF_MS = "system.HAS_CONF_MS";
    public static final String ACTIVITY = "activity";

}
