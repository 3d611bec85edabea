package com.fendenor.irf.artefact.convertor.query;

import com.fendenor.irf.artefact.convertor.common.CommonHelper;
import com.fendenor.irf.artefact.convertor.contracts.Entity;
import com.fendenor.irf.artefact.convertor.contracts.IParser;
import com.fendenor.irf.artefact.convertor.contracts.ProcessorContext;
import com.fendenor.irf.artefact.convertor.contracts.query.ColumnEntity;
import com.fendenor.irf.artefact.convertor.contracts.query.ColumnsEntity;
import com.fendenor.irf.artefact.convertor.contracts.query.SelectionsEntity;

import java.util.ArrayList;
import java.util.regex.Matcher;

/** class to find the data associated with Enquiry aggregations, include columns
 *  and selections
 * @see IParser
 */



public class EnquiryParser implements IParser {
    /*dataString -- property is used for field holding the custom-column which are after the Custom-Selection schema,
     *             column-Display schema will have no interaction with Custom-seletion data
     */

    private String dataString = "";

    @Override
    /**
     *  function does analyze the given ProcessorContext and reads the column-Display and Custom-Selection
     * @param parent  is used to link the generated entities into parent
     * @param context is used to get the entire converted XML data
     * @return true once the columns are read
     * @throws returns the exception
     */
    public boolean Analyze(Entity parent, ProcessorContext context) throws Exception {
        // extractSelections must run first because it sets dataString, which extractColumns reads.
        // Without a custom-selection the columns are read from the whole content.
        String strContent = context.getContent();
        /**
         * as the Column elements are found in 2nd position and its selection-schema is optional,
         *  we are passing proper string data to column-schema
         *  All the elements before the Column will be considered as Selection	
         * @exception returns the exceptions from Caller function
         */
        if (!extractSelections(strContent, parent, context))
            dataString = strContent;
        if (extractColumns(dataString, parent, context))
            return true;
        else
            return false;
    }

    /**
     * function does analyzes the data associated with Columns
     * @param strContent is used for getting the live string content
     * @param parent  is used for parent entity, det entity will be merged into other
     * @param context is used to get the live ProcessorContext from parent
     * @exception returns the exceptions from other Caller function
     */
    private boolean extractColumns(String strContent, Entity parent, ProcessorContext context) throws Exception {
        // Creates one COLUMNS entity per call. It is added to parent even when no column
        // qualifies, and the method always returns true.
        Matcher matcher = EnquiryRegex.COLUMN_FIELD_REGEX.matcher(strContent);
        ColumnsEntity entity = new ColumnsEntity();

        entity.setParent(parent);
        entity.setRoot(parent.getRoot());
        entity.setType("COLUMNS");
        entity.setName("COLUMNS");

        while (matcher.find()) {

            String strBlock = "";
            // The block is located by the first occurrence of this line text, so identical field
            // lines resolve to the same block.
            String strLine = matcher.group();
            // The column name is the first run of upper-case letters, digits, dots or underscores
            // in the line.
            Matcher field = EnquiryRegex.COLUMN_FIELD_NAME_REGEX.matcher(strLine);

            ArrayList<Object> result = CommonHelper.hasBlockData(strContent, strLine, matcher);

            if (result != null && (boolean) result.get(0))
                strBlock = CommonHelper.getBlockData('{', '}', strContent, strLine, matcher);

            ColumnEntity column = new ColumnEntity();
            column.setData(strBlock);
            column.setType("COLUMN");

            if (!field.find())
                continue;
            column.setName(field.group());

            // Parsing the data associated with single column(dep)
            ColumnParser parColumn = new ColumnParser();
            // The column parser sees only this column's block, so its first-match lookups cannot
            // pick up a neighbouring column.
            ProcessorContext pContext = new ProcessorContext();
            pContext.setLine("");
            pContext.setContent(strBlock);
            parColumn.Analyze(column, pContext);

            // Falls back to the lower-cased field name when no label was found.
            if (column.getLabel().isEmpty())
                column.setLabel(column.getName().toLowerCase());

            // The name is encoded as name|label|position|break|section|type.
            column.setName(column.getName() + "|" + column.getLabel() + "|" + column.getColumnNumber()
                    + "|" + column.getDisplayBreak() + "|" + column.getSection() + "|" + column.getDataType());

            // Columns without a position are dropped.
            if (!column.getColumnNumber().isEmpty())
                entity.getEntities().add(column);
        }

        parent.getEntities().add(entity);
        return true;
    }

    /**
	 * function does analyzes the data associated with selections
	 * @param strContent is used for getting the live string content
	 * @param parent  is used for parent entity, det entity will be merged into other
	 * @param context is used to get the live ProcessorContext from parent
	 * @exception returns the exceptions from other Caller function
	 */
    private boolean extractSelections(String strContent, Entity parent, ProcessorContext context) throws Exception {
        // Only the first custom-selection line is used.
        Matcher matcher = EnquiryRegex.SELECTION_REGEX_EXACT.matcher(strContent);

        if (!matcher.find())
            return false;

        String strBlock = "";
        String strLine = matcher.group();

        ArrayList<Object> result = CommonHelper.hasBlockData(strContent, strLine, matcher);


        if (result != null && (boolean) result.get(0))
            strBlock = CommonHelper.getBlockData('{', '}', strContent, strLine, matcher);

        // Everything after the selection block becomes the column input. With no block, strBlock
        // is empty, indexOf gives 0 and the whole content is passed on.
        dataString = strContent.substring(strContent.indexOf(strBlock) + strBlock.length());

        SelectionsEntity entity = new SelectionsEntity();
        entity.setParent(parent);
        entity.setRoot(parent.getRoot());
        entity.setName("SELECTIONS");
        entity.setData(strBlock);
        entity.setType("SELECTIONS");

        // The entity is attached before its fields are parsed, so it stays on parent whatever the
        // field parse returns.
        parent.getEntities().add(entity);

        //parsing the data associated with Selection Entity
        SelectionsParser parSelections = new SelectionsParser();
        ProcessorContext pContext = new ProcessorContext();
        pContext.setLine("");
        pContext.setContent(strBlock);

        return parSelections.Analyze(entity, pContext);
    }
}
