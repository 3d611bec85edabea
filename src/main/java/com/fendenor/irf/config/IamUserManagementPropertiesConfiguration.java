/*
 * Binds the IAM user-management settings from an optional UTF-8 properties file on the classpath
 * into fields that are read and written through getters and setters; a missing file is ignored.
 */
package com.fendenor.irf.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource(value = {
		"classpath:/irf-config/iam-usermanagement.properties" }, ignoreResourceNotFound = true, encoding = "UTF-8")

public class IamUserManagementPropertiesConfiguration {
	
	// Each placeholder has a default after the colon, so the bean still starts when the file or a
	// key is missing: the feature flag falls back to false and the three keys fall back to an
	// empty string.
	@Value("${enable.iam.usermanagement:false}")
	private boolean enableIamUserMagagement;
	
	@Value("${iam.user.name.key:}")
	private String iamUserNameKey;
	
	@Value("${iam.user.role.key:}")
	private String iamUserRoleKey;	
	

	@Value("${iam.custom.claims:}")
	private String iamCustomClaims;	

	public boolean isEnableIamUserMagagement() {
		return enableIamUserMagagement;
	}

	public void setEnableIamUserMagagement(boolean enableIamUserMagagement) {
		this.enableIamUserMagagement = enableIamUserMagagement;
	}

	public String getIamUserNameKey() {
		return iamUserNameKey;
	}

	public void setIamUserNameKey(String iamUserNameKey) {
		this.iamUserNameKey = iamUserNameKey;
	}


	public String getIamUserRoleKey() {
		return iamUserRoleKey;
	}

	public void setIamUserRoleKey(String iamUserRoleKey) {
		this.iamUserRoleKey = iamUserRoleKey;
	}

	public String getIamCustomClaims() {
		return iamCustomClaims;
	}

	public void setIamCustomClaims(String iamCustomClaims) {
		this.iamCustomClaims = iamCustomClaims;
	}
	
	
	
	
}
