/*
 * Declares a contract for checking a Camel message against configuration properties, along with
 * shared header names and client-type labels that implementations can use.
 */
package com.fendenor.irf.util.security;

import java.util.Properties;

import org.apache.camel.Message;

public interface ISecurityFilter {

	String ALIAS_HEADER_NAME = "aliasInfo";
	String COMPANY_ID_HEADER_NAME = "companyId";
	String TPP_ID_HEADER_NAME = "tppId";
	String CREDENTIALS_HEADER_NAME = "credentials";
	String CONTENT_TYPE_HEADER_NAME = "Content-Type";
	String CLIENT_TYPE_INTERNAL="INTERNAL";
	String CLIENT_TYPE_EXTERNAL="EXTERNAL";
	void processRequest(Message message, Properties config);

}
