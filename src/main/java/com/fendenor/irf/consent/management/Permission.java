/*
 * One granted or requested right: a type, a target and an optional from-to date range checked by
 * the consent manager.
 */
package com.fendenor.irf.consent.management;

import java.util.Date;
import java.util.Objects;

public class Permission {

    /**
     * The empty-string defaults mean validate's equals calls on type and target get "" rather than
     * null unless a setter stored null.
     */
    private String permissionType = ""; //eg EXECUTEPAYTRANS
    private Date permissionFromDate;
    private Date permissionToDate;
	private String targetType = "";
	private String target = "" ;
    
    /**
     * Only permissionType is compared, case-sensitively. Permissions with different targets or
     * dates are therefore equal, and hashCode hashes the same single field to stay consistent.
     */
    @Override
	public boolean equals(Object object) {
		if (object instanceof Permission &&
			((Permission)object).getPermissionType().equals(this.getPermissionType())) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(permissionType);
	}
	
	public Date getPermissionFromDate() {
		return permissionFromDate;
	}
	
	public Date getPermissionToDate() {
		return permissionToDate;
	}
	
	public String getPermissionType() {
		return permissionType;
	}
	
    public String getTarget() {
		return target;
	}
	
	public String getTargetType() {
		return targetType;
	}
	public void setPermissionFromDate(Date permissionFromDate) {
		this.permissionFromDate = permissionFromDate;
	}
	
	public void setPermissionToDate(Date permissionToDate) {
		this.permissionToDate = permissionToDate;
	}
	
	public void setPermissionType(String permissionType) {
		this.permissionType = permissionType;
	}
	
	public void setTarget(String target) {
		this.target = target;
	}
	
	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}
  
    /**
     * Only the type is printed, so ConsentItem.toString shows a list such as "[VIEWACCOUNT]".
     */
    @Override
    public String toString() {
        return permissionType;
    }
   
}
