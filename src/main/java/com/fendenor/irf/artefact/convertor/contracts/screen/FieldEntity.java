/*
 * Holds one field's display settings. The label, prompt and tooltip setters do not store their
 * argument; they extract the quoted English text from a raw 'en = "..."' line and leave the field
 * unchanged when no such text is found. maxLength starts as "-1" and dataType as "alphanumeric"
 * until they are set.
 */
package com.fendenor.irf.artefact.convertor.contracts.screen;

import com.fendenor.irf.artefact.convertor.contracts.Entity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** class to represent the FieldEntity
 * @see Entity
 * @see ArtefactEntity 
 */
public class FieldEntity extends Entity {

    private String columnSize;
    private String maxLength = "-1";
    private String mandatory;
    private String label;
    private String promptText;
    private String tooltipText;
    private String dataType = "alphanumeric";

    /**
     * All three patterns accept the same text: "en", then spaces or '=', then a quoted run of
     * letters, digits, underscores and whitespace. A quote holding other characters, such as '-',
     * does not match.
     */
    static final protected Pattern FIELD_LABEL_EXACT_REGEX = Pattern.compile("(en)[\\s=]+\"[\\sa-zA-Z0-9_]+\"");
    static final protected Pattern FIELD_PROMPT_TEXT_EXACT_REGEX = Pattern
            .compile("(en)[\\s=]+\"[\\sa-zA-Z0-9_\\s]+\"");
    static final protected Pattern FIELD_TOOLTIP_TEXT_EXACT_REGEX = Pattern
            .compile("(en)[\\s=]+\"[a-zA-Z0-9_\\s]+\"");

    public String getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(String maxLength) {
        this.maxLength = maxLength;
    }

    public String getColumnSize() {
        return columnSize;
    }

    public void setColumnSize(String columnSize) {
        this.columnSize = columnSize;
    }

    public String getMandatory() {
        return mandatory;
    }

    public void setMandatory(String mandatory) {
        this.mandatory = mandatory;
    }

    public String getLabel() {
        return label;
    }

    /**
    *
    * Assigns the value to the attribute 'label'
    * @param label
    */
    public void setLabel(String label) {
        Matcher matcher = FIELD_LABEL_EXACT_REGEX.matcher(label);

        // From the first match, text is kept from its first quote onward, and quotes and carriage
        // returns are removed: 'en = "Account No"' gives "Account No".
        if (matcher.find())
            this.label = matcher.group().substring(matcher.group().indexOf('"')).replaceAll("\"|\\r", "").trim();
    }

    public String getPromptText() {
        return promptText;
    }

    /**
    *
    * Assigns the value to the attribute 'promptText'
    * @param promptText
    */
    public void setPromptText(String promptText) {
        Matcher matcher = FIELD_PROMPT_TEXT_EXACT_REGEX.matcher(promptText);

        // Unlike setLabel, only quotes are removed here, though trim still drops whitespace at
        // either end.
        if (matcher.find())
            this.promptText = matcher.group().substring(matcher.group().indexOf('"')).replaceAll("\"", "").trim();
    }

    public String getTooltipText() {
        return tooltipText;
    }

    /**
    *
    * Assigns the value to the attribute 'tooltipText'
    * @param tooltipText
    */
    public void setTooltipText(String tooltipText) {
        Matcher matcher = FIELD_TOOLTIP_TEXT_EXACT_REGEX.matcher(tooltipText);

        if (matcher.find())
            this.tooltipText = matcher.group().substring(matcher.group().indexOf('"')).replaceAll("\"", "").trim();
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

}
