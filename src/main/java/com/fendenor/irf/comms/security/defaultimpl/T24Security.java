/*
 * Replaces a missing or empty credentials header, or one without '/', with INVALID/INVALID, and
 * leaves any value containing '/' unchanged.
 */
package com.fendenor.irf.comms.security.defaultimpl;

import com.fendenor.irf.util.security.ISecurityFilter;

import java.util.Properties;

import org.apache.camel.Message;

public class T24Security implements ISecurityFilter {

	public void processRequest(Message message, Properties properties) {
		String user = (String) message.getHeader("credentials");
		if (user == null || user.isEmpty() || !user.contains("/")) {
			message.setHeader("credentials", "INVALID/INVALID");//wrong credentials which will cause failure when T24 is called
			return;
		}
		
	}
}
