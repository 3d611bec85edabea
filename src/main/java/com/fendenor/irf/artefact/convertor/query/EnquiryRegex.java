/*
 * Compiled patterns shared by this package's enquiry parsers: keyword patterns capture a whole
 * column or selection keyword line, and name patterns pull the uppercase field name from it.
 */
package com.fendenor.irf.artefact.convertor.query;

import java.util.regex.Pattern;

public class EnquiryRegex {

    //placed the column's select operand -- [tag ]*
    static final protected Pattern COLUMN_LABEL_REGEX = Pattern.compile("([^\\n\\r]+|^)(label)[^\\n\\r]*");
    /**
     * Like the label pattern, this matches a keyword line only when some character precedes the
     * keyword on that line or the keyword opens the input, since ^ without MULTILINE matches only
     * at input start.
     */
    static final protected Pattern COLUMN_DISPLAY_BREAK_REGEX = Pattern.compile("([^\\n\\r]+|^)(break-condition)[^\\n\\r]*");
    static final protected Pattern COLUMN_POSITION_REGEX = Pattern.compile("([^\\n\\r]+|^)(position)[^\\n\\r]*");
    static final protected Pattern COLUMN_DATA_TYPE_REGEX = Pattern.compile("([^\\n\\r]+|^)(display-type:)[^\\n\\r]*\"");
    static final protected Pattern COLUMN_SECTION_REGEX = Pattern.compile("([^\\n\\r]+|^)(display-section:)[^\\n\\r]*");

    static final protected Pattern SELECTION_REGEX_EXACT = Pattern.compile("([^\\n\\r]+|^)(custom-selection){1}\\s*[{]*\\s");

    static final protected Pattern COLUMN_FIELD_REGEX = Pattern.compile("([^\\n\\r]+|^)(field )[^\\n\\r]*");
    /**
     * Finds the first run of capitals, digits, dots and underscores: "  field CUSTOMER.ID {" gives
     * "CUSTOMER.ID".
     */
    static final protected Pattern COLUMN_FIELD_NAME_REGEX = Pattern.compile("[A-Z._0-9]+");

    static final protected Pattern SELECTION_FIELD_REGEX = Pattern.compile("([^\\n\\r]+|^)(field)[^\\n\\r]*");
    static final protected Pattern SELECTION_FIELD_NAME_REGEX = Pattern.compile("[A-Z._0-9]+");
    static final protected Pattern SELECTION_FIELD_LABEL_REGEX = Pattern.compile("([^\\n\\r]+|^)(label)[^\\n\\r]*");
    static final protected Pattern SELECTION_EN_LABEL_REGEX = Pattern.compile("(en)[^\\n\\r]+\"");
    static final protected Pattern SELECTION_MANDATORY_REGEX = Pattern.compile("\\s*mandatory:");

}
