package com.fendenor.irf.util.camel;

/**
 * One entry of an error reply's errorDetails; a non-null id is reported instead of the code.
 */
public class FieldDetails {

	private String id;
	private String fieldname;
	private String message;
	private String code;

	public String getId() {
		return id;
	}

	public String getFieldname() {
		return fieldname;
	}

	public void setFieldname(String fieldname) {
		this.fieldname = fieldname;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
