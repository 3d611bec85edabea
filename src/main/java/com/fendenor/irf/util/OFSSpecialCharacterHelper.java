package com.fendenor.irf.util;

import org.json.JSONObject;

public class OFSSpecialCharacterHelper {
	static final String OFS_SINGLE_QUOTE = "'";
	static final String OFS_REQUEST_DATA_SEPARATOR = ",";
	static final String OFS_REQUEST_DATA_ESCAPE_SEPARATOR = "?";
	static final String OFS_REQUEST_QUOTE_SEPARATOR = "\"";
	static final String OFS_REQUEST_QUOTE_ESCAPE_SEPARATOR = "|";
	static final String OFS_REQUEST_SLASH_SEPARATOR = "/";
	static final String OFS_REQUEST_SLASH_ESCAPE_SEPARATOR = "^";
	static final String OFS_UNDER_SCORE_SEPARATOR = "_";
	static final String OFS_UNDER_SCORE_ESCAPE_SEPARATOR = "'_'";

	/**
	 * Prefixed to '?', '|' and '^' so replaceAll treats these regex metacharacters literally.
	 */
	static final String REGEX_ESCAPE_CHARACTER = "\\";

	/**
	 * This method replaces the OFS reserved character which are send as part of
	 * the request API with the corresponding ESCAPE CHARACTER For eg:
	 * LIMIT="EUR-100, GBP-200", /then the comma separated value will be split
	 * with in OFS and sent as DIFFERENT FIELDS, to avoid this comma("," -
	 * OFS_REQUEST_DATA_SEPARATOR ) will be replaced by ESCAPE CHARACTER "?" -
	 * OFS_REQUEST_DATA_ESCAPE_SEPARATOR
	 * 
	 * @param value
	 * @param areOptionalCharacters OFS special characters are optional, true if both request and response characters are to be substituted
	 * @return value where all the OFS Request special characters the value are
	 *         escaped
	 */
	public static String replaceWithOFSReservedCharacter(Object value, boolean areOptionalCharacters) {
		// Only JSONObject.NULL maps to ""; a Java null throws at toString().
		if (value == JSONObject.NULL) {
			return "";
		}
		String strVal = value.toString();
		// Order matters: existing '?', '|' and '^' are first wrapped in '%' signs, before ',', '"'
		// and '/' are turned into them. Example: "a?b,c" becomes "a%?%b?c".
		strVal = strVal.replaceAll(REGEX_ESCAPE_CHARACTER + OFS_REQUEST_DATA_ESCAPE_SEPARATOR, String.format("%%%s%%", OFS_REQUEST_DATA_ESCAPE_SEPARATOR));
		if(!areOptionalCharacters){
			strVal = strVal.replaceAll(REGEX_ESCAPE_CHARACTER + OFS_REQUEST_QUOTE_ESCAPE_SEPARATOR, String.format("%%%s%%", OFS_REQUEST_QUOTE_ESCAPE_SEPARATOR));
		}
		strVal = strVal.replaceAll(REGEX_ESCAPE_CHARACTER + OFS_REQUEST_SLASH_ESCAPE_SEPARATOR, String.format("%%%s%%", OFS_REQUEST_SLASH_ESCAPE_SEPARATOR));
		strVal = strVal.replaceAll(OFS_REQUEST_DATA_SEPARATOR, OFS_REQUEST_DATA_ESCAPE_SEPARATOR);
		if(!areOptionalCharacters){
			// Only in non-optional mode are quotes turned into '|' and underscores into "'_'".
			strVal = strVal.replaceAll(OFS_REQUEST_QUOTE_SEPARATOR, OFS_REQUEST_QUOTE_ESCAPE_SEPARATOR);
		}
		// If double quote is contained in response, and it is not starting and ending with double quotes it has to be escaped by single quotes
		if(areOptionalCharacters && strVal.contains(OFS_REQUEST_QUOTE_SEPARATOR) && (!strVal.startsWith(OFS_REQUEST_QUOTE_SEPARATOR) || !strVal.endsWith(OFS_REQUEST_QUOTE_SEPARATOR))){
			strVal = OFS_SINGLE_QUOTE + strVal + OFS_SINGLE_QUOTE;
		}
		strVal = strVal.replaceAll(OFS_REQUEST_SLASH_SEPARATOR , OFS_REQUEST_SLASH_ESCAPE_SEPARATOR);
		if(!areOptionalCharacters){
			// Example: "a_b" becomes "a'_'b".
			strVal = strVal.replaceAll(OFS_UNDER_SCORE_SEPARATOR, OFS_UNDER_SCORE_ESCAPE_SEPARATOR);
		}
		return strVal;
	}

	/**
	 * This method is used replace back the OFS ESCAPE CHARACTER with OFS
	 * SPECIAL CHARACTER
	 * 
	 * @param value
	 * @param areOptionalCharacters OFS special characters are optional, true if both request and response characters are to be substituted
	 * @return the put out with all the OFS Special character back substituted
	 */
	public static String replaceBackOFSSpecialCharacter(Object value, boolean areOptionalCharacters) {
		if (value == JSONObject.NULL) {
			return "";
		}
		String strVal = value.toString();
		// Reverses the escaping. '?' becomes ',' first, which turns "%?%" into "%,%", and the next
		// line restores that to '?'. So "a%?%b?c" becomes "a%,%b,c" and then "a?b,c". The '^' pair
		// works the same way.
		strVal = strVal.replaceAll(REGEX_ESCAPE_CHARACTER + OFS_REQUEST_DATA_ESCAPE_SEPARATOR, OFS_REQUEST_DATA_SEPARATOR);
		strVal = strVal.replaceAll(String.format("%%%s%%", OFS_REQUEST_DATA_SEPARATOR), OFS_REQUEST_DATA_ESCAPE_SEPARATOR);
		strVal = strVal.replaceAll(REGEX_ESCAPE_CHARACTER + OFS_REQUEST_SLASH_ESCAPE_SEPARATOR, OFS_REQUEST_SLASH_SEPARATOR);
		strVal = strVal.replaceAll(String.format("%%%s%%", OFS_REQUEST_SLASH_SEPARATOR), OFS_REQUEST_SLASH_ESCAPE_SEPARATOR);
		strVal = strVal.replaceAll(REGEX_ESCAPE_CHARACTER + OFS_REQUEST_QUOTE_ESCAPE_SEPARATOR, OFS_REQUEST_QUOTE_SEPARATOR);
		if(!areOptionalCharacters){
			strVal = strVal.replaceAll(String.format("%%%s%%", OFS_REQUEST_QUOTE_SEPARATOR), OFS_REQUEST_QUOTE_ESCAPE_SEPARATOR);
		}
		return strVal;
	}
}
