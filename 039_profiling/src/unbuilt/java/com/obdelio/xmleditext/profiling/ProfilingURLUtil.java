/*
 * Derives profiling URLs from a master document URL. The profile set URL is the document URL
 * reduced to protocol, host, port and path. A profiling URL is that URL plus a fragment naming the
 * selected profile, which getSelectedProfileId reads back.
 */
package com.obdelio.xmleditext.profiling;

import com.obdelio.util.URIComponent;

import java.net.MalformedURLException;
import java.net.URL;

public final class ProfilingURLUtil
{
    private ProfilingURLUtil() {
    }

    public static URL getProfileSetURL(URL masterDocumentURL)
    {
        if (masterDocumentURL == null)
            return null;

        String masterDocumentPath = masterDocumentURL.getPath();

        if (masterDocumentPath == null || masterDocumentPath.length() == 0 ||
            masterDocumentPath.endsWith("/"))
            return null;

        URL url = null;

        try {
            url = new URL(masterDocumentURL.getProtocol(),
                          masterDocumentURL.getHost(),
                          masterDocumentURL.getPort(),
                          masterDocumentPath);
        } catch (MalformedURLException e) {
            // Ignored.
        }

        return url;
    }

    public static String getSelectedProfileId(URL profilingURL)
    {
        if (profilingURL == null)
            return null;

        String ref = profilingURL.getRef();
        if (ref != null) {
            // The fragment is decoded, then trimmed; one that is blank after trimming counts as no
            // selected profile.
            ref = URIComponent.decode(ref).trim();

            if (ref.length() == 0)
                ref = null;
        }

        return ref;
    }
    
    public static URL joinProfilingURL(URL masterDocumentURL,
                                       String profileId)
    {
        URL profileSetURL = getProfileSetURL(masterDocumentURL);
        if (profileSetURL == null)
            return null;

        String profileSetLocation = profileSetURL.toExternalForm();

        StringBuilder url = 
            new StringBuilder(profileSetLocation);

        // A null profileId yields the bare profile set URL with no fragment.
        if (profileId != null) {
            url.append('#');
            url.append(URIComponent.quoteFragment(profileId));
        }

        URL profilingURL = null;
        try {
            profilingURL = new URL(url.toString());
        } catch (MalformedURLException e) {
        }

        return profilingURL;
    }
}
