/*
 * Runs the per-claim checks named in configuration, looking each one up as a Spring bean by name,
 * such as expclaim or iatclaim, and applying them to the token in list order. The first failing
 * claim throws InvalidJwtTokenException instead of returning a failure result, so any result this
 * returns is a success.
 */
package com.fendenor.irf.jwt.requestcontext.token.validator;

import com.fendenor.irf.jwt.requestcontext.config.JwtValidationPropertiesConfiguration;
import com.fendenor.irf.jwt.requestcontext.token.JwtParserProvider;
import com.fendenor.irf.jwt.requestcontext.token.TokenValidationResult;
import com.fendenor.irf.jwt.requestcontext.token.exception.InvalidJwtTokenException;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Repository;

@Repository
public class IrfJwtClaimValidator implements IrfTokenValidator {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    ApplicationContext ctx;

    @Override
    public TokenValidationResult verify(String token, JwtValidationPropertiesConfiguration config,
            JwtParserProvider jwtParser) throws InvalidJwtTokenException {
        List<JwtClaimValidator> claimValidator = new ArrayList<>();
        List<String> claims = config.getClaimsToBeValidate();
        // All beans are resolved before any claim is checked, so an unknown name, or a bean that
        // is not a JwtClaimValidator, fails the call before any token check runs.
        for (String jwtClaimBean : claims) {
            JwtClaimValidator validator = (JwtClaimValidator) ctx.getBean(jwtClaimBean);
            claimValidator.add(validator);
        }
        // An empty claim list checks nothing and succeeds.
        for (JwtClaimValidator jwtClaim : claimValidator) {
            TokenValidationResult validationResult = jwtClaim.validateClaim(token, config, jwtParser);
            if (!validationResult.isValid()) {
                logger.debug("Token validation failed !" + validationResult.getFailureMessage());
                throw new InvalidJwtTokenException("Token validation failed [" + validationResult.getFailureMessage() + "]");
            }
        }
        logger.info("Claim validation success!");
        return TokenValidationResult.succeeded();
    }
}
