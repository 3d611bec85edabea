/*
 * Entity for the AA.PROPERTY record with the given key.
 */
package com.fendenor.irf.ofs.aa.model;

public class Property extends AbstractEntity
{
    public Property(String key, IRecordHelper recordHelper)
    {
        super("AA.PROPERTY", key, recordHelper);
    }
}
