/*
 * A consent manager that returns the one consent set by setTestingConsent for any ids. Until that
 * consent is set, it returns null.
 */
package com.fendenor.irf.consent.management.mock;

import com.fendenor.irf.consent.management.AbstractConsentManager;
import com.fendenor.irf.consent.management.ConsentItem;

public class MockConsentManager extends AbstractConsentManager {

	private ConsentItem consent;

	@Override
	public ConsentItem getConsent(String grantedById, String grantedToId) {
		return consent ;
	}

	public void setTestingConsent(ConsentItem consent) {
		this.consent = consent ;
	}
}
