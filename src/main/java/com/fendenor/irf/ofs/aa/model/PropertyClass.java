/*
 * Entity for the AA.PROPERTY.CLASS record with the given key.
 */
package com.fendenor.irf.ofs.aa.model;

public class PropertyClass extends AbstractEntity
{
    public PropertyClass(String key, IRecordHelper recordHelper)
    {
        super("AA.PROPERTY.CLASS", key, recordHelper);
    }
}
