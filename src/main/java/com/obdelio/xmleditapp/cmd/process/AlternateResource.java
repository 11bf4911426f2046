package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.xml.resolve.XMLCatalogs;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Alternate resource which can be used when executing a process command.
 *
 * <p>The location is kept as specified (relative to baseURL); url is
 * this location resolved using XMLCatalogs.resolveURI.
 */
public final class AlternateResource
{
    /**
     * label is not final, unlike the other fields, so it can be changed after construction.
     */
    public String label;
    public final String location;
    public final URL baseURL;

    // Resolved location.
    public final URL url;

    public AlternateResource(String label, String location, URL baseURL)
        throws MalformedURLException
    {
        this.label = label;
        this.location = location;
        this.baseURL = baseURL;
        // A location that cannot be resolved throws MalformedURLException from the constructor, so
        // no instance is ever created with an unresolved URL.
        url = XMLCatalogs.resolveURI(location, baseURL);
    }
}
