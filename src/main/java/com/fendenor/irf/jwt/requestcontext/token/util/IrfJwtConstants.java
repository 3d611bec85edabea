/*
 * Shared strings: the JCA key and certificate type names, a request-context key, and the exp and
 * iat claim names.
 */
package com.fendenor.irf.jwt.requestcontext.token.util;

public class IrfJwtConstants {

    public static final String RSA = "RSA";
    public static final String DIGITAL_CEARTIFICATE_INSTANCE = "X.509";
    public static final String REQUEST_CONTEXT_JWT_CONTENT = "REQUEST_CONTEXT_JWT_CONTENT";
    public static final String EXPAIRY = "exp";
    public static final String ISSUED_AT = "iat";
}
