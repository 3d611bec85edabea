/*
 * Stand-in for the T24 provider's version processor (bean t24VersionProcessor of the generated
 * Screen and Activity routes), whose class is not part of this code. It sends the route's request as
 * an OFS transaction on the version of property target through the project's OFS layer over bean
 * t24ConnectionFactory: record property recordid; a GET is a See, any other method an Input
 * (validate only when property validate_only is true or function is validate), with the fields of
 * properties constantMapping<n> ("value>>FIELD") and parameterMapping<n> ("name>>FIELD": the header,
 * else the request body's field of that name) and, with mapping=model, the request body's fields
 * named by the labels of the version's model. The request body is {"body":{..}} or the fields
 * alone. It answers with T24's reply as OFSScreenResponseParser.toJSON gives it, 400 when refused.
 */
package com.fendenor.irf.comms.standin;

import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.comms.IT24ConnectionFactory;
import com.fendenor.irf.comms.ServiceContext;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.model.ModelFactory;
import com.fendenor.irf.ofs.screen.OFSScreenRequestHelper;
import com.fendenor.irf.ofs.screen.OFSScreenResponseParser;
import com.fendenor.irf.ofs.screen.OFSSecurityContext;
import com.fendenor.irf.ofs.screen.T24Function;
import com.fendenor.irf.util.audit.AuditData;
import com.fendenor.irf.util.camel.CamelHelper;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class T24VersionProcessor implements Processor {

	private IT24ConnectionFactory connectionFactory;

	public void setConnectionFactory(IT24ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	@Override
	public void process(Exchange exchange) throws Exception {
		AuditData audit = new AuditData();
		String target = exchange.getProperty("target", String.class);
		VersionModel model = ModelFactory.getVersionModel(target);
		AbstractT24Connection connection = connectionFactory.createConnection();
		connection.setSrvContext(new ServiceContext(exchange.getProperties()));
		OFSScreenRequestHelper request = new OFSScreenRequestHelper(target);
		request.setSecurityContext(OFSSecurityContext.createSecurityContext(exchange.getIn(),
				connection.getPropertyReader().getProperties()));
		request.setId(exchange.getProperty("recordid", "", String.class));
		if ("GET".equals(exchange.getIn().getHeader(Exchange.HTTP_METHOD))) {
			request.setFunction(T24Function.See);
		} else {
			request.setFunction(T24Function.Input);
			request.setValidateOnly("true".equalsIgnoreCase(exchange.getProperty("validate_only", String.class))
					|| "validate".equalsIgnoreCase(exchange.getProperty("function", String.class)));
			String text = CamelHelper.getBodyAsString(exchange.getIn());
			JSONObject data = StringUtils.isBlank(text) ? new JSONObject() : new JSONObject(text);
			data = data.optJSONObject("body") != null ? data.getJSONObject("body") : data;
			for (int i = 1; exchange.getProperty("constantMapping" + i) != null; i++) {
				String[] mapping = exchange.getProperty("constantMapping" + i, String.class).split(">>");
				request.addField(mapping[1], mapping[0]);
			}
			for (int i = 1; exchange.getProperty("parameterMapping" + i) != null; i++) {
				String[] mapping = exchange.getProperty("parameterMapping" + i, String.class).split(">>");
				String value = exchange.getIn().getHeader(mapping[0], data.optString(mapping[0], null), String.class);
				if (value != null) {
					request.addField(mapping[1], value);
				}
			}
			if ("model".equals(exchange.getProperty("mapping")) && model != null) {
				for (String label : data.keySet()) {
					FieldModel field = model.findFieldByLabel(label);
					if (field != null) {
						request.addField(field.getField(), data.get(label).toString());
					}
				}
			}
		}
		OFSScreenResponseParser reply = new OFSScreenResponseParser(connection.sendOFSRequest(request.produceOFS()));
		exchange.getOut().setBody(JSONHelper.convertToJackson(reply.toJSON(audit, model)));
		exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, reply.getSuccess() ? 200 : 400);
		exchange.getOut().setHeader(Exchange.CONTENT_TYPE, "application/json");
	}
}
