package com.fendenor.irf.catalog.service.locator;

import com.fendenor.irf.cache.Cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Serves lookups from the shared "SERVICE_LOCATOR" cache. Two kinds of values live there: one
 * ServiceDefinition per spec file name, and one List<ServiceDefinition> per tag. tag must not be
 * null; callers turn null into "".
 */
public class CachedServiceDefinition {

	public static List<ServiceDefinition> getServiceDefinitionFromCache(String tag, String resourceName, boolean onlyInternal) {

		String CACHE_NAME="SERVICE_LOCATOR";
		List<ServiceDefinition> serviceDefinitionsList = new ArrayList<ServiceDefinition>();
        Cache cache=Cache.getInstance();       
		
		// A tag-only query is answered only by the list a full scan cached under that tag. On a
		// miss it returns an empty list, which makes the locators rescan.
		if ((null== resourceName || resourceName.length() == 0 ) && tag.length() > 0) { 
            
			if( cache.get(CACHE_NAME, tag) != null) {
				// The list holds internal and external services alike, so it is filtered by
				// onlyInternal as the lookups below are.
				for (ServiceDefinition srvDef : (List<ServiceDefinition>) cache.get(CACHE_NAME, tag)) {
					if (onlyInternal == srvDef.getName().contains("internal-service")) {
						serviceDefinitionsList.add(srvDef);
					}
				}
				return serviceDefinitionsList;
			} else {
				return Collections.emptyList();
			}
		}
		
		/***
        Step 1 : The servicename is cached directly. So we have to return only that definition
        ***/
        if (cache.get(CACHE_NAME, resourceName) instanceof ServiceDefinition) {
        	// An exact key match on resourceName returns that single definition and skips prefix
        	// matching.
        	ServiceDefinition srvDef = (ServiceDefinition)cache.get(CACHE_NAME, resourceName);
        	if (onlyInternal != resourceName.contains("internal-service")) {
        		return Collections.emptyList();
        	}
        	if (tag.length() > 0){
        		// Stored tags are compared with the lowercased request tag, so tag matching
        		// ignores case.
        		if(srvDef.getTag() == null || !Arrays.asList(srvDef.getTag()).contains(tag.toLowerCase())){
    				return Collections.emptyList();
    			}
        	} 		
			serviceDefinitionsList.add(srvDef);
			return serviceDefinitionsList;
        } else {
        
        /***
        Step 2 : Returns a list which contains:
        	(1) The elements matching the servicename prefix (if servicename is passed),
        	(2) All elements of the cache (if servicename is blank),
        	both filtered by internal/external and by tag  ***/
        	
       	 List<String> filteredist = new ArrayList<String>();
       	 List cacheAllData = cache.getCacheKeyList(CACHE_NAME);
       	
       	 if (cacheAllData == null) {
       		return Collections.emptyList();
       	 }

       	 /***
        Only when a servicename is passed, filter the required keys from the entire cache data ***/
       	 
       	 if (null != resourceName && resourceName.length() != 0) {        
			Iterator<String> listiterator = cacheAllData.iterator();
            while (listiterator.hasNext()) {
				String   listResourceFile= listiterator.next();
				String listResourceFile_lowercase = listResourceFile.toLowerCase();
                 // Keys are matched on a case-insensitive prefix. For example, "acc" matches both
                 // "Accounts" and "account-internal-service".
                 if (listResourceFile_lowercase.startsWith(resourceName.toLowerCase())   ) {                          
                                filteredist.add(listResourceFile);       
                 }      
             }
             cacheAllData = filteredist;       
       	 } 
       	 
       	  /***
    	Now iterate for the determined cache attribute to narrow down to the required ServiceDefinition list ***/
			for (Object key : cacheAllData) {
	               String resourceCached  = (String) key;
	               // This skips the per-tag lists stored in the same cache, so only single
	               // definitions are considered.
	               if(cache.get(CACHE_NAME, resourceCached) instanceof ServiceDefinition){
	            	   ServiceDefinition srvDef = null;
	            	   
	            	   if(onlyInternal){
	            		   // A key counts as internal only if its name contains
	            		   // "internal-service".
	            		   if (resourceCached.contains("internal-service")) {
	            			   srvDef = (ServiceDefinition) cache.get(CACHE_NAME, resourceCached);
		               }	            		   
	            	   } else {
		            	   if(!resourceCached.contains("internal-service")) {
		            		   srvDef = (ServiceDefinition) cache.get(CACHE_NAME, resourceCached);		            		   
		            	   }
	            	   }
		            	   
	            	   /* srvDef stays null when the internal/external check filtered it out */
	            	   
	            	   if (tag.length() > 0) {
	            		   if (srvDef != null && srvDef.getTag() != null){
	            			   if( Arrays.asList(srvDef.getTag()).contains(tag.toLowerCase())) {
	            				   serviceDefinitionsList.add(srvDef);
	            			   } 
	            		   }           		              		   
	            	   } else {
	            		   if(srvDef != null){
	        				   serviceDefinitionsList.add(srvDef);
	            		   }
	            	   }	

             }
        }
	        	
			return serviceDefinitionsList;
	 }
    }
}
