/*
 * Loads an AA.ACTIVITY.CLASS record and lists its property classes flagged USER.INPUT YES, but
 * only when some ACTIVITY.TYPE entry is USER, TRANSACTION, SECONDARY or PRE.LIVE; otherwise the
 * list stays empty, which ActivityAPIIntrospector treats as not found.
 */
package com.fendenor.irf.ofs.aa.model;

import java.util.ArrayList;
import java.util.List;

public class ActivityClass extends AbstractEntity {

	private List<String> propertyClassList;
	
	public ActivityClass(String key, IRecordHelper recordHelper) {
		super("AA.ACTIVITY.CLASS", key, recordHelper);
		this.propertyClassList = new ArrayList<>();
		
		//User or Transaction activity?
		boolean process = false;
		// Scanning stops at the first missing type or at the first matching one.
		for (int i = 1; i < 999; i++) {
			String type = super.getField("ACTIVITY.TYPE:" + i + ":1");
			if (type == null) {
				i = 999;
			} else if (type.equals("USER") || type.equals("TRANSACTION") 
					|| type.equals("SECONDARY") || type.equals("PRE.LIVE")) {
				process = true;
				i = 999;
			}
		}
		
		if (process) {
			//Fetch user input property classes
			for (int i = 1; i < 999; i++) {
				String pc = super.getField("PROPERTY.CLASS:" + i + ":1");
				if (pc == null) {
					i = 999;
				} else {
					// USER.INPUT is read at the same position as the property class; a missing
					// flag counts as no.
					String ui = super.getField("USER.INPUT:" + i + ":1");
					if ("YES".equals(ui)) {
						this.propertyClassList.add(pc);
					}
				}
			}
		}
	}

	public List<String> getPropertyClassList() {
		return propertyClassList;
	}

	public void setPropertyClassList(List<String> propertyClassList) {
		this.propertyClassList = propertyClassList;
	}

	public void addPropertyClass(String propertyClass) {
		this.propertyClassList.add(propertyClass);
	}
	
}
