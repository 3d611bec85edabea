/*
 * Stand-in for the T24 provider's version processor (bean t24VersionProcessor of the generated
 * Screen and Activity routes), whose class is not part of this code. It sends the route's request as
 * an OFS transaction through the project's OFS layer over bean t24ConnectionFactory (over bean
 * testConnectionFactory while a generated route test has given it a file, CamelUnitTestHelper):
 * on the version of property target or, with property activity, on the activity application and
 * version (activityApplication, default AA.ARRANGEMENT.ACTIVITY, and activityVersion, default
 * AA.API) with fields ACTIVITY and PRODUCT (property product); record property recordid. A GET is
 * a See, any other method an Input (validate only when property validate_only is true or function
 * is validate) with the fields of properties constantMapping<n> ("value>>FIELD"), parameterMapping<n>
 * ("name>>FIELD": the header, else the request body's field of that name), activityfield<n> and
 * field<n> ("$.body.<path>>>FIELD", where <group>[mv] and <sub-group>[sv] walk the items of an array
 * and give the value's positions FIELD:mv:sv; "$.path.<name>" is the header) and, with mapping=model,
 * the request body's values at the labels, groups and sub-groups of the version's model; with
 * mapping=dynamic_model, those of the arrangement activity model, and the items of each array of the
 * body named after a property of the product's activity (ModelFactory.getActivityMetaData) by the
 * property's screen (property <name>_request, else the activity's) as PROPERTY:n and FIELD.NAME:n:m
 * = FIELD:mv:sv, FIELD.VALUE:n:m = value. The request body is {"body":{..}} or the fields alone. It
 * answers with T24's reply as OFSScreenResponseParser.toJSON gives it, 400 when refused.
 */
package com.fendenor.irf.comms.standin;

