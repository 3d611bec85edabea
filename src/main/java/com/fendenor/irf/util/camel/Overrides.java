/*
 * Turns a list of override models into a JSON object under the key "overrideDetails". Each entry
 * always carries id and description. Options, type and code are added only when they are non-null
 * and non-empty. The result is an empty JSON object with no overrideDetails key when the list is
 * null, and an empty array when the list is empty.
 */
package com.fendenor.irf.util.camel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Overrides {

    private String message = null;
    private List<OverrideModel> fieldDetails = null;

    public Overrides(List<OverrideModel> fieldDetList) {
        this.fieldDetails = fieldDetList;
    }

    public String getMessage() {
        return message;
    }

    public List<OverrideModel> getFielddetails() {
        return fieldDetails;
    }

    public JSONObject getJsonObject() {

        JSONObject ov = new JSONObject();

        if (fieldDetails == null)
            return ov;

        JSONArray ovdetails = new JSONArray();
        for (OverrideModel overridefielddetails : fieldDetails) {
            JSONObject ovfielddetails = new JSONObject();
            ovfielddetails.put("id", overridefielddetails.getId());
            ovfielddetails.put("description", overridefielddetails.getDescription());
            // Options are copied into a JSONArray so they serialise as a JSON list rather than a
            // single value.
            if(overridefielddetails.getOptions() != null && !overridefielddetails.getOptions().isEmpty())
            ovfielddetails.put("options", new JSONArray(overridefielddetails.getOptions()));
            if(overridefielddetails.getType() != null && !overridefielddetails.getType().isEmpty())
            ovfielddetails.put("type", overridefielddetails.getType());
            if(overridefielddetails.getCode() != null && !overridefielddetails.getCode().isEmpty())
            ovfielddetails.put("code", overridefielddetails.getCode());
            ovdetails.put(ovfielddetails);
        }
        
        ov.put("overrideDetails", ovdetails);
        return ov;
    }

}
