package com.fendenor.irf.consent.management;

import com.fendenor.irf.config.IPropertyReader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base class for implementing the data access to consent items
 *
 */
public abstract class AbstractConsentManager {

	/**
	 * Checks that the requested period lies within the granted period.
	 * Missing requested dates are taken as the granted ones.
	 * @param grantedPermission
	 * @param requestedPermission
	 * @return true if the requested dates are within the granted dates
	 */
	private boolean checkDates(Permission grantedPermission, Permission requestedPermission) {
		boolean fromOK = false;
		boolean toOK = false;
		fromOK = checkFromDate(grantedPermission, requestedPermission, fromOK);
		toOK = checkToDate(grantedPermission, requestedPermission, toOK);
		return toOK && fromOK ;	
	}

    private boolean checkToDate(Permission grantedPermission, Permission requestedPermission, boolean toOK) {
        if (grantedPermission.getPermissionToDate() != null) {
			Date requestedToDate = requestedPermission.getPermissionToDate();
			if (requestedToDate == null) {
				//assume that they want to have future actions to grant to date
				requestedToDate = grantedPermission.getPermissionToDate();
			}
			if (requestedToDate.getTime() <= grantedPermission.getPermissionToDate().getTime()) {
				toOK = true ;
			}
		} else {
			toOK = true;
		}
        return toOK;
    }

    private boolean checkFromDate(Permission grantedPermission, Permission requestedPermission, boolean fromOK) {
        if (grantedPermission.getPermissionFromDate() != null) {
			Date requestedFromDate = requestedPermission.getPermissionFromDate();
			if (requestedFromDate == null) {
				//assume that they want to have future actions from auth date
				requestedFromDate = grantedPermission.getPermissionFromDate();
			}
			if (requestedFromDate.getTime() >= grantedPermission.getPermissionFromDate().getTime()) {
				fromOK = true ;
			}
		} else {
			fromOK = true;
		}
        return fromOK;
    }
	
	/**
	 * Looks up the consent granted by one party to another
	 * @param grantedById
	 * @param grantedToId
	 * @return the stored consent or null if none exists
	 */
    public abstract ConsentItem getConsent( String grantedById, String grantedToId) ;
	private IPropertyReader propertyReader;
	
	public IPropertyReader getPropertyReader() {
		return propertyReader;
	}

	public void setPropertyReader(IPropertyReader propertyReader) {
		this.propertyReader = propertyReader;
	}
	
	/**
	 * Main handler
	 * @param grantedById
	 * @param grantedToId
	 * @param requestedPermissions
	 * @return consent with all permissions that are allowed
	 */
    public ConsentItem validate(String grantedById, String grantedToId, List<Permission> requestedPermissions) {
        
        ConsentItem response = new ConsentItem();
        response.setGrantedById(grantedById);
        response.setGrantedToId(grantedToId);
        if ((grantedById == null) || "".equals(grantedById) || (grantedToId == null) || "".equals(grantedToId)) {
    		return response ;
        }
    	
        //get consent from somewhere
        ConsentItem consent = getConsent(grantedById, grantedToId);
        if (consent == null) {
        	return response;
        }
        
        //consent expires
        Date now = new Date();
        if ((consent.getExpirationDate() != null) && now.after(consent.getExpirationDate())) {
        	//out of bounds
        	return response ;
        }
        
        //now checkout what is on this consent
        List<Permission> permissionList = new ArrayList<>() ;
        for (Permission requestedPermission : requestedPermissions) {
        	for (Permission grantedPermission : consent.getPermissions()) {

        		//check that the permission types and targets are the same...
        		if (grantedPermission.getPermissionType().equals(requestedPermission.getPermissionType()) && 
        				grantedPermission.getTarget().equals(requestedPermission.getTarget())) {
        			
        			boolean isAllowed = true ;
            		//now check that the dates are also ok
            		if (grantedPermission.getPermissionFromDate() != null || grantedPermission.getPermissionToDate() != null) {
            			isAllowed = checkDates(grantedPermission, requestedPermission);
            		}
            		if (isAllowed) {
            			//missing dates are given back as the granted ones
            			if (requestedPermission.getPermissionFromDate() == null) {
            				requestedPermission.setPermissionFromDate(grantedPermission.getPermissionFromDate());
            			}
            			if (requestedPermission.getPermissionToDate() == null) {
            				requestedPermission.setPermissionToDate(grantedPermission.getPermissionToDate());
            			}
            			permissionList.add(requestedPermission);
            		}
        		}
        	}
        }
        response.setPermissions(permissionList);
        return response ;
    }
}
