/*
 * Pairs a system identifier and base URL with the URL resolved from them, and bases equality,
 * hashing, ordering and toString on that resolved URL alone.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.URIComponent;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.net.MalformedURLException;
import java.net.URL;

public final class Location implements Comparable<Location>
{
    public final String systemId;
    public final URL baseURL;
    public final URL url;

    public Location(String systemId, URL baseURL)
        throws MalformedURLException
    {
        this.systemId = systemId;
        this.baseURL = baseURL;
        // Resolution goes through XMLCatalogs.resolveURI, and a MalformedURLException from it
        // propagates out of this constructor.
        this.url = toURL(systemId, baseURL);
    }

    public Location(URL url)
    {
        // The given URL serves at once as system id, base and resolved URL.
        this.systemId = url.toExternalForm();
        this.baseURL = url;
        this.url = url;
    }

    /**
     * Keeps only the system id, leaving baseURL and url null.
     */
    Location(String systemId)
    {
        this.systemId = systemId;
        this.baseURL = null;
        this.url = null;
    }

    public static URL toURL(String systemId, URL baseURL)
        throws MalformedURLException
    {
        return XMLCatalogs.resolveURI(systemId, baseURL);
    }

    public String getBaseName()
    {
        // Uses the system id as written, not the resolved URL.
        return URIComponent.getBaseName(systemId);
    }

    public boolean equals(Object other)
    {
        if (other != null && other instanceof Location)
        {
            Location bb = (Location) other;            
            return url.equals(bb.url);
        }
        else
        {
            return false;
        }
    }

    public int hashCode()
    {
        return url.hashCode();
    }

    public String toString()
    {
        return url.toExternalForm();
    }

    public int compareTo(Location other)
    {
        // Orders locations by comparing the text of their resolved URLs.
        return url.toExternalForm().compareTo(other.url.toExternalForm());
    }
}
