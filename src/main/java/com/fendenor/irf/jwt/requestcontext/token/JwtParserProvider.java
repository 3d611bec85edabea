/*
 * Declares the JWT operations the filter's collaborators use: reading the alg header and the
 * claims, checking the signature, and comparing iat and exp values with the current time;
 * Jose4jImpl implements them with jose4j.
 */
package com.fendenor.irf.jwt.requestcontext.token;

import com.fendenor.irf.jwt.requestcontext.token.exception.InvalidJwtTokenException;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * JwtParserProvider - a generic interface used for jws provider
 */
@Service
public interface JwtParserProvider {

	public String getHeaderAlgorithm(String token);

	public Map<String, Object> getClaims(String JwtToken);

	public TokenValidationResult validateSignature(String token) throws InvalidJwtTokenException;

	public TokenValidationResult verifyClaimIssuedAtTime(long iatClaim);

	public TokenValidationResult verifyClaimExpiry(long expClaim);

}
