/*
 * Carries a verb's full path, its REST verb name and the source file version, each starting as an
 * empty string. It has no equals or hashCode, so each instance is a distinct map key.
 */
package com.fendenor.irf.api.importer;

public class BasePathAndMethod {	

	private String basePath = "";
	private String restMethod = "";	
	private String version = "";

	public void setBasePath(String basePath){
		this.basePath = basePath;
	}	
	public void setRestMethod(String restMethod){
		this.restMethod = restMethod;
	}	
	public String getBasePath(){
		return this.basePath;
	}
	public String getRestMethod(){
		return this.restMethod;
	}
	public void setVersion(String version){
		this.version = version;
	}
	public String getVersion(){
		return this.version;
	}
}
