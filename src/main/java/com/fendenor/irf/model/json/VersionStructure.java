/*
 * Pairs a screen id with a display name for one entry of VersionWrapper's body; the constructor
 * sets both, and they serialize as screenId and displayName.
 */
package com.fendenor.irf.model.json;

/**
 * T24 version object structure
 * 
 *
 */
public class VersionStructure {
	private String screenId; 
	private String displayName;

	public VersionStructure(String screenId,String displayName)	{
		this.screenId = screenId;
		this.displayName = displayName;
	}
	

	public String getDisplayName() {
		return displayName;
	}

	public String getScreenId() {
		return screenId;
	}

	public void setScreenId(String screenId) {
		this.screenId = screenId;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
