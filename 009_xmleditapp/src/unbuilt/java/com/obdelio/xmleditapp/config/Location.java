/*
 * Wraps a system identifier and the base URL it was written against, and resolves the pair once,
 * at construction, through XMLCatalogs into an absolute URL. Equality, hashing, ordering and the
 * string form all use that resolved URL only. Two locations written differently but resolving to
 * the same URL therefore count as one.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.xmlutil.XMLCatalogs;

import java.net.MalformedURLException;
import java.net.URL;

public final class Location implements Comparable {

    public Location(String systemId, URL baseURL) throws MalformedURLException {
        this.systemId = systemId;
        this.baseURL = baseURL;
        // Resolving here means a malformed identifier fails construction with
        // MalformedURLException, so every built Location has a resolved URL.
        this.url = toURL(systemId, baseURL);
    }

    public static URL toURL(String systemId, URL baseURL)
        throws MalformedURLException {

        return XMLCatalogs.resolveURI(systemId, baseURL);
    }

    public String getSystemId() {
        return systemId;
    }

    public URL getBaseURL() {
        return baseURL;
    }

    public URL getURL() {
        return url;
    }

    public boolean equals(Object obj) {
        if (obj != null && obj instanceof Location) {
            return url.equals(((Location)obj).url);
        }

        return false;
    }

    /**
     * Orders by the resolved URL's external form as a plain string. Passing anything other than a
     * Location throws ClassCastException.
     */
    public int compareTo(Object obj) {
        return url.toExternalForm().compareTo(
            ((Location)obj).url.toExternalForm());
    }

    public int hashCode() {
        return url.hashCode();
    }

    public String toString() {
        return url.toExternalForm();
    }

    private String systemId;
    private URL baseURL;
    private URL url;
}