import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.integration.json.JSONHelper;
import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.model.ModelFactory;
import com.fendenor.irf.ofs.aa.model.ProductGroupActivityResult;
import com.fendenor.irf.ofs.aa.util.RecordHelper;
import com.fendenor.irf.ofs.screen.OFSScreenRequestHelper;
import com.fendenor.irf.ofs.screen.OFSScreenResponseParser;
import com.fendenor.irf.ofs.screen.OFSSecurityContext;
import com.fendenor.irf.ofs.screen.T24Function;
import com.fendenor.irf.services.common.JSONtoOFSTransformer;
import com.fendenor.irf.util.URLHelper;
import com.fendenor.irf.util.audit.AuditData;
import com.fendenor.irf.util.camel.CamelHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class T24VersionProcessor extends T24ProviderProcessor {

	@Override
	public void process(Exchange exchange) throws Exception {
		AuditData audit = new AuditData();
		String activity = exchange.getProperty("activity", String.class);
		String target = activity == null ? exchange.getProperty("target", String.class)
				: CamelHelper.getActivityApplicationVersion("true".equalsIgnoreCase(exchange.getProperty("simulation", String.class)),
						exchange.getProperty("activityVersion", String.class), exchange.getProperty("activityApplication", String.class));
		boolean arrangement = "dynamic_model".equals(exchange.getProperty("mapping"));
		VersionModel model = arrangement ? ModelFactory.getInstance().createArrangementActivityMetaData() : ModelFactory.getVersionModel(target);
		AbstractT24Connection connection = createConnection(exchange);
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
			JSONObject root = new JSONObject().put("body", data.optJSONObject("body") != null ? data.getJSONObject("body") : data);
			if (activity != null) {
				request.addField("ACTIVITY", activity);
				if (exchange.getProperty("product") != null) {
					request.addField("PRODUCT", exchange.getProperty("product", String.class));
				}
			}
			for (int i = 1; exchange.getProperty("constantMapping" + i) != null; i++) {
				String[] mapping = exchange.getProperty("constantMapping" + i, String.class).split(">>");
				request.addField(mapping[1], mapping[0]);
			}
			for (int i = 1; exchange.getProperty("parameterMapping" + i) != null; i++) {
				String[] mapping = exchange.getProperty("parameterMapping" + i, String.class).split(">>");
				String value = exchange.getIn().getHeader(mapping[0], root.getJSONObject("body").optString(mapping[0], null), String.class);
				if (value != null) {
					request.addField(mapping[1], value);
				}
			}
			List<String> mappings = new ArrayList<>();
			for (String name : new String[] { "activityfield", "field" }) {
				for (int i = 1; exchange.getProperty(name + i) != null; i++) {
					mappings.add(exchange.getProperty(name + i, String.class));
				}
			}
			if (model != null && ("model".equals(exchange.getProperty("mapping")) || arrangement)) {
				mappings.addAll(mappings(model, "$.body."));
			}
			for (String[] value : values(mappings, root, exchange.getIn())) {
				request.addField(value[0], value[1]);
			}
			if (arrangement) {
				int n = 0;
				for (ProductGroupActivityResult property : ModelFactory.getInstance().getActivityMetaData(exchange.getProperty("product", String.class),
						activity, new RecordHelper(exchange.getIn().getHeader("companyId", String.class)), "default", null)) {
					String name = URLHelper.prettyPrintT24Field(property.getPropertyId());
					String screen = exchange.getProperty(name + "_request", String.class);
					VersionModel screenModel = screen != null ? ModelFactory.getVersionModel(screen) : property.getScreen();
					List<String[]> values = screenModel == null ? new ArrayList<>() : values(mappings(screenModel, "$.body." + name + "[mv]."), root, exchange.getIn());
					if (!values.isEmpty()) {
						request.addField("PROPERTY:" + ++n, property.getPropertyId());
					}
					for (int m = 1; m <= values.size(); m++) {
						request.addField("FIELD.NAME:" + n + ":" + m, values.get(m - 1)[0]);
						request.addField("FIELD.VALUE:" + n + ":" + m, values.get(m - 1)[1]);
					}
				}
			}
		}
		OFSScreenResponseParser reply = new OFSScreenResponseParser(connection.sendOFSRequest(request.produceOFS()));
		exchange.getOut().setBody(JSONHelper.convertToJackson(reply.toJSON(audit, model)));
		exchange.getOut().setHeader(Exchange.HTTP_RESPONSE_CODE, reply.getSuccess() ? 200 : 400);
		exchange.getOut().setHeader(Exchange.CONTENT_TYPE, "application/json");
	}

	/** The mappings "<prefix>[<group>[mv].[<sub-group>[sv].]]<label>>>FIELD" of the model's fields. */
	private static List<String> mappings(VersionModel model, String prefix) {
		List<String> mappings = new ArrayList<>();
		for (FieldModel field : model.getFields()) {
			String group = !field.isInGroup() ? ""
					: field.getGroupBy() + "[mv]." + (StringUtils.isEmpty(field.getSubGroup()) ? "" : field.getSubGroup() + "[sv].");
			mappings.add(prefix + group + field.getLabel() + ">>" + field.getRawFieldName());
		}
		return mappings;
	}

	/** The values of the mappings, each as {FIELD:mv:sv, value}. */
	private static List<String[]> values(List<String> mappings, JSONObject root, Message in) {
		List<String[]> fields = new ArrayList<>();
		for (String mapping : mappings) {
			String[] parts = mapping.split(">>");
			List<String[]> values = new ArrayList<>();
			if (parts[0].startsWith("$.path.")) {
				String value = in.getHeader(parts[0].substring("$.path.".length()), String.class);
				if (value != null) {
					values.add(new String[] { "1:1", value });
				}
			} else {
				JSONtoOFSTransformer.collect(root, parts[0].substring("$.".length()).split("\\."), 0, 1, 1, values);
			}
			for (String[] value : values) {
				fields.add(new String[] { parts[1] + ":" + value[0], value[1] });
			}
		}
		return fields;
	}
}
