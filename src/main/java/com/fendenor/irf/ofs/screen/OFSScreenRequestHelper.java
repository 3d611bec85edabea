package com.fendenor.irf.ofs.screen;

import com.fendenor.irf.util.OFSSpecialCharacterHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an OFS screen request:
 * APP,VERSION/FUNCTION[/PROCESS|VALIDATE[//NO.OF.AUTH]],USER/PASSWORD/COMPANY,ID,FIELD:mv:sv=value,...
 * A See carries no process part. Field names without positions get :1, and the OFS reserved
 * characters of the id and the values are replaced (OFSSpecialCharacterHelper), unless the
 * security context says to ignore that for the values.
 */
public class OFSScreenRequestHelper {

	private final String application;
	private final String version;
	private String id = "";
	private T24Function function = T24Function.Input;
	private OFSSecurityContext securityContext;
	private final List<String[]> fields = new ArrayList<>();
	private String numberOfAuthorisers;
	private boolean validateOnly;
	// The client type, field validation and agent audit go with the request to the sender, whose
	// ServiceContext picks the T24 queue; the OFS text does not carry them.
	private String clientType;
	private boolean requiresFieldValidation;
	private String agentAudit;

	/**
	 * @param appOrVersion "APP" or "APP,VERSION"
	 */
	public OFSScreenRequestHelper(String appOrVersion) {
		int comma = appOrVersion.indexOf(',');
		this.application = comma < 0 ? appOrVersion : appOrVersion.substring(0, comma);
		this.version = comma < 0 ? "" : appOrVersion.substring(comma + 1);
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setFunction(T24Function function) {
		this.function = function;
	}

	public void setSecurityContext(OFSSecurityContext securityContext) {
		this.securityContext = securityContext;
	}

	public void addField(String name, String value) {
		fields.add(new String[] { name, value });
	}

	public void setNumberOfAuthorisers(String numberOfAuthorisers) {
		this.numberOfAuthorisers = numberOfAuthorisers;
	}

	public void setValidateOnly(boolean validateOnly) {
		this.validateOnly = validateOnly;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public void setRequiresFieldValidation(boolean requiresFieldValidation) {
		this.requiresFieldValidation = requiresFieldValidation;
	}

	public void setAgentAudit(String agentAudit) {
		this.agentAudit = agentAudit;
	}

	public String produceOFS() {
		StringBuilder ofs = new StringBuilder(application).append(',').append(version).append('/').append(function.getCode());
		if (function == T24Function.Input) {
			ofs.append('/').append(validateOnly ? "VALIDATE" : "PROCESS");
			if (numberOfAuthorisers != null) {
				ofs.append("//").append(numberOfAuthorisers);
			}
		}
		ofs.append(',').append(securityContext == null ? "" : securityContext.toOFS());
		ofs.append(',').append(escape(id));
		boolean ignoreReplace = securityContext != null && securityContext.isIgnoreReplace();
		for (String[] field : fields) {
			String value = field[1] == null ? "" : field[1];
			ofs.append(',').append(OFSScreenResponseParser.fieldKey(field[0])).append('=')
					.append(ignoreReplace ? value : escape(value));
		}
		return ofs.toString();
	}

	static String escape(String value) {
		return value == null ? "" : OFSSpecialCharacterHelper.replaceWithOFSReservedCharacter(value, true);
	}
}
