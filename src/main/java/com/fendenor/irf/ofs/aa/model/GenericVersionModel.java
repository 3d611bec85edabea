/*
 * Turns the field definitions of a STANDARD.SELECTION record into a list of screen field models.
 * The constructor lets the superclass load the definitions, then keeps only inputtable, non-audit
 * fields. Each kept field is labelled with its pretty-printed name and its data type. Multi-valued
 * and sub-valued fields also get group and sub-group names. The finished list is read through
 * getFieldModelList.
 */
package com.fendenor.irf.ofs.aa.model;

import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.util.URLHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GenericVersionModel extends StandardSelection
{
    private static final long serialVersionUID = 1L;
    private List<FieldDefinition> fields;
    private List<FieldModel> fieldList = new ArrayList<FieldModel>();
    
    /**
     * Multi-valued fields named in these four arrays get a fixed group name; any other
     * multi-valued field has its group derived from its own name.
     */
    protected static final String[] GROUPED_FIELDS = new String[]{"FIELD.NO", "COLUMN","EXPANSION", "ENRICHM.CHAR","TEXT","TEXT.CHAR.MAX","PROMPT.TEXT","TOOL.TIP","ATTRIBS","PROMPT.COL","DROP.DOWN","ENQ.SELECTION", "POPUP.CONTROL","CASE.CONV","HYPERLINK","I.LINK","ASSOCIATION","DISPLAY.TYPE","I.DESC"};
    protected static final String[] GROUPED_DEFAULTS = new String[]{"AUTOM.FIELD.NO", "AUT.OLD.CONTENT", "AUT.NEW.CONTENT"};
    protected static final String[] GROUPED_VALIDATIONFIELDS = new String[]{ "VALIDATION.FLD", "VALIDATION.RTN"};
    protected static final String[] GROUPED_DSLIPDETAILS = new String[]{"D.SLIP.FORMAT", "D.SLIP.FUNCTION"};
    
    public GenericVersionModel(String key, IRecordHelper recordHelper)
    {
        super(key, recordHelper);
        // Holds the same list object the superclass built, so both share the definitions.
        fields = super.getFields();
        for (FieldDefinition field : fields)
        {
            if (!field.isAuditField() && field.isInputtable()){
	            FieldModel fieldModel = new FieldModel(field.getName(), URLHelper.prettyPrintT24Field(field.getName()), field.getDataType());
	            if(field.isMulti()){
	                if (Arrays.asList(GROUPED_FIELDS).contains(field.getName())){
	                    fieldModel.setGroupBy("fields");
	                }
	                else if (Arrays.asList(GROUPED_DEFAULTS).contains(field.getName())){
	                    fieldModel.setGroupBy("defaults");
	                }
	                else if (Arrays.asList(GROUPED_VALIDATIONFIELDS).contains(field.getName())){
	                    fieldModel.setGroupBy("validationDetails");
	                }
	                else if (Arrays.asList(GROUPED_DSLIPDETAILS).contains(field.getName())){
	                    fieldModel.setGroupBy("dSlipDetails");
	                }
	                else if(URLHelper.prettyPrintT24Field(field.getName()).endsWith("s")){ //deals with groups which are of form *Details
	                    fieldModel.setGroupBy(URLHelper.prettyPrintT24Field(field.getName())+"Details");
	                }else{
	                    fieldModel.setGroupBy(URLHelper.prettyPrintT24Field(field.getName()+"s")); //deals with groups of form *s
	                }
	            }
	            if(field.isSub()){ 
	                // The sub-group takes whichever suffix the group did not use: a group in the
	                // pluralised form pairs with a Details sub-group, and any other group pairs
	                // with the pluralised form.
	                if(fieldModel.getGroupBy().equals((URLHelper.prettyPrintT24Field(field.getName()+"s")))){
	                    fieldModel.setSubGroup(URLHelper.prettyPrintT24Field(field.getName())+"Details"); //deals with groups of form *s
	                }else{
	                    fieldModel.setSubGroup(URLHelper.prettyPrintT24Field(field.getName()+"s")); //deals with groups of form *Details
	                }
	            }
	            fieldList.add(fieldModel);
            }
        }
    }

    public List<FieldModel> getFieldModelList()
    {
        return fieldList;
    }
}
