/*
 * Camel event notifier that turns exchange events into MetricItem records for the MetricsRecorder
 * singleton. isEnabled lets only ExchangeSentEvent and ExchangeCompletedEvent through. A sent
 * event gives the timing of one call to an endpoint, back-dated from its time taken. A completed
 * event gives the whole exchange's time, measured from its creation timestamp. In both cases the
 * stored URL is the from-endpoint text cut to the part between the first colon and the first '?'.
 */
package com.fendenor.irf.core;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.EventObject;

import org.apache.camel.Exchange;
import org.apache.camel.management.event.ExchangeCompletedEvent;
import org.apache.camel.management.event.ExchangeSentEvent;
import org.apache.camel.support.EventNotifierSupport;
import org.springframework.stereotype.Component;

@Component
public class EventReceiver extends EventNotifierSupport {

	@Override
	public void notify(EventObject event) throws Exception {
		String responseCode = "";
		String serverHost = "this";
		if (event instanceof ExchangeSentEvent) {
			ExchangeSentEvent sent = (ExchangeSentEvent) event;
			Exchange ex = sent.getExchange();
			String id = ex.getIn().getMessageId();

			// Both branches take the URL from the exchange's from-endpoint, not from the endpoint
			// the message was sent to. The sent branch stores the target endpoint in the route
			// field instead.
			String url = extractURL(ex);
			
			// Trims the already extracted URL a second time: text up to and including the first
			// remaining colon is cut, and so is anything from the first '?'.
			int spos = url.indexOf(":");
			if (spos < 0)
				spos = 0;
			else
				spos++;
			int epos = url.indexOf("?");

			if (epos < 0)
				epos = url.length();

			url = url.substring(spos, epos);
			url = URLDecoder.decode(url , "UTF-8");
			
			String service = ex.getContext().getManagedCamelContext().getCamelId();

			// getTimeTaken is in milliseconds, and the start is back-dated from now. For example,
			// 250 ms taken with end time T gives a start of T-250.
			long elapsed = sent.getTimeTaken();
			Date endTime = new Date();
			Date startTime = new Date(endTime.getTime() - elapsed);
			
			MetricItem mi = new MetricItem(startTime, endTime, "", id, serverHost, url, service, sent.getEndpoint().toString());

			MetricsRecorder.getInstance().record(mi);

		} else if (event instanceof ExchangeCompletedEvent) {
			
			ExchangeCompletedEvent exchangeCompletedEvent = (ExchangeCompletedEvent)event;
			Exchange ex = exchangeCompletedEvent.getExchange();
			String id = ex.getIn().getMessageId();
			String routeId = ex.getFromRouteId();
		
			// If the creation timestamp property is absent, startTime is null and the MetricItem
			// constructor throws on getTime.
			Date startTime = ((ExchangeCompletedEvent) event).getExchange().getProperty(Exchange.CREATED_TIMESTAMP, Date.class);
			Date endTime = new Date();
			String url = extractURL(ex);
			String service = ex.getContext().getManagedCamelContext().getCamelId();
			
			MetricItem mi = new MetricItem(startTime, endTime, "", id, serverHost, url, service, routeId);
			
			MetricsRecorder.getInstance().record(mi);
			
		} else {
			// Any other event is only logged by its class name.
			log.info(event.getClass().getSimpleName());
		}
	}
	
	/**
	 * Cuts the from-endpoint text to what lies between the first colon and the first '?', then
	 * URL-decodes it. For example, "a:b%20c?d=1" becomes "b c". Without a colon the text starts at
	 * index 0, and without a '?' it runs to the end.
	 */
	private String extractURL(Exchange ex){
		String url = ex.getFromEndpoint().toString();

		int spos = url.indexOf(":");
		if (spos < 0)
			spos = 0;
		else
			spos++;
		int epos = url.indexOf("?");

		if (epos < 0)
			epos = url.length();

		url = url.substring(spos, epos);
		// Java always supports the UTF-8 charset name, so the catch is not reached in practice; if
		// it were, the undecoded text would be kept.
		try {
			url = URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Do nothing
		}
		
		return url;
	}

	/**
	 * The notifier holds no resources, so start and stop do nothing.
	 */
	@Override
	protected void doStart() throws Exception {

	}

	@Override
	protected void doStop() throws Exception {

	}

	@Override
	public boolean isEnabled(EventObject event) {
		return event instanceof ExchangeSentEvent || event instanceof ExchangeCompletedEvent;
	}

}
