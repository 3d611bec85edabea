/*
 * Mutable holder for per-request credentials, tenant id, company id and a generic-metadata flag,
 * which ModelFactory passes through when loading screen and enquiry metadata.
 */
package com.fendenor.irf.model;

/**
 * Holds the context of a request, such as credentials, tenant, company and whether generic metadata is requested
 *
 */
public class RequestContext {

    private String credentials;
    private String tenantId;
    /**
     * Starts as false; when true, ModelFactory.getVersionModel prefixes its cache key with
     * "generic_", so generic and ordinary metadata of one version are cached apart.
     */
    private Boolean isGenericMetadata = false;

    private String companyId = null;

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Boolean isGenericMetadata() {
        return isGenericMetadata;
    }

    public void setGenericMetadata(Boolean isGenericMetadata) {
        this.isGenericMetadata = isGenericMetadata;
    }

    public RequestContext() {

    }

    public RequestContext(String initialCredentials) {
        // Null credentials, or "INVALID/INVALID" in any letter case, are stored as an empty string
        // instead.
        if(initialCredentials!=null && !initialCredentials.equalsIgnoreCase("INVALID/INVALID")) {
            this.credentials = initialCredentials;
        }
        else {
            this.credentials = "";
        }
    }

    public String getCredentials() {
        return credentials;
    }

    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }
}
