package com.fendenor.irf.ofs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;
import com.fendenor.irf.comms.AbstractT24Connection;
import com.fendenor.irf.comms.IT24ConnectionFactory;
import com.fendenor.irf.comms.ServiceContext;
import com.fendenor.irf.config.IPropertyReader;
import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.logging.LoggerHelper;
import com.fendenor.irf.ofs.query.OFSQueryRequestHelper;
import com.fendenor.irf.ofs.query.OFSQueryResponseParser;
import com.fendenor.irf.ofs.screen.OFSScreenRequestHelper;
import com.fendenor.irf.ofs.screen.OFSScreenResponseParser;
import com.fendenor.irf.ofs.screen.OFSSecurityContext;
import com.fendenor.irf.ofs.screen.T24Function;
import com.fendenor.irf.testsupport.TestSupportConnectionFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A3: OFS requests built and replies read by the project's OFS layer, sent to T24 (the stand-in of
 * bean t24ConnectionFactory) as the program joins them.
 */
public class OfsT24Test {

	private static AbstractT24Connection t24;
	private static Properties properties;
	private static String inputRequest;
	private static String inputReply;

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		t24 = ((IT24ConnectionFactory) WebApp.bean("t24ConnectionFactory")).createConnection();
		properties = t24.getPropertyReader().getProperties();

		OFSScreenRequestHelper input = screen("CUSTOMER,API.INPUT", "100100");
		input.addField("SHORT.NAME", "Smith, John/Jr");
		input.addField("STREET:1", "1 High Street");
		input.addField("STREET:2", "Flat 2");
		input.addField("PHONE:1:1", "111");
		input.addField("PHONE:1:2", "222");
		inputRequest = input.produceOFS();
		inputReply = send(input);

