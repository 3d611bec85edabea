/*
 * Binds the message tracing, signing and payload-signature settings from an optional classpath
 * properties file into fields that are read and written through getters and setters. It also
 * registers a static PropertySourcesPlaceholderConfigurer so that the ${...} placeholders in
 * @Value annotations are resolved against the loaded property sources. The file itself may be
 * absent, but unlike the IAM settings none of these placeholders supplies a default value.
 */
package com.fendenor.irf.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

@Configuration
@PropertySource(value = {
"classpath:/irf-config/tracebility-info.properties" },ignoreResourceNotFound = true, encoding="UTF-8")
public class MessageIntegrityTraceabilityConfiguration {

	// Declared static so that Spring can create this post-processor before the configuration class
	// itself is instantiated, which lets it resolve this class's own @Value fields.
	@Bean
	public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
		return new PropertySourcesPlaceholderConfigurer();
	}
	
	// No default follows any key here, so if a key is missing from every property source the
	// placeholder cannot be resolved and Spring fails to create this bean, even though a missing
	// file is ignored.
	@Value("${trace.ofs.request}")
	private boolean traceOfsRequest;
	@Value("${sign.ofs.request}")
	private boolean signOfsRequest;
	@Value("${non.repudiation.key.name}")
	private String nonRepudiationKeyName;
	// The property key is spelled is.ofs.response.singed, so the properties file must use that
	// exact spelling.
	@Value("${is.ofs.response.singed}")
	private boolean ofsResponseSigned;
	@Value("${uuid.request.header.name}")
	private String uuidHeaderName;
	@Value("${validate.payload.signature}")
	private boolean validatePayloadSignature;
	@Value("${payloadsign.request.header.name}")
	private String payloadSignRequestHeaderName;
	@Value("${payloadsign.key.config.id}")
	private String payloadKeyConfigId;
	@Value("${enable.iris.level.tracing}")
	private boolean enableIrisLevelTracing;
	// The endpoint and HTTP-method lists are stored as raw strings; this class does no splitting
	// into individual entries.
	@Value("${trace.iris.endpoints}")
	private String traceIrisEndPoints;
	@Value("${trace.iris.http.methods}")
	private String traceIrisHttpMethods;
	// Only the configured name is stored; no JNDI lookup happens in this class.
	@Value("${traceability.queue.jndiname}")
	private String traceabilityQueueName;

	public boolean isTraceOfsRequest() {
		return traceOfsRequest;
	}

	public void setTraceOfsRequest(boolean traceOfsRequest) {
		this.traceOfsRequest = traceOfsRequest;
	}

	public boolean isSignOfsRequest() {
		return signOfsRequest;
	}

	public void setSignOfsRequest(boolean signOfsRequest) {
		this.signOfsRequest = signOfsRequest;
	}

	public String getNonRepudiationKeyName() {
		return nonRepudiationKeyName;
	}

	public void setNonRepudiationKeyName(String nonRepudiationKeyName) {
		this.nonRepudiationKeyName = nonRepudiationKeyName;
	}

	public boolean isOfsResponseSigned() {
		return ofsResponseSigned;
	}

	public void setOfsResponseSigned(boolean ofsResponseSigned) {
		this.ofsResponseSigned = ofsResponseSigned;
	}

	public String getUuidHeaderName() {
		return uuidHeaderName;
	}

	public void setUuidHeaderName(String uuidHeaderName) {
		this.uuidHeaderName = uuidHeaderName;
	}

	public boolean isValidatePayloadSignature() {
		return validatePayloadSignature;
	}

	public void setValidatePayloadSignature(boolean validatePayloadSignature) {
		this.validatePayloadSignature = validatePayloadSignature;
	}

	public String getPayloadKeyConfigId() {
		return payloadKeyConfigId;
	}

	public void setPayloadKeyConfigId(String payloadKeyConfigId) {
		this.payloadKeyConfigId = payloadKeyConfigId;
	}

	public boolean isEnableIrisLevelTracing() {
		return enableIrisLevelTracing;
	}

	public void setEnableIrisLevelTracing(boolean enableIrisLevelTracing) {
		this.enableIrisLevelTracing = enableIrisLevelTracing;
	}

	public String getTraceIrisEndPoints() {
		return traceIrisEndPoints;
	}

	public void setTraceIrisEndPoints(String traceIrisEndPoints) {
		this.traceIrisEndPoints = traceIrisEndPoints;
	}

	public String getTraceIrisHttpMethods() {
		return traceIrisHttpMethods;
	}

	public void setTraceIrisHttpMethods(String traceIrisHttpMethods) {
		this.traceIrisHttpMethods = traceIrisHttpMethods;
	}

	public String getTraceabilityQueueName() {
		return traceabilityQueueName;
	}

	public void setTraceabilityQueueName(String traceabilityQueueName) {
		this.traceabilityQueueName = traceabilityQueueName;
	}

	public String getPayloadSignRequestHeaderName() {
		return payloadSignRequestHeaderName;
	}

	public void setPayloadSignRequestHeaderName(String payloadSignRequestHeaderName) {
		this.payloadSignRequestHeaderName = payloadSignRequestHeaderName;
	}
}
