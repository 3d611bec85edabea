package com.fendenor.irf.artefact.convertor.contracts.screen;

import com.fendenor.irf.artefact.convertor.contracts.Entity;

import java.util.ArrayList;

/** class to represent the RelationshipEntity and its used in conjunction with Version
 * @see Entity  
 * @see VersionEntity 
 */
public class RelationshipEntity extends Entity {

    protected ArrayList<String> associateVersion;

    public ArrayList<String> getAssociateVersion() {
        return associateVersion;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through the getter. It
     * is null until set.
     */
    public void setAssociateVersion(ArrayList<String> associateVersion) {
        this.associateVersion = associateVersion;
    }

}
