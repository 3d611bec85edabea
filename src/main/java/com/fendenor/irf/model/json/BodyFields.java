/*
 * Holds a single FieldWrapper under the JSON property body, so toJson nests it one level down.
 */
package com.fendenor.irf.model.json;

public class BodyFields extends Body{

	private FieldWrapper body = new FieldWrapper();
	
	public BodyFields() {
	}
	
	public FieldWrapper getBody() {
		return body;
	}

	public void setBody(FieldWrapper body) {
		this.body = body;
	}
	
}
