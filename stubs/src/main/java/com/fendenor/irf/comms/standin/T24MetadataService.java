/*
 * Stand-in for the host's metadata service, which answers beside T24 and is not available: the
 * routes of the metadata Camel contexts of irf-spring/t24.xml (direct:internalGetScreen, ...,
 * direct-vm:meta-screens-internalService.getScreen, ...) run it. It reads the VERSION and ENQUIRY
 * records from T24 (bean t24ConnectionFactory) with OFS See requests through the project's OFS
 * layer and shapes them with the fixed models VERSION,DS and ENQUIRY,DS of the online metadata model
 * (in offline mode too), or with the generic models that ofs.aa.model builds from STANDARD.SELECTION
 * records.
 */
package com.fendenor.irf.comms.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.comms.IT24ConnectionFactory;
import com.fendenor.irf.comms.ServiceContext;
import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.model.core.T24ModelOnline;
import com.fendenor.irf.model.json.QueryStructure;
import com.fendenor.irf.model.json.QueryWrapper;
import com.fendenor.irf.model.json.VersionStructure;
import com.fendenor.irf.model.json.VersionWrapper;
import com.fendenor.irf.ofs.aa.model.GenericEnquiryModel;
import com.fendenor.irf.ofs.aa.model.GenericVersionModel;
import com.fendenor.irf.ofs.aa.util.RecordHelper;
import com.fendenor.irf.ofs.query.OFSQueryRequestHelper;
import com.fendenor.irf.ofs.query.OFSQueryResponseParser;
import com.fendenor.irf.ofs.screen.OFSScreenRequestHelper;
import com.fendenor.irf.ofs.screen.OFSScreenResponseParser;
import com.fendenor.irf.ofs.screen.OFSSecurityContext;
import com.fendenor.irf.ofs.screen.T24Function;
import com.fendenor.irf.util.camel.CamelResponseHelper;

import java.util.Collections;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.json.JSONObject;

public class T24MetadataService implements Processor {

	private IT24ConnectionFactory connectionFactory;

	public void setConnectionFactory(IT24ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	/**
	 * Answers by the exchange property metadata, as JSON text: screen / query, the VERSION record
	 * of header screenId / the ENQUIRY record of header queryId as {"header":{"status"},"body":{...}}
	 * (a failure as the code's business error); genericScreen / genericQuery, the same shaped by the
	 * generic model; screens / queries, [{"screenId"|"queryId","displayName"}] of all records;
	 * genericModel, {"fields":[...]} the generic model of the application of header screenId. The
	 * request's credentials and companyId headers, else the connection properties, sign on.
	 */
	@Override
	public void process(Exchange exchange) throws Exception {
		String screenId = exchange.getIn().getHeader("screenId", String.class);
		String queryId = exchange.getIn().getHeader("queryId", String.class);
		AbstractT24Connection connection = connectionFactory.createConnection();
		OFSSecurityContext securityContext = OFSSecurityContext.createSecurityContext(exchange.getIn(),
				connection.getPropertyReader().getProperties());
		connection.setSrvContext(new ServiceContext("", false, true));
		switch (exchange.getProperty("metadata", String.class)) {
		case "screen":
			answer(exchange, see(connection, securityContext, "VERSION,DS", screenId), dsModel("VERSION,DS"));
			break;
		case "query":
			answer(exchange, see(connection, securityContext, "ENQUIRY,DS", queryId), dsModel("ENQUIRY,DS"));
			break;
		case "genericScreen":
			answer(exchange, see(connection, securityContext, "VERSION", screenId), genericModel("VERSION", securityContext));
			break;
		case "genericQuery":
			answer(exchange, see(connection, securityContext, "ENQUIRY", queryId), genericModel("ENQUIRY", securityContext));
			break;
		case "screens":
			VersionWrapper screens = new VersionWrapper();
			for (String id : ids(connection, securityContext, "VERSION")) {
				screens.getBody().add(new VersionStructure(id, description(connection, securityContext, "VERSION,DS", id)));
			}
			exchange.getMessage().setBody(screens.toJson().toString());
			break;
		case "queries":
			QueryWrapper queries = new QueryWrapper();
			for (String id : ids(connection, securityContext, "ENQUIRY")) {
				queries.getBody().add(new QueryStructure(id, description(connection, securityContext, "ENQUIRY,DS", id)));
			}
			exchange.getMessage().setBody(queries.toJson().toString());
			break;
		default:
			String application = screenId.split(",")[0];
			exchange.getMessage().setBody(new ObjectMapper().writeValueAsString(
					Collections.singletonMap("fields", genericModel(application, securityContext).getFields())));
		}
	}

	private static OFSScreenResponseParser see(AbstractT24Connection connection, OFSSecurityContext securityContext, String screen, String id) {
		OFSScreenRequestHelper helper = new OFSScreenRequestHelper(screen);
		helper.setId(id);
		helper.setFunction(T24Function.See);
		helper.setSecurityContext(securityContext);
		return new OFSScreenResponseParser(connection.sendOFSRequest(helper.produceOFS()));
	}

	private static void answer(Exchange exchange, OFSScreenResponseParser record, VersionModel model) throws Exception {
		JSONObject json = record.toJSON(null, model);
		if (record.getSuccess()) {
			exchange.getMessage().setBody(json.toString());
		} else {
			CamelResponseHelper.createBusinessErrorResponse(exchange, "T24 metadata not read", 400, json, null);
		}
	}

	private static List<String> ids(AbstractT24Connection connection, OFSSecurityContext securityContext, String application) {
		OFSQueryRequestHelper query = new OFSQueryRequestHelper();
		query.setEnquiryId("%" + application);
		query.setSecurityContext(securityContext);
		List<String> ids = new OFSQueryResponseParser(connection.sendOFSRequest(query.produceOFS())).parseDataIntoLines();
		ids.replaceAll(line -> OFSQueryResponseParser.getColumnsFromLine(line, null, false, false).get(0));
		return ids;
	}

	private static String description(AbstractT24Connection connection, OFSSecurityContext securityContext, String screen, String id) {
		VersionModel model = dsModel(screen);
		return see(connection, securityContext, screen, id).toJSON(null, model).getJSONObject("body").optString("description");
	}

	/** The fixed model VERSION,DS or ENQUIRY,DS: the online model's, in either mode. */
	private static VersionModel dsModel(String screen) {
		return new T24ModelOnline().getScreenMetaData(screen);
	}

	private static VersionModel genericModel(String application, OFSSecurityContext securityContext) {
		RecordHelper recordHelper = new RecordHelper(securityContext.getCompanyId());
		List<FieldModel> fields = "ENQUIRY".equals(application) ? new GenericEnquiryModel(application, recordHelper).getFieldModelList()
				: new GenericVersionModel(application, recordHelper).getFieldModelList();
		VersionModel model = new VersionModel();
		fields.forEach(model::addField);
		return model;
	}
}
