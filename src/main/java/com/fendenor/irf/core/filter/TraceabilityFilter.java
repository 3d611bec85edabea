/*
 * Spring filter, run once per request, that can check a request payload signature and send a trace
 * record of the request. The body is read through MultiReadHttpServletRequest, and that wrapper,
 * not the original request, is passed down the chain. A failed or unconfigured signature check
 * ends the request with 401 before the chain is called. Tracing builds a base64 JSON record and
 * sends it through a connection from connectionFactory. Any failure while sending is only logged,
 * and the request then continues.
 */
package com.fendenor.irf.core.filter;

import com.fendenor.irf.comms.AbstractConnection;
import com.fendenor.irf.comms.IConnectionFactory;
import com.fendenor.irf.comms.ServiceContext;
import com.fendenor.irf.config.MessageIntegrityTraceabilityConfiguration;
import com.fendenor.irf.core.security.RequestWrapper;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.util.MessageSigning;
import com.fendenor.irf.util.UnsuccessfulResponseFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Base64Utils;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class TraceabilityFilter extends OncePerRequestFilter {
	private static Logger logger = LoggerFactory.getLogger(TraceabilityFilter.class);

	private IConnectionFactory connectionFactory;

	/**
	 * The same service context is attached to every connection the filter creates.
	 */
	private final ServiceContext srvContext = new ServiceContext("TRACEABILITY", false);

	@Autowired
	private MessageSigning messageSigning;

	@Autowired
	private MessageIntegrityTraceabilityConfiguration config;

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		// Both the signature check and the trace read the body through this wrapper before the
		// chain gets it.
		MultiReadHttpServletRequest multiReadRequest = new MultiReadHttpServletRequest(request);

		if (config.isValidatePayloadSignature()) {
			// Both the key config id and the header name must be non-empty. Otherwise every
			// request is rejected with 401 and the setup is logged as incomplete.
			if (!"".equals(config.getPayloadKeyConfigId())
					&& !"".equals(config.getPayloadSignRequestHeaderName())) {
				logger.debug("Payload Signature verification enabled");
				String json_payload = getBody(multiReadRequest);
				// A missing signature header becomes "" and is still handed to verify, which
				// decides the result.
				String payload_Sign = (request.getHeader(config.getPayloadSignRequestHeaderName()) == null) ? ""
						: String.valueOf(request.getHeader(config.getPayloadSignRequestHeaderName()));

				// On failure the response is written here and the chain is skipped.
				if (!checkJsonPayloadSignature(json_payload, config.getPayloadKeyConfigId(), payload_Sign)) {
					UnsuccessfulResponseFilter.sendUnSuccessful(response, 401,
							"Request payload signature failed");
					return;
				}
			} else {
				logger.error(
						"IRIS request payload signature verification enabled, but the necessary configurations missing, please check the configuration.");
				UnsuccessfulResponseFilter.sendUnSuccessful(response, 401,
						"Request payload signature failed");
				return;
			}
		}
		// Tracing is decided separately from the signature check, and the chain runs in both
		// branches.
		if (config.isEnableIrisLevelTracing()) {
			String endpoints = request.getRequestURL().toString();
			String http_Method = request.getMethod();
			if (config.getTraceIrisEndPoints().equalsIgnoreCase("all")
					|| (config.getTraceIrisEndPoints().contains(endpoints)
							&& (config.getTraceIrisHttpMethods().equalsIgnoreCase("all")
									|| config.getTraceIrisHttpMethods().equalsIgnoreCase(http_Method)))) {
				String json_payload = getBody(multiReadRequest);
				// The id is the header value, "-" and a random UUID (e.g. "abc-<uuid>"), or just a
				// random UUID when the header is absent. sendTraceabilityInforamtion builds its
				// own id the same way, so the id passed to sendMessage is not the one inside the
				// record.
				String uuid = (request.getHeader(config.getUuidHeaderName()) == null) ? "" : String.valueOf(request.getHeader(config.getUuidHeaderName()));
				if (uuid != "")
					uuid = uuid + "-";
				uuid = uuid + UUID.randomUUID().toString();
				String trace = sendTraceabilityInforamtion(request, json_payload);
				sendMessage(trace, uuid);
			} else {
			// This warning is logged for every request that tracing is enabled for but the
			// settings don't match, and the request still goes on.
			logger.warn(
					"Tracing third party request enabled, necessary configuration missing ,hence skipping ");
			}
			filterChain.doFilter(multiReadRequest, response);
		} else {
			filterChain.doFilter(multiReadRequest, response);
		}
	}

	/**
	 * A new RequestWrapper is built on each call, so the body is read afresh each time.
	 */
	public String getBody(HttpServletRequest request) throws IOException {
		RequestWrapper wrapper = new RequestWrapper(request);
		return wrapper.getBody();
	}

	/**
	 * Any exception from creating the connection or sending is caught and logged, so a tracing
	 * failure never stops the request.
	 */
	private void sendMessage(String message, String uuid) {
		try {
			AbstractConnection connection = connectionFactory.createConnection();
			connection.setSrvContext(srvContext);
			connection.sendMessage(message, uuid, "TPP-IRIS-REQUEST");
		} catch (Exception e) {
			logger.error("Error sending Tracebility information to JMS Queue" + e);
		}
	}

	/**
	 * Any exception thrown by verify counts as a failed verification and returns false.
	 */
	public boolean checkJsonPayloadSignature(String requestPayload, String keyConfId, String signature)
			throws IOException {
		boolean status = false;
		try {
			if (messageSigning.verify(requestPayload, keyConfId, signature)) {
				status = true;
			}
		} catch (Exception e) {
			status = false;
		}
		return status;
	}

	/**
	 * Builds
	 * {"categories":["CATEG.USER.ID:<user>"],"message":{"encoding":"base64","content":...}}. The
	 * content is base64 of a comma-joined string of "NAME :value" pairs. Inside it, the URL and
	 * payload are base64-encoded again, while the signature, id and Authorization header are
	 * stored as plain text. getBytes uses the platform default charset.
	 */
	protected String sendTraceabilityInforamtion(HttpServletRequest request, String json_payload) {

		String payload_Sign = (request.getHeader(config.getPayloadSignRequestHeaderName()) == null) ? ""
				: String.valueOf(request.getHeader(config.getPayloadSignRequestHeaderName()));

		String uuid = (request.getHeader(config.getUuidHeaderName()) == null) ? "" : String.valueOf(request.getHeader(config.getUuidHeaderName()));
		if (uuid != "")
			uuid = uuid + "-";
		uuid = uuid + UUID.randomUUID().toString();

		String request_url = request.getRequestURL().toString();
		String authToken = (request.getHeader("Authorization") == null) ? ""
				: String.valueOf(request.getHeader("Authorization"));

		StringBuilder messagebuilder = new StringBuilder();
		messagebuilder.append("REQUEST.URL :" + Base64Utils.encodeToString(request_url.getBytes())).append(",")
				.append("ORIGINAL.PAYLOAD :" + Base64Utils.encodeToString(json_payload.getBytes())).append(",")
				.append("PAYLOAD.SIGN :" + payload_Sign).append(",").append("UUID :" + uuid).append(",")
				.append("AUTH.TOKEN :" + authToken);

		JSONObject message = new JSONObject();
		message.put("encoding", "base64");
		message.put("content", Base64Utils.encodeToString(messagebuilder.toString().getBytes()));

		// The category carries the name of the request's user principal.
		String user = request.getUserPrincipal().getName();
		String categories_User = "CATEG.USER.ID:" + user;
		ArrayList<String> categories = new ArrayList<String>();

		categories.add(categories_User);

		JSONObject traceJson = new JSONObject();
		traceJson.put("categories", categories);
		traceJson.put("message", message);

		// the content carries the authorization token, so only the categories are logged
		logger.debug("Tracing Content at iris level is prepared for :" + categories_User);

		return traceJson.toString().trim();

	}

	/**
	 * The factory is not injected, so it must be set through the setter; without it, sendMessage
	 * fails and only logs an error.
	 */
	public IConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(IConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}
}
