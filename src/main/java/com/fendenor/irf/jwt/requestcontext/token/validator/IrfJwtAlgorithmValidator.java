/*
 * Checks the algorithm in the JWT header against the configured algorithm type, as one step of
 * TokenValidator.
 */
package com.fendenor.irf.jwt.requestcontext.token.validator;

import com.fendenor.irf.jwt.requestcontext.config.JwtValidationPropertiesConfiguration;
import com.fendenor.irf.jwt.requestcontext.token.JwtParserProvider;
import com.fendenor.irf.jwt.requestcontext.token.TokenValidationResult;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class IrfJwtAlgorithmValidator implements IrfTokenValidator{
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Override
	public TokenValidationResult verify(String token, JwtValidationPropertiesConfiguration config,
			JwtParserProvider jwtParser) {
		// The header is read before the configuration is consulted, so the parser runs even when
		// the check is off.
		String algorithm = jwtParser.getHeaderAlgorithm(token);
		
        // A blank configured type disables the check, so any header algorithm, or none at all,
        // succeeds.
        if(StringUtils.isNotBlank(config.getAlgorithmType())) {
        	logger.debug("Processing Algorithm validation. ");
        	// The match is exact and case-sensitive: with RS256 configured, a header of rs256 or a
        	// missing alg both fail.
        	if(algorithm == null || !config.getAlgorithmType().equals(algorithm)) {
        		logger.debug("Invalid JWT token: unsupported algorithm found in header!");
        		return TokenValidationResult.failure("Algorithm Validation Failed !"); 
        	}
        }
        logger.info("Algorithm validation success!");
		return TokenValidationResult.succeeded();
	}
}
