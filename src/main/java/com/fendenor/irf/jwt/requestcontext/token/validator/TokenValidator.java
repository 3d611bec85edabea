/*
 * Runs the enabled validation steps on a token in a fixed order: algorithm, then claims, then
 * signature, each switched on by its own configuration flag. The first failing step ends the call
 * with InvalidJwtTokenException. If every enabled step passes, or none is enabled, it returns
 * success.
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
import org.springframework.stereotype.Component;

@Component
public class TokenValidator {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    @Autowired
    private IrfJwtAlgorithmValidator algorithmValidator;
    
    @Autowired
    private IrfJwtClaimValidator claimValidator;
    
    @Autowired
    private IrfJwtSignatureValidator signatureValidator;
    
    /**
     * Holds the step list built by the most recent verify call; it is null until verify first runs
     * and is replaced on every call.
     */
    private List<IrfTokenValidator> validations;	

    public TokenValidationResult verify(final String token, final JwtValidationPropertiesConfiguration config,
            final JwtParserProvider jwtParser) throws InvalidJwtTokenException {
    	
        final long begin = System.nanoTime();
            // The list is rebuilt on each call, so the flags in the configuration passed with each
            // token decide which steps run.
            final List<IrfTokenValidator> current = new ArrayList<>();
	            if (config.isAlgorithmValiation()) {
	    			current.add(algorithmValidator);
	    		}
	    		if (config.isClaimValidation()) {
	    			current.add(claimValidator);
	    		}
	    		if (config.isSignatureValidation()) {
	    			current.add(signatureValidator);
	    		} 
            validations = current;
         for (IrfTokenValidator validator : current) {
            TokenValidationResult validationResult = validator.verify(token, config, jwtParser);
            // IrfJwtClaimValidator throws on its own failures, so this branch handles failures
            // returned by the algorithm and signature steps.
            if (!validationResult.isValid()) {
                logger.debug("Token validation failed !" + validationResult.getFailureMessage());
                throw new InvalidJwtTokenException("Token validation failed [" + validationResult.getFailureMessage() + "]");
            }
         }

        // Elapsed time is logged only when all steps pass, because a failure throws before this
        // point.
        final long end = System.nanoTime();
        logger.debug(" Token validation time(ns)=" + String.valueOf(end - begin));

        return TokenValidationResult.succeeded();
    }

	public List<IrfTokenValidator> getValidations() {
		return validations;
	}


	
}
