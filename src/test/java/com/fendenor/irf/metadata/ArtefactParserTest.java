/*
 * Writes fixed version and enquiry artefact texts into a temporary folder and loads each one
 * through ArtefactConvertor.loadModel, checking both the JSON it returns and the typed models. In
 * the calls shown, the flags (false, true) on a version give its fields as JSON, and (true, false)
 * on an enquiry give its selections as JSON. The flags (false, false) give a VersionModel or
 * EnquiryModel. Variants are string edits of the two fixed texts, written under distinct file
 * names, and text the parsers cannot read must give null.
 */
package com.fendenor.irf.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fendenor.irf.inventory.query.ColumnModel;
import com.fendenor.irf.inventory.query.EnquiryModel;
import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.model.ArtefactConvertor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A2.4: the rules by which the version and enquiry parsers read artefact files, and the files
 * they cannot read.
 */
public class ArtefactParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Two named fields sit at column 1 with maxLength 35, and a "*" entry sits at column 2. The
	 * expected results keep only the named fields and show their underscores as dots. Blank lines
	 * separate the sections, which the last test relies on.
	 */
	private static final String VERSION = """
			screen ACCOUNT,AA.API.ACCOUNT.1.0.0
			    description: en = "Account titles"

			    Fields {
			        "ACCOUNT_TITLE_1" {
			            Presentation {
			                column: 1
			                maxLength: 35
			            }
			        }

			        "SHORT_TITLE" {
			            Presentation {
			                column: 1
			                maxLength: 35
			            }
			        }

			        "*" {
			            Presentation {
			                column: 2
			            }
			        }
			    }
			""";

	/**
	 * BOOKING.DATE is the only field with display-section header, AMOUNT.LCY has a position but no
	 * label, and NARRATIVE has a label but no position. So the tests expect one header column, one
	 * body column and NARRATIVE dropped.
	 */
	private static final String ENQUIRY = """
			enquiry AA.API.STATEMENT.1.0.0
			    custom-selection {
			        field ACCOUNT.NUMBER {
			            label {
			                en = "Account"
			            }
			            mandatory: true
			        }
			    }
			    field BOOKING.DATE {
			        label {
			            en = "Booked"
			        }
			        position {
			            column: 1
			        }
			        break-condition {
			            on: change
			        }
			        display-type: "date"
			        display-section: "header"
			    }
			    field AMOUNT.LCY {
			        position {
			            column: 2
			        }
			    }
			    field NARRATIVE {
			        label {
			            en = "Narrative"
			        }
			    }
			""";

	/**
	 * Returns the path as a string because loadModel takes a path; the name carries the artefact
	 * id and the .version or .enquiry extension matching the content.
	 */
	private String write(String name, String content) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	@Test
	public void versionFieldsTakeTheHeadingAtTheirOwnPosition() throws Exception {
		String file = write("ACCOUNT,AA.API.ACCOUNT.1.0.0.version", VERSION);
		// column is a string, and label and explanation are null because VERSION has no
		// Translations.
		String fields = "{\"body\":{\"fields\":[{\"field\":\"ACCOUNT.TITLE.1\",\"column\":\"1\",\"label\":null,\"explanation\":null},"
				+ "{\"field\":\"SHORT.TITLE\",\"column\":\"1\",\"label\":null,\"explanation\":null}]}}";
		assertEquals(fields, new ArtefactConvertor().loadModel(file, false, true).toString());

		VersionModel model = (VersionModel) new ArtefactConvertor().loadModel(file, false, false);
		assertEquals("ACCOUNT,AA.API.ACCOUNT.1.0.0", model.getId());
		assertEquals(2, model.getFields().size());
		FieldModel shortTitle = model.getFields().get(1);
		assertEquals("SHORT.TITLE", shortTitle.getField());
		// maxLength is in the typed model even though the JSON form leaves it out.
		assertEquals(35, shortTitle.getMaxLength());

		// Every \n, blank lines included, becomes \r\n, and the JSON must not change, so CRLF
		// files must parse as LF ones do.
		String crlf = write("ACCOUNT,AA.API.ACCOUNT.1.0.1.version", VERSION.replace("\n", "\r\n"));
		assertEquals(fields, new ArtefactConvertor().loadModel(crlf, false, true).toString());
	}

	@Test
	public void enquiryModelHoldsItsSelectionsAndPositionedColumns() throws Exception {
		EnquiryModel model = (EnquiryModel) new ArtefactConvertor().loadModel(write("AA.API.STATEMENT.1.0.0.enquiry", ENQUIRY),
				false, false);
		assertEquals(1, model.getSelections().size());
		assertEquals("ACCOUNT.NUMBER", model.getSelections().get(0).getSelectionField());
		assertEquals("Account", model.getSelections().get(0).getSelectionLabel());

		// A column without a position is left out; a header column is kept apart from the body ones
		ColumnModel booked = model.getHeaderColumns().get(0);
		assertEquals("Booked:1:date:change", booked.getLabel() + ":" + booked.getColumnNumber() + ":" + booked.getDataType()
				+ ":" + booked.getDisplayBreak());
		List<ColumnModel> columns = model.getColumns();
		assertEquals(1, columns.size());
		// Without a label the field name in lower case is used, as amount.lcy shows, while its
		// column number comes from position.
		assertEquals("amount.lcy:2", columns.get(0).getLabel() + ":" + columns.get(0).getColumnNumber());
	}

	@Test
	public void columnsSortByTheirNumberWithAnUnnumberedOneFirst() throws Exception {
		EnquiryModel model = (EnquiryModel) new ArtefactConvertor().loadModel(write("AA.API.STATEMENT.1.0.4.enquiry", ENQUIRY),
				false, false);
		// Body column 2, a new column with no number, and header column 1; sorting must put the
		// unnumbered one first, and its number joins as nothing in the expected string.
		List<ColumnModel> columns = new ArrayList<>(List.of(model.getColumns().get(0), new ColumnModel(), model.getHeaderColumns().get(0)));
		Collections.sort(columns);
		assertEquals(",1,2", columns.get(0).getColumnNumber() + "," + columns.get(1).getColumnNumber() + ","
				+ columns.get(2).getColumnNumber());
	}

	@Test
	public void enquiryWithoutCustomSelectionStillHasItsColumns() throws Exception {
		// Cuts from the custom-selection block up to the first field, so the enquiry line and all
		// three fields stay.
		String enquiry = ENQUIRY.substring(0, ENQUIRY.indexOf("    custom-selection"))
				+ ENQUIRY.substring(ENQUIRY.indexOf("    field BOOKING.DATE"));
		EnquiryModel model = (EnquiryModel) new ArtefactConvertor().loadModel(write("AA.API.STATEMENT.1.0.1.enquiry", enquiry),
				false, false);
		assertEquals(0, model.getSelections().size());
		assertEquals(1, model.getHeaderColumns().size());
		assertEquals(1, model.getColumns().size());

		JsonNode selections = (JsonNode) new ArtefactConvertor().loadModel(write("AA.API.STATEMENT.1.0.2.enquiry", enquiry),
				true, false);
		// Without the block the selections list is empty rather than absent.
		assertEquals("{\"body\":{\"selections\":[]}}", selections.toString());
	}

	/**
	 * Each case changes one thing in an otherwise readable text, and loadModel must return null
	 * rather than throw.
	 */
	@Test
	public void artefactsTheParsersCannotReadGiveNoModel() throws Exception {
		// Sections must be separated by blank lines
		assertNull(new ArtefactConvertor().loadModel(write("ACCOUNT,AA.API.ACCOUNT.1.0.2.version",
				VERSION.replace("\n\n", "\n")), false, true));
		// A column position needs its value
		assertNull(new ArtefactConvertor().loadModel(write("AA.API.STATEMENT.1.0.3.enquiry",
				ENQUIRY.replace("column: 2", "")), false, false));
	}
}
