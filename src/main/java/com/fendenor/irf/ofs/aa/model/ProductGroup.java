/*
 * An AA.PRODUCT.GROUP record reduced to its product line and three lists: property classes, their
 * properties, and product-line property classes. The constructor hands the loaded field map to
 * getList, which fills the lists.
 */
package com.fendenor.irf.ofs.aa.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProductGroup extends AbstractEntity
{
    /**
     * Field initialisers run after the superclass constructor returns and before the constructor
     * body.
     */
    private final String productLine = super.getField("PRODUCT.LINE");
    private final List<String> propertyList = new ArrayList<String>();
    private final List<String> propertyClassList = new ArrayList<String>();
    private List<String> productLinePropertyClass = new ArrayList<String>();

    public ProductGroup(String key, IRecordHelper recordHelper)
    {
        super("AA.PRODUCT.GROUP", key, recordHelper);
        getList(super.getField());

    }

    public String getProductLine()
    {
        return productLine;
    }

    public List<String> getPropertyList()
    {
        return propertyList;
    }

    public List<String> getPropertyClassList()
    {
        return propertyClassList;
    }

    public List<String> getProductLinePropertyClass()
    {
        return productLinePropertyClass;
    }

    /**
     * Each scan stops at the first missing index or at 998. Each call appends to the existing
     * lists, so calling it again on the same map adds every value twice.
     */
    public void getList(Map<String, String> fields)
    {
        // each PROPERTY.CLASS value owns a run of PROPERTY sub-values
        for (int i = 1; i < 999; i++)
        {
            String pc = fields.get("PROPERTY.CLASS:" + i + ":1");
            if (pc != null)
            {
                this.propertyClassList.add(pc);
                // Properties are read per class until the first missing sub-value, and all go into
                // one flat list. For example, classes 1 and 2 with two and one properties give
                // three properties, and the class each came from is not kept.
                for (int mv = 1; mv < 999; mv++)
                {
                    String property = fields.get("PROPERTY:" + i + ":" + mv);
                    if (property != null)
                    {
                        this.propertyList.add(property);
                    }
                    else
                    {
                        break;
                    }
                }
            }
            else
            {
                break;
            }
        }
        for (int i = 1; i < 999; i++)
        {
            String pl_pc = fields.get("PL.PC.CLASS:" + i + ":1");
            if (pl_pc == null)
            {
                break;
            }
            else
            {
                this.productLinePropertyClass.add(pl_pc);
            }
        }
    }
}