		OFSScreenRequestHelper enquiry = screen("ENQUIRY", "CUSTOMER.LIST");
		enquiry.addField("FILE.NAME", "CUSTOMER");
		enquiry.addField("FIELD.NAME:1", "CUSTOMER.ID");
		enquiry.addField("OPERATION:1", "@ID");
		enquiry.addField("FIELD.NAME:2", "NAME");
		enquiry.addField("OPERATION:2", "SHORT.NAME");
		send(enquiry);
		OFSScreenRequestHelper other = screen("CUSTOMER", "200200");
		other.addField("SHORT.NAME", "Jones");
		send(other);
	}

	private static String send(OFSScreenRequestHelper helper) {
		return t24.sendOFSRequest(helper.produceOFS());
	}

	private static OFSScreenRequestHelper screen(String appOrVersion, String id) {
		OFSScreenRequestHelper helper = new OFSScreenRequestHelper(appOrVersion);
		helper.setId(id);
		helper.setSecurityContext(OFSSecurityContext.createSecurityContext(null, properties));
		return helper;
	}

	private static OFSScreenRequestHelper see(String app, String id) {
		OFSScreenRequestHelper helper = screen(app, id);
		helper.setFunction(T24Function.See);
		return helper;
	}

	@Test
	public void inputWritesMultiAndSubValuesThatSeeReadsBackAsTheModelShapesThem() {
		assertTrue(inputRequest, inputRequest.startsWith("CUSTOMER,API.INPUT/I/PROCESS,INPUTTER/123456/GB0010001,100100,"));
		assertTrue(inputRequest, inputRequest.endsWith(",SHORT.NAME:1:1=Smith? John^Jr,STREET:1:1=1 High Street,STREET:2:1=Flat 2,"
				+ "PHONE:1:1=111,PHONE:1:2=222"));
		assertTrue(new OFSScreenResponseParser(inputReply).getSuccess());

		OFSScreenResponseParser read = new OFSScreenResponseParser(send(see("CUSTOMER", "100100")));
		assertTrue(read.getSuccess());
		assertEquals(OFSScreenResponseParser.TransactionStatus.Live, read.getTransactionStatus());
		assertEquals("Smith, John/Jr", read.getAllFields().get("SHORT.NAME:1:1"));
		assertEquals("Flat 2", read.getAllFields().get("STREET:2:1"));

		VersionModel model = new VersionModel();
		model.addField(new FieldModel("SHORT.NAME", "shortName", "String", ""));
		model.addField(new FieldModel("STREET", "street", "String", "addresses"));
		model.addField(new FieldModel("PHONE", "number", "String", "contacts phones"));
		JSONObject json = read.toJSON(null, model);
		assertEquals("success", json.getJSONObject("header").getString("status"));
		assertEquals("Live", json.getJSONObject("header").getString("transactionStatus"));
		assertEquals("100100", json.getJSONObject("header").getString("id"));
		JSONObject body = json.getJSONObject("body");
		assertEquals("Smith, John/Jr", body.getString("shortName"));
		assertEquals("Flat 2", body.getJSONArray("addresses").getJSONObject(1).getString("street"));
		assertEquals("222", body.getJSONArray("contacts").getJSONObject(0).getJSONArray("phones").getJSONObject(1).getString("number"));
		assertFalse(body.has("MNEMONIC"));
	}

	@Test
	public void failuresAreReadAsFailuresWithTheirErrors() {
		OFSScreenRequestHelper validate = screen("CUSTOMER,API.INPUT", "100199");
		validate.setValidateOnly(true);
		validate.addField("SHORT.NAME", "Nobody");
		assertTrue(validate.produceOFS().contains("/I/VALIDATE,"));
		assertTrue(new OFSScreenResponseParser(send(validate)).getSuccess());

		OFSScreenResponseParser missing = new OFSScreenResponseParser(send(see("CUSTOMER", "100199")));
		assertFalse(missing.getSuccess());
		assertNull(missing.getTransactionStatus());
		JSONObject json = missing.toJSON(null, new VersionModel());
		assertEquals("failed", json.getJSONObject("header").getString("status"));
		assertEquals("RECORD MISSING", json.getJSONObject("body").getJSONArray("t24-field-errors").getJSONObject(0)
				.getString("t24-field-error-1"));

		VersionModel model = new VersionModel();
		model.addField(new FieldModel("SHORT.NAME", "shortName", "String", ""));
		JSONObject fieldError = new OFSScreenResponseParser("100100/1/-1/NO,SHORT.NAME:1:1=INPUT MISSING,SECTOR:1:1=TOO LONG")
				.toJSON(null, model);
		assertEquals("INPUT MISSING", fieldError.getJSONObject("body").getString("shortName"));
		assertEquals("SECTOR: TOO LONG", fieldError.getJSONObject("body").getJSONArray("t24-field-errors").getJSONObject(0)
				.getString("t24-field-error-1"));
	}

	@Test
	public void anEnquirySelectsRecordsByItsSelectionFields() {
		OFSQueryRequestHelper query = new OFSQueryRequestHelper();
		query.setEnquiryId("CUSTOMER.LIST");
		query.addSelection("SHORT.NAME", "LK", "...John/Jr");
		query.setSecurityContext(OFSSecurityContext.createSecurityContext(null, properties));
		assertEquals("ENQUIRY.SELECT,,INPUTTER/123456/GB0010001,CUSTOMER.LIST,SHORT.NAME:LK=...John^Jr", query.produceOFS());
		List<String> lines = new OFSQueryResponseParser(t24.sendOFSRequest(query.produceOFS())).parseDataIntoLines();
		assertEquals(1, lines.size());
		assertEquals(Arrays.asList("100100", "Smith, John/Jr"), OFSQueryResponseParser.getColumnsFromLine(lines.get(0), null, false, false));

		OFSQueryRequestHelper byId = new OFSQueryRequestHelper();
		byId.setEnquiryId("%CUSTOMER");
		byId.addSelection("@ID", "BW", "2002");
		byId.setSecurityContext(OFSSecurityContext.createSecurityContext(null, properties));
		lines = new OFSQueryResponseParser(t24.sendOFSRequest(byId.produceOFS())).parseDataIntoLines();
		assertEquals(Arrays.asList("200200"), OFSQueryResponseParser.getColumnsFromLine(lines.get(0), null, false, false));
		assertEquals(1, lines.size());
	}

	@Test
	public void recordedRepliesAreReplayedAndRecordingKeepsTheServiceContext() {
		TestSupportConnectionFactory recorder = (TestSupportConnectionFactory) WebApp.bean("testConnectionFactory");
		recorder.setFileName("../target/test-run/t24-recording.properties");
		recorder.setRealConnection(new AbstractT24Connection() {
			@Override
			public String sendOFSRequest(String request) {
				return t24.sendOFSRequest(request) + "," + getRequestQueue();
			}
		});
		recorder.getRealConnection().setPropertyReader((IPropertyReader) WebApp.bean("t24ConnectionProperties"));
		recorder.setRecording(true);
		recorder.setRequestName("seeCustomer");
		AbstractT24Connection recording = recorder.createConnection();
		recording.setSrvContext(new ServiceContext("", false, true));
		String request = see("CUSTOMER", "100100").produceOFS();
		String reply = recording.sendOFSRequest(request);
		assertTrue(reply, reply.endsWith(",jms/t24MetadataRequest"));

		recorder.setRecording(false);
		recorder.setRequestName("seeCustomer");
		assertEquals(reply, recorder.createConnection().sendOFSRequest(request));
		// an enquiry that was not recorded gets an empty reply, as a request of no enquiry name
		recorder.setRequestName("listCustomers");
		assertEquals("", recorder.createConnection().sendOFSRequest("ENQUIRY.SELECT,,INPUTTER/123456/GB0010001,CUSTOMER.LIST"));
		recorder.setFileName(null);
	}

	@Test
	public void theLoggedRequestMasksThePasswordItself() {
		assertEquals("CUSTOMER,/S,pw1/******/GB0010001,pw", LoggerHelper.format("CUSTOMER,/S,pw1/pw/GB0010001,pw"));
	}
}
