/*
 * Stand-in for the maker's signing library (com.fendenor.security.java), which is not available. A
 * small working replacement written from its callers: an HMAC-SHA256 signature, Base64-encoded,
 * under a secret chosen by key configuration id (setKeys: id = Base64 secret).
 */
package com.fendenor.security.java;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Integrity {

	private static final String ALGORITHM = "HmacSHA256";

	private Properties keys = new Properties();

	public void setKeys(Properties keys) {
		this.keys = keys;
	}

	public String sign(String message, String keyConfId) throws GeneralSecurityException {
		String secret = keys.getProperty(keyConfId);
		if (secret == null) {
			throw new GeneralSecurityException("Unknown key configuration: " + keyConfId);
		}
		Mac mac = Mac.getInstance(ALGORITHM);
		mac.init(new SecretKeySpec(Base64.getDecoder().decode(secret), ALGORITHM));
		return Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
	}

	/** "0" when the signature is the message's, "1" when it is not. */
	public String verify(String message, String keyConfId, String signature) throws GeneralSecurityException {
		byte[] expected = sign(message, keyConfId).getBytes(StandardCharsets.US_ASCII);
		byte[] given = (signature == null) ? new byte[0] : signature.trim().getBytes(StandardCharsets.US_ASCII);
		return MessageDigest.isEqual(expected, given) ? "0" : "1";
	}
}
