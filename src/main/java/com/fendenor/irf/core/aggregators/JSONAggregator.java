/*
 * Merges the JSON bodies of the exchanges in an aggregation group into one envelope,
 * {"data":{"response1":...,"response2":...,...}}, with keys numbered in arrival order. Camel
 * passes the exchange returned from each call back in as oldExchange on the next call, so that
 * exchange builds up the combined output. If either side carries HTTP code 400, 404 or 401,
 * merging stops for that pair and the error exchange is returned in place of the envelope.
 */
package com.fendenor.irf.core.aggregators;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.io.IOException;

import org.apache.camel.Exchange;
import org.apache.camel.processor.aggregate.AggregationStrategy;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Basic json aggregator that aggregates responses from two routes
 */
public class JSONAggregator implements AggregationStrategy {

		private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public final Exchange aggregate(Exchange oldExchange, Exchange newExchange) {
		String oldBody = null;
		JSONObject oldJson = null;
		String newBody = null;
		JSONObject newJson = null;

		// The first exchange of a group has nothing to merge with, so it becomes the accumulator
		// unchanged, without being wrapped yet.
		if (oldExchange == null) {
			return newExchange;
		}
		// When this is true, newExchange carries the error, either its own or one copied from
		// oldExchange, and it becomes the accumulator for any later call.
		boolean error = handleErrorResponse(oldExchange, newExchange);
		if (error) {
			return newExchange;
		}
		oldBody = oldExchange.getIn().getBody(String.class);
		oldJson = new JSONObject(oldBody);

		newBody = newExchange.getIn().getBody(String.class);
		newJson = new JSONObject(newBody);

		// A "data" key marks an accumulator that an earlier call has already wrapped. The new key
		// is numbered from the current count: with response1 and response2 present, the size is 2,
		// so the new body goes in as response3.
		if (oldJson.keySet().contains("data")) {

			JSONObject data = oldJson.getJSONObject("data");
			data.put("response" + (data.keySet().size() + 1), newJson);
			try {
				oldExchange.getOut().setBody(JSONHelper.convertToJackson(oldJson));
			} catch (JsonProcessingException e) {
			} catch (IOException e) {
			}
			// The merged reply is given code 200 as a String on the out message, whatever codes
			// the parts had.
			oldExchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, "200");
			return oldExchange;
		} else {
			// This branch runs on the second response of a group and wraps the first two bodies as
			// response1 and response2.
			JSONObject output = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("response1", oldJson);
			data.put("response2", newJson);
			output.put("data", data);
			try {
				oldExchange.getOut().setBody(JSONHelper.convertToJackson(output));
			} catch (Exception ex) {
				logger.error(2001, "Unable to aggregate data : ", ex);
			}
			oldExchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, "200");
			return oldExchange;
		}
	}
	/**
	 * Returns true if either in-header HTTP_RESPONSE_CODE is 400, 404 or 401; blank codes and any
	 * other code, such as 500, give false. The old exchange is checked first. If it holds the
	 * error, its body is parsed into a Jackson tree and moved onto newExchange with the old code
	 * and a JSON content type, so the returned exchange reports the earlier error and not the new
	 * reply. If only the new exchange holds the error, it is returned untouched.
	 */
	private boolean handleErrorResponse(Exchange oldExchange, Exchange newExchange) {
		String oldCode = oldExchange.getIn().getHeader(Exchange.HTTP_RESPONSE_CODE, String.class);
		String newCode = newExchange.getIn().getHeader(Exchange.HTTP_RESPONSE_CODE, String.class);

		if (!StringUtils.isBlank(oldCode)
				&& (oldCode.equals("400") || oldCode.equals("404") || oldCode.equals("401"))) {

			String oldJsonString = oldExchange.getIn().getBody(String.class);
			try {
				newExchange.getIn().setBody(new ObjectMapper().readTree(oldJsonString));
			} catch (IOException e) {
				logger.error(2001, "Improper JSON response from route");
			}
			newExchange.getIn().setHeader(Exchange.HTTP_RESPONSE_CODE, oldCode);
			newExchange.getIn().setHeader(Exchange.CONTENT_TYPE, "application/json");
			return true;
		} else if (!StringUtils.isBlank(newCode)
				&& (newCode.equals("400") || newCode.equals("404") || newCode.equals("401"))) {
			return true;
		}
		return false;

	}

}
