package com.fendenor.irf.ofs.aa.model;

import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.util.URLHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GenericEnquiryModel extends StandardSelection {

	private static final long serialVersionUID = 1L;
	private List<FieldDefinition> fields;
	private List<FieldModel> fieldList = new ArrayList<>();

	//Column grouped fields in tabbed interface
	protected static final String[] GROUPED_COLUMNS = {"FIELD.NAME", "OPERATION", "COLUMN", "LENGTH.MASK", 
		      "COMMENTS", "TYPE", "DISPLAY.BREAK", "SINGLE.MULTI", "ATTRIBS", 
		      "DESCRIPT", "FIELD.LBL", "SECTION", "CONVERSION", "FIELD.DISP.TYPE", "TARGET.FIELD", "COL.WIDTH"};
	
	//SMS details grouped fields in tabbed interface
	protected static final String[] GROUPED_SMSDETAILS = {"SMS.APPLICATION", "SMS.ID"};
	
	//Tools details grouped fields in tabbed interface
	protected static final String[] GROUPED_TOOLDETAILS = {"TOOL.ID", "TOOL.TEXT", "TOOL.ITEM"};
	
	//Selection grouped fields in tabbed interface
	protected static final String[] GROUPED_SELECTIONS = {"SEL.LABEL", "SELECTION.FLDS", "SEL.FLD.OPER", "REQUIRED.SEL",
		      								   "REL.NEXT.FIELD", "OPEN.BRACKET", "CLOSE.BRACKET"};
	
	//EnquiryDetails grouped fields in tabbed interface
	protected static final String[] GROUPED_NEXTENQDETAILS = {"ENQUIRY.NAME", "SEL.CRIT", "LABEL.FIELD", 
																"NXT.DESC"};
	
	/**
	 * Builds one FieldModel per inputtable, non-audit field, in the order StandardSelection
	 * returns them.
	 */
	public GenericEnquiryModel(String key, IRecordHelper recordHelper) {
		super(key, recordHelper);
		fields = super.getFields();

		for (FieldDefinition field : fields) {
			//Skip irrelevant fields
			if (field.isAuditField() || !field.isInputtable()) {
				continue;
			}
			
			FieldModel fieldModel = new FieldModel(field.getName(),
					URLHelper.prettyPrintT24Field(field.getName()), field.getDataType());
			//If multi then it should go in a grid
			if (field.isMulti()) {
				//Special formatting of ENQUIRY.DATA columns
				if (Arrays.asList(GROUPED_COLUMNS).contains(field.getName())) {
					// Named ENQUIRY.DATA column fields share the "columns" tab; CONVERSION and
					// OPERATION also get their own plural sub-group.
					fieldModel.setGroupBy("columns");
					//Special sub-group for Conversions and Operations
					if (field.getName().matches("CONVERSION|OPERATION")) {
						fieldModel.setSubGroup(URLHelper.prettyPrintT24Field(field.getName() + "s"));						
					}
				}
				else if (Arrays.asList(GROUPED_SMSDETAILS).contains(field.getName())) {
					fieldModel.setGroupBy("smsDetails");	
				}
				else if (Arrays.asList(GROUPED_TOOLDETAILS).contains(field.getName())) {
					fieldModel.setGroupBy("toolDetails");	
				}
				else if (Arrays.asList(GROUPED_SELECTIONS).contains(field.getName())) {
					fieldModel.setGroupBy("selections");	
				}
				else if (Arrays.asList(GROUPED_NEXTENQDETAILS).contains(field.getName())) {
					fieldModel.setGroupBy("nextEnquiryDetails");	
				}				
				else if(URLHelper.prettyPrintT24Field(field.getName()).endsWith("s")) {
					// A pretty name already ending in "s" gets "Details" instead, so it cannot
					// collide with another field's plural tab name.
					fieldModel.setGroupBy(URLHelper.prettyPrintT24Field(field.getName()) + "Details"); //Plural - must avoid clash
				}
				else {
					// Any other multi field gets its own tab, named after its plural pretty name.
					fieldModel.setGroupBy(URLHelper.prettyPrintT24Field(field.getName() + "s")); //Tab name
				}
				//Sub group is an optional parameter of a sub grid
				if (field.isSub()) {
					// A sub-valued field whose tab is its own plural uses "Details" as its
					// sub-group, so the tab and sub-group names differ.
					if (fieldModel.getGroupBy().equals(URLHelper.prettyPrintT24Field(field.getName() + "s"))) {
						fieldModel.setSubGroup(URLHelper.prettyPrintT24Field(field.getName()) + "Details"); //Plural - must avoid clash
					}
					else {
						fieldModel.setSubGroup(URLHelper.prettyPrintT24Field(field.getName() + "s"));
					}
				}
				// Enums in multi-valued fields need to populate an array
				if (field.getAllowedValues() != null) {
					// Single-valued fields never get allowed values set here; only multi fields
					// carry them.
					fieldModel.setAllowedValues(Arrays.asList(field.getAllowedValues()));
				}
			}
			//Add the field to the model
			fieldList.add(fieldModel);
		}
	}
	
	/**
	 * @return list of fields descriptions
	 */
	public List<FieldModel> getFieldModelList() {
		return fieldList;		
	}

}
