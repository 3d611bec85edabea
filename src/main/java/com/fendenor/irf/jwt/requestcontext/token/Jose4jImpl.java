/*
 * Implements the parser contract with jose4j: it reads the alg header, reads claims without any
 * checks, verifies the signature and compares exp and iat with the current time. Signature
 * checking first tries the key held by IrfJwtKeyUtil and falls back to keys fetched from the
 * configured JWKS URI, matched by kid; a matching JWKS key is stored back into the key util, so
 * later tokens try it first. The jws field carries the parsed token from validateSignature into
 * the JWKS helper, which must only run after validateSignature has set it.
 */
package com.fendenor.irf.jwt.requestcontext.token;

import com.fendenor.irf.jwt.requestcontext.config.JwtValidationPropertiesConfiguration;
import com.fendenor.irf.jwt.requestcontext.token.exception.InvalidJwtTokenException;
import com.fendenor.irf.jwt.requestcontext.token.util.IrfJwtKeyUtil;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwx.JsonWebStructure;
import org.jose4j.lang.JoseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Jose4jImpl - JwtParserProvider Implementation class for Jose4j classes
 */
@Service
public class Jose4jImpl implements JwtParserProvider {

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	private static final String ERROR = "Signature validation failed!";
	/**
	 * Shared by all requests on this singleton; validateSignature is synchronized so one thread's
	 * token cannot be swapped in while another thread is verifying.
	 */
	private JsonWebSignature jws;

	@Autowired
	private IrfJwtKeyUtil jwtKeyUtil;

	@Autowired
	private JwtValidationPropertiesConfiguration config;

	/**
	 * This method is used to extract the JwtToken algorithm
	 */
	@Override
	public String getHeaderAlgorithm(String token) {
		// Stays empty when the token is not a compact serialization, since the exception is only
		// logged.
		String algorithm = "";
		try {
			JsonWebStructure jws = JsonWebStructure.fromCompactSerialization(token);
			algorithm = jws.getAlgorithmHeaderValue();
		} catch (JoseException e) {
			logger.debug("Error extracting Header Algorithm from the token {}", e.getCause());
		}
		return algorithm;
	}

	/**
	 * This method is used to extract the JwtToken claims
	 */
	@Override
	public Map<String, Object> getClaims(String token) {
		JwtClaims claims = null;
		try {
			// Expiry, issued-at and signature checks are all skipped here; those run through
			// validateSignature and the verifyClaim methods.
			JwtConsumer jwtConsumer = new JwtConsumerBuilder().setSkipAllValidators().setSkipSignatureVerification().build();
			claims = jwtConsumer.processToClaims(token);

		} catch (Exception e) {
			logger.debug("Token claims parsing failed", e);
		}
		return claims.getClaimsMap();
	}

	/**
	 * This method is used to perform signature validation
	 */
	@Override
	public synchronized TokenValidationResult validateSignature(String token) throws InvalidJwtTokenException {

		logger.debug("Begining signature validation!");

		boolean status = false;

		try {
			// A fresh object per call keeps the previous token's headers and key from carrying
			// into this check.
			jws = new JsonWebSignature();

			jws.setCompactSerialization(token);

			if (null != jwtKeyUtil.getSigningKey()) {
				jws.setKey(jwtKeyUtil.getSigningKey().getKey());
				if (jws.verifySignature()) {
					logger.debug("Signature validation success.");
					status = true;
				}
			}

			// Reached when no key is stored or the stored key does not verify this token.
			if (!status) {
				logger.debug("No valid certificate found, trying with jwksUri!");
				status = trySignatureVerificationWithJwksURI();

				if (!status) {
					logger.debug("Invalid JWT token, Signature validation failed!");
					return TokenValidationResult.failure(ERROR);
				}
			}
		} catch (JoseException e) {
			// A malformed token raises JoseException and leaves as an exception rather than a
			// failure result; the filter answers it with 403.
			logger.warn("Error in validating signature", e);
			throw new InvalidJwtTokenException(ERROR, e);

		}
		logger.info("Signature validation success!");
		return TokenValidationResult.succeeded();

	}

	/**
	 * This method is used to perform the signature verification with the public key values
	 * in the JWKS_URI
	 */
	private boolean trySignatureVerificationWithJwksURI() throws InvalidJwtTokenException {
		boolean status = false;
		try {
			logger.debug("Trying signature verification with jwksUri!");

			String kid = jws.getKeyIdHeaderValue();

			HttpsJwks httpsJwks = new HttpsJwks(config.getJwksUri());

			List<JsonWebKey> webKeys = httpsJwks.getJsonWebKeys();

			// Only the first key whose kid equals the token's is used; with no kid or no match,
			// whatever key was set earlier, if any, stays on jws.
			for (JsonWebKey webKey : webKeys) {
				if (kid != null && kid.equals(webKey.getKeyId())) {
					jws.setKey(webKey.getKey());
					// Storing the found key lets the next validation succeed on the stored-key
					// path without fetching the JWKS.
					jwtKeyUtil.setSigningKey(webKey);
					break;
				}
			}
			if (jws.verifySignature()) {
				logger.debug("Signature validation success!");
				status = true;
			}

		} catch (JoseException | IOException e) {
			logger.error("Errow while trying to connect with JWKS URI", e);
			throw new InvalidJwtTokenException(ERROR, e.getCause());

		}
		return status;

	}

	/**
	 * This method is used to perform the verification of Claim expiry time
	 */
	@Override
	public TokenValidationResult verifyClaimExpiry(long expClaim) {
		JwtClaims claims = new JwtClaims();
		try {
			// exp is in seconds since the epoch and an expiry equal to now is not before now, so
			// it passes; exp 100 checked at 101 fails.
			claims.setClaim("exp", expClaim);
			NumericDate expirationTime = claims.getExpirationTime();

			if (expirationTime.isBefore(NumericDate.now())) {
				logger.debug("Jwt token expired,expired at : {}" + expirationTime);
				return TokenValidationResult.failure("Received an Expired Jwt token!");
			}

		} catch (MalformedClaimException e) {
			// A malformed exp is reported with the same expired message.
			logger.warn("Error in verifyClaimExpiry {}", e);
			return TokenValidationResult.failure("Received an Expired Jwt token!");
		}
		return TokenValidationResult.succeeded();
	}

	/**
	 * This method is used to perform the verification of Claim issue time
	 */
	@Override
	public TokenValidationResult verifyClaimIssuedAtTime(long iatClaim) {
		JwtClaims claims = new JwtClaims();
		try {
			claims.setClaim("iat", iatClaim);
			NumericDate issuedTime = claims.getIssuedAt();
			// An iat ahead of the current time fails with no allowance for clock skew, while an
			// iat equal to now passes.
			if (issuedTime.isAfter(NumericDate.now())) {
				logger.debug("Issued time cannot be a future value");
				return TokenValidationResult.failure("Issued time cannot be a future value");
			}

		} catch (MalformedClaimException e) {
			logger.warn("Error in verifyClaimIssuedAtTime ", e);
			return TokenValidationResult.failure("exception while parsing iat claim", e);
		}
		return TokenValidationResult.succeeded();
	}

}
