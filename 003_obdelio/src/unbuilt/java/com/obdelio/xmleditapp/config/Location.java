/*
 * Pairs a system id with the URL it resolves to through XML catalogs against a base URL. Equality,
 * hashing, ordering and toString all use the resolved URL alone, so two ids that resolve to one
 * URL count as equal. Ordering is by the URL's external string form.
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

    public Location(String systemId, URL base) throws MalformedURLException
    {
	this.systemId = systemId;
	this.baseURL = base;
	this.url = toURL(systemId, base);
    }

    /**
     * Keeps only the id; baseURL and url stay null.
     */
    Location(String systemId)
    {
	this.systemId = systemId;
	this.baseURL = null;
	this.url = null;
    }

    public static URL toURL(String systemId, URL base)
	throws MalformedURLException
    {
	return XMLCatalogs.resolveURI(systemId, base);
    }

    public String getBaseName()
    {
	return URIComponent.getBaseName(systemId);
    }

    // Comparable -------------------------------------------------------

    @Override
    public boolean equals(Object obj)
    {
	if (obj == null || !(obj instanceof Location)) {
	    return false;
	}

	return url.equals(((Location)obj).url);
    }

    @Override
    public int hashCode()
    {
	return url.hashCode();
    }

    @Override
    public String toString()
    {
	return url.toExternalForm();
    }

    @Override
    public int compareTo(Location loc)
    {
	return (url.toExternalForm()).compareTo(loc.url.toExternalForm());
    }
}
