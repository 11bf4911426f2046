/*
 * Lets the credentials cache be cleared as a preference. Stored credentials are emptied only when
 * the default authenticator is an AuthenticatorList.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.netutil.AuthenticatorList;
import com.obdelio.netutil.NetDefaults;

import java.net.Authenticator;

public final class CredentialsCachePref extends CachePreference
{
    public CredentialsCachePref(App app) {
	super(app, "credentialsCache", Msg.msg("credentialsCache.label"));
    }

    public boolean clear() {
	Authenticator auth = NetDefaults.getAuthenticator();

	if(auth != null && auth instanceof AuthenticatorList) {
	    ((AuthenticatorList)auth).clearCredentials();
	}

	// Success is reported even when nothing was cleared.
	return true;
    }
}
