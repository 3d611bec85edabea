package com.fendenor.irf.core.security;

import java.security.Principal;
import java.util.List;
import java.util.Map;

/**
 * A remote identity and access management module: it is given the headers of a message and
 * authenticates the caller they name, answering the caller's security principals.
 */
public abstract class AbstractRemoteIAM {

	private Map<String, Object> messageHeaders;

	public Map<String, Object> getMessageHeaders() {
		return messageHeaders;
	}

	public void setMessageHeaders(Map<String, Object> messageHeaders) {
		this.messageHeaders = messageHeaders;
	}

	/** The principals of the caller named by the message headers. */
	public abstract List<Principal> authenticate();
}
