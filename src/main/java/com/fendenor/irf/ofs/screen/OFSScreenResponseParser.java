package com.fendenor.irf.ofs.screen;

import com.fendenor.irf.data.model.DataModel;
import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.util.OFSSpecialCharacterHelper;
import com.fendenor.irf.util.audit.AuditData;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads an OFS screen reply: ID/MSGID/1,FIELD:mv:sv=value,... on success, ID/MSGID/-1/...,
 * FIELD:mv:sv=error,... or plain error texts on failure. Field keys always carry both positions;
 * the OFS reserved characters of the values are put back.
 */
public class OFSScreenResponseParser {

	/** A record without RECORD.STATUS is live; any status (INAU, IHLD, ...) is not yet authorised. */
	public enum TransactionStatus {
		Live, Unauthorised
	}

	private static final String RECORD_STATUS = "RECORD.STATUS:1:1";

	private final String id;
	private final boolean success;
	private final Map<String, String> fields = new LinkedHashMap<>();
	private final JSONArray messages = new JSONArray();

	public OFSScreenResponseParser(String ofs) {
		String[] parts = (ofs == null ? "" : ofs).split(",");
		String[] header = parts[0].split("/");
		this.id = unescape(header[0]);
		this.success = header.length > 2 && "1".equals(header[2]);
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0) {
				fields.put(fieldKey(parts[i].substring(0, eq)), unescape(parts[i].substring(eq + 1)));
			} else if (!parts[i].isEmpty()) {
				messages.put(unescape(parts[i]));
			}
		}
	}

	public boolean getSuccess() {
		return success;
	}

	/** Null for a failed reply. */
	public TransactionStatus getTransactionStatus() {
		if (!success) {
			return null;
		}
		String status = fields.get(RECORD_STATUS);
		return status == null || status.isEmpty() ? TransactionStatus.Live : TransactionStatus.Unauthorised;
	}

	/** The reply's fields keyed FIELD:mv:sv, in the order of the reply. */
	public Map<String, String> getAllFields() {
		return fields;
	}

	/**
	 * {"header":{"id","status","transactionStatus","audit"},"body":{...}}. The body holds the fields
	 * of the version model, placed by their labels and groups; on failure it holds the errors the
	 * same way, and under t24-field-errors the errors of no field of the model.
	 */
	public JSONObject toJSON(AuditData audit, VersionModel versionModel) {
		JSONObject header = new JSONObject().put("id", id).put("status", success ? "success" : "failed");
		if (success) {
			header.put("transactionStatus", getTransactionStatus().name());
		}
		if (audit != null) {
			header.put("audit", audit.toJSON());
		}
		DataModel model = new DataModel();
		JSONArray errors = new JSONArray(messages);
		for (Map.Entry<String, String> field : fields.entrySet()) {
			String[] parts = field.getKey().split(":");
			FieldModel fieldModel = versionModel == null ? null : versionModel.fetchMap().get(parts[0]);
			if (fieldModel != null) {
				insertIntoDataModel(model, fieldModel, parts, field.getValue());
			} else if (!success) {
				errors.put(parts[0] + ": " + field.getValue());
			}
		}
		JSONObject body = model.toJSONObject(new JSONObject());
		if (!success && errors.length() > 0) {
			JSONArray t24Errors = new JSONArray();
			for (int i = 0; i < errors.length(); i++) {
				t24Errors.put(new JSONObject().put("t24-field-error-" + (i + 1), errors.get(i)));
			}
			body.put("t24-field-errors", t24Errors);
		}
		return new JSONObject().put("header", header).put("body", body);
	}

	/**
	 * Puts one value (parts = FIELD, mv, sv) under the field's label: at the top for a field of no
	 * group (first value only), in item mv of its group, and in item sv of the group's sub-group
	 * when the field has one (else first sub-value only).
	 */
	public void insertIntoDataModel(DataModel model, FieldModel fieldModel, String[] parts, String data) {
		int mv = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
		int sv = parts.length > 2 ? Integer.parseInt(parts[2]) : 1;
		DataModel target = model;
		if (fieldModel.isInGroup()) {
			target = model.getGroupItem(fieldModel.getGroupBy(), mv);
			if (fieldModel.getSubGroup() != null) {
				target = target.getGroupItem(fieldModel.getSubGroup(), sv);
				sv = 1;
			}
			mv = 1;
		}
		if (mv == 1 && sv == 1) {
			target.setValue(fieldModel.getLabel(), data);
		}
	}

	/** NAME gets :1:1 and NAME:mv gets :1. */
	public static String fieldKey(String name) {
		String key = name;
		for (int positions = name.split(":", -1).length; positions < 3; positions++) {
			key += ":1";
		}
		return key;
	}

	private static String unescape(String value) {
		return OFSSpecialCharacterHelper.replaceBackOFSSpecialCharacter(value, true);
	}
}
