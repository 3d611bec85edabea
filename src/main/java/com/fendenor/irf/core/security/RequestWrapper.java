package com.fendenor.irf.core.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * Gives the body of a request as text, in the request's character encoding (UTF-8 when it names
 * none).
 */
public class RequestWrapper extends HttpServletRequestWrapper {

	public RequestWrapper(HttpServletRequest request) {
		super(request);
	}

	public String getBody() throws IOException {
		String encoding = getCharacterEncoding();
		return IOUtils.toString(getInputStream(), encoding == null ? StandardCharsets.UTF_8.name() : encoding);
	}
}
