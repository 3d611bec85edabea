package com.fendenor.irf.catalog.service.locator;

/**
 * One published spec as the API directory lists it: its file name, title, lower-case tags and the
 * URL it is read from.
 */
public class ServiceDefinition {

	private final String name;
	private final String title;
	private final String[] tag;
	private final String url;

	public ServiceDefinition(String name, String title, String[] tag, String url) {
		this.name = name;
		this.title = title;
		this.tag = tag;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String[] getTag() {
		return tag;
	}

	public String getUrl() {
		return url;
	}
}
