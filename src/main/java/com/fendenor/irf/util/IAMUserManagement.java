/*
 * Turns identity details carried in Camel message headers into strings: user and role become a
 * "??user/role" suffix, and configured custom claims become "{claim}value" pairs. The
 * configuration is injected into a Spring bean and copied into a static field at @PostConstruct,
 * so the static methods can read it; setIamConfig sets that field directly. Until it is set, or
 * while the feature is disabled, both methods return an empty string.
 */
package com.fendenor.irf.util;

import com.fendenor.irf.config.IamUserManagementPropertiesConfiguration;
import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;

import javax.annotation.PostConstruct;

import org.apache.camel.Exchange;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * IAM related support
 */
@Component
public class IAMUserManagement {

    private static final Logger logger = LoggerFactory.getLogger(IAMUserManagement.class);

    private static IamUserManagementPropertiesConfiguration iamConfig;

    @Autowired
    private IamUserManagementPropertiesConfiguration iamCon;

    @PostConstruct
    private void initStaticDao() {
    	// Bridges the injected bean to the static field the static methods read.
    	iamConfig = this.iamCon;
    }

    //CHECKSTYLE:OFF
    public static String constructIamDetails(final Exchange exchange) {      
        if (iamConfig != null && iamConfig.isEnableIamUserMagagement()) {
            // The "" default avoids null, but a header that is not a String throws
            // ClassCastException.
            String user = (String) exchange.getIn().getHeader(iamConfig.getIamUserNameKey(), "");
            String role = (String) exchange.getIn().getHeader(iamConfig.getIamUserRoleKey(), "");
            logger.debug("IAM details extracted from JWT is:" + user + " ," + role);
            // One empty part is kept: user "u1" with no role gives "??u1/".
            if (!user.isEmpty() || !role.isEmpty())
            {
                return "??" + user + '/' + role; 
            }
        }
        return "";
    }
    //CHECKSTYLE:ON

    public static String constructIamCustomVariables(final Exchange exchange) {
        StringBuilder extVariables = new StringBuilder();

        if (iamConfig != null && iamConfig.isEnableIamUserMagagement()
                && !iamConfig.getIamCustomClaims().equals("")) {
            // Claims split on commas; each name is trimmed for the header lookup but appended
            // untrimmed, so "a, b" looks up "b" and writes "{ b}".
            String[] customClaims = iamConfig.getIamCustomClaims().split(",");
            for (String claim : customClaims) {
                String value = (String) exchange.getIn().getHeader(claim.trim(), "");
                // Claims whose header is missing or empty are skipped.
                if (!value.equals("")) {
                    extVariables.append("{");
                    extVariables.append(claim);
                    extVariables.append("}");
                    extVariables.append(value);
                }
            }
            logger.debug("IAM customClaims for ext variables extracted from JWT is:" + extVariables.toString());
        }

        return extVariables.toString();
    }

    public static void setIamConfig(final IamUserManagementPropertiesConfiguration iamConfig) {
        IAMUserManagement.iamConfig = iamConfig;
    }
    
}
