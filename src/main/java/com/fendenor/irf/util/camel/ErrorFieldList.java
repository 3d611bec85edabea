package com.fendenor.irf.util.camel;

import java.util.ArrayList;
import java.util.List;

/**
 * The field errors of one reply, with the HTTP code that overrides the caller's (0 = none).
 */
public class ErrorFieldList {

	private final List<FieldDetails> fieldDetailsList = new ArrayList<FieldDetails>();
	private int httpResponseCode;

	public List<FieldDetails> getFieldDetailsList() {
		return fieldDetailsList;
	}

	public int getHttpResponseCode() {
		return httpResponseCode;
	}

	public void setHttpResponseCode(int httpResponseCode) {
		this.httpResponseCode = httpResponseCode;
	}
}
