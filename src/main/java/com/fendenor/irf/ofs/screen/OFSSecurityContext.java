package com.fendenor.irf.ofs.screen;

import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.util.security.ISecurityFilter;

import java.util.Properties;

import org.apache.camel.Message;

/**
 * Who a T24 request runs as: the credentials (USER/PASSWORD) and company of the OFS message, taken
 * from the request's headers credentials and companyId, else from the connection properties
 * (t24.security.context, companyId). No credentials means a metadata request.
 */
public class OFSSecurityContext {

	public static final String COMPANY_ID_PROPERTY = "companyId";

	private final String credentials;
	private final String companyId;
	private final boolean multiQueueRequest;
	private final boolean ignoreReplace;

	private OFSSecurityContext(String credentials, String companyId, boolean multiQueueRequest, boolean ignoreReplace) {
		this.credentials = credentials;
		this.companyId = companyId;
		this.multiQueueRequest = multiQueueRequest;
		this.ignoreReplace = ignoreReplace;
	}

	public static OFSSecurityContext createSecurityContext(Message message, Properties properties) {
		return createSecurityContext(message, properties, null, false);
	}

	/**
	 * The filter first sets the request's credentials header (e.g. from Basic authentication).
	 * With ignoreReplace the field values go into the message as given, without replacing the OFS
	 * reserved characters.
	 */
	public static OFSSecurityContext createSecurityContext(Message message, Properties properties,
			ISecurityFilter securityFilter, boolean ignoreReplace) {
		Properties props = properties == null ? new Properties() : properties;
		if (message != null && securityFilter != null) {
			securityFilter.processRequest(message, props);
		}
		String credentials = header(message, ISecurityFilter.CREDENTIALS_HEADER_NAME);
		if (credentials == null) {
			credentials = props.getProperty(AbstractT24Connection.T24_SECURITY_CONTEXT_PROPERTY);
		}
		String companyId = header(message, ISecurityFilter.COMPANY_ID_HEADER_NAME);
		if (companyId == null) {
			companyId = props.getProperty(COMPANY_ID_PROPERTY);
		}
		boolean multiQueueRequest = Boolean.parseBoolean(props.getProperty(AbstractT24Connection.multiQueueRequest, "true"));
		return new OFSSecurityContext(credentials, companyId, multiQueueRequest, ignoreReplace);
	}

	private static String header(Message message, String name) {
		String value = message == null ? null : message.getHeader(name, String.class);
		return value == null || value.isEmpty() ? null : value;
	}

	public String getCredentials() {
		return credentials;
	}

	public String getCompanyId() {
		return companyId;
	}

	public boolean isMultiQueueRequest() {
		return multiQueueRequest;
	}

	public boolean isIgnoreReplace() {
		return ignoreReplace;
	}

	/**
	 * The user part of an OFS message: USER/PASSWORD/COMPANY, //COMPANY without credentials, or
	 * empty.
	 */
	public String toOFS() {
		String user = credentials == null ? "" : credentials;
		if (companyId != null && !companyId.isEmpty()) {
			user = (user.isEmpty() ? "/" : user) + "/" + companyId;
		}
		return user;
	}
}
