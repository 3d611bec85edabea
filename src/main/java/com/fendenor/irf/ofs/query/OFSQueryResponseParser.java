package com.fendenor.irf.ofs.query;

import com.fendenor.irf.util.OFSSpecialCharacterHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads an OFS enquiry reply: ,FIELD::Label/FIELD::Label,"value"\t"value",... that is an empty
 * first part, the column heads, then one line per record with its columns tab-separated and quoted.
 * A reply whose first part is not empty is an error (ENQUIRY//-1/...,message) and has no lines.
 */
public class OFSQueryResponseParser {

	private final String[] parts;

	public OFSQueryResponseParser(String ofs) {
		this.parts = (ofs == null ? "" : ofs).split(",");
	}

	public List<String> parseDataIntoLines() {
		if (parts.length < 3 || !parts[0].isEmpty()) {
			return new ArrayList<>();
		}
		return new ArrayList<>(Arrays.asList(parts).subList(2, parts.length));
	}

	/**
	 * The columns of a line, split at the separator (a tab when null), without their quotes and
	 * with the OFS reserved characters put back, unless asked to keep them.
	 */
	public static List<String> getColumnsFromLine(String line, String separator, boolean keepQuotes, boolean keepReservedCharacters) {
		List<String> columns = new ArrayList<>();
		for (String column : line.split(separator == null ? "\t" : Pattern.quote(separator), -1)) {
			if (!keepQuotes && column.length() > 1 && column.startsWith("\"") && column.endsWith("\"")) {
				column = column.substring(1, column.length() - 1);
			}
			columns.add(keepReservedCharacters ? column : OFSSpecialCharacterHelper.replaceBackOFSSpecialCharacter(column, true));
		}
		return columns;
	}
}
