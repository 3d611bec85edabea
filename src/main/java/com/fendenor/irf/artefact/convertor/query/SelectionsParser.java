package com.fendenor.irf.artefact.convertor.query;

import com.fendenor.irf.artefact.convertor.common.CommonHelper;
import com.fendenor.irf.artefact.convertor.contracts.Entity;
import com.fendenor.irf.artefact.convertor.contracts.IParser;
import com.fendenor.irf.artefact.convertor.contracts.ProcessorContext;
import com.fendenor.irf.artefact.convertor.contracts.query.SelectionEntity;

import java.util.ArrayList;
import java.util.regex.Matcher;

/** this class does read the custom-selection properties from Aggregation
 * @see IParser
 */
public class SelectionsParser implements IParser {

    /**
     * function does analyze the given ProcessorContext and reads the property values the given SelectionsEntity
     * @param parent  is used to link the generated entities into parent
     * @param context is used to get the entire converted XML data
     */
    @Override
    public boolean Analyze(Entity parent, ProcessorContext context) throws Exception {

        String strContent = context.getContent();

        // With the current field extraction this is always true.
        if (extractSelectionFields(strContent, parent, context))
            return true;
        else
            return false;

    }

    /**
     * function does analyze the given params and reads the field properties
     * @param parent  is used to link the generated entities into parent
     * @param context is used to get the entire converted XML data
     * @param strContent is used for getting the live string content
     */
    private boolean extractSelectionFields(String strContent, Entity parent, ProcessorContext context) {
        Matcher matcher = EnquiryRegex.SELECTION_FIELD_REGEX.matcher(strContent);


        // Every line containing "field" with a field name in the selections block becomes one SELECTION entity.
        // Blocks are found by the first occurrence of the line text.
        while (matcher.find()) {
            String strBlock = "";
            String strLine = matcher.group();
            Matcher field = EnquiryRegex.SELECTION_FIELD_NAME_REGEX.matcher(strLine);

            ArrayList<Object> result = CommonHelper.hasBlockData(strContent, strLine, matcher);
            if (result != null && (boolean) result.get(0))
                strBlock = CommonHelper.getBlockData('{', '}', strContent, strLine, matcher);

            // "mandatory:" is looked for anywhere in the field's block; without it, required stays
            // null.
            Matcher required = EnquiryRegex.SELECTION_MANDATORY_REGEX.matcher(strBlock);

            SelectionEntity entity = new SelectionEntity();
            entity.setParent(parent);
            entity.setRoot(parent.getRoot());

            if (!field.find())
                continue;
            entity.setSelectionField(field.group());

            // The name starts as the bare field and is replaced by field|label once the label is
            // known.
            entity.setName(entity.getSelectionField());

            // The lower-cased field name has no '=', so setSelectionLabel keeps it as is.
            if (!findlabel(entity, strBlock))
                entity.setSelectionLabel(entity.getSelectionField().toLowerCase());

            entity.setType("SELECTION");
            entity.setName(entity.getSelectionField() + "|" + entity.getSelectionLabel());

            if (required.find())
                entity.setRequired("Y");

            parent.getEntities().add(entity);
        }
        return true;
    }

    /**
     * function does reads the label associated details from given string data.
     * @param entity is used to link the generated entities into parent
     * @param strContent is used for getting the live string content
     */
    private boolean findlabel(SelectionEntity entity, String strContent) {
        // Reads the first label line, then its block, then the first en line in that block;
        // returns false if either is missing.
        Matcher matcher = EnquiryRegex.SELECTION_FIELD_LABEL_REGEX.matcher(strContent);

        if (!matcher.find())
            return false;

        String strBlock = "";
        String strLine = matcher.group();

        ArrayList<Object> result = CommonHelper.hasBlockData(strContent, strLine, matcher);
        if (result != null && (boolean) result.get(0))
            strBlock = CommonHelper.getBlockData('{', '}', strContent, strLine, matcher);

        matcher = EnquiryRegex.SELECTION_EN_LABEL_REGEX.matcher(strBlock);
        if (!matcher.find())
            return false;

        // The whole en match is passed on and setSelectionLabel keeps only the text after '=',
        // e.g. en = "Customer Id" gives CustomerId.
        entity.setSelectionLabel(matcher.group());

        return true;
    }
}
