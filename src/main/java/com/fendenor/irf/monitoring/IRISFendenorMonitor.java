/*
 * Records API metrics and audit entries for monitoring. A one-time, process-wide setup in the
 * constructor binds a meter registry and an audit logger held in static fields, and every later
 * instance reuses them. The counter, timer and audit methods do nothing, or return null, while
 * those statics are still null, so calls are harmless when monitoring is off. Error and SLA
 * logging take an operation id from the Camel exchange, build a list of key/value tags and pass it
 * to logMetricAudit, which writes one audit entry only if every tag is usable.
 */
package com.fendenor.irf.monitoring;

import com.fendenor.irf.logging.IrisFendenorLogImpl;
import com.fendenor.logger.Logger;
import com.fendenor.logger.audit.Audit;
import com.fendenor.meter.TemnMeter;
import com.fendenor.meter.TemnMeterRegistry;
import com.fendenor.meter.TemnTimer;
import com.fendenor.meter.helpers.Tag;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.camel.Exchange;

public class IRISFendenorMonitor {

	/**
	 * Static, so all instances share one registry; it stays null until the constructor's setup
	 * succeeds.
	 */
	private static TemnMeter registry = null;
	private static Audit loggerAudit = null;
	/**
	 * Set only after a successful setup; when the properties resource is missing, each new
	 * instance tries the setup again.
	 */
	private static boolean isInitialized = false;
	
	private final String MODULE_NAME = "UTIL";
	/**
	 * Per-instance prefix; the constructor appends the war name to it.
	 */
	private String INSTANCE_NAME = "IRIS_";
	/**
	 * Static copy of the name built during setup, so later instances, whose own prefix stays
	 * unextended, still report it from getInstanceName.
	 */
	private static String initializedInstanceName = null;
	private static final String PROPERTIES_NAME = "log4j2.properties";
	private static final String IRIS_MONITORING = "iris.monitoring.enabled";
	
	public IRISFendenorMonitor() { 
		if (!isInitialized && isMonitoringEnabled()) {
			ClassLoader classLoader = getClass().getClassLoader();
			URL resource = classLoader.getResource(PROPERTIES_NAME);
			String warFileName = new IrisFendenorLogImpl().getWarName(resource);
			INSTANCE_NAME = INSTANCE_NAME + warFileName;
			// Without the log4j2.properties resource, both statics stay null and isInitialized
			// stays false.
			if (resource != null) {
				registry = TemnMeterRegistry.init(INSTANCE_NAME);
				loggerAudit = Logger.forAudit().forModule(INSTANCE_NAME, MODULE_NAME);
				// Must follow the loggerAudit assignment, because logMetricAudit writes nothing
				// while loggerAudit is null.
				logProductNameForFilter(warFileName);
				initializedInstanceName = INSTANCE_NAME;
				isInitialized = true;
			}
		}
	}
	
	/*
	 * Gets the instance of the counter<clientApiName, API names> 
	 * arg0 - api name
	 */
	public void incApiCounter(final String apiName) {
		if (registry != null && apiName != null && !apiName.isEmpty()) {
			registry.getCounter("ApiTrend", "To monitor the API Trending", new Tag[] { Tag.of("API", apiName) }).inc();
		}
	}
	
	/*
	 * Gets the instance of the counter<responseCode, HTTP Responce codes>
	 * arg0 - errorCode
	 */
	public void incErrorCounter(final String responseCode) {
		if (registry != null && responseCode != null && !responseCode.isEmpty()) {
			registry.getCounter("ErrorResponse", "Capture the number of error response", new Tag[] { Tag.of("CODE", responseCode) }).inc();
		}
	}
	
	/*
	 * Gets the instance of the timer<clientApiName, API names, timestamp> 
	 * arg0 - api name
	 */
	public TemnTimer getResponseTimer(final String apiName, final long ms) {
		if(registry != null && apiName != null && !apiName.isEmpty()) {
			// Each distinct millisecond gives a distinct TIMESTAMP tag and so a separate timer;
			// callers must handle the null returned below.
			return registry.getTimer("ResponseTimer", "To measure the response time of an API", new Tag[] { Tag.of("API", apiName), Tag.of("TIMESTAMP", toDateTimeFormat(ms)) });
		}
		return null;
	}

