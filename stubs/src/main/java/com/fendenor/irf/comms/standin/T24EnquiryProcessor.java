/*
 * Stand-in for the T24 provider's enquiry processor (bean t24EnquiryProcessor of the generated Query
 * routes), whose class is not part of this code. It sends the route's request as an OFS enquiry
 * through the project's OFS layer over bean t24ConnectionFactory (over bean testConnectionFactory
 * while a generated route test has given it a file, CamelUnitTestHelper): the enquiry of property target,
 * one selection per property selection<n> ("FIELD OPERAND {header}" or "FIELD OPERAND constant"; a
 * selection whose header is not sent is left out). It answers {"header":{"audit"},"body":[..]}, one
 * object per record keyed by the enquiry's column labels, or 400 with T24's error.
 */
package com.fendenor.irf.comms.standin;

import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.ofs.query.OFSQueryRequestHelper;
import com.fendenor.irf.ofs.query.OFSQueryResponseParser;
import com.fendenor.irf.ofs.screen.OFSSecurityContext;
import com.fendenor.irf.util.audit.AuditData;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import java.util.List;

import org.apache.camel.Exchange;
import org.json.JSONArray;
import org.json.JSONObject;

public class T24EnquiryProcessor extends T24ProviderProcessor {

	@Override
	public void process(Exchange exchange) throws Exception {
		AuditData audit = new AuditData();
		AbstractT24Connection connection = createConnection(exchange);
		OFSQueryRequestHelper request = new OFSQueryRequestHelper();
		request.setSecurityContext(OFSSecurityContext.createSecurityContext(exchange.getIn(),
				connection.getPropertyReader().getProperties()));
		request.setEnquiryId(exchange.getProperty("target", String.class));
		for (int i = 1; exchange.getProperty("selection" + i) != null; i++) {
			String[] selection = exchange.getProperty("selection" + i, String.class).split(" ", 3);
			String value = selection[2];
			if (value.startsWith("{") && value.endsWith("}")) {
				value = exchange.getIn().getHeader(value.substring(1, value.length() - 1), String.class);
			}
			if (value != null) {
				request.addSelection(selection[0], selection[1], value);
			}
		}
		String reply = connection.sendOFSRequest(request.produceOFS());
		String[] parts = reply.split(",", 3);
		if (!reply.startsWith(",")) {
			CamelResponseHelper.createErrorResponse(exchange, parts.length > 1 ? parts[1] : reply, 400);
			return;
		}
		List<String> heads = OFSQueryResponseParser.getColumnsFromLine(parts[1], "/", false, false);
		JSONArray body = new JSONArray();
		for (String line : new OFSQueryResponseParser(reply).parseDataIntoLines()) {
			List<String> values = OFSQueryResponseParser.getColumnsFromLine(line, null, false, false);
			JSONObject row = new JSONObject();
			for (int i = 0; i < heads.size() && i < values.size(); i++) {
				row.put(heads.get(i).substring(heads.get(i).indexOf("::") + 2), values.get(i));
			}
			body.put(row);
		}
		CamelResponseHelper.createResponseFromBodyAndAudit(body, audit, exchange);
	}
}
