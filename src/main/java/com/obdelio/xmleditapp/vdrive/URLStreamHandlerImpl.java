/*
 * Opens URLConnectionImpl connections. For protocols the factory marks as registry based, it
 * hashes and compares hosts by their name text alone, while other protocols keep the inherited
 * behavior.
 */
package com.obdelio.xmleditapp.vdrive;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class URLStreamHandlerImpl extends URLStreamHandler
{
    private final boolean registryBasedProtocol;

    public URLStreamHandlerImpl(String protocol, DriveFactory factory)
    {
        // The factory is asked once, at construction.
        this.registryBasedProtocol = factory.isRegistryBasedProtocol(protocol);
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException
    {
        return new URLConnectionImpl(url);
    }

    @Override
    protected int hashCode(URL url)
    {
        if (!registryBasedProtocol)
            return super.hashCode(url);

        // Hashes the host name itself, without resolving it to an address.

        int hash = 0;

        // The parts are summed. The host is lowercased so that hosts differing only in case, which
        // hostsEqual treats as equal, hash alike.
        final String protocol = url.getProtocol();
        if (protocol != null)
            hash += protocol.hashCode();

        final String host = url.getHost();
        if (host != null)
            hash += host.toLowerCase().hashCode();

        final String file = url.getFile();
        if (file != null)
            hash += file.hashCode();

        // With no explicit port, getPort() is -1, so the handler's getDefaultPort() value is added
        // in its place.
        if (url.getPort() < 0)
            hash += getDefaultPort();
        else
            hash += url.getPort();

        final String anchor = url.getRef();
        if (anchor != null)
            hash += anchor.hashCode();

        return hash;
    }

    @Override
    protected boolean hostsEqual(URL url, URL url2)
    {
        if (!registryBasedProtocol)
            return super.hostsEqual(url, url2);

        // Compares host names case-insensitively, without resolving them.

        final String host = url.getHost();
        final String host2 = url2.getHost();

        // Two absent hosts count as equal; one absent and one present do not.
        if (host != null && host2 != null) {
           return host.equalsIgnoreCase(host2);
        } else {
            return (host == null && host2 == null);
        }
    }
}
