package com.fendenor.irf.services.common;

/**
 * How the JSON of one request becomes OFS and goes to T24: the HTTP method, the client type and
 * field validation (which pick the T24 queue), whether the OFS reserved characters of the values
 * are left as given, and the agent audit. Made by JSONtoOFSHelper.createSettings.
 */
public class JSONtoOFSSettings {

	private String httpMethod;
	private String clientType;
	private boolean requiresFieldValidation;
	private boolean ignoreReplace;
	private boolean multiQueueRequest = true;
	private String agentAudit;

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public boolean getRequiresFieldValidation() {
		return requiresFieldValidation;
	}

	public void setRequiresFieldValidation(boolean requiresFieldValidation) {
		this.requiresFieldValidation = requiresFieldValidation;
	}

	public boolean isIgnoreReplace() {
		return ignoreReplace;
	}

	public void setIgnoreReplace(boolean ignoreReplace) {
		this.ignoreReplace = ignoreReplace;
	}

	public boolean isMultiQueueRequest() {
		return multiQueueRequest;
	}

	public void setMultiQueueRequest(boolean multiQueueRequest) {
		this.multiQueueRequest = multiQueueRequest;
	}

	public String getAgentAudit() {
		return agentAudit;
	}

	public void setAgentAudit(String agentAudit) {
		this.agentAudit = agentAudit;
	}
}
