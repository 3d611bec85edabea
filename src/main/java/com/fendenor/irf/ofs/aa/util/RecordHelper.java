/*
 * Reads one T24 record by sending an OFS See request and turning a successful reply into a field
 * map. The connection is created lazily by getConnection and then reused. readRecord calls
 * getConnection before it touches the field directly, which makes sure the field is set by then.
 * Each call works on its own copy of the connection's properties, so a company override never
 * reaches the connection's properties.
 */
package com.fendenor.irf.ofs.aa.util;

import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.comms.IT24ConnectionFactory;
import com.fendenor.irf.comms.ServiceContext;
import com.fendenor.irf.config.BeanAccessor;
import com.fendenor.irf.ofs.aa.model.IRecordHelper;
import com.fendenor.irf.ofs.screen.OFSScreenRequestHelper;
import com.fendenor.irf.ofs.screen.OFSScreenResponseParser;
import com.fendenor.irf.ofs.screen.OFSSecurityContext;
import com.fendenor.irf.ofs.screen.T24Function;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads T24 records with OFS See requests, over a connection of the bean t24ConnectionFactory and
 * as the user of its connection properties, in the given company (else the properties' one).
 */
public class RecordHelper implements IRecordHelper {

	/**
	 * Null or empty means the company in the connection properties is used.
	 */
	private final String companyId;
	private AbstractT24Connection connection;

	public RecordHelper() {
		this(null);
	}

	public RecordHelper(String companyId) {
		this.companyId = companyId;
	}

	/** The record's fields keyed FIELD:mv:sv; empty when T24 has no such record. */
	@Override
	public Map<String, String> readRecord(String table, String key) {
		Properties properties = new Properties();
		properties.putAll(getConnection().getPropertyReader().getProperties());
		if (companyId != null && !companyId.isEmpty()) {
			properties.setProperty(OFSSecurityContext.COMPANY_ID_PROPERTY, companyId);
		}
		OFSSecurityContext securityContext = OFSSecurityContext.createSecurityContext(null, properties);
		// The service context is set only once per connection; when there are no credentials it is
		// marked as a metadata request.
		if (connection.getSrvContext() == null) {
			boolean isMetaDataRequest = securityContext.getCredentials() == null || securityContext.getCredentials().isEmpty();
			connection.setSrvContext(new ServiceContext("", false, isMetaDataRequest));
		}
		OFSScreenRequestHelper helper = new OFSScreenRequestHelper(table);
		helper.setId(key);
		helper.setFunction(T24Function.See);
		helper.setSecurityContext(securityContext);
		OFSScreenResponseParser parser = new OFSScreenResponseParser(connection.sendOFSRequest(helper.produceOFS()));
		// A failed reply yields a new empty map, not null.
		return parser.getSuccess() ? parser.getAllFields() : new LinkedHashMap<String, String>();
	}

	@Override
	public AbstractT24Connection getConnection() {
		if (connection == null) {
			connection = ((IT24ConnectionFactory) BeanAccessor.getInstance().getBean("t24ConnectionFactory")).createConnection();
		}
		return connection;
	}

	@Override
	public String getCompanyId() {
		return companyId;
	}
}
