/*
 * Drives the swagger examples endpoints over HTTP. writeSheet builds .xlsx workbooks with Apache
 * POI, with HEADINGS as the first row, and the service reads their columns by position. POST to
 * EXAMPLES with a filePath names the sheet, and the resulting spec is read back from generated/
 * beside that sheet. POST to /datasheet works the other way, writing T24ProviderData.xlsx from the
 * specs into outputPath, and one test fills that sheet and feeds it back. Every file lands under
 * sheets/ in the working directory and is left there.
 */
package com.fendenor.irf.swaggerexamples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendenor.irf.WebApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** A10 swagger examples, over the spec api-docs/examples-example-v1.0.0-swagger.json of the test class path (beside it
 * the OpenAPI 3 spec api-docs/loans-loan-v1.0.0-swagger.json, which these jobs pass over). */
public class SwaggerExamplesTest {

	private static final String EXAMPLES = "/api/v1.0.0/meta/swaggerexamples";
	/**
	 * The spec that the data rows name in their first column; the generated spec keeps this file
	 * name.
	 */
	private static final String SPEC = "examples-example-v1.0.0-swagger.json";
	/**
	 * Column order of every sheet. The round-trip test reads index 6 as OperationName, 7 as Test
	 * Parameter and 8 as Test Payload.
	 */
	private static final String[] HEADINGS = { "Swagger File", "Title", "Domain", "Method", "Version", "URL", "OperationName",
			"Test Parameter", "Test Payload", "Tags", "Comments" };

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	/** Writes a sheet of these rows after the headings; a number is written as a numeric cell. */
	private static void writeSheet(String file, Object[]... rows) throws Exception {
		// getAbsoluteFile comes first because a bare relative name has no parent of its own.
		// mkdirs creates folders such as sheets/numeric.
		new File(file).getAbsoluteFile().getParentFile().mkdirs();
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet("data");
			// Row 0 takes the headings and row i takes rows[i - 1]. For example, two data rows
			// give sheet rows 0 to 2, hence the <= bound.
			for (int i = 0; i <= rows.length; i++) {
				Row row = sheet.createRow(i);
				Object[] cells = i == 0 ? HEADINGS : rows[i - 1];
				for (int j = 0; j < cells.length; j++) {
					// A Number becomes a numeric cell: the int 1 is written as the double 1.0. Any
					// other cell value must be a String, or the cast below fails.
					if (cells[j] instanceof Number) {
						row.createCell(j).setCellValue(((Number) cells[j]).doubleValue());
					} else {
						row.createCell(j).setCellValue((String) cells[j]);
					}
				}
			}
			workbook.write(out);
		}
	}

	@Test
	public void theExamplesOfASpreadsheetGoIntoTheSpec() throws Exception {
		// The GET row carries thingId=T1 as its test parameter and "things,demo" as its tags. The
		// POST row carries a JSON payload.
		writeSheet("sheets/examples.xlsx",
				new Object[] { SPEC, "Example API", "things", "GET", "1.0.0", "/things/{thingId}", "getThing", "thingId=T1", "", "things,demo", "" },
				new Object[] { SPEC, "Example API", "things", "POST", "1.0.0", "/things", "createThing", "", "{\"name\":\"Ann\"}", "", "" });
		HttpResponse<String> generated = WebApp.send("POST", EXAMPLES, null, "filePath", "sheets/examples.xlsx",
				"removeCredentialsHeader", "true");
		assertEquals(200, generated.statusCode());

		// The generated spec is written to generated/ under the folder of the sheet named by
		// filePath.
		JSONObject spec = new JSONObject(FileUtils.readFileToString(new File("sheets/generated/" + SPEC), StandardCharsets.UTF_8));
		JSONObject get = spec.getJSONObject("paths").getJSONObject("/things/{thingId}").getJSONObject("get");
		assertEquals("T1", get.getJSONArray("parameters").getJSONObject(0).getString("x-example"));
		assertEquals(1, get.getJSONArray("parameters").length());
		// The comma-separated Tags cell comes out as a JSON array of tags.
		assertEquals("[\"things\",\"demo\"]", get.getJSONArray("tags").toString());
		JSONObject definitions = spec.getJSONObject("definitions");
		// The POST payload becomes the example of the Thing definition; no definition named after
		// the operation is added.
		assertEquals("Ann", definitions.getJSONObject("Thing").getJSONObject("example").getString("name"));
		assertFalse(definitions.has("createThing"));

		// A sheet path that does not exist is answered with 404 and the code TGVCP-002.
		HttpResponse<String> missing = WebApp.send("POST", EXAMPLES, null, "filePath", "sheets/none.xlsx");
		assertEquals(404, missing.statusCode());
		assertTrue(missing.body().contains("TGVCP-002"));
	}

	@Test
	public void aSheetWithANumericVersionIsRead() throws Exception {
		writeSheet("sheets/numeric/examples.xlsx",
				new Object[] { SPEC, "Example API", "things", "GET", 1, "/things/{thingId}", "getThing", "thingId=T1", "", "", "" });
		assertEquals(200, WebApp.send("POST", EXAMPLES, null, "filePath", "sheets/numeric/examples.xlsx").statusCode());
	}

	@Test
	public void aDataSheetOfASpecWithExamplesFilledInAndFedBackGivesTheNewExamplesOnce() throws Exception {
		new File("sheets/round").mkdirs();
		// The written datasheet already holds the spec's current examples, thingId=T0 and the name
		// Bob, which the loop checks before replacing them.
		assertEquals(200, WebApp.send("POST", EXAMPLES + "/datasheet", null, "outputPath", "sheets/round").statusCode());
		try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream("sheets/round/T24ProviderData.xlsx"));
				FileOutputStream out = new FileOutputStream("sheets/round/filled.xlsx")) {
			// The heading row is visited too; its OperationName cell matches neither operation, so
			// it is left alone.
			for (Row row : workbook.getSheetAt(0)) {
				if ("getThing".equals(row.getCell(6).getStringCellValue())) {
					assertEquals("thingId=T0", row.getCell(7).getStringCellValue());
					row.getCell(7).setCellValue("thingId=T2");
				} else if ("createThing".equals(row.getCell(6).getStringCellValue())) {
					assertEquals("{\"name\":\"Bob\"}", row.getCell(8).getStringCellValue());
					row.getCell(8).setCellValue("{\"name\":\"Cy\"}");
				}
			}
			workbook.write(out);
		}
		assertEquals(200, WebApp.send("POST", EXAMPLES, null, "filePath", "sheets/round/filled.xlsx").statusCode());

		String generated = FileUtils.readFileToString(new File("sheets/round/generated/" + SPEC), StandardCharsets.UTF_8);
		// split yields one more piece than there are occurrences. A count of one means T2 replaced
		// T0 instead of being added beside it.
		assertEquals(1, generated.split("\"x-example\"").length - 1);
		JSONObject spec = new JSONObject(generated);
		assertEquals("T2", spec.getJSONObject("paths").getJSONObject("/things/{thingId}").getJSONObject("get")
				.getJSONArray("parameters").getJSONObject(0).getString("x-example"));
		assertEquals("Cy", spec.getJSONObject("definitions").getJSONObject("Thing").getJSONObject("example").getString("name"));
	}

	@Test
	public void aDataSheetIsWrittenFromTheSpecsInTheirOrder() throws Exception {
		new File("sheets/data").mkdirs();
		HttpResponse<String> written = WebApp.send("POST", EXAMPLES + "/datasheet", null, "outputPath", "sheets/data");
		assertEquals(200, written.statusCode());

		List<String> operations = new ArrayList<String>();
		try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream("sheets/data/T24ProviderData.xlsx"))) {
			Sheet sheet = workbook.getSheet("Provider API TestData");
			assertEquals("Swagger File", sheet.getRow(0).getCell(0).getStringCellValue());
			for (Row row : sheet) {
				// Only rows of this spec are gathered, so rows written from any other spec do not
				// affect the expected list.
				if (SPEC.equals(row.getCell(0).getStringCellValue())) {
					operations.add(row.getCell(6).getStringCellValue());
				}
			}
		}
		// The expected order is createThing and getThing, then op03 to op10, as the datasheet
		// lists this spec's operations.
		assertEquals(Arrays.asList("createThing", "getThing", "op03", "op04", "op05", "op06", "op07", "op08", "op09", "op10"),
				operations);
	}
}
