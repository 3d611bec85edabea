/*
 * Maps an activity type to its T24 application names and builds the version models used to work
 * with one activity definition. The constructor picks the backing, target and API version names
 * from the type and reads the definition record under key. It uses that record's CLASS.NAME to
 * build the formlet model and set the target id. It also makes a header model from ModelFactory
 * and a constant model carrying the definition key; the getters only return these values.
 */
package com.fendenor.irf.oa;

import com.fendenor.irf.inventory.screen.FieldModel;
import com.fendenor.irf.inventory.screen.VersionModel;
import com.fendenor.irf.model.ModelFactory;
import com.fendenor.irf.ofs.aa.model.GenericEntity;
import com.fendenor.irf.ofs.aa.model.IRecordHelper;

import java.util.List;

public class GenericActivityInspector {
	
	private final VersionModel versionModel;
	/**
	 * key is the id of the definition record in backingApplication.
	 */
	private final String key, backingApplication;
	private VersionModel headerVersionModel;
	private final VersionModel constantModel;
	private final String type;
	private final String targetApplication;
	private final String activityVersion;
	private String targetId; 
	
	public GenericActivityInspector(String type, String key, IRecordHelper recordHelper) {
		this.key = key;
		targetId = key;
		// Lower-casing makes the type match regardless of case, so "Evidence" works; any value
		// other than evidence or needsanalysis throws IllegalArgumentException before anything is
		// read.
		this.type = type.toLowerCase();
		switch (this.type) {
		case "evidence":
			backingApplication =  "EV.EVIDENCE.TYPE";
			targetApplication = "EV.EVIDENCE";
			activityVersion = "EV.API";
			break;
		case "needsanalysis":
			backingApplication = "NA.QUESTIONNAIRE.TYPE";
			targetApplication= "NA.QUESTIONNAIRE";  
			activityVersion = "NA.API"; 
			break;
		default:
			throw new IllegalArgumentException("Unknown type: "+type);
		}
		
		GenericEntity record = new GenericEntity(backingApplication, key, recordHelper);
		String classId = record.getField("CLASS.NAME:1:1");
		
		// EV* holds unless the backing application is the questionnaire type, so each of the two
		// accepted types gets its own prefix.
		String prefix = "EV*";
		
		if (backingApplication.equalsIgnoreCase("NA.QUESTIONNAIRE.TYPE")){
			prefix = "NA*";
		}
		 
		// Without a class name the target id stays equal to key, and the formlet model is still
		// requested with a null class id.
		if(null!=classId){
			targetId = classId;
		}
		
		 
				
		versionModel = OriginationInspector.createFormletVersionModel(recordHelper, classId, classId, prefix); 
		constantModel = new VersionModel();
		// The constant model holds one field, DEFINITION, which carries the definition key.
		constantModel.addField(new FieldModel("DEFINITION", key, ""));
		
		// Because prefix is always EV* or NA*, exactly one of these two branches sets
		// headerVersionModel.
		if(prefix.equalsIgnoreCase("EV*")){
		headerVersionModel=ModelFactory.getInstance().createEvidenceMetaData(targetApplication);
		}
		
		  
		if(prefix.equalsIgnoreCase("NA*")){
			headerVersionModel=ModelFactory.getInstance().createQuestionnaireMetaData(targetApplication);
		}
	}

	public VersionModel getVersionModel() {
		return versionModel;
	}

	public String getKey() {
		return key;
	}

	public String getTargetId() {
		return targetId;
	}
	
	public String getBackingApplication() {
		return backingApplication;
	}

	public String getTargetApplication(){
		return targetApplication;
	}
	
	public String getActivityVersion(){
		return activityVersion;
	}
	
	public List<FieldModel> getConstantFields() {
		return constantModel.getFields();
	}
	public List<FieldModel> getHeaderFields() {
		return headerVersionModel.getFields();
	}
	  
	public VersionModel getHeaderModel(){
		return headerVersionModel;
	}
}
