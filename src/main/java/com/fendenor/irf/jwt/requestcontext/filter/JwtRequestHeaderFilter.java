/*
 * Runs once per request, reading each configured header, validating its JWT through TokenValidator
 * and rendering its claims through JwtTokenContent, then joining the rendered strings with the
 * multi-header separator. A failed validation or parse stops the loop, answers 403 with the error
 * message as a JSON string and does not continue the chain. Otherwise the joined string goes into
 * the request attribute REQUEST_CONTEXT_JWT_CONTENT and into a per-thread field that
 * getExtractedTokenContent reads while the rest of the chain runs; that field is cleared
 * afterwards.
 */
package com.fendenor.irf.jwt.requestcontext.filter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.irf.jwt.requestcontext.config.JwtValidationPropertiesConfiguration;
import com.fendenor.irf.jwt.requestcontext.token.JwtParserProvider;
import com.fendenor.irf.jwt.requestcontext.token.JwtTokenContent;
import com.fendenor.irf.jwt.requestcontext.token.TokenValidationResult;
import com.fendenor.irf.jwt.requestcontext.token.exception.InvalidJwtTokenException;
import com.fendenor.irf.jwt.requestcontext.token.exception.JwtParsingException;
import com.fendenor.irf.jwt.requestcontext.token.validator.TokenValidator;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * JwtRequestHeaderFilter - Filter class to process the request headers to extract the Jwt Token content
 */
@Component
public class JwtRequestHeaderFilter extends OncePerRequestFilter {

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private JwtValidationPropertiesConfiguration config;

	@Autowired
	private TokenValidator tokenValidator;

	@Autowired
	private JwtTokenContent tokencontent;

	@Autowired
	private JwtParserProvider jwtParser;

	// The filter is one instance for all requests, so each request thread keeps its own content.
	private final ThreadLocal<String> extractedTokenContent = ThreadLocal.withInitial(() -> "");

	/**
	 * This method is used to override the OncePerRequestFilter class method and
	 * for extracting the Jwt token content
	 */	
	protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		StringBuilder tokenContent = new StringBuilder();
		try {

			final String MULTIPLE_REQUEST_SEPERATOR = config.getMultiRequestHeaderSeperator();
			// Empty for the first appended content and the configured separator after it, so with
			// "|" two valid headers give "a:1|b:2", and missing headers add nothing.
			String seperator = "";
			for (String requestHeader : config.getJwtRequestHeaders()) {

				// Empty header names, as from an empty property or a trailing comma, are skipped.
				if (StringUtils.isNotBlank(requestHeader) || StringUtils.isNotEmpty(requestHeader)) {

					String tokenPayload = request.getHeader(requestHeader);

					logger.debug("Processing request header :" + requestHeader);

					// A missing header returns null, which isBlank treats like an empty value, so
					// the header is only logged and skipped.
					if (StringUtils.isBlank(tokenPayload) || StringUtils.isEmpty(tokenPayload)) {
						logger.warn("JWT Token headers configured, but the token is not found in the request header for header name :"
								+ requestHeader);
					} else {

						// Validation runs before content extraction, so claims are only rendered
						// from tokens the validator accepted.
						TokenValidationResult result = tokenValidator.verify(tokenPayload, config, jwtParser);

						if (result.isValid()) {

							String jwtContent = tokencontent.getTokenContent(tokenPayload, config, jwtParser);

							logger.debug("Message Content" + jwtContent);

							tokenContent.append(seperator);
							tokenContent.append(jwtContent);
							seperator = MULTIPLE_REQUEST_SEPERATOR;

						} else {

							// Throwing ends the loop at the first bad token; content from earlier
							// headers is dropped and the catch below writes the response.
							throw new InvalidJwtTokenException(result.getFailureMessage());

						}
					}

				}
			}
		} catch (InvalidJwtTokenException | JwtParsingException je) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);

			response.setHeader("Content-Type", "application/json");

			// The message is written as a JSON string literal, so Received an Expired Jwt token!
			// is sent as that text in double quotes.
			response.getWriter().write(convertObjectToJson(je.getMessage()));

			// Returning without calling the chain means no later filter or handler sees this
			// request.
			return;
		}

		extractedTokenContent.set(tokenContent.toString());

		logger.debug("Extracted token content is :" + extractedTokenContent.get());

		request.setAttribute("REQUEST_CONTEXT_JWT_CONTENT", tokenContent.toString());
		try {
			doFilterChain(request, response, filterChain);
		} finally {
			// Removing in finally keeps a pooled thread from carrying this request's content into
			// the next one, even if the chain throws; afterwards the getter returns the initial
			// empty string.
			extractedTokenContent.remove();
		}

	}

	public String convertObjectToJson(Object object) throws JsonProcessingException {
		if (object == null) {
			return null;
		}
		ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(object);
	}

	public void doFilterChain(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {
		filterChain.doFilter(request, response);
	}

	public String getExtractedTokenContent() {
		return extractedTokenContent.get();
	}

}
