/*
 * Record view over the AA.PRD.DES.ACTIVITY.PRESENTATION table, exposing its fields only through
 * the AbstractEntity accessors.
 */
package com.fendenor.irf.ofs.aa.model;

public class ActivityPresentation extends AbstractEntity {

	public ActivityPresentation(String key, IRecordHelper recordHelper) {
		super("AA.PRD.DES.ACTIVITY.PRESENTATION", key, recordHelper);
	}

}
