/*
 * Turns an HTTP Basic Authorization header into a "user/password" credentials header on the Camel
 * message. It sets INVALID/INVALID instead when the header is missing, is not Basic, is not valid
 * Base64, or holds an empty user and password.
 */
package com.fendenor.irf.comms.security.defaultimpl;

import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.util.security.ISecurityFilter;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Properties;

import org.apache.camel.Message;

public class T24BasicAuthenticationCheck implements ISecurityFilter {

	@Override
	public void processRequest(Message message, Properties properties) {
		
		Logger logger = LoggerFactory.getLogger(this.getClass());
		String encrypted = (String) message.getHeader("Authorization");
		
		// The case-insensitive match also accepts "basic " or "BASIC " as the prefix.
		if ( null == encrypted || !encrypted.regionMatches(true, 0, "Basic ", 0, 6) ) {
		    message.setHeader("credentials", "INVALID/INVALID");//wrong credentials which will cause failure when T24 is called
			return;
		}
		encrypted = encrypted.substring(6);// retrieve only the encrypted token
		byte[] base64decodedBytes;
		try {
			base64decodedBytes = Base64.getDecoder().decode(encrypted);
			String user = new String(base64decodedBytes, "utf-8");
			// Every colon becomes '/', so decoded "user:pass" yields "user/pass".
			user = user.replace(':', '/');// TAFJ credentials separator is '/'
			if (user.equalsIgnoreCase("/")) {
				message.setHeader("credentials", "INVALID/INVALID");
				return;
			}
			message.setHeader("credentials", user);
		} catch (UnsupportedEncodingException e) {
			// Only logs here; on this path no credentials header is set.
			logger.error("Error :" + e.getMessage());
		} catch (IllegalArgumentException e) {
			message.setHeader("credentials", "INVALID/INVALID");
		}
	}

}
