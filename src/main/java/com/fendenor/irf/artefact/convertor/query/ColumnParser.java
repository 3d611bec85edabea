/*
 * Fills one ColumnEntity from the text of a single column block, which EnquiryParser passes as the
 * context content. Label, break condition and position are read from a brace block that follows
 * their keyword line. Data type and section are read inline from the keyword line itself. Each
 * attribute uses only its first matching line, and an attribute whose pattern is absent keeps the
 * entity's current value.
 */
package com.fendenor.irf.artefact.convertor.query;

import com.fendenor.irf.artefact.convertor.common.CommonHelper;
import com.fendenor.irf.artefact.convertor.contracts.Entity;
import com.fendenor.irf.artefact.convertor.contracts.IParser;
import com.fendenor.irf.artefact.convertor.contracts.ProcessorContext;
import com.fendenor.irf.artefact.convertor.contracts.query.ColumnEntity;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class ColumnParser implements IParser {

    @Override
    public boolean Analyze(Entity column, ProcessorContext context) throws Exception {
        String strContent = context.getContent();
        // The entity must be a ColumnEntity or the cast throws; true is returned whenever
        // extraction finishes without an exception.
        extractColumn(strContent, (ColumnEntity) column, context);

        return true;
    }

    private void extractColumn(String strContent, ColumnEntity entity, ProcessorContext context) {
        Matcher label = EnquiryRegex.COLUMN_LABEL_REGEX.matcher(strContent);
        Matcher displayBreak = EnquiryRegex.COLUMN_DISPLAY_BREAK_REGEX.matcher(strContent);
        Matcher columnPosition = EnquiryRegex.COLUMN_POSITION_REGEX.matcher(strContent);
        Matcher dataType = EnquiryRegex.COLUMN_DATA_TYPE_REGEX.matcher(strContent);
        Matcher section = EnquiryRegex.COLUMN_SECTION_REGEX.matcher(strContent);

        if (label.find())
            entity.setLabel(getDataFromBlock(label, strContent));

        if (displayBreak.find())
            entity.setDisplayBreak(getDataFromBlock(displayBreak, strContent));

        if (columnPosition.find())
            entity.setColumnNumber(getDataFromBlock(columnPosition, strContent));

        if (dataType.find())
            entity.setDataType(getDataFromInline(dataType, strContent));

        if (section.find())
            entity.setSection(getDataFromInline(section, strContent));
    }

    private String getDataFromInline(Matcher matcher, String strContent) {
        // Takes the text between the first ':' or '=' and the next one, then strips quotes, spaces
        // and carriage returns: 'display-type: "AMOUNT"' becomes "AMOUNT".
        return matcher.group().split(":|=")[1].replaceAll("\"| |\\r", "");
    }

    private String getDataFromBlock(Matcher matcher, String strContent) {
        String strLine = matcher.group();
        String strBlock = "";

        ArrayList<Object> result = CommonHelper.hasBlockData(strContent, strLine, matcher);
        // Only index 0 is checked, so a '[' marker also leads here, yet the block is always read
        // between braces.
        if (result != null && (boolean) result.get(0)) {
            strBlock = CommonHelper.getBlockData('{', '}', strContent, strLine, matcher);

            // Newlines and spaces are removed before splitting, so ' en = "Net Amount"\n' becomes
            // 'en="NetAmount"' and returns "NetAmount". A block with no ':' or '=' leaves a single
            // piece, and index 1 throws out of Analyze.
            return strBlock.replaceAll("\\n| ", "").split(":|=")[1]
                    .replaceAll("\"| |\\r", "");
        }

        return "";
    }
}
