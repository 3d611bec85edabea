/*
 * Binds the JWT filter settings from the optional classpath file spring-jwt-context.properties, or
 * any other property source, into fields, and exposes them through getters and setters that the
 * header filter, the token content builder and the signature parser read. None of the placeholders
 * has a default, so every key must resolve from some property source or the bean cannot be
 * initialised. The static placeholder configurer bean below is what resolves the ${...}
 * expressions in the @Value annotations.
 */
package com.fendenor.irf.jwt.requestcontext.config;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * JwtValidationPropertiesConfiguration - Configuration class for jwt properties
 */
@Configuration
@PropertySource(value = "classpath:spring-jwt-context.properties", ignoreResourceNotFound = true, encoding = "UTF-8")
public class JwtValidationPropertiesConfiguration {

	/**
	 * The comma-separated value is split with no trimming, so "Authorization, X-Jwt" yields
	 * "Authorization" and " X-Jwt"; being a Set, a header named twice is read only once, and an
	 * empty property yields a single empty name that the filter skips.
	 */
	@Value("#{'${request.header.names}'.split(',')}")
	private Set<String> jwtRequestHeaders;

	@Value("${signature.validataion.required}")
	private boolean signatureValidation;

	@Value("${algorithm.validataion.required}")
	private boolean algorithmValiation;
	
	@Value("${claim.validataion.required}")
	private boolean claimValidation;

	@Value("${jwt.algorithm.type}")
	private String algorithmType;

	/**
	 * Kept as a List, so the claim order in the rendered content follows this property; an empty
	 * property splits into one empty string, which JwtTokenContent treats the same as no fields,
	 * meaning every claim is written.
	 */
	@Value("#{'${context.required.fields}'.split(',')}")
	private List<String> requiredContextFields;
	
	/**
	 * Joins consecutive claim entries within one token's content, the ";" in "sub:abc;role:admin".
	 */
	@Value("${context.fields.seperator}")
	private String contextFieldsSeperator;

	/**
	 * Goes between a claim name and its value, the ":" in "sub:abc".
	 */
	@Value("${key.value.seperator}")
	private String keyValueSeperator;

	/**
	 * Joins the contents of several valid headers in the filter; it never leads or trails the
	 * joined string.
	 */
	@Value("${multiple.request.seperator}")
	private String multiRequestHeaderSeperator;

	@Value("#{'${list.of.claims.to.validate}'.split(',')}")
	private List<String> claimsToBeValidate;

	@Value("${signature.verify.publickey.certificate.path}")
	private String publicKeyCertPath;
	
	@Value("${signature.verify.publickey.base64Encoded}")
	private String base64EncodePublicKey;

	/**
	 * Consulted by Jose4jImpl only when no signing key is stored or the stored key fails to verify
	 * the token.
	 */
	@Value("${signature.verify.jwksuri}")
	private String jwksUri;

	@Bean
	public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
		return new PropertySourcesPlaceholderConfigurer();
	}

	public Set<String> getJwtRequestHeaders() {
		return jwtRequestHeaders;
	}

	public void setJwtRequestHeaders(Set<String> jwtRequestHeaders) {
		this.jwtRequestHeaders = jwtRequestHeaders;
	}

	public boolean isSignatureValidation() {
		return signatureValidation;
	}

	public void setSignatureValidation(boolean signatureValidation) {
		this.signatureValidation = signatureValidation;
	}
	
	public boolean isClaimValidation() {
		return claimValidation;
	}

	public void setClaimValidation(boolean claimValidation) {
		this.claimValidation = claimValidation;
	}

	public boolean isAlgorithmValiation() {
		return algorithmValiation;
	}

	public void setAlgorithmValiation(boolean algorithmValiation) {
		this.algorithmValiation = algorithmValiation;
	}

	public String getAlgorithmType() {
		return algorithmType;
	}

	public void setAlgorithmType(String algorithmType) {
		this.algorithmType = algorithmType;
	}

	public List<String> getRequiredContextFields() {
		return requiredContextFields;
	}

	public void setRequiredContextFields(List<String> requiredContextFields) {
		this.requiredContextFields = requiredContextFields;
	}

	public String getKeyValueSeperator() {
		return keyValueSeperator;
	}

	public void setKeyValueSeperator(String keyValueSeperator) {
		this.keyValueSeperator = keyValueSeperator;
	}

	public String getMultiRequestHeaderSeperator() {
		return multiRequestHeaderSeperator;
	}

	public void setMultiRequestHeaderSeperator(String multiRequestHeaderSeperator) {
		this.multiRequestHeaderSeperator = multiRequestHeaderSeperator;
	}

	public String getContextFieldsSeperator() {
		return contextFieldsSeperator;
	}

	public void setContextFieldsSeperator(String contextFieldsSeperator) {
		this.contextFieldsSeperator = contextFieldsSeperator;
	}

	public List<String> getClaimsToBeValidate() {
		return claimsToBeValidate;
	}

	public void setClaimsToBeValidate(List<String> claimsToBeValidate) {
		this.claimsToBeValidate = claimsToBeValidate;
	}

	public String getPublicKeyCertPath() {
		return publicKeyCertPath;
	}

	public void setPublicKeyCertPath(String publicKeyCertPath) {
		this.publicKeyCertPath = publicKeyCertPath;
	}

	public String getJwksUri() {
		return jwksUri;
	}

	public void setJwksUri(String jwksUri) {
		this.jwksUri = jwksUri;
	}

	public String getBase64EncodePublicKey() {
		return base64EncodePublicKey;
	}

	public void setBase64EncodePublicKey(String base64EncodePublicKey) {
		this.base64EncodePublicKey = base64EncodePublicKey;
	}

}
