package com.obdelio.netutil;

import java.net.InetAddress;

/**
 * Exposes the requesting information of an Authenticator to the
 * {@link AuthenticatorModule}s plugged into it.
 */
public
interface ModularAuthenticator
{
    String requestingHost();
    InetAddress requestingSite();
    int requestingPort();
    String requestingProtocol();
    String requestingPrompt();
    String requestingScheme();
}
