/*
 * Supplies the SOCKS user name and password to a ModularAuthenticator, answering only requests
 * whose protocol and prompt, or scheme and prompt, identify SOCKS authentication. The credentials
 * come from the java.net.socks.username and java.net.socks.password system properties that
 * ProxyUtil.configureProxies sets. They are read on the first SOCKS request and cached in static
 * fields shared by every instance until clearCredentials is called.
 */
package com.obdelio.netutil;

import java.net.PasswordAuthentication;

/**
 * Supplies the credentials of authenticated SOCKS connections.
 */
public class SOCKSAuthenticatorModule
    implements AuthenticatorModule
{
    public SOCKSAuthenticatorModule()
    {
    }

    // AuthenticatorModule interface
    
    public void setModularAuthenticator(ModularAuthenticator authenticator)
    {
        this.authenticator = authenticator;
    }
    
    public ModularAuthenticator getModularAuthenticator()
    {
        return authenticator;
    }

    /**
     * Makes the next SOCKS request read the credentials from the system properties again.
     */
    public void clearCredentials()
    {
        // The flag is static, so clearing it affects every instance.
        initUsername = true;
    }

    public PasswordAuthentication getPasswordAuthentication()
    {
        // setModularAuthenticator must have been called first, since authenticator is used here
        // without a null check.
        String protocol = authenticator.requestingProtocol();
        String prompt = authenticator.requestingPrompt();

        // && binds tighter than ||, so either the protocol and prompt pair or the scheme and
        // prompt pair is enough.
        if (JAVA_SOCKS_PROTOCOL.equals(protocol) &&
            JAVA_SOCKS_PROMPT.equals(prompt) ||
            HTTP_CLIENT_SOCKS_SCHEME.equals(authenticator.requestingScheme()) &&
            HTTP_CLIENT_SOCKS_PROMPT.equals(prompt)) {
            // SOCKS authentication requested.

            if (initUsername) {
                initUsername = false;

                username = System.getProperty("java.net.socks.username");
                // An empty user name counts as none; no password is read and the method returns
                // null.
                if (username != null && username.length() == 0) {
                    username = null;
                }

                // With a user name but no password property, an empty password is supplied.
                password = new char[0];
                if (username != null) {
                    String p = System.getProperty("java.net.socks.password");
                    if (p != null) {
                        password = p.toCharArray();
                    }
                }
            }

            if (username != null) {
                return new PasswordAuthentication(username, password);
            } else {
                return null;
            }            
        }

        return null;
    }

    private ModularAuthenticator authenticator;

    private static final String JAVA_SOCKS_PROTOCOL = "SOCKS5";
    private static final String JAVA_SOCKS_PROMPT = "SOCKS authentication";

    private static final String HTTP_CLIENT_SOCKS_SCHEME = "SOCKS5";
    private static final String HTTP_CLIENT_SOCKS_PROMPT = "USER/PASS";

    private static boolean initUsername = true;
    private static String username;
    private static char[] password;
}
