/*
 * Pairs a ditaval filter URL with an optional target media and stores that choice per document in
 * the user preferences, under the selectedProfiles group. A filter with media is encoded as its
 * ditaval URL with a media=... query, which fromDitavalURL decodes. Other stored URLs are handed
 * to a profiling helper class that is looked up by reflection, and any failure there just yields
 * null.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.Media;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Document;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public final class FilterInfo
{
    /**
     * Either field may be null; fromProfilingURL yields a null media for filters stored without
     * the media query.
     */
    public final URL ditavalURL;
    public final Media targetMedia;

    public FilterInfo(URL ditavalURL, Media targetMedia)
    {
        this.ditavalURL = ditavalURL;
        this.targetMedia = targetMedia;
    }

    /**
     * Drops any existing query, or else any fragment, and appends media=: file:/d/a.ditaval#x
     * becomes file:/d/a.ditaval?media= followed by the media's string form. Returns null when
     * either field is null or the result is malformed.
     */
    public URL toDitavalURL()
    {
        if (ditavalURL == null || targetMedia == null) {
            return null;
        }

        String base = ditavalURL.toExternalForm();
        int sep = base.lastIndexOf('?');
        if (sep < 0) {
            sep = base.lastIndexOf('#');
        }
        if (sep >= 0) {
            base = base.substring(0, sep);
        }

        StringBuilder buf = new StringBuilder(base);
        buf.append('?');
        buf.append("media=").append(targetMedia.toString());
       
        URL url = null;
        try {
            url = new URL(buf.toString());
        } catch (MalformedURLException e) {
            // Leave url null.
        }

        return url;
    }

    public static FilterInfo fromDitavalURL(URL url)
    {
        if (url == null) {
            return null;
        }

        String query = url.getQuery();
        if (query == null || !query.startsWith("media=")) {
            return null;
        }
        // 6 is the length of "media=", so the rest of the query is parsed as the media; a value
        // Media does not know gives null.
        Media media = Media.fromString(query.substring(6));
        if (media == null) {
            return null;
        }
        String path = url.getPath();
        if (path == null || path.length() == 0 || path.endsWith("/")) {
            return null;
        }

        URL ditavalURL = null;
        try {
            // Rebuilding the URL from protocol, host, port and path drops the query and fragment,
            // so file:/d/a.ditaval?media=... yields file:/d/a.ditaval.
            ditavalURL = new URL(url.getProtocol(), 
                                 url.getHost(), 
                                 url.getPort(), 
                                 path);
        } catch (MalformedURLException e) {
            // Leave ditavalURL null.
        }
        if (ditavalURL == null) {
            return null;
        }
        
        return new FilterInfo(ditavalURL, media);
    }

    /**
     * Two FilterInfos are equal when they name the same filter and the same target media.
     */
    public boolean equals(Object other)
    {
        if (!(other instanceof FilterInfo)) {
            return false;
        }
        FilterInfo info = (FilterInfo) other;
        return ObjectUtil.equals(ditavalURL, info.ditavalURL) &&
            targetMedia == info.targetMedia;
    }

    /**
     * Combines the same two fields that equals compares, so equal instances hash alike.
     */
    public int hashCode()
    {
        return ((ditavalURL == null) ? 0 : ditavalURL.hashCode()) ^
            ((targetMedia == null) ? 0 : targetMedia.hashCode());
    }

    /**
     * The filter stored in the preferences for the document at <code>url</code>, or null.
     */
    public static FilterInfo get(URL url)
    {
        return fromProfilingURL(getProfilingURL(url));
    }

    /**
     * Stores <code>info</code> in the preferences as the filter of the document at
     * <code>url</code>. A null info, or one without a filter, clears the stored filter.
     */
    public static void set(URL url, FilterInfo info)
    {
        URL profilingURL = null;
        if (info != null && info.ditavalURL != null) {
            // toDitavalURL returns null when targetMedia is null, so an info without media also
            // clears the stored entry.
            profilingURL = info.toDitavalURL();
        }
        saveProfilingURL(url, profilingURL);
    }

    public static FilterInfo get(Document doc)
    {
        URL u = getProfilingURL(doc);
        if (u == null) {
            return null;
        }
        return fromProfilingURL(u);
    }

    /**
     * The profiling helper is asked first; if it cannot be found, throws or returns null, the
     * preferences entry keyed by the document's source URL is used instead.
     */
    public static URL getProfilingURL(Document doc)
    {
        URL u = null;
        try {
            // Invoked reflectively.
            Class<?> clazz = 
                Class.forName("com.obdelio.xmleditext.profiling.ProfileHelp");
            Method meth = clazz.getMethod("getProfilingURL", 
                                          new Class[] { Document.class });
            u = (URL) meth.invoke(null, doc); // static
        } catch (Exception e) {
            // Leave u null.
        }
        if (u == null) {
            // Fall back to the preferences entry keyed by the document's
            // source URL.
            URL url = doc.getSourceURL();
            if (url != null) {
                u = getProfilingURL(url);
            }
        }
        return u;
    }

    public static URL getProfilingURL(URL url)
    {
        Preferences prefs = Preferences.getPreferences();
        String group = "selectedProfiles";

        return prefs.getURLEntry(group, url, null);
    }

    public static FilterInfo fromProfilingURL(URL profilingURL)
    {
        if (profilingURL == null) {
            return null;
        }

        // A media-encoded URL is decoded directly; any other URL goes to the profiling helper, and
        // the URL it returns becomes a filter with no media.
        FilterInfo info = fromDitavalURL(profilingURL);
        if (info != null) {
            return info;
        }
        URL ditavalURL = null;
        try {
            // Invoked reflectively.
            Class<?> clazz = 
                Class.forName("com.obdelio.xmleditext.profiling.ProfileHelp");
            Method meth = clazz.getMethod("profilingToImplementationURL", 
                                          new Class[] { URL.class });
            ditavalURL = (URL) meth.invoke(null, profilingURL); // static
        } catch (Exception e) {
            // Leave ditavalURL null.
        }
        if (ditavalURL == null) {
            return null;
        }
        return new FilterInfo(ditavalURL, null);
    }

    public static void saveProfilingURL(URL url, URL profilingURL)
    {
        // The document URL is the preferences key, so it must not be null; profilingURL may be
        // null, which is how set clears an entry.
        assert url != null;
        
        Preferences prefs = Preferences.getPreferences();
        String group = "selectedProfiles";
        
        prefs.putURLEntry(group, 
                          url, 
                          profilingURL, 
                          50);
    }
}
