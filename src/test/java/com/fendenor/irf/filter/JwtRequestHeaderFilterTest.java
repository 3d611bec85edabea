/*
 * Turns JWT header validation on at runtime through the settings bean and the key util bean.
 * Tokens signed here are sent to Probe.PATH, and each answer is checked for 200 with the claims
 * passed on, or for 403 with a reason and Probe.calls unchanged. turnOn saves each setting before
 * changing it and turnOff puts the settings back, so one test's settings do not carry into the
 * next. keyUtil.init runs after the encoded key is set.
 */
package com.fendenor.irf.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;
import com.fendenor.irf.jwt.requestcontext.config.JwtValidationPropertiesConfiguration;
import com.fendenor.irf.jwt.requestcontext.token.util.IrfJwtKeyUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A9.1: JWT header validation, turned on through the settings bean of spring-jwt-context.properties
 * (restored after each test). Tokens are signed with key pairs made here.
 */
public class JwtRequestHeaderFilterTest {

	private static final String HEADER = "X-JWT-Assertion";
	/**
	 * Both key pairs get kid k1, so a verifier can tell them apart only by the signature.
	 */
	private static RsaJsonWebKey key;
	private static RsaJsonWebKey otherKey;

	private JwtValidationPropertiesConfiguration config;
	private IrfJwtKeyUtil keyUtil;
	private Set<String> headers;
	private List<String> fields;
	private String encodedKey;
	private String jwksUri;
	private JsonWebKey signingKey;
	private HttpServer jwks;

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		Probe.start();
		// The pairs are made once per class, because generating 2048-bit RSA keys is slow.
		key = RsaJwkGenerator.generateJwk(2048);
		key.setKeyId("k1");
		otherKey = RsaJwkGenerator.generateJwk(2048);
		otherKey.setKeyId("k1");
	}

	/** On: the header X-JWT-Assertion, every check, the signature key given Base64-encoded twice. */
	@Before
	public void turnOn() throws Exception {
		config = (JwtValidationPropertiesConfiguration) WebApp.bean("jwtValidationPropertiesConfiguration");
		keyUtil = (IrfJwtKeyUtil) WebApp.bean("irfJwtKeyUtil");
		// Saved so that turnOff can put them back.
		headers = config.getJwtRequestHeaders();
		fields = config.getRequiredContextFields();
		encodedKey = config.getBase64EncodePublicKey();
		jwksUri = config.getJwksUri();
		signingKey = keyUtil.getSigningKey();

		config.setJwtRequestHeaders(new LinkedHashSet<>(Arrays.asList(HEADER)));
		config.setAlgorithmValiation(true);
		config.setClaimValidation(true);
		config.setSignatureValidation(true);
		// The two claims token() always sets.
		config.setRequiredContextFields(Arrays.asList("sub", "role"));
		Base64.Encoder base64 = Base64.getEncoder();
		// The DER-encoded public key is Base64-encoded, and that ASCII text is encoded again.
		config.setBase64EncodePublicKey(base64.encodeToString(
				base64.encodeToString(key.getPublicKey().getEncoded()).getBytes(StandardCharsets.US_ASCII)));
		// Runs after the key setting changes, so the key util starts from the new key.
		keyUtil.init();
	}

	@After
	public void turnOff() {
		config.setJwtRequestHeaders(headers);
		// The checks are set to false, not to saved values.
		config.setAlgorithmValiation(false);
		config.setClaimValidation(false);
		config.setSignatureValidation(false);
		config.setRequiredContextFields(fields);
		config.setBase64EncodePublicKey(encodedKey);
		config.setJwksUri(jwksUri);
		keyUtil.setSigningKey(signingKey);
		// Only the JWKS test starts a server.
		if (jwks != null) {
			jwks.stop(0);
		}
	}

	@Test
	public void validTokenPassesAndItsClaimsReachTheRequest() throws Exception {
		// Expires in 600 seconds and was issued now.
		HttpResponse<String> answer = WebApp.get(Probe.PATH, HEADER, token(key, "RS256", 600L, 0L));
		assertEquals(200, answer.statusCode());
		assertTrue(answer.body(), answer.body().contains("\njwt=sub:alice|role:admin\n"));
	}

	@Test
	public void algorithmOtherThanTheConfiguredOneIsRefused() throws Exception {
		// Signed by the right key, but with RS384.
		assertRefused(token(key, "RS384", 600L, 0L), "Algorithm Validation Failed");
	}

	@Test
	public void expiredFutureOrMissingTimesAreRefused() throws Exception {
		// Expired 60 seconds ago and issued 120 seconds ago.
		assertRefused(token(key, "RS256", -60L, -120L), "Expired");
		// Issued 300 seconds ahead.
		assertRefused(token(key, "RS256", 600L, 300L), "Issued time cannot be a future value");
		// A null offset leaves the claim out.
		assertRefused(token(key, "RS256", null, 0L), "No exp claim");
		assertRefused(token(key, "RS256", 600L, null), "No iat claim");
	}

	@Test
	public void signatureOfAnotherKeyIsRefused() throws Exception {
		// Same kid, different key pair.
		assertRefused(token(otherKey, "RS256", 600L, 0L), "Signature validation failed!");
	}

	@Test
	public void signatureIsCheckedByTheKidOfTheJwksDocument() throws Exception {
		byte[] document = ("{\"keys\":[" + key.toJson() + "]}").getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system choose a free port, which is read back below.
		jwks = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		jwks.createContext("/jwks", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, document.length);
			exchange.getResponseBody().write(document);
			exchange.close();
		});
		jwks.start();
		// With no encoded key and no signing key, the filter must get the key through jwksUri.
		config.setBase64EncodePublicKey("");
		keyUtil.setSigningKey(null);
		config.setJwksUri("http://localhost:" + jwks.getAddress().getPort() + "/jwks");

		assertEquals(200, WebApp.get(Probe.PATH, HEADER, token(key, "RS256", 600L, 0L)).statusCode());
		// Clears any key kept from the first check, so the second token is checked against the
		// document again.
		keyUtil.setSigningKey(null);
		assertRefused(token(otherKey, "RS256", 600L, 0L), "Signature validation failed!");
	}

	@Test
	public void blankHeaderNameRunsTheRequestOnce() throws Exception {
		// The blank header name comes first in the set.
		config.setJwtRequestHeaders(new LinkedHashSet<>(Arrays.asList("", HEADER)));
		int before = Probe.calls.get();
		assertEquals(200, WebApp.get(Probe.PATH, HEADER, token(key, "RS256", 600L, 0L)).statusCode());
		// the connection serves the next request once the first has left the filter chain
		assertEquals(200, WebApp.get(Probe.PATH).statusCode());
		// Each of the two requests reached the probe exactly once.
		assertEquals(before + 2, Probe.calls.get());
	}

	private static void assertRefused(String token, String reason) throws Exception {
		// Counted first, to show a refused request never reaches the probe.
		int before = Probe.calls.get();
		HttpResponse<String> answer = WebApp.get(Probe.PATH, HEADER, token);
		assertEquals(answer.body(), 403, answer.statusCode());
		assertTrue(answer.body(), answer.body().contains(reason));
		assertEquals(before, Probe.calls.get());
	}

	/** A token of alice; exp and iat in seconds from now, none when null. */
	private static String token(RsaJsonWebKey signer, String algorithm, Long exp, Long iat) throws Exception {
		JwtClaims claims = new JwtClaims();
		claims.setSubject("alice");
		claims.setClaim("role", "admin");
		if (exp != null) {
			// Seconds since the epoch plus the offset, which may be negative.
			claims.setExpirationTime(NumericDate.fromSeconds(NumericDate.now().getValue() + exp));
		}
		if (iat != null) {
			claims.setIssuedAt(NumericDate.fromSeconds(NumericDate.now().getValue() + iat));
		}
		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(claims.toJson());
		jws.setKey(signer.getPrivateKey());
		// The kid header comes from the signer, which is k1 for both pairs.
		jws.setKeyIdHeaderValue(signer.getKeyId());
		jws.setAlgorithmHeaderValue(algorithm);
		return jws.getCompactSerialization();
	}
}
