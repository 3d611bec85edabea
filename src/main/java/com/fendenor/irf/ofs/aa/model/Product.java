/*
 * An AA.PRODUCT record, loaded through the superclass, that keeps its product group.
 */
package com.fendenor.irf.ofs.aa.model;

public class Product extends AbstractEntity
{
    private String productGroup;

    public Product(String key, IRecordHelper recordHelper)
    {
        super("AA.PRODUCT", key, recordHelper);
        // Takes the first value of the first multi-value only.
        setProductGroup(super.getField("PRODUCT.GROUP:1:1"));
    }

    public String getProductGroup()
    {
        return productGroup;
    }

    public void setProductGroup(String productGroup)
    {
        this.productGroup = productGroup;
    }
}
