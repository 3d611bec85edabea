/*
 * Loads one OA.APPLICATION.DEFINITION record through the record helper and exposes its
 * description, its role and domain groups, and its form ids. The constructor reads these once, so
 * later changes to the record are not seen. The forms list and versionModels map start empty and
 * are filled by callers through their getters, which return the fields themselves. getForm then
 * searches that list.
 */
package com.fendenor.irf.oa;

import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.ofs.aa.model.AbstractEntity;
import com.fendenor.irf.ofs.aa.model.IRecordHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationDefinition extends AbstractEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	 

	private String description;
	/**
	 * Holds one map per group, built from the seven field names read in the constructor; the keys
	 * inside each map come from getFieldGroupList.
	 */
	private List<Map <String, String >> groups;
	private List<String> formIds;
	private List<String> formTitles = new ArrayList<String>();
	private final List<Form> forms = new ArrayList<Form>();
	private final Map<String,VersionModel> versionModels = new HashMap<String, VersionModel>();
	
		
	public ApplicationDefinition(String key, IRecordHelper recordHelper) {
		super("OA.APPLICATION.DEFINITION", key, recordHelper);
		
		
		
		// The ":1:1" suffix picks the first value and first sub-value of DESCRIPTION.
		description = super.getField("DESCRIPTION:1:1");
		String[] fieldnames = {"DOMAIN.CLASS", "MINIMUM.ROLE", "MAXIMUM.ROLE", "DOMAIN.TYPE", "MIN.DOMAIN.PART", "MAX.DOMAIN.PART", "FORM"};
		setGroups(super.getFieldGroupList(fieldnames));
		formIds = super.getFieldList("FORM");
		
		
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the groups
	 */
	public List<Map <String, String>> getGroups() {
		return groups;
	}

	/**
	 * @param list the groups to set
	 */
	public void setGroups(List<Map <String, String >> list) {
		this.groups = list;
	}

	/**
	 * @return the formIds
	 */
	public List<String> getFormIds() {
		return formIds;
	}

	/**
	 * @param forms the formIds to set
	 */
	public void setFormIds(List<String> forms) {
		this.formIds = forms;
	}

	public List<Form> getForms(){
		return forms;
	}

	/**
	 * @return the formTitles
	 */
	public List<String> getFormTitles() {
		return formTitles;
	}

	/**
	 * @param formTitles the formTitles to set
	 */
	public void setFormTitles(List<String> formTitles) {
		this.formTitles = formTitles;
	}

	/**
	 * @return the versionModels
	 */
	public Map<String,VersionModel> getVersionModels() {
		return versionModels;
	}

	/**
	 * Scans forms in list order and returns the first whose id or parent id equals formId,
	 * ignoring case, so a parent id shared by several forms yields the earliest of them; returns
	 * null when none match.
	 */
	public Form getForm(String formId) {

		for (Form aForm : forms){
			if  (aForm.getId().equalsIgnoreCase(formId)) {   
				return aForm;
			}
			else if  (aForm.getParentId().equalsIgnoreCase(formId)) {   
				return aForm;
			}
		}

		return null;
	}
 
}
