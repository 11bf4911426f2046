/*
 * Checks that NetDefaults lets the process-wide URL stream handler factory and authenticator be
 * replaced repeatedly, and that each replacement is what URL and Authenticator then use.
 */
package com.obdelio.netutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.URL;

import org.junit.Test;

public class NetDefaultsTest
{
    @Test
    public void factoryMayBeSetMoreThanOnce()
        throws Exception
    {
        // Java accepts a single URLStreamHandlerFactory per runtime.
        NetDefaults.setURLStreamHandlerFactory(new URLStreamHandlerFactoryList());
        // The second factory replaces the first; only this one knows the data scheme, so opening
        // "data:,ok" succeeds only if the replacement took effect.
        URLStreamHandlerFactoryList list = new URLStreamHandlerFactoryList();
        list.add(new DataURLStreamHandlerFactory());
        NetDefaults.setURLStreamHandlerFactory(list);
        assertSame(list, NetDefaults.getURLStreamHandlerFactory());

        try (InputStream in = new URL("data:,ok").openStream()) {
            assertEquals("ok", new String(in.readAllBytes(), "US-ASCII"));
        }
        // Protocols the factory does not handle keep their built-in handlers.
        assertEquals("file", new URL("file:/tmp/x").getProtocol());

        // The default authenticator is global state shared with other tests, so it is saved here
        // and put back at the end.
        Authenticator saved = NetDefaults.getAuthenticator();
        AuthenticatorList auth = new AuthenticatorList();
        NetDefaults.setAuthenticator(auth);
        assertSame(auth, NetDefaults.getAuthenticator());
        assertSame(auth, Authenticator.getDefault());
        NetDefaults.setAuthenticator(saved);
    }
}
