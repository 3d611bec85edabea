/*
 * Stand-in for T24's origination engine, part of the T24 stand-in (T24StandInConnection): the
 * activity NEW-APPLICATION of a new OA.APPLICATION record lays out the forms of its PURPOSE, the
 * OA.APPLICATION.DEFINITION record of that id, as the origination code then reads them:
 * - FORM:i = each FORM of the definition, in order (all that VALIDATE adds);
 * - FORM.REFERENCE:i = <application>-<form>-<owner>-1-<form>, where the owner is the FORM.OWNER of
 *   the form's OA.FORM.CATALOG (found as the code finds it, by the AA.DEFINITION.MANAGER record
 *   FORMLET.CLASS-<catalog> whose id begins with FORMLET.CLASS-<form>), empty without one;
 * - a new OA.APPLICATION.FORM record of that reference: DEFINITION = the form and, for each
 *   CAT.FORMLET of its OA.FORM record, INSTANCE.KEY = "OA.APP.<class> <formlet> <instance>", with
 *   <class> the FORMLET.CLASS of the OA.FORMLET record and <instance> =
 *   <application>-<form>-<owner>-1-<formlet> a new empty OA.APP.<class> record for its data.
 * An unknown PURPOSE gives false: T24 refuses the record.
 */
package com.fendenor.irf.comms.standin;

import java.util.LinkedHashMap;
import java.util.Map;

final class T24StandInOrigination {

	private T24StandInOrigination() {
	}

	static boolean newApplication(T24StandInConnection t24, String id, Map<String, String> application, boolean validateOnly) {
		Map<String, String> definition = t24.read("OA.APPLICATION.DEFINITION", application.getOrDefault("PURPOSE:1:1", ""));
		if (definition == null) {
			return false;
		}
		int i = 0;
		for (Map.Entry<String, String> definitionField : definition.entrySet()) {
			if (!definitionField.getKey().startsWith("FORM:")) {
				continue;
			}
			String form = definitionField.getValue();
			application.put("FORM:" + ++i + ":1", form);
			if (validateOnly) {
				continue;
			}
			String prefix = id + "-" + form + "-" + owner(t24, form) + "-1-";
			application.put("FORM.REFERENCE:" + i + ":1", prefix + form);
			Map<String, String> applicationForm = new LinkedHashMap<>();
			applicationForm.put("DEFINITION:1:1", form);
			int k = 0;
			for (Map.Entry<String, String> formField : t24.read("OA.FORM", form).entrySet()) {
				if (formField.getKey().startsWith("CAT.FORMLET:")) {
					String formletClass = t24.read("OA.FORMLET", formField.getValue()).get("FORMLET.CLASS:1:1");
					applicationForm.put("INSTANCE.KEY:" + ++k + ":1", "OA.APP." + formletClass + " " + formField.getValue() + " " + prefix + formField.getValue());
					t24.write("OA.APP." + formletClass, prefix + formField.getValue(), new LinkedHashMap<String, String>());
				}
			}
			t24.write("OA.APPLICATION.FORM", prefix + form, applicationForm);
		}
		return true;
	}

	private static String owner(T24StandInConnection t24, String form) {
		String[] reply = t24.sendOFSRequest("ENQUIRY.SELECT,,,%AA.DEFINITION.MANAGER,@ID:BW=FORMLET.CLASS-" + form).split(",");
		Map<String, String> catalog = reply.length < 3 ? null
				: t24.read("OA.FORM.CATALOG", reply[2].replace("\"", "").substring("FORMLET.CLASS-".length()));
		return catalog == null ? "" : catalog.getOrDefault("FORM.OWNER:1:1", "");
	}
}
