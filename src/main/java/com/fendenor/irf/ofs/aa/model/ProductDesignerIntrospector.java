/*
 * Reads the STANDARD.SELECTION definition of AA.PRODUCT.DESIGNER, prints every field name and
 * builds a VersionModel from its fields. Each field gets a pretty-printed label and a group name.
 * The group comes first from a fixed label-to-group table and otherwise from the multi-value flag.
 * Fields are then placed by their field number, so the model receives them in that order.
 */
package com.fendenor.irf.ofs.aa.model;

import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.util.URLHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductDesignerIntrospector
{
	public void introspect(IRecordHelper recordHelper){
		StandardSelection ss = new StandardSelection("AA.PRODUCT.DESIGNER", recordHelper);
		// Prints one name per line to standard output.
		List<String> names = ss.getFieldList("SYS.FIELD.NAME");
		for (String name:names){
			System.out.println(name);
		}
		
		String[] fields="SYS.FIELD.NAME,SYS.SINGLE.MULT,SYS.FIELD.NO,SYS.VAL.PROG,SYS.DISPLAY.FMT,SYS.LANG.FIELD".split(",");
		// Keys are pretty-printed labels, not raw field names, because they are looked up with the
		// label built below.
		Map<String, String> groupings = new HashMap<String, String>();
		groupings.put("currNo", "audit");
		groupings.put("dateTime", "audit times");
		groupings.put("inputter", "audit inputters");
		groupings.put("coCode", "audit");
		groupings.put("authoriser", "audit");
		groupings.put("deptCode", "audit");
		groupings.put("description", "descriptions");
		groupings.put("currency", "currencies");
		groupings.put("property", "properties");
		groupings.put("effectiveBase", "properties");
		groupings.put("propertyVariation", "properties variations");
		groupings.put("prdProperty", "properties period");
		groupings.put("arrLink", "properties period");
		groupings.put("pcPrdPr", "properties period");
		groupings.put("effective", "properties period");
		groupings.put("availableCompany", "availableCompanies");
		groupings.put("owningCompany", "owningCompanies");
		groupings.put("calcProperty", "calculatedProperties");
		groupings.put("sourceType", "calculatedProperties");
		groupings.put("sourceBalance", "calculatedProperties");
		groupings.put("sourceProperty", "calculatedProperties");
		groupings.put("tierSourceType", "calculatedProperties");
		groupings.put("tierSourceBalance", "calculatedProperties");
		groupings.put("tierSourceProperty", "calculatedProperties");
		groupings.put("inProperty", "inProperties");
		groupings.put("inProduct", "inProperties");
		groupings.put("inEffBase", "inProperties");
		groupings.put("inPrVar", "inProperties inPrVars");
		groupings.put("inPrdPr", "inProperties inPrdPrs");
		groupings.put("inPcPrdPr", "inProperties inPcPrdPrs");
		groupings.put("inArrLink", "inProperties inArrLinks");
		groupings.put("inEff", "inPrSources");
		groupings.put("inPrSource", "inPrSources");
		groupings.put("inCalcPr", "inPrSources");
		groupings.put("inSrType", "inPrSources");
		groupings.put("inSrBal", "inPrSources");
		groupings.put("inSrPr", "inPrSources");
		groupings.put("inSrTrType", "inPrSources");
		groupings.put("inSrTrBal", "inPrSources");
		groupings.put("inSrTrPr", "inPrSources");
		groupings.put("variation", "variations");
		List<Map<String, String>> test = ss.getFieldGroupList(fields);		
		VersionModel versionModel = new VersionModel();
		// Filled with empty models first so that set(ipos) below can place a field at its field
		// number; slots that no field claims keep these placeholders.
		List<FieldModel> list=new ArrayList<FieldModel>(test.size());
		for (int j=0;j<test.size();j++){
			list.add(new FieldModel());
		}
		int i=1;
		for (Map<String, String> s:test){
			// i counts groups from 1, matching the index embedded in each map's keys, and it
			// advances for every group, including skipped ones.
			String pos = s.get("SYS.FIELD.NO:"+i+":1");
			// Fields with no number, with the literal text null, or with a number of zero or less
			// are left out.
			if (pos!=null && !pos.equals("null")){
				int ipos = Integer.parseInt(pos);
				if (ipos>0){
					FieldModel fieldModel=new FieldModel();
					fieldModel.setField(s.get("SYS.FIELD.NAME:"+i+":1"));
					String label = URLHelper.prettyPrintT24Field(fieldModel.getField());
					fieldModel.setLabel(label);
					String groupBy = groupings.get(label);
					// A table entry wins; without one, a multi-valued field is grouped under its
					// label plus s, and a single-valued field gets no group.
					if (groupBy==null && s.get("SYS.SINGLE.MULT:"+i+":1").equals("M")){
						groupBy=label+"s";
					}
					if (groupBy !=null)
						fieldModel.setGroupBy(groupBy);
					
					// A later field with the same number replaces an earlier one.
					list.set(ipos, fieldModel);
				}
			}
			i++;
		}
		// Adds fields in field-number order, skipping slots whose field is null.
		for (i=0;i<list.size();i++){
			FieldModel fieldModel = list.get(i);
			if (fieldModel.getField() != null)
				versionModel.addField(fieldModel);
		}
	}
}
