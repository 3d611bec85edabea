/*
 * Holds one field value together with the form and formlet it belongs to.
 */
package com.fendenor.irf.oa;

public class OAField {
	private String formlet;
	private String name;
	private String value;
	private String form;

	public OAField(String form, String formlet, String name, String value) {
		this.form=form;
		this.formlet=formlet;
		this.name=name;
		// When the name contains "date" in any case, hyphens are removed from the value, so
		// "a-b-c" becomes "abc". This happens only in the constructor, not in setValue, and a null
		// value is kept as it is.
		if(name.toLowerCase().contains("date") && value!=null){
			value = value.replaceAll("-", "");
		}
		this.value=value;

	}


	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getFormlet() {
		return formlet;
	}
	public void setFormlet(String formlet) {
		this.formlet = formlet;
	}
	public String getForm() {
		return form;
	}
	public void setForm(String form) {
		this.form = form;
	}

}
