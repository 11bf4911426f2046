package com.obdelio.netutil;

import java.net.Authenticator;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Holds the URLStreamHandlerFactory and the Authenticator used by all the
 * URLs of this Java runtime.
 * <p>
 * {@link URL#setURLStreamHandlerFactory} may be called only once per runtime,
 * therefore the first call to {@link #setURLStreamHandlerFactory} installs a
 * factory which forwards to the one most recently set here.
 */
public final class NetDefaults
{
    private NetDefaults() {}

    private static URLStreamHandlerFactory handlerFactory;
    private static boolean handlerFactoryInstalled;

    private static Authenticator authenticator;

    /**
     * Makes <em>factory</em> create the handlers of the URL protocols not
     * handled yet. A factory returning <code>null</code> for a protocol leaves
     * it to the handlers built into Java.
     */
    public static synchronized void setURLStreamHandlerFactory(
        URLStreamHandlerFactory factory)
    {
        // Set before installing, so the forwarding factory sees it from its first call.
        handlerFactory = factory;

        if (!handlerFactoryInstalled) {
            handlerFactoryInstalled = true;

            // The wrapper reads the current factory on each call, so later calls take effect. URL
            // keeps a handler per protocol once made, so a protocol already resolved keeps its
            // handler.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler(String protocol)
                {
                    URLStreamHandlerFactory f = getURLStreamHandlerFactory();
                    // With no factory set, null leaves every protocol to the handlers built into
                    // Java.
                    return (f == null)? null : f.createURLStreamHandler(protocol);
                }
            });
        }
    }

    public static synchronized URLStreamHandlerFactory getURLStreamHandlerFactory()
    {
        return handlerFactory;
    }

    /**
     * Makes <em>auth</em> the default Authenticator of this Java runtime.
     */
    public static synchronized void setAuthenticator(Authenticator auth)
    {
        authenticator = auth;
        // Null removes the default Authenticator.
        Authenticator.setDefault(auth);
    }

    /**
     * Returns the Authenticator last set by {@link #setAuthenticator} or
     * <code>null</code>.
     */
    public static synchronized Authenticator getAuthenticator()
    {
        return authenticator;
    }
}
