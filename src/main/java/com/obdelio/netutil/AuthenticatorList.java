/*
 * Chains authentication modules behind one java.net.Authenticator. Modules are kept in an array
 * that add and remove replace with a resized copy. Each module is given this list as its
 * ModularAuthenticator on add and null on remove. When a password is requested, the modules are
 * polled from the last one added down, and the first non-null answer is returned. The requesting
 * methods expose the protected request details to the modules during that call.
 */
package com.obdelio.netutil;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;

public class AuthenticatorList extends Authenticator
    implements ModularAuthenticator
{
    /**
     * Starts empty rather than null so the loops need no null check; it is never changed in place.
     */
    private AuthenticatorModule[] modules = new AuthenticatorModule[0];

    public boolean add(AuthenticatorModule module)
    {
        // Duplicates are detected by identity, not by equals, and are refused with false.
        if (indexOf(module) >= 0)
            return false;

        // The back-reference lets the module read the request details through this list.
        module.setModularAuthenticator(this);

        AuthenticatorModule[] tmp =
            new AuthenticatorModule[modules.length + 1];
        System.arraycopy(modules, 0, tmp, 0, modules.length);
        tmp[tmp.length - 1] = module;
        modules = tmp;
        return true;
    }

    private int indexOf(AuthenticatorModule module)
    {
        for (int i = 0; i < modules.length; ++i) {
            if (modules[i] == module) {
                return i;
            }
        }
        return -1;
    }

    public boolean remove(AuthenticatorModule module)
    {
        int i = indexOf(module);
        if (i < 0)
            return false;

        module.setModularAuthenticator(null);

        // Example: removing index 1 of three copies modules[0] to tmp[0] and modules[2] to tmp[1].
        AuthenticatorModule[] tmp =
            new AuthenticatorModule[modules.length - 1];

        if (i > 0)
            System.arraycopy(modules, 0, tmp, 0, i);

        int j = i + 1;
        if (modules.length - j > 0)
            System.arraycopy(modules, j, tmp, i, modules.length - j);

        modules = tmp;
        return true;
    }

    public AuthenticatorModule[] getAll()
    {
        // add and remove install new arrays, so a caller holding this array keeps seeing the
        // contents it had when fetched.
        return modules;
    }

    /**
     * Asks each module to forget the credentials it has cached.
     */
    public void clearCredentials()
    {
        AuthenticatorModule[] list = modules;
        for (int i = 0; i < list.length; ++i) {
            list[i].clearCredentials();
        }
    }

    // The most recently added module is asked first.
    protected PasswordAuthentication getPasswordAuthentication()
    {
        for (int i = modules.length - 1; i >= 0; --i) {
            PasswordAuthentication pa =
                modules[i].getPasswordAuthentication();
            if (pa != null) {
                return pa;
            }
        }

        // null when there are no modules or none of them supplies credentials.
        return null;
    }

    // ModularAuthenticator
    // -------------------------------------------------------------------

    public String requestingHost()
    {
        // The Authenticator getters are protected, so these public wrappers pass on the details of
        // the request being served.
        return super.getRequestingHost();
    }

    public InetAddress requestingSite()
    {
        return super.getRequestingSite();
    }

    public int requestingPort()
    {
        return super.getRequestingPort();
    }

    public String requestingProtocol()
    {
        return super.getRequestingProtocol();
    }

    public String requestingPrompt()
    {
        return super.getRequestingPrompt();
    }

    public String requestingScheme()
    {
        return super.getRequestingScheme();
    }
}
