package com.obdelio.netutil;

import java.net.PasswordAuthentication;

/**
 * Facade for modules candidate to be added to {@link AuthenticatorList}.
 * <p>
 * A module is connected to a ModularAuthenticator, the authenticator asks for
 * passwords to each module in reverse order until some module provides
 * a PasswordAuthentication having a non-null value.
 */
public
interface AuthenticatorModule
{
    void setModularAuthenticator(ModularAuthenticator ma);
    ModularAuthenticator getModularAuthenticator();
    PasswordAuthentication getPasswordAuthentication();
    /**
     * Forgets the credentials this module has cached, if any.
     */
    void clearCredentials();
}
