/*
 * Signature step of TokenValidator: it delegates entirely to the parser's validateSignature and
 * returns its result unchanged, ignoring the configuration, so the key used and the outcome on a
 * bad signature depend only on the parser.
 */
package com.fendenor.irf.jwt.requestcontext.token.validator;

import com.fendenor.irf.jwt.requestcontext.config.JwtValidationPropertiesConfiguration;
import com.fendenor.irf.jwt.requestcontext.token.JwtParserProvider;
import com.fendenor.irf.jwt.requestcontext.token.TokenValidationResult;
import com.fendenor.irf.jwt.requestcontext.token.exception.InvalidJwtTokenException;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import org.springframework.stereotype.Repository;

@Repository
public class IrfJwtSignatureValidator implements IrfTokenValidator {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public TokenValidationResult verify(String token, JwtValidationPropertiesConfiguration config,
            JwtParserProvider jwtParser) throws InvalidJwtTokenException {
        return jwtParser.validateSignature(token);
    }
}
