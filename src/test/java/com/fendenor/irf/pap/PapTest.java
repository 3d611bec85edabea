/*
 * Drives the PAP meta API of the running web app end to end over HTTP, through the WebApp helpers.
 * start clears deploy/pap, seeds variables.json and starts the app once for the whole class. The
 * tests then trigger snapshots with POST /download, read the listings served from the stored
 * files, save policies and fetch class-path mocks. Two tests overwrite the recorded T24 answer on
 * the test class path in place and restore its bytes in finally, so the other tests see the
 * original answer. All tests share deploy/pap, so roles, policies and XACML files written by one
 * test stay visible to the others.
 */
package com.fendenor.irf.pap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A10 PAP over config/irf-config/pap.properties (directory deploy/pap): snapshots of the save
 * service (its T24 answer: services/t24/resources-ENQUIRY.json on the test class path), stored and
 * mocked JSON served and listed, policies saved with their XACML.
 */
public class PapTest {

	/**
	 * Base path that every request of these tests is built on.
	 */
	private static final String META = "/api/v1.0.0/meta";
	private static final String JSON = "application/json";

	@BeforeClass
	public static void start() throws Exception {
		// Deleting the whole directory first makes the counts and file checks see only what this
		// run writes. The variables.json written next is why the resource listing holds "today"
		// beside the snapshot's ACCOUNT.LIST.
		FileUtils.deleteDirectory(new File("deploy/pap"));
		WebApp.write("deploy/pap/variables.json", "{\"body\":[{\"resourceType\":\"VARIABLE\",\"resourceId\":\"today\"}]}");
		WebApp.start();
	}

	@Test
	public void aSnapshotWritesItsFilesWhichAreThenServed() throws Exception {
		// A POST without a body starts the snapshot. The header's counts of one resource and one
		// attribute follow from the recorded T24 answer.
		HttpResponse<String> snapshot = WebApp.send("POST", META + "/download", null);
		assertEquals(200, snapshot.statusCode());
		JSONObject header = new JSONObject(snapshot.body()).getJSONObject("header");
		assertEquals(1, header.getInt("resourceCount"));
		assertEquals(1, header.getInt("attributeCount"));
		assertTrue(new File("deploy/pap/roles/admin.json").isFile());

		HttpResponse<String> resources = WebApp.get(META + "/resources");
		assertEquals(200, resources.statusCode());
		assertTrue(resources.body().contains("\"resourceId\":\"ACCOUNT.LIST\""));
		assertTrue(resources.body().contains("\"resourceId\":\"today\""));

		HttpResponse<String> attributes = WebApp.get(META + "/resources/ENQUIRY/CUSTOMER.LIST/attributes");
		assertEquals(200, attributes.statusCode());
		assertTrue(attributes.body().contains("\"options\":[{\"id\":\"A\"},{\"id\":\"B\"}]"));

		assertTrue(WebApp.get(META + "/roles").body().contains("\"role\":\"ADMIN\""));
	}

	@Test
	public void aSecondSnapshotAppendsTheNewResource() throws Exception {
		// The resource is resolved to a file path because the test rewrites it in place, which
		// needs the test class path to be a directory.
		Path answer = Paths.get(getClass().getResource("/services/t24/resources-ENQUIRY.json").toURI());
		byte[] recorded = Files.readAllBytes(answer);
		Path stored = Paths.get("deploy/pap/resources.json");
		try {
			// Removing the stored resources.json makes the first download write it fresh. The
			// second download, fed the same answer, has nothing to add.
			Files.deleteIfExists(stored);
			assertEquals(200, WebApp.send("POST", META + "/download", null).statusCode());
			// nothing new: the stored file already holds all
			assertEquals(200, WebApp.send("POST", META + "/download", null).statusCode());
			// Inserts one more r3 record before the closing "}]}" of the recorded answer. The
			// third download then sees a new LOAN.LIST, and the check below expects the file to
			// keep ACCOUNT.LIST too, so the new resource is appended rather than replacing the old
			// ones.
			Files.write(answer, new String(recorded, StandardCharsets.UTF_8)
					.replace("\"}]}", "\"},{\"r3\":\"ENQUIRY^~^LOAN.LIST^~^Loans^~^AL^~^LOAN.ID^~^true^~^\"}]}")
					.getBytes(StandardCharsets.UTF_8));
			assertEquals(200, WebApp.send("POST", META + "/download", null).statusCode());
			String resources = new String(Files.readAllBytes(stored), StandardCharsets.UTF_8);
			assertTrue(resources.contains("\"resourceId\":\"LOAN.LIST\"") && resources.contains("\"resourceId\":\"ACCOUNT.LIST\""));
		} finally {
			// Restores the recorded answer and drops the stored file so later tests start from the
			// original data.
			Files.write(answer, recorded);
			Files.deleteIfExists(stored);
		}
	}

