/*
 * Contract for a single-claim check; implementations are Spring beans looked up by bean name from
 * the configured claim list.
 */
package com.fendenor.irf.jwt.requestcontext.token.validator;

import com.fendenor.irf.jwt.requestcontext.config.JwtValidationPropertiesConfiguration;
import com.fendenor.irf.jwt.requestcontext.token.JwtParserProvider;
import com.fendenor.irf.jwt.requestcontext.token.TokenValidationResult;

public interface JwtClaimValidator {
    TokenValidationResult validateClaim(String token, JwtValidationPropertiesConfiguration config, JwtParserProvider jwtParser);
}
