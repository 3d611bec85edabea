/*
 * Adapts an Integrity object to the MessageSigning interface. Signing and verifying delegate to
 * it, and any exception is rethrown as MessageIntegrityException with the cause attached. The
 * Integrity object must be supplied through setIntegrity first; if it is null, the resulting
 * NullPointerException is caught and wrapped the same way.
 */
package com.fendenor.irf.util;

import com.fendenor.irf.logging.Logger;
import com.fendenor.irf.logging.LoggerFactory;
import com.fendenor.irf.util.exceptions.MessageIntegrityException;
import com.fendenor.security.java.Integrity;

public class IRISMessageSignerImpl implements MessageSigning {

	private static final Logger logger = LoggerFactory.getLogger(IRISMessageSignerImpl.class);

	private Integrity integrity;

	@Override
	/**
	 * Sign the input string and return the signed string
	 */
	public String sign(String message, String confKeyId) throws MessageIntegrityException {
		logger.debug("Message received for signing is :" + message);
		String signature = "";
		try {
			// On failure, no signature is returned; the caller receives only the wrapped
			// exception.
			signature = integrity.sign(message, confKeyId);
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new MessageIntegrityException("Exception while signing the message, please check the configuration.", e);
		}
		logger.debug("Signature for the message is  : " + signature);
		return signature;

	}

	@Override
	public boolean verify(String message, String keyConfId, String signature) throws MessageIntegrityException {
		logger.debug("Message received for sign verification is :" + message + " signature is :" + signature + " Conf key is :" + keyConfId);
		boolean status = false;
		String result = "1";
		try {
			result = integrity.verify(message, keyConfId, signature);
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new MessageIntegrityException("Exception while verifying the response signature, the Transaction might be successful, please check.", e);
		}

		// Only a result of "0", after trimming, counts as verified; "1" or any other value gives
		// false.
		if (result.trim().equals("0")) {
			status = true;
		}
		return status;
	}

	@Override
	public String getPublicKeyForMessage() {
		// Returns an empty string every time; no key is exposed.
		return "";
	}

	public Integrity getIntegrity() {
		return integrity;
	}

	public void setIntegrity(Integrity integrity) {
		this.integrity = integrity;
	} 

}