	@Test
	public void aHostConnectionFailureAnswers500() throws Exception {
		Path answer = Paths.get(getClass().getResource("/services/t24/resources-ENQUIRY.json").toURI());
		byte[] recorded = Files.readAllBytes(answer);
		try {
			// With an error object as the host's answer, the snapshot must fail with 500 and pass
			// the host's error code through in its body.
			Files.write(answer, "{\"error\":{\"code\":\"TGVCP-001\",\"msg\":\"Unable to Connect to Host System\"}}"
					.getBytes(StandardCharsets.UTF_8));
			HttpResponse<String> snapshot = WebApp.send("POST", META + "/download", null);
			assertEquals(500, snapshot.statusCode());
			assertTrue(snapshot.body().contains("TGVCP-001"));
		} finally {
			Files.write(answer, recorded);
		}
	}

	@Test
	public void policiesAreSavedWithTheirXacmlAndListed() throws Exception {
		// Two policies in one request: one with a single role and a resource, one with an array of
		// roles and no resources. Both must produce an XACML file named by policyFileName.
		HttpResponse<String> saved = WebApp.send("POST", META + "/policies", "{\"body\":["
				+ "{\"policyFileName\":\"retail-teller\",\"role\":\"TELLER\",\"resources\":[{\"resourceType\":\"ENQUIRY\",\"resourceId\":\"CUSTOMER.LIST\"}]},"
				+ "{\"policyFileName\":\"back-office\",\"role\":[\"OPS\",\"AUDIT\"]}]}", "Content-Type", JSON);
		assertEquals(200, saved.statusCode());
		assertEquals(4, new JSONObject(saved.body()).getJSONObject("header").getInt("fileCount"));
		String xacml = FileUtils.readFileToString(new File("deploy/pap/xacml/retail-teller.xml"), StandardCharsets.UTF_8);
		assertTrue(xacml.contains("PolicyId=\"retail-teller\""));
		assertTrue(xacml.contains(">TELLER</AttributeValue>"));
		assertTrue(new File("deploy/pap/xacml/back-office.xml").isFile());

		String listed = WebApp.get(META + "/policies").body();
		assertTrue(listed.contains("\"policyFileName\":\"retail-teller\""));
		assertTrue(listed.contains("\"policyFileName\":\"back-office\""));
	}

	@Test
	public void policiesWithoutAFileNameOrWithoutEntriesAreRefused() throws Exception {
		// An entry without policyFileName is refused with 400 and a failure count in the header.
		// An empty body array is refused as improper input.
		HttpResponse<String> unnamed = WebApp.send("POST", META + "/policies", "{\"body\":[{\"role\":\"X\"}]}", "Content-Type", JSON);
		assertEquals(400, unnamed.statusCode());
		assertEquals(2, new JSONObject(unnamed.body()).getJSONObject("header").getInt("failureCount"));

		HttpResponse<String> empty = WebApp.send("POST", META + "/policies", "{\"body\":[]}", "Content-Type", JSON);
		assertEquals(400, empty.statusCode());
		assertTrue(empty.body().contains("Improper input"));
	}

	@Test
	public void classPathMocksAreServedAsRowsAndUnknownOnesAreNotFound() throws Exception {
		// SCREEN is answered from a class-path mock as rows, and the first row's id is INPUT. A
		// name with no mock gives 404.
		HttpResponse<String> screen = WebApp.get(META + "/actions/SCREEN");
		assertEquals(200, screen.statusCode());
		assertEquals("INPUT", new JSONObject(screen.body()).getJSONArray("body").getJSONObject(0).getString("id"));

		HttpResponse<String> unknown = WebApp.get(META + "/actions/NOTHING");
		assertEquals(404, unknown.statusCode());
		assertTrue(unknown.body().contains("File Not Found"));
	}
}
