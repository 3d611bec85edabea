/*
 * Holds a SelectionWrapper under the body property, so toJson yields an object with a
 * body.selections array.
 */
package com.fendenor.irf.model.json;

public class BodySelection extends Body{

	private SelectionWrapper body = new SelectionWrapper();
	
	public BodySelection() {
	}
	
	public SelectionWrapper getBody() {
		return body;
	}

	public void setBody(SelectionWrapper body) {
		this.body = body;
	}
}
