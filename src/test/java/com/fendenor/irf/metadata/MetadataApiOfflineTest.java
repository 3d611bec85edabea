/*
 * Writes two version artefacts and one enquiry artefact into the artefact folder before the web
 * app starts, then reads them back through the metadata API over HTTP and compares the JSON. Each
 * resource is also requested under a /generic prefix, which must return the same body. The route
 * test puts a service report into the cache region T24VERSION so routes can be mapped to their
 * targets. It sets that entry to null in finally so later tests in the same JVM do not read it.
 */
package com.fendenor.irf.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;
import com.fendenor.irf.cache.Cache;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A2 in offline mode (model_offline=true, its own surefire execution): the metadata API over the
 * artefact folder of the settings (deploy/t24-artefacts), and the screen metadata behind a route.
 */
public class MetadataApiOfflineTest {

	private static final String META = "/api/v1.0.0/meta";

	/**
	 * In the fields JSON the Translations label becomes "label" and the toolTip becomes
	 * "explanation". CURRENCY has both, and CUSTOMER has only a label, so its explanation is null.
	 */
	static final String ACCOUNT_VERSION = """
			screen ACCOUNT,AA.API.ACCOUNT.1.0.12
			    t24Name: "ACCOUNT,AA.API.ACCOUNT.1.0.12"
			    numberOfAuthorisers: 1
			    description: en = "Account details"

			    Presentation {
			        recordsPerPage: 1
			        fieldsPerLine: 2
			    }

			    Fields {
			        "CUSTOMER" {
			            Presentation {
			                column: 1
			                maxLength: 10
			            }
			            Translations:
			                label: en = "Customer"
			        }

			        "CURRENCY" {
			            Presentation {
			                column: 2
			                maxLength: 3
			            }
			            Translations:
			                label: en = "Currency"
			                toolTip: en = "ISO currency code"
			        }
			    }
			""";

	/**
	 * The expected selections show the label "Customer Id" as CustomerId and mandatory as required
	 * "Y". SHORT.NAME, which has no label, appears as short.name with no required key.
	 * full-description gives the list's displayName.
	 */
	static final String CUSTOMER_LIST_ENQUIRY = """
			enquiry AA.API.CUSTOMER.LIST.1.0.0
			    file-name: CUSTOMER
			    full-description {
			        en = "Customer list"
			    }
			    custom-selection {
			        field CUSTOMER.CODE {
			            label {
			                en = "Customer Id"
			            }
			            mandatory: true
			        }
			        field SHORT.NAME {
			            operand: LK
			        }
			    }
			    field CUSTOMER.CODE {
			        label {
			            en = "Customer"
			        }
			        position {
			            column: 1
			        }
			    }
			""";

	@BeforeClass
	public static void artefactsAndStart() throws Exception {
		WebApp.write("deploy/t24-artefacts/screens/ACCOUNT,AA.API.ACCOUNT.1.0.12.version", ACCOUNT_VERSION);
		WebApp.write("deploy/t24-artefacts/queries/AA.API.CUSTOMER.LIST.1.0.0.enquiry", CUSTOMER_LIST_ENQUIRY);
		// A copy with a colon in its description, checking that the display name keeps the whole
		// text after en =.
		WebApp.write("deploy/t24-artefacts/screens/ACCOUNT,AA.API.LOAN.1.0.0.version", ACCOUNT_VERSION.replace("Account details", "Loans: personal"));
		// Started after the writes, so the artefacts are in place before the first request.
		WebApp.start();
	}

	@Test
	public void fieldsOfAVersion() throws Exception {
		HttpResponse<String> fields = WebApp.get(META + "/screens/ACCOUNT,AA.API.ACCOUNT.1.0.12/fields");
		assertEquals(200, fields.statusCode());
		assertEquals("{\"body\":{\"fields\":[{\"field\":\"CUSTOMER\",\"column\":\"1\",\"label\":\"Customer\",\"explanation\":null},"
				+ "{\"field\":\"CURRENCY\",\"column\":\"2\",\"label\":\"Currency\",\"explanation\":\"ISO currency code\"}]}}",
				fields.body());

		assertEquals(fields.body(), WebApp.get(META + "/generic/screens/ACCOUNT,AA.API.ACCOUNT.1.0.12/fields").body());
	}

