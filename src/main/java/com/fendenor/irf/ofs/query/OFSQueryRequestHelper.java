package com.fendenor.irf.ofs.query;

import com.fendenor.irf.ofs.screen.OFSSecurityContext;
import com.fendenor.irf.util.OFSSpecialCharacterHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an OFS enquiry request: ENQUIRY.SELECT,,USER/PASSWORD/COMPANY,ENQUIRY,FIELD:OP=VALUE,...
 * (operands such as EQ, NE, BW, EW, LK, GT, LT). The OFS reserved characters of the values are
 * replaced unless the security context says to ignore that.
 */
public class OFSQueryRequestHelper {

	private String enquiryId = "";
	private OFSSecurityContext securityContext;
	private final List<String[]> selections = new ArrayList<>();

	public void setEnquiryId(String enquiryId) {
		this.enquiryId = enquiryId;
	}

	public void setSecurityContext(OFSSecurityContext securityContext) {
		this.securityContext = securityContext;
	}

	public void addSelection(String field, String operand, String value) {
		selections.add(new String[] { field, operand, value });
	}

	public String produceOFS() {
		boolean ignoreReplace = securityContext != null && securityContext.isIgnoreReplace();
		StringBuilder ofs = new StringBuilder("ENQUIRY.SELECT,,").append(securityContext == null ? "" : securityContext.toOFS())
				.append(',').append(enquiryId);
		for (String[] selection : selections) {
			ofs.append(',').append(selection[0]).append(':').append(selection[1]).append('=')
					.append(ignoreReplace ? selection[2] : OFSSpecialCharacterHelper.replaceWithOFSReservedCharacter(selection[2], true));
		}
		return ofs.toString();
	}
}
