/*
 * Mutable bean with one text field for each column of a test-data row. Every value, the method and
 * tags included, is kept as a plain string and is stored exactly as given, because no setter
 * checks or normalises its input.
 */
package com.fendenor.irf.meta.swaggerExamples;

/**
 * One operation of a spec as a row of the swagger test-data sheet.
 */
public class SwaggerExampleModel {

	private String fileName;
	private String title;
	private String domain;
	/**
	 * Plain text rather than Path.MethodType, so any spelling the caller gives is kept unchanged.
	 */
	private String method;
	private String version;
	private String url;
	private String operationId;
	private String pathQueryData;
	private String payloadData;
	/**
	 * A single string here, unlike the String array that Path.getTags returns.
	 */
	private String tags;
	private String target;
	private String vertical;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public String getPathQueryData() {
		return pathQueryData;
	}

	public void setPathQueryData(String pathQueryData) {
		this.pathQueryData = pathQueryData;
	}

	public String getPayloadData() {
		return payloadData;
	}

	public void setPayloadData(String payloadData) {
		this.payloadData = payloadData;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	/**
	 * Stores the value as given, with no check; there is no matching getter in this class.
	 */
	public void setTarget(String target) {
		this.target = target;
	}

	public void setVertical(String vertical) {
		this.vertical = vertical;
	}
}
