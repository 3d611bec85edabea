/*
 * Checks a Swagger 2 host and each OpenAPI 3 server URL against a pattern, adding a message with
 * the offending value to the inherited causes list for each mismatch. Null or empty values are
 * skipped.
 */
package com.fendenor.irf.oas.validator;

import io.swagger.models.Swagger;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.servers.Server;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates the Swagger 2 host against HOST_REGEX and OpenAPI 3 server URLs against SERVER_REGEX.
 */
public class HostValidator extends Validator{
    
	
    /**
     * A host is one run without braces, slashes, spaces, colons or backslashes, optionally
     * followed by ":" and digits, so "myhost:8080" passes and "myhost:abc" fails.
     */
    protected static final Pattern HOST_REGEX =
            Pattern.compile("^[^{}/ :\\\\]+(?::\\d+)?$");
   
	protected static final Pattern SERVER_REGEX=
			Pattern.compile("\\b(https?|http|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
   
    @Override
	public List<String> validate(Swagger swagger) {
    	
		String host = swagger.getHost();

		if(host != null && !host.isEmpty()) {
			Matcher match = HOST_REGEX.matcher(host);
			if(!match.find()) {
				causes.add(Causes.HOST_ERROR+":"+host);
			}
		}
		
		return causes;
	}

	@Override
	public List<String> validateOpenAPI(OpenAPI openApi) {
		// The server list must be non-null for the loop below.
		List<Server> server = openApi.getServers();
		
		for (Server s : server) {
			if(s != null && s.getUrl() != null && !s.getUrl().isEmpty()) {
				Matcher match = SERVER_REGEX.matcher(s.getUrl());
				// The server pattern is unanchored, so a URL passes if any part of it matches.
				if(!match.find()) {
					causes.add(Causes.SERVER_ERROR+": "+s.getUrl());
				}
			}			
		}
		return causes;
	}
   
}