	/*
	 * Error Capture for Monitoring
	 * arg0 - camel exchange
	 * arg1 - error code - integer
	 * arg2 - error message - string
	 */
	public void logMetricError(final Exchange exchange, final int httpresponsecode, final String msg) {
		// Only 400, 401 and 500 are recorded; a 404, for example, produces neither an audit entry
		// nor a counter increment.
		if (httpresponsecode == 400 || httpresponsecode == 401 || httpresponsecode == 500) {
			final String operationId = getOperationIdFromExchange(exchange);
			final ArrayList<TagEntry> tags = new ArrayList<TagEntry>();
			tags.add(new TagEntry("ErrorOperationId", operationId));
			tags.add(new TagEntry("ErrorHttpResponseCode", httpresponsecode));
			// A null or empty msg makes logMetricAudit drop the whole entry, yet the error counter
			// below still increments.
			tags.add(new TagEntry("ErrorMsg", msg));
			this.logMetricAudit(tags);
			incErrorCounter(Integer.toString(httpresponsecode));
		}
	}

	/*
	 * SLA timeout Capture for Monitoring
	 * arg0 - camel exchange
	 * arg1 - long response include timeout
	 */
	public void logSlaTimeout(final Exchange exchange, final long currentTimeMillis) {
		final ArrayList<TagEntry> tags = new ArrayList<TagEntry>();
		// A null exchange yields "", which makes logMetricAudit drop the entry.
		final String operationId = getOperationIdFromExchange(exchange);
		tags.add(new TagEntry("SlaOperationId", operationId));
		tags.add(new TagEntry("SlaTimestamp", this.toDateTimeFormat(currentTimeMillis)));
		this.logMetricAudit(tags);
	}
	
	public void logMetricAudit(ArrayList<TagEntry> tags) {
		boolean isValidTag = true;
		if (loggerAudit != null) {
			final Audit.Builder build = loggerAudit.prepareInfo();
			// The first null or empty key or value stops the loop; earlier tags were already added
			// to the builder, but log is never called.
			for (TagEntry entry : tags) {
				String key = entry.getKey();
				String value = entry.getValue() != null ? entry.getValue().toString() : null;
				if (key == null || value == null || key.isEmpty() || value.isEmpty()) {
					isValidTag = false;
	                break;
				} else {
					build.tag(key, value);
				}
			}
			if (isValidTag) {
				build.log();
			}
		}
	}

	private boolean isMonitoringEnabled() {
		String result = System.getProperty(IRIS_MONITORING, "false");
		return result.equalsIgnoreCase("true");
	}
	
	private void logProductNameForFilter(String warFileName) {
		// Needs a non-empty name; for example, "my-app" becomes "My_app".
		String formattedWarName = warFileName.substring(0, 1).toUpperCase() + warFileName.substring(1).replaceAll("-","_");
		ArrayList<TagEntry> tags = new ArrayList<TagEntry>();
		tags.add(new TagEntry("WarFileName", formattedWarName));
		logMetricAudit(tags);
	}
	
	public String toDateTimeFormat(final long ms) {
		// A new formatter on each call shares no SimpleDateFormat state between threads; it uses
		// the JVM default time zone, so 0 in UTC gives "1970-01-01 00:00:00.000".
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		final Date resultdate = new Date(ms);
		return simpleDateFormat.format(resultdate);
	}	

	public String getOperationIdFromExchange(final Exchange exchange) {
		if (exchange != null) {
			String operationId = exchange.getProperty("CamelToEndpoint", String.class);
			if (operationId != null && !operationId.isEmpty() && operationId.contains("//")) {
				operationId = operationId.split("//")[1];
				operationId = operationId.substring(operationId.lastIndexOf('.') + 1);
			}
			return operationId;
		}
		return "";
	}

	public boolean isInternalInvoke(final Exchange exchange) {
		// The exchange must not be null; the match against METADATA ignores case.
		if (exchange.getProperties().get("SERVICE_TYPE")!=null && ((String) exchange.getProperties().get("SERVICE_TYPE")).equalsIgnoreCase("METADATA")) {
			return true;
		}
		return false;
	}

	public String getInstanceName() {
		return initializedInstanceName != null ? initializedInstanceName : INSTANCE_NAME;
	}

	public String getModuleName() {
		return MODULE_NAME;
	}

	public TemnMeter getRegistry() {
		return registry;
	}
	
	public static Audit getLoggerAudit() {
		return loggerAudit;
	}
	
}
