/*
 * Timing record for one exchange or endpoint call, kept in final fields. Each constructor derives
 * the missing time value from the other two, so elapsed is always end minus start in milliseconds.
 * toString prints service, URL and elapsed, separated by commas.
 */
package com.fendenor.irf.core;

import java.util.Date;

public class MetricItem {

	private final Date startTime;
	private final Date endTime;
	private final long elapsed;
	private final String responseCode;
	private final String requestId;
	private final String serverHost;
	private final String url;
	private final String service;
	private final String route;

	public MetricItem(Date startTime, Date endTime, String responseCode, String requestId, String serverHost, String url, String service, String route) {

		this.startTime = startTime;
		this.endTime = endTime;
		this.responseCode = responseCode;
		this.requestId = requestId;
		this.serverHost = serverHost;
		this.url = url;
		this.service = service;
		// Derived from the two dates: a start at 1000 ms and an end at 1250 ms give 250. A null
		// date throws NullPointerException.
		this.elapsed = endTime.getTime() - startTime.getTime();
		this.route = route;
	}
	
	public MetricItem(Date startTime, long elapsed, String responseCode, String requestId, String serverHost, String url, String service, String route) {
		
		this.startTime = startTime;
		// The end is the start plus elapsed: a start at 1000 and an elapsed of 250 give an end at
		// 1250.
		this.endTime = new Date(startTime.getTime() + elapsed);
		this.responseCode = responseCode;
		this.requestId = requestId;
		this.serverHost = serverHost;
		this.url = url;
		this.service = service;
		this.elapsed = elapsed;
		this.route = route;
		
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getServerHost() {
		return serverHost;
	}

	public String getUrl() {
		return url;
	}

	public String getService() {
		return service;
	}

	@Override
	public String toString() {
		// Prints only service, URL and elapsed, for example "svc,orders,250".
		return service + "," + url + "," + getElapsed();
	}

	public long getElapsed() {
		return elapsed;
	}

	public String getRoute() {
		return route;
	}

}
