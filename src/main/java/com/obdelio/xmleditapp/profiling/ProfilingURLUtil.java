package com.obdelio.xmleditapp.profiling;

import com.obdelio.util.URIComponent;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Parsing and splitting of profiling URLs.
 *
 * <p>
 * A profiling URL looks like
 * <code><i>url-to-profile-set</i>#<i>profile-id</i></code>
 * for example:
 * 
 * <pre>
 * file:/test/products/product.xml#Windows
 * http://unknown/products/product.xml#Linux
 * </pre>
 *
 * <p>
 * This class cannot be instantiated by clients; it serves just to "own"
 * static public methods.
 *
 */
public final class ProfilingURLUtil {
    private ProfilingURLUtil() {}

    public static URL getProfileSetURL(URL profiledURL) {
        if (profiledURL == null)
            return null;

        // The file part must be non-empty.

        String file = profiledURL.getPath();
        // A URL with no path or a path ending in "/" names a directory, not a profile set, so null
        // is returned.
        if (file == null || file.length() == 0 || file.endsWith("/"))
            return null;

        URL url = null;
        try {
            // Rebuilt from protocol, host, port and path only, so the query, the fragment and the
            // user info are dropped.
            url = new URL(profiledURL.getProtocol(), profiledURL.getHost(),
                          profiledURL.getPort(), file);
        } catch (MalformedURLException e) {
            // Ignored
        }

        return url;
    }

    public static String getSelectedProfileId(URL profiledURL) {
        if (profiledURL == null)
            return null;

        String profileId = profiledURL.getRef();
        if (profileId != null) {
            // The fragment is percent-decoded and trimmed; for example "#Win%20" gives "Win", and
            // a blank fragment gives null.
            profileId = URIComponent.decode(profileId).trim();
            if (profileId.length() == 0)
                profileId = null;
        }

        return profileId;
    }

    // ----------------------------------------------------------------------
    // Joining
    // ----------------------------------------------------------------------

    public static URL joinProfilingURL(URL fileURL, String selectedProfileId) {
        URL profileSetURL = getProfileSetURL(fileURL);
        if (profileSetURL == null)
            return null;

        String urlStr = profileSetURL.toExternalForm();

        // Any fragment already in fileURL is replaced by the quoted selectedProfileId; a null id
        // yields a URL with no fragment.
        StringBuilder buffer = new StringBuilder(urlStr);
        if (selectedProfileId != null) {
            buffer.append('#');
            buffer.append(URIComponent.quoteFragment(selectedProfileId));
        }

        URL url = null;
        try {
            url = new URL(buffer.toString());
        } catch (MalformedURLException e) {
            // Ignored
        }

        return url;
    }
}
