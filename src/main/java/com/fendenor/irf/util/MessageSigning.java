package com.fendenor.irf.util;

import com.fendenor.irf.util.exceptions.MessageIntegrityException;

public interface MessageSigning {

	/**
	 * Create digital signature for message
	 * 
	 * @param message
	 * @param keyConfId 
	 * @return
	 * @throws MessageIntegrityException
	 */
	public String sign(String message, String keyConfId) throws MessageIntegrityException;
	
	/**
	 * Returns false when the signature does not match; throws when the check itself could not be
	 * carried out.
	 */
	public boolean verify(String message, String keyConfId, String signature) throws MessageIntegrityException;
	
	/**
	 * Get public key that can be used to verify the message
	 * 
	 * @return
	 * @throws MessageIntegrityException
	 */
	public String getPublicKeyForMessage() throws MessageIntegrityException;
	
	
	
}
