/*
 * Holds the patterns that VersionParser and FieldsParser use to recognise section headings and
 * pull key values out of a version record. Each heading has a loose EXACT form, which allows
 * braces and no trailing whitespace, and a plain form, which needs whitespace after the word.
 * Callers use find with both, so a heading can sit anywhere in the tested line but must be
 * followed by whitespace. The key patterns take one whitespace or '*' before the key and the rest
 * of that line.
 */
package com.fendenor.irf.artefact.convertor.screen;

import java.util.regex.Pattern;

public class VersionRegex {
	
	protected static final Pattern TRANSACTIONFLOW_REGEX=Pattern.compile("\\s*(TransactionFlow){1}\\s+");
	protected static final Pattern TRANSACTIONFLOW_REGEX_EXACT=Pattern.compile("\\s*(TransactionFlow){1}\\s*[{]*\\s*");
	protected static final Pattern PRESENTATION_REGEX=Pattern.compile("\\s*(Presentation){1}\\s+");
	protected static final Pattern PRESENTATION_REGEX_EXACT=Pattern.compile("\\s*(Presentation){1}\\s*[{]*\\s*");
	protected static final Pattern API_REGEX=Pattern.compile("\\s*(API){1}\\s+");
	protected static final Pattern API_REGEX_EXACT=Pattern.compile("\\s*(API){1}\\s*[{]*\\s*");
	protected static final Pattern RELATIONSHIP_REGEX=Pattern.compile("\\s*(Relationship){1}\\s+");
	protected static final Pattern RELATIONSHIP_REGEX_EXACT=Pattern.compile("\\s*(Relationship){1}\\s*[{]*\\s*");
	protected static final Pattern FIELDS_REGEX = Pattern.compile("\\s*(Fields){1}\\s+");
	protected static final Pattern FIELDS_REGEX_EXACT = Pattern.compile("\\s*(Fields){1}\\s*[{]*\\s*");
	/**
	 * The quoted name may hold uppercase letters, digits, '_' or '*' and must be followed by
	 * exactly one whitespace and '{'. Group 1 keeps the quotes, e.g. `"CUSTOMER_NO" {` gives
	 * "CUSTOMER_NO" with quotes.
	 */
	protected static final Pattern FIELD_REGEX = Pattern.compile("\\s*(\"[*A-Z0-9_]+\"){1}\\s[{]");
	/**
	 * Because the class holds both \s and \S, the match runs from "Translations:" to the end of
	 * the input.
	 */
	protected static final Pattern FIELD_TRANSLATION_EXACT_REGEX = Pattern.compile("[\\s*](Translations:)[a-zA-Z0-9\\s*\\S]+");
	protected static final Pattern FIELD_TRANSLATION_LABEL_REGEX= Pattern.compile("[\\s*](label:)[^\\n\\r]*");
	protected static final Pattern FIELD_TRANSLATION_MVSV_REGEX= Pattern.compile("[\\s*](promptText:)[^\\n\\r]*");
	protected static final Pattern FIELD_TRANSLATION_TOOLTIP_REGEX= Pattern.compile("[\\s*](toolTip:)[^\\n\\r]*");
	protected static final Pattern FIELD_TRANSLATION_ATTRIBS_REGEX= Pattern.compile("[\\s*](Attributes:)[^\\n\\r]*");
	protected static final Pattern FIELD_PRESENTATION_EXACT_REGEX=Pattern.compile("\\s*(Presentation){1}\\s*[{]*\\s*");
	protected static final Pattern FIELD_PRESENTATION_REGEX=Pattern.compile("\\s*(Presentation){1}\\s+");
	/**
	 * Exactly one whitespace must follow the colon, so "column:  5" with two spaces does not
	 * match.
	 */
	protected static final Pattern FIELD_PRESENTATION_COLUMN_REGEX=Pattern.compile("column:\\s[0-9]+");
	protected static final Pattern FIELD_PRESENTATION_LENGTH_REGEX=Pattern.compile("maxLength:\\s[0-9]+");
	protected static final Pattern FIELD_PRESENTATION_MANDATORY_REGEX=Pattern.compile("mandatory:\\s[a-zA-Z]+");
}
