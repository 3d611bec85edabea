/*
 * Response that also carries an id string, stored as given and exposed through getId.
 */
package com.fendenor.irf.comms.http.models;

public class ExchangeResponse extends Response	{
	
	private final String id;
	
	public ExchangeResponse(int responseCode, String response, String id)	{
		super(responseCode, response);
		this.id = id;
	}
	
	public String getId()	{
		return id;
	}

}
