package com.fendenor.irf.oa;

import static org.junit.Assert.assertEquals;

import com.fendenor.irf.ofs.screen.OFSSecurityContext;
import com.fendenor.irf.services.common.JSONtoOFSSettings;
import com.fendenor.irf.services.common.JSONtoOFSTransformer;
import com.fendenor.irf.util.camel.CamelResponseHelper;
import com.jayway.jsonpath.JsonPath;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A6: the rules under the origination jobs: JSON to OFS by the route's mapping properties, and the
 * field names of a business error.
 */
public class JsonToOfsRulesTest {

	@Test
	public void theMappingPropertiesGiveOneRequestPerVersionAndFormlet() {
		Map<String, Object> properties = new LinkedHashMap<>();
		properties.put("field1", "$.body.loanForm.terms.amount>>OA.APP.LOAN,V_AMOUNT");
		properties.put("field2", "$.body.loanForm.terms.parties[mv].roles[sv].role>>OA.APP.LOAN,V_ROLE");
		properties.put("field3", "$.path.branch>>OA.APP.LOAN,V_BRANCH");
		properties.put("field4", "$.body.loanForm.notes.text>>OA.APP.NOTE,V_TEXT");
		properties.put("constantMapping1", "WEB>>CHANNEL");
		properties.put("parameterMapping1", "mode>>OA.APP.NOTE,V_MODE");
		properties.put("key-loanForm.agent.1.terms", "A1-LOAN.FORM-AGENT-1-TERMS");
		Properties t24 = new Properties();
		t24.setProperty("t24.security.context", "INPUTTER/123456");
		Map<String, String> pathParams = new HashMap<>();
		pathParams.put("branch", "B1");

		Map<String, String> requests = JSONtoOFSTransformer.createBulkRequests(new JSONtoOFSSettings(),
				JsonPath.parse("{\"body\":{\"loanForm\":{\"terms\":{\"amount\":\"1,000\",\"parties\":[{\"roles\":[{\"role\":\"OWNER\"},{\"role\":\"PAYER\"}]},"
						+ "{\"roles\":[{\"role\":\"GUARANTOR\"}]}]},\"notes\":{\"text\":\"n/a\"}}}}"),
				pathParams, "mode=quick&x=1", properties, OFSSecurityContext.createSecurityContext(null, t24));

		Map<String, String> expected = new LinkedHashMap<>();
		expected.put("A1-LOAN.FORM-AGENT-1-TERMS", "OA.APP.LOAN,V/I/PROCESS,INPUTTER/123456,A1-LOAN.FORM-AGENT-1-TERMS,AMOUNT:1:1=1?000,"
				+ "ROLE:1:1=OWNER,ROLE:1:2=PAYER,ROLE:2:1=GUARANTOR,BRANCH:1:1=B1,CHANNEL:1:1=WEB");
		expected.put(null, "OA.APP.NOTE,V/I/PROCESS,INPUTTER/123456,,TEXT:1:1=n^a,CHANNEL:1:1=WEB,MODE:1:1=quick");
		assertEquals(expected, requests);
	}

	@Test
	public void errorFieldNamesFollowEachNestedObject() {
		Map<String, String> errors = new HashMap<>();
		CamelResponseHelper.geterrormap(new JSONObject("{\"a\":{\"x\":\"1\"},\"b\":\"2\",\"c\":{\"y\":\"3\"},\"d\":[{\"z\":\"4\"}]}"), errors, "");
		Map<String, String> expected = new HashMap<>();
		expected.put("ax", "1");
		expected.put("b", "2");
		expected.put("cy", "3");
		expected.put("d[0]z", "4");
		assertEquals(expected, errors);
	}
}
