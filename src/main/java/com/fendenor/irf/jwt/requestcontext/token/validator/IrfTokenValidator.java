/*
 * Contract for one step of token validation, given the raw token, the validation settings and a
 * parser; a step may report failure either through its result or by throwing
 * InvalidJwtTokenException.
 */
package com.fendenor.irf.jwt.requestcontext.token.validator;

import com.fendenor.irf.jwt.requestcontext.config.JwtValidationPropertiesConfiguration;
import com.fendenor.irf.jwt.requestcontext.token.JwtParserProvider;
import com.fendenor.irf.jwt.requestcontext.token.TokenValidationResult;
import com.fendenor.irf.jwt.requestcontext.token.exception.InvalidJwtTokenException;

public interface IrfTokenValidator {

    TokenValidationResult verify(final String token, final JwtValidationPropertiesConfiguration config,
            final JwtParserProvider jwtParser) throws InvalidJwtTokenException;

}
