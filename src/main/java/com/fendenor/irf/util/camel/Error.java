/*
 * Builds an error record and turns it into a JSON object. The message constructor splits a
 * trailing parenthesised identifier off the message, and getJsonObject then writes that identifier
 * as "code" in place of the plain code. The field-list constructor keeps the list, and each entry
 * becomes one item of an "errorDetails" array, using the same rule for its own code.
 */
package com.fendenor.irf.util.camel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Error {
	private String code = "0";
	private String message = null;
	private String type = null;
	private String id = null;
	private List<FieldDetails> fieldDetails = null;
	/**
	 * Matches text ending in a parenthesised letter, hyphen and digits. For example, "Record
	 * locked (E-123)" yields id "E-123" and message "Record locked".
	 */
	private final static String errorCode_regex = "(.*)\\(([A-z]{1}-[0-9]+)\\)$";

	public Error(String typeIn, String codeIn, String msgIn) {
        this.code = codeIn;
        this.type = typeIn;
        // msgIn must not be null, since matches is called on it directly.
        if (msgIn.matches(errorCode_regex)) {
            this.id = msgIn.substring(msgIn.lastIndexOf("(") + 1, msgIn.length() - 1);
            this.message = msgIn.substring(0, msgIn.lastIndexOf("(")).trim();
        } else {
            this.message = msgIn;
		}
	}

	public Error(String typeIn, String codeIn, List<FieldDetails> fielddetList) {
		this.code = codeIn;
		this.type = typeIn;
		this.fieldDetails = fielddetList;
	}

	public String getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getType() {
		return type;
	}
	
	public List<FieldDetails> getFielddetails() {
		return fieldDetails;
	}
	
    public String getId() {
        return id;
    }

	public JSONObject getJsonObject() {
		JSONObject error = new JSONObject();
		error.put("message", message);
        // The extracted identifier takes precedence over the code passed to the constructor.
        if (id != null) {
            error.put("code", id);
        } else {
		error.put("code", code);
        }
		if (type != null)
			error.put("type", type);

		// A null list leaves out the errorDetails key entirely, while an empty list gives an empty
		// array.
		if (fieldDetails == null)
			return error;

		JSONArray errordetails = new JSONArray();
        for (FieldDetails errorfielddetails : fieldDetails) {
			JSONObject errfielddetails = new JSONObject();
            errfielddetails.put("fieldName", errorfielddetails.getFieldname());
            errfielddetails.put("message", errorfielddetails.getMessage());
            if (errorfielddetails.getId() != null) {
                errfielddetails.put("code", errorfielddetails.getId());
            } else {
				errfielddetails.put("code", errorfielddetails.getCode());
            }
            errordetails.put(errfielddetails);
		}
		error.put("errorDetails", errordetails);
		return error;
	}
}
