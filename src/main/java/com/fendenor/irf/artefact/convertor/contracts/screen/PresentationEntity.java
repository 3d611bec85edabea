/*
 * Plain holder for records per page, fields per line and language; setters store arguments
 * unchanged and unset values stay null.
 */
package com.fendenor.irf.artefact.convertor.contracts.screen;

import com.fendenor.irf.artefact.convertor.contracts.Entity;

/** class to represent the PresentationEntity and its used in conjunction with Version
 * @see Entity 
 * @see VersionEntity 
 * 
 */
public class PresentationEntity extends Entity {

    /**
     * Counts are kept as unparsed Strings, so any numeric check or conversion is left to the code
     * that reads them.
     */
    protected String recordsPerPage;
    protected String fieldsPerLine;
    protected String language;

    public String getRecordsPerPage() {
        return recordsPerPage;
    }

    public void setRecordsPerPage(String recordsPerPage) {
        this.recordsPerPage = recordsPerPage;
    }

    public String getFieldsPerLine() {
        return fieldsPerLine;
    }

    public void setFieldsPerLine(String fieldsPerLine) {
        this.fieldsPerLine = fieldsPerLine;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

}
