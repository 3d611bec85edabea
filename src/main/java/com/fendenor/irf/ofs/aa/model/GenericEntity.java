/*
 * Record view for any table the caller names, with no extra fields.
 */
package com.fendenor.irf.ofs.aa.model;

public class GenericEntity extends AbstractEntity {

	public GenericEntity(String table, String key, IRecordHelper recordHelper) {
		super(table, key, recordHelper);
	}
}
