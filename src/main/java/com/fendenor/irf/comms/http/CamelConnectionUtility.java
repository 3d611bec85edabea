package com.fendenor.irf.comms.http;

import com.fendenor.irf.comms.http.models.Response;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import java.util.Map;
import java.util.Properties;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.apache.camel.impl.DefaultMessage;

public class CamelConnectionUtility implements ConnectionUtility {

	private final Logger logger = LoggerFactory.getLogger(CamelConnectionUtility.class);

	/**
	 * Each call builds its own CamelContext, so no endpoint or route state is shared between
	 * calls.
	 */
	@Override
	public Response call(String url, String method, Map<String, Object> headers, String requestBody, Properties configProperties)
			throws Exception {
		
		// create a CamelContext
		CamelContext context = new DefaultCamelContext();

		// create a message exchange with the message
		Exchange exchange = new DefaultExchange(context);
		Message in = new DefaultMessage(context);
		in.setHeaders(headers);
		in.setBody(requestBody);
		exchange.setIn(in);

		url = url.replaceFirst("camel:\\/\\/", "");

		// create a producer that sends the exchange to the endpoint given by the url
		ProducerTemplate producerTemplate = context.createProducerTemplate();

		try {
			Exchange response = producerTemplate.send(url, exchange);
			if (response.getException() != null) {
				throw response.getException();
			}
			// A reply without a response code header cannot be turned into a Response.
			Integer statusCode = response.getOut().getHeader(Exchange.HTTP_RESPONSE_CODE,Integer.class);
			if (statusCode == null) {
				throw new IllegalStateException("No response code received from endpoint " + url);
			}
			String responseString = response.getOut().getBody(String.class);
			logger.debug("Response received : " + responseString );

			return new Response(statusCode, responseString);
		} finally {
			producerTemplate.stop();
			context.stop();
		}
	}

}
