/*
 * Plain mutable holder for an artefact's t24 name, type, version, description, report locks and
 * authoriser count; each setter stores its argument unchanged and each getter returns it.
 */
package com.fendenor.irf.artefact.convertor.contracts.screen;

import com.fendenor.irf.artefact.convertor.contracts.Entity;

/** class to represent the ArtefactEntity, associated with Version
 * 
 *@see Entity
 *@see PresentationEntity 
 *@see TransactionFlowEntity 
 *@see RelationshipEntity 
 *@see FieldsEntity
 */
public class ArtefactEntity extends Entity {

    /**
     * Fields are protected, so subclasses and this package can write them without going through
     * the setters.
     */
    protected String t24Name;
    protected String t24Type;
    protected String t24Version;
    /**
     * Primitive int, so an artefact whose count was never set reports 0, whereas the String fields
     * stay null.
     */
    protected int t24NoOfAuthorisers;
    protected String t24Description;
    protected String t24ReportLocks;

    public String getT24Name() {
        return t24Name;
    }

    public void setT24Name(String t24Name) {
        this.t24Name = t24Name;
    }

    public String getT24Type() {
        return t24Type;
    }

    public void setT24Type(String t24Type) {
        this.t24Type = t24Type;
    }

    public String getT24Version() {
        return t24Version;
    }

    public void setT24Version(String t24Version) {
        this.t24Version = t24Version;
    }

    public int getT24NoOfAuthorisers() {
        return t24NoOfAuthorisers;
    }

    public void setT24NoOfAuthorisers(int t24NoOfAuthorisers) {
        this.t24NoOfAuthorisers = t24NoOfAuthorisers;
    }

    public String getT24Description() {
        return t24Description;
    }

    public void setT24Description(String t24Description) {
        this.t24Description = t24Description;
    }

    public String getT24ReportLocks() {
        return t24ReportLocks;
    }

    public void setT24ReportLocks(String t24ReportLocks) {
        this.t24ReportLocks = t24ReportLocks;
    }

}
