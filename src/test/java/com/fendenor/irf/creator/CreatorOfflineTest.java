package com.fendenor.irf.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;

import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A5 in offline mode (model_offline=true, its own surefire execution): the metadata of an inventory's
 * Query and Screen come from the artefact files of the artefact folder (deploy/t24-artefacts).
 */
public class CreatorOfflineTest {

	@BeforeClass
	public static void artefactsAndStart() throws Exception {
		WebApp.write("deploy/t24-artefacts/screens/CUSTOMER,AA.API.PROFILE.1.0.0.version", """
				screen CUSTOMER,AA.API.PROFILE.1.0.0
				    t24Name: "CUSTOMER,AA.API.PROFILE.1.0.0"
				    description: en = "Customer profile"

				    Presentation {
				        recordsPerPage: 1
				        fieldsPerLine: 1
				    }

				    Fields {
				        "SHORT_NAME" {
				            Presentation {
				                column: 1
				                maxLength: 35
				            }
				            Translations:
				                label: en = "shortName"
				        }

				        "SECTOR" {
				            Presentation {
				                column: 2
				                maxLength: 4
				            }
				            Translations:
				                label: en = "sector"
				        }
				    }
				""");
		WebApp.write("deploy/t24-artefacts/queries/AC.API.BALANCES.1.0.0.enquiry", """
				enquiry AC.API.BALANCES.1.0.0
				    file-name: ACCOUNT
				    full-description {
				        en = "Balances"
				    }
				    field WORKING.BALANCE {
				        label {
				            en = "workingBalance"
				        }
				        position {
				            column: 1
				        }
				        display-type: "AMOUNT"
				    }
				""");
		WebApp.start();
	}

	@Test
	public void anInventoryGivesASpecFromTheArtefactFiles() throws Exception {
		Map<String, String> zip = CreatorTest.upload("""
				{"key":"profiles","title":"Profiles","version":"v1.0.0","basepath":"/api","paths":[
				 {"url":"/holdings/accounts/{accountId}/balances","method":"GET","operationId":"getBalances","resources":[
				  {"resourceType":"Query","key":"AC.API.BALANCES.1.0.0","selections":[{"field":"@ID","operand":"EQ","param":"accountId","type":"string"}]}]},
				 {"url":"/party/customers/{customerId}","method":"PUT","operationId":"updateProfile","function":"input","resources":[
				  {"resourceType":"Screen","key":"CUSTOMER,AA.API.PROFILE.1.0.0","fields":[{"target":"recordid","parameterName":"customerId"}]}]}]}""",
				"serviceId", "profiles");
		JSONObject definitions = new JSONObject(zip.get("api-docs/profiles-v1.0.0-swagger.json")).getJSONObject("definitions");
		assertEquals("number", definitions.getJSONObject("BalancesResponseBody").getJSONObject("items").getJSONObject("properties")
				.getJSONObject("workingBalance").getString("type"));
		assertEquals(35, definitions.getJSONObject("ProfileBody").getJSONObject("properties").getJSONObject("shortName").getInt("maxLength"));
		assertTrue(zip.get("services/party-customers/party-customers-profiles-service-v1.0.0.xml").contains("<constant>CUSTOMER,AA.API.PROFILE.1.0.0</constant>"));
	}
}
