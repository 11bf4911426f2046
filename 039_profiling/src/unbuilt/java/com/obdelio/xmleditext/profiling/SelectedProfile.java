/*
 * Immutable value pairing a document URL with the profiling URL chosen for it, whose fragment
 * carries the selected profile id, and a flag telling whether that URL is the default one.
 * Equality and hashing use only the two URLs.
 */
package com.obdelio.xmleditext.profiling;

import com.obdelio.util.ObjectUtil;

import java.net.URL;

/**
 * @invariant 
 * documentURL != null && (profilingURL == null && !isDefaultURL ||
 * profilingURL != null)
 */
public final class SelectedProfile
{
    public final URL documentURL;
 
    /**
     * Is <code>null</code> when profiling is disabled.
     */      
    public final URL profilingURL; // Includes selected profile id, if any.
    // If profilingURL == null, selected profile id is implicitly <code>null</code>.
    
    public final boolean isDefaultURL;

    public SelectedProfile(URL documentURL, URL profilingURL,
                           boolean isDefaultURL)
    {
        assert documentURL != null;

        this.documentURL = documentURL;
        this.profilingURL = profilingURL;

        // The flag is forced to false when there is no profiling URL, which keeps the class
        // invariant whatever the caller passes.
        this.isDefaultURL = (profilingURL == null) ? false : isDefaultURL;
    }
    
    // -------------------------------------------------------------------------
    // Object
    // -------------------------------------------------------------------------

    @Override
    public int hashCode()
    {
        // A null profilingURL leaves only the document URL's hash, which matches equals, where two
        // null profiling URLs compare equal.
        int h = documentURL.hashCode();
        if (profilingURL != null)
            h ^= profilingURL.hashCode();

        return h;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof SelectedProfile))
            return false;

        SelectedProfile other = (SelectedProfile) obj; 
        // isDefaultURL is ignored here, so two selections that differ only in that flag are equal;
        // the change test in SetProfiling therefore treats them as the same selection.
        return this.documentURL.equals(other.documentURL) &&
            ObjectUtil.equals(this.profilingURL, other.profilingURL);
    }

    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append("SelectedProfile[documentURL=");
        buffer.append(documentURL);
        buffer.append(",profilingURL=");
        buffer.append(profilingURL);
        buffer.append(",isDefaultURL=");
        buffer.append(isDefaultURL);
        buffer.append(']');

        return buffer.toString();
    }
}
