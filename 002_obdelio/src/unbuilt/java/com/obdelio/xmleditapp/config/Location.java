package com.obdelio.xmleditapp.config;

import com.obdelio.util.URIComponent;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * ObdeLio XML Editor: Represents an external resource, e.g. an image,
 * via its "system id" (usually, an URI, but it doesn't matter) and its
 * corresponding "absolute URL".
 */
public final class Location
    implements Comparable<Location>
{
    public Location(String systemId, URL baseURL)
        throws MalformedURLException
    {
        this.systemId = systemId;
        this.baseURL = baseURL;
        this.url = toURL(systemId, baseURL);
    }

    /**
     * Two locations are equal when their resolved URLs are equal, whatever their system ids or
     * base URLs.
     */
    public boolean equals(Object other)
    {
        boolean equals = false;
        if (other != null && other instanceof Location)
            equals = this.url.equals(((Location)other).url);
        return equals;
    }

    /**
     * Ordered by the external form of the resolved URL, so the order agrees with equals in the
     * usual case.
     */
    public int compareTo(Location other)
    {
        String onestr = this.url.toExternalForm();
        String otherstr = other.url.toExternalForm();
        return onestr.compareTo(otherstr);
    }

    public int hashCode()
    {
        return url.hashCode();
    }

    public String getBaseName()
    {
        return URIComponent.getBaseName(systemId);
    }

    public String toString()
    {
        return url.toExternalForm();
    }

    // Keep track both of the "system id" and its corresponding "absolute URL".
    public final String systemId;
    public final URL    baseURL;
    public final URL    url;

    /**
     * Resolution goes through the XML catalogs, so the URL may differ from systemId simply
     * resolved against baseURL.
     */
    public static URL toURL(String systemID, URL baseURL)
        throws MalformedURLException
    {
        return XMLCatalogs.resolveURI(systemID, baseURL);
    }
}
