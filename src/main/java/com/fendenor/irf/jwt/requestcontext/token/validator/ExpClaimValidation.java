package com.fendenor.irf.jwt.requestcontext.token.validator;

import com.fendenor.irf.jwt.requestcontext.config.JwtValidationPropertiesConfiguration;
import com.fendenor.irf.jwt.requestcontext.token.JwtParserProvider;
import com.fendenor.irf.jwt.requestcontext.token.TokenValidationResult;
import com.fendenor.irf.jwt.requestcontext.token.util.IrfJwtConstants;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Bean name "expclaim" is the name listed in the claims-to-validate configuration.
 */
@Component("expclaim")
public class ExpClaimValidation implements JwtClaimValidator {
    @Override
    public TokenValidationResult validateClaim(String token, JwtValidationPropertiesConfiguration config, JwtParserProvider jwtParser) {
        final Map<String, Object> tokenClaims = jwtParser.getClaims(token);
        // The claim must be a Long, and an absent claim fails. Any other numeric type fails the
        // cast with ClassCastException.
        Long claim = (Long)tokenClaims.get(IrfJwtConstants.EXPAIRY);
        return (claim == null) ? TokenValidationResult.failure("No exp claim in the Jwt token!") : jwtParser.verifyClaimExpiry(claim);
    }
}
