/*
 * Stand-in for the remote identity and access management service, which is not available: the
 * remoteIAM of the bean securityProcessor. It checks no credentials; the caller is the user of an
 * "Authorization: Basic" header, or the token of an "Authorization: Bearer" header. Without such a
 * header there is no principal.
 */
package com.fendenor.irf.core.security.standin;

import com.fendenor.irf.core.security.AbstractRemoteIAM;
import com.sun.security.auth.UserPrincipal;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class RemoteIAMStandIn extends AbstractRemoteIAM {

	@Override
	public List<Principal> authenticate() {
		List<Principal> principals = new ArrayList<>();
		Object authorization = getMessageHeaders().get("Authorization");
		String[] scheme = authorization == null ? new String[0] : authorization.toString().trim().split("\\s+", 2);
		if (scheme.length == 2 && scheme[0].equalsIgnoreCase("Basic")) {
			String user = new String(Base64.getDecoder().decode(scheme[1]), StandardCharsets.UTF_8);
			principals.add(new UserPrincipal(user.split(":", 2)[0]));
		} else if (scheme.length == 2 && scheme[0].equalsIgnoreCase("Bearer")) {
			principals.add(new UserPrincipal(scheme[1]));
		}
		return principals;
	}
}
