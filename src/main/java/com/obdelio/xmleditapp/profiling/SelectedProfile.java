package com.obdelio.xmleditapp.profiling;

import com.obdelio.util.ObjectUtil;

import java.net.URL;

/**
   The "reference" to the selected profile. The reference consists of
   the URL uniquely identifying the document implementing the selected
   profile and the URL uniquely identifying the profiling
   configuration file of the selected profile.
*/
public final class SelectedProfile {
    /**
       URL of the document implementing the profile. Never null.
    */
    public final URL documentURL;

    /**
       This is the URL of the file containing the description of the profiling
       specification that has just been selected. May be null.
    */
    public final URL profilingURL;

    /**
       True when profilingURL is the default one given by the configuration
       of the document rather than one chosen by the user. Always false when
       profilingURL is null.
    */
    public final boolean isDefaultURL;

    /** Same as SelectedProfile(documentURL, profilingURL, false). */
    public SelectedProfile(URL documentURL, URL profilingURL) {
        this(documentURL, profilingURL, false);
    }

    /**
     * isDefaultURL is forced to false when profilingURL is null. It takes no part in hashCode
     * or equals. The assert only runs when assertions are enabled; otherwise a null document
     * URL is stored and hashCode, equals and toString later fail on it.
     */
    public SelectedProfile(URL documentURL, URL profilingURL,
                           boolean isDefaultURL) {
        assert(documentURL != null);
        this.documentURL = documentURL;
        this.profilingURL = profilingURL;
        this.isDefaultURL = (profilingURL == null) ? false : isDefaultURL;
    }

    // Object  								
    //---------------------------------------------------------------------

    public int hashCode() {
        // XOR with the profiling URL hash stays consistent with equals, which treats two null
        // profiling URLs as equal; a null profiling URL contributes nothing.
        int hashCode = documentURL.hashCode();
        if (profilingURL != null) {
            hashCode ^= profilingURL.hashCode();
        }
        return hashCode;
    }

    public boolean equals(Object object) {
        // Any subclass would also match here, though the class is final so only SelectedProfile
        // instances can.
        if (object != null && object instanceof SelectedProfile) {
            SelectedProfile sf = (SelectedProfile)object;
            return 
                documentURL.equals(sf.documentURL) &&
                ObjectUtil.equals(profilingURL, sf.profilingURL);
        }
        return false;
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("SelectedProfile");

        buf.append("[documentURL=");
        buf.append(documentURL);

        buf.append(",profilingURL=");
        // A null profiling URL prints as an empty value, giving "profilingURL=]" rather than
        // "profilingURL=null]".
        if (profilingURL != null) {
            buf.append(profilingURL);
        }

        buf.append(']');
        return buf.toString();
    }
}
