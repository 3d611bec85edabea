/*
 * Reads one AA.ACTIVITY record and keeps the first value of its property, product line, process id
 * and linked activity fields, each null when the record lacks it; ActivityAPIIntrospector uses
 * these to build a fallback activity class key.
 */
package com.fendenor.irf.ofs.aa.model;

public class Activity extends AbstractEntity {
	private final String propertyId;
	private final String productLine;
	private final String processId;
	private final String linkedActivity;
	
	public Activity(String key, IRecordHelper recordHelper) {
		super("AA.ACTIVITY", key, recordHelper);
		this.propertyId = super.getField("PROPERTY:1:1");
		this.productLine = super.getField("PRODUCT.LINE:1:1");
		this.processId = super.getField("PROCESS.ID:1:1");
		this.linkedActivity = super.getField("LINKED.ACTIVITY:1:1");
	}

	public String getLinkedActivity() {
		return linkedActivity;
	}

	public String getPropertyId() {
		return propertyId;
	}

	public String getProductLine() {
		return productLine;
	}

	public String getProcessId() {
		return processId;
	}
	
}
