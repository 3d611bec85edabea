/*
 * Asserts JSON path checks held as a map from path to a two-element list (actual value, then
 * expected value), as built by CamelUnitTestHelper. The first pass prints each non-null actual.
 * The second checks each entry against its expectation. The third re-checks the collected pairs in
 * key order.
 */
package com.fendenor.irf.testsupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Assert;

/**
 * Provides the helper method checkPaths for tests that extend camel-test based classes
 * rather than using {@link CamelUnitTestHelper}.
 */
public class CamelRouteTest{
	
	public void checkPaths(Map<String,List<String>> testResults) {
		for (String key : testResults.keySet()) {
			List<String> results = testResults.get(key);
			if (results.size() == 2) {
				String resultItem = results.get(0);
				if (resultItem != null) {
					// Keys ending in _time or _token are printed as null instead of showing their
					// value.
					if (key.endsWith("_time") || key.endsWith("_token"))
						System.out.println(key + "=null");
					else
						System.out.println(key + "=" + resultItem);
				}
			} 
		}

		List<String> expecteds = new ArrayList<String>();
		List<String> actuals = new ArrayList<String>();

		for (String key : testResults.keySet()) {
			List<String> results = testResults.get(key);
			if (results.size() == 2) {
				String resultItem = results.get(0);
				String expected = results.get(1);
				// An expected value of null (in any case) or any skips the equality check, but the
				// third pass still requires a non-null actual.
				if ("null".equalsIgnoreCase(expected))
					expected = null;

				if (resultItem == null)
					System.out.println(" #" + key + "=" + resultItem);
				
				if (expected != null && !"any".equals(expected)) {
					if (!expected.equals(resultItem)) {
						System.out.println("# " + key + " expecting " + expected);
					}
					Assert.assertEquals(expected, resultItem);
				}
				
				expecteds.add(expected);
				actuals.add(resultItem);
				
			} else {
				// Any entry whose list does not hold exactly two elements fails the test at once.
				Assert.fail();
			}
		}

		for (int i=0;i<expecteds.size();i++) {
			Assert.assertNotNull(actuals.get(i));
			
			// The key is taken by position, matching the lists because the map is not changed
			// between passes.
			String path = testResults.keySet().toArray()[i].toString();
			
			if (!"null".equals(expecteds.get(i)) && !"any".equals(expecteds.get(i)) && expecteds.get(i) != null) {
				if (!expecteds.get(i).equals(actuals.get(i))) {
					System.out.println("# " + path + " expecting " + expecteds.get(i) + " actual " + actuals.get(i));
				}
				Assert.assertEquals(expecteds.get(i), actuals.get(i));
			}
		}

	}

}
