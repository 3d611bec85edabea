/*
 * Holds one result pairing a property id and a property class id with the screen model for it,
 * plus a display name.
 */
package com.fendenor.irf.ofs.aa.model;

import com.fendenor.irf.inventory.screen.VersionModel;

public class ProductGroupActivityResult
{
    private String propertyId;
    private String propertyClassId;
    private VersionModel screen;
    private String displayName;

    /**
     * Leaves every field null.
     */
    public ProductGroupActivityResult()
    {

    }

    /**
     * Sets every field except displayName, which stays null until setDisplayName is called; no
     * argument is checked, so nulls are accepted.
     */
    public ProductGroupActivityResult(String propertyId, String propertyClassId, VersionModel screen)
    {
        setPropertyId(propertyId);
        setPropertyClassId(propertyClassId);
        setScreen(screen);
    }

    public String getPropertyId()
    {
        return propertyId;
    }

    public void setPropertyId(String propertyId)
    {
        this.propertyId = propertyId;
    }

    public String getPropertyClassId()
    {
        return propertyClassId;
    }

    public void setPropertyClassId(String propertyClassId)
    {
        this.propertyClassId = propertyClassId;
    }

    public VersionModel getScreen()
    {
        return screen;
    }

    public void setScreen(VersionModel screen)
    {
        this.screen = screen;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }
}