	@Test
	public void selectionsOfAnEnquiry() throws Exception {
		HttpResponse<String> selections = WebApp.get(META + "/queries/AA.API.CUSTOMER.LIST.1.0.0/selections");
		assertEquals(200, selections.statusCode());
		assertEquals("{\"body\":{\"selections\":[{\"selectionLabel\":\"CustomerId\",\"selectionField\":\"CUSTOMER.CODE\",\"required\":\"Y\"},"
				+ "{\"selectionLabel\":\"short.name\",\"selectionField\":\"SHORT.NAME\"}]}}", selections.body());

		assertEquals(selections.body(), WebApp.get(META + "/generic/queries/AA.API.CUSTOMER.LIST.1.0.0/selections").body());
	}

	@Test
	public void listsVersionsAndEnquiriesWithTheirDescriptions() throws Exception {
		// contains is used because the list may hold other artefacts of the folder besides these.
		assertTrue(WebApp.get(META + "/screens").body()
				.contains("{\"screenId\":\"ACCOUNT,AA.API.ACCOUNT.1.0.12\",\"displayName\":\"Account details\"}"));
		assertTrue(WebApp.get(META + "/screens").body().contains("{\"screenId\":\"ACCOUNT,AA.API.LOAN.1.0.0\",\"displayName\":\"Loans: personal\"}"));
		assertTrue(WebApp.get(META + "/queries").body()
				.contains("{\"queryId\":\"AA.API.CUSTOMER.LIST.1.0.0\",\"displayName\":\"Customer list\"}"));
	}

	@Test
	public void unknownVersionGetsTheCodesOwnReply() throws Exception {
		HttpResponse<String> unknown = WebApp.get(META + "/screens/ACCOUNT,AA.API.NOTHING.1.0.0/fields");
		// An unknown id is answered with status 200 and an error body, not 404.
		assertEquals(200, unknown.statusCode());
		assertEquals("{\"error\":\"Required artefact not available\"}", unknown.body());
	}

	@Test
	public void theScreenBehindARouteIsItsVersionsFromT24OrNotFound() throws Exception {
		// The catalogue's integrity report of a deployed service, as the processor finds it cached
		Cache.getInstance().put("T24VERSION", "statusResponseJson", "{\"body\":{\"services\":[{\"service\":"
				+ "\"customers-customer.service.v1.0.0\",\"artefacts\":[{\"uri\":\"direct-vm://customers.v1.0.0.getCustomers\","
				+ "\"target\":\"AA.API.CUSTOMER.LIST.1.0.0\",\"type\":\"enquiry\",\"status\":\"present\"},{\"uri\":"
				+ "\"direct-vm://customers.v1.0.0.updateCustomer\",\"target\":\"CUSTOMER,API.INPUT.1.0.0\",\"type\":\"version\"}]}]}}");
		try {
			// the VERSION record of the T24 stand-in, as online
			HttpResponse<String> version = WebApp.get(META + "/routes/direct-vm:customers.v1.0.0.updateCustomer/screen");
			assertEquals(200, version.statusCode());
			// SHORT.NAME does not appear in any version written by this test.
			assertEquals("SHORT.NAME", new JSONObject(version.body()).getJSONObject("body").getJSONArray("fields").getJSONObject(1).getString("field"));
			// Both routes must give 404 with code TGVCP-002: getCustomers maps to a target of type
			// enquiry, not version, and the route ending in nothing is absent from the report.
			for (String route : new String[] { "direct-vm:customers.v1.0.0.getCustomers", "direct-vm:customers.v1.0.0.nothing" }) {
				HttpResponse<String> screen = WebApp.get(META + "/routes/" + route + "/screen");
				assertEquals(404, screen.statusCode());
				assertEquals("TGVCP-002", new JSONObject(screen.body()).getJSONObject("error")
						.getJSONArray("errorDetails").getJSONObject(0).getString("code"));
			}
		} finally {
			// Writes null over the report so tests that follow do not read it.
			Cache.getInstance().put("T24VERSION", "statusResponseJson", null);
		}
	}
}
