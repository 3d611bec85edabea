/*
 * Holds a list of property classes; the field is null until setPropertyClasses is called.
 */
package com.fendenor.irf.ofs.aa.model;

import java.util.List;

public class ProductLine
{
    private List<String> propertyClasses;

    public List<String> getPropertyClasses()
    {
        return propertyClasses;
    }

    public void setPropertyClasses(List<String> propertyClasses)
    {
        this.propertyClasses = propertyClasses;
    }
}
