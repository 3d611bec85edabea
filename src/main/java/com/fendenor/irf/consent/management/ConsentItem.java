/*
 * One consent: the grantor and grantee ids, the permissions granted, and an optional expiry date
 * that validate compares with the current time.
 */
package com.fendenor.irf.consent.management;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConsentItem {

    private String grantedToId;
    private String grantedById;
    /**
     * Starts as an empty list, so callers can iterate without a null check unless setPermissions
     * is given null.
     */
    private List<Permission> permissions = new ArrayList<Permission>();
    private Date expirationDate;
    
    public Date getExpirationDate() {
		return expirationDate;
	}
	public String getGrantedById() {
		return grantedById;
	}
	public String getGrantedToId() {
		return grantedToId;
	}

	/**
	 * Joins the ids, e.g. "c1" and "t9" give "c1-t9". JsonIgnore leaves it out of the Jackson
	 * output that the management processor returns.
	 */
	@JsonIgnore
	public String getKey() {
		return grantedById+"-"+grantedToId;
	}

	public List<Permission> getPermissions() {
        return permissions;
    }
	
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
	public void setGrantedById(String grantedById) {
		this.grantedById = grantedById;
	}
	
	public void setGrantedToId(String grantedToId) {
		this.grantedToId = grantedToId;
	}
	
	public void setPermissions(List<Permission> permissions) {
        this.permissions = permissions;
    }
    
    @Override
    public String toString() {
        return permissions.toString();
    }
    
    /**
     * 
     * @param permissionType to find e.g. VIEWACCOUNT
     * @return a permission (found with a case-insensitive check on type) null otherwise
     */
    public Permission findPermission(String permissionType) {
    	// Returns the first match in list order. A permission whose type is null never matches,
    	// because equalsIgnoreCase(null) is false.
    	if (permissionType == null || permissionType.isEmpty()) return null ;
    	for (Permission p : permissions) {
    		if (permissionType.equalsIgnoreCase(p.getPermissionType())) {
    			return p ;
    		}
    	}
    	return null ;
    }
}
