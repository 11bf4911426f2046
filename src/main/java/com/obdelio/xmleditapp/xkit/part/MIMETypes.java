/*
 * Maps MIME types and file extensions to Info records that hold the type, a zip flag, the
 * extensions and an optional icon. One shared instance is built on first use from a
 * mime_types.list resource resolved through XML catalogs. It is later extended, once, with the
 * MIME types of the application's configurations, and an entry added later for the same type or
 * extension replaces the earlier one. Lookups try the MIME type without its charset first, then
 * the extension of a file name. Static helpers decide from a type or URL whether content is a zip
 * archive or XML text.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.guiutil.IconResource;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.vdrive.dialog.KnownMIMETypes;

import java.awt.Image;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

final class MIMETypes implements KnownMIMETypes
{
    /**
     * Describes one type; compareTo orders by the mimeType string, which getAll uses for sorting.
     */
    public static final class Info implements Comparable<Info>
    {
        public final String mimeType;
        public final boolean isZipArchive;
        public final String[] extensions;
        public final Icon icon; // May be null.

        //---

        public Info(String mimeType, boolean isZipArchive, String[] extensions,
                    Icon icon)
        {
            this.mimeType = mimeType;
            this.isZipArchive = isZipArchive;
            this.extensions = extensions;
            this.icon = icon;
        }

        public boolean isImage()
        {
            return isImageType(mimeType);
        }

        public boolean isXMLDocument()
        {
            return isXMLDocumentType(mimeType, extensions);
        }

        /**
         * Only an IconResource exposes an image; any other kind of Icon gives null.
         */
        public Image getIconImage()
        {
            return (icon == null || !(icon instanceof IconResource)) ?
                null : ((IconResource) icon).image;
        }

        public String toString()
        {
            StringBuilder buffer = new StringBuilder();
            toString(buffer);
            return buffer.toString();
        }

        /**
         * Appends the type, the extensions separated by spaces after the first, and, for an icon,
         * its resource description when it has one.
         */
        public void toString(StringBuilder buffer)
        {
            buffer.append("MIMETypes.Info[mimeType=");
            buffer.append(mimeType);

            for(int i = 0, n = extensions.length; i < n; ++i) {
                if(i == 0)
                    buffer.append(",extensions=");
                else
                    buffer.append(' ');
                buffer.append(extensions[i]);
            }

            if(icon != null) {
                buffer.append(",icon=");
                if(icon instanceof IconResource) {
                    String description =
                        ((IconResource) icon).getDescription();
                    if(description != null)
                        buffer.append(description);
                }
            }

            buffer.append(']');
        }

        // Comparable

        public int compareTo(Info other)
        {
            return mimeType.compareTo(other.mimeType);
        }
    }

    //---

    private static boolean isImageType(String mimeType)
    {
        assert mimeType != null;

        return mimeType.startsWith("image/");
    }

    /**
     * Case-sensitive, so callers pass lower-case values. A /xml or +xml after the first character
     * counts, except DTDs and external parsed entities; image/svg+xml passes, application/xml-dtd
     * does not. An xml extension also counts.
     */
    private static boolean isXMLDocumentType(String mimeType,
                                             String[] extensions)
    {
        assert mimeType != null;
        assert extensions != null;

        if((mimeType.indexOf("/xml") > 0 || mimeType.indexOf("+xml") > 0) &&
           mimeType.indexOf("/xml-dtd") < 0 &&
           mimeType.indexOf("/xml-external-parsed-entity") < 0)
        {
            return true;
        }

        for(String extension : extensions) {
            if("xml".equals(extension))
                return true;
        }

        return false;
    }

    /**
     * A URL ending in .zip, in any case, decides first; for a URL under four characters the offset
     * is negative, which regionMatches rejects. Types match application/zip or
     * application/...+zip, such as application/epub+zip.
     */
    public static boolean isZipArchive(String mimeType, String url)
    {
        if(url != null) {
            int n = url.length();
            if(url.regionMatches(true, n - 4, ".zip", 0, 4))
                return true;
        }

        if(mimeType != null) {
            mimeType = mimeType.toLowerCase();

            if(mimeType.equals("application/zip") ||
               (mimeType.startsWith("application/") &&
                mimeType.endsWith("+zip")))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Like isXMLDocumentType, but case-insensitive, decided by a .xml URL suffix, and rejecting
     * image types, so image/svg+xml counts only through its URL.
     */
    public static boolean isXMLText(String mimeType, String url)
    {
        if(url != null) {
            int n = url.length();
            if(url.regionMatches(true, n - 4, ".xml", 0, 4))
                return true;
        }

        if(mimeType != null) {
            mimeType = mimeType.toLowerCase();

            if((mimeType.indexOf("/xml") > 0 || mimeType.indexOf("+xml") > 0) &&
               mimeType.indexOf("/xml-dtd") < 0 &&
               mimeType.indexOf("/xml-external-parsed-entity") < 0 &&
               !mimeType.startsWith("image/"))
            {
                return true;
            }
        }

        return false;
    }

    //---

    private HashMap<String, Info> mimeTypeToInfo = new HashMap<String, Info>();
    /**
     * Keys are lower case; one Info can sit under several extensions, and a later entry that
     * claims an extension takes it over.
     */
    private HashMap<String, Info> extensionToInfo = new HashMap<String, Info>();
    /**
     * Fallback icon for XML types that have none of their own; null if its image did not load.
     */
    private IconResource xmlIcon;
    /**
     * Set on the first configuration load so that later getMIMETypes calls do not add the same
     * entries again.
     */
    private boolean configurationsLoaded;

    //---

    private MIMETypes()
    {
        // Icons keyed by resolved URL and shared with loadFromFile, so lines naming the same icon,
        // including the XML one, reuse one IconResource.
        HashMap<URL, IconResource> urlToIcon = new HashMap<URL, IconResource>();

        URL url = resolveURL("xxe-config:common/mime_types/xml.png");
        if(url != null) {
            xmlIcon = new IconResource(url);
            // An icon whose image did not load is dropped and not cached.
            if(xmlIcon.image != null) {
                xmlIcon.setDescription(url.toExternalForm());
                urlToIcon.put(url, xmlIcon);
            } else
                xmlIcon = null;
        }

        loadFromFiles(urlToIcon);
    }

    /**
     * Reports the error and returns null when the URI is malformed.
     */
    private static URL resolveURL(String uri)
    {
        URL url = null;

        try {
            url = XMLCatalogs.resolveURI(uri, null);
        } catch(MalformedURLException e) {
            reportError("Cannot resolve '" + uri + "': " +
                        ThrowableUtil.reason(e));
        }

        return url;
    }

    private void loadFromFiles(Map<URL, IconResource> urlToIcon)
    {
        URL url = resolveURL("xxe-config:common/mime_types/mime_types.list");
        if(url != null) {
            try {
                loadFromFile(url, urlToIcon);
            } catch(IOException e) {
                reportError("Cannot load '" + url + "': " +
                            ThrowableUtil.reason(e));
            }
        }
    }

    /**
     * Each non-blank line not starting with # holds a type, an icon URI or -, and one or more
     * extensions. For example, zip!application/foo - foo gives a zip archive type application/foo,
     * no icon and extension foo. Bad lines are reported and skipped, and loading goes on.
     */
    private void loadFromFile(URL url, Map<URL, IconResource> urlToIcon)
        throws IOException
    {
        String contents = URLUtil.loadString(url, "UTF-8");
        String[] lines = StringUtil.split(contents, '\n');

        for(int i = 0; i < lines.length; ++i) {
            String line = lines[i].trim();
            if(line.length() == 0 || line.charAt(0) == '#')
                continue;

            String[] words = StringUtil.split(line);
            int n = words.length;
            if(n < 3) {
                reportError("'" + url + "', line " + (i + 1) + ": " +
                            "syntax error");
                continue;
            }

            String mimeType = words[0].toLowerCase();
            boolean isZipArchive = false;

            {
                final String prefix = "zip!";
                if(mimeType.startsWith(prefix)) {
                    mimeType = mimeType.substring(prefix.length());
                    isZipArchive = true;
                }
            }

            String icon = words[1];
            String[] extensions = ArrayUtil.subArray(words, 2);
            extensions = toLowerCase(extensions);

            IconResource iconImage = null;

            if(!"-".equals(icon)) {
                URL iconURL = null;
                try {
                    // Icon URIs resolve against the list file's URL; a malformed one falls through
                    // to the bad-icon report below.
                    iconURL = XMLCatalogs.resolveURI(icon, url);
                } catch(MalformedURLException e) {
                    ;
                }

                if(iconURL != null) {
                    iconImage = urlToIcon.get(iconURL);
                    if(iconImage == null) {
                        iconImage = new IconResource(iconURL);
                        if(iconImage.image != null) {
                            iconImage.setDescription(iconURL.toExternalForm());
                            urlToIcon.put(iconURL, iconImage);
                        } else
                            iconImage = null;
                    }
                }

                if(iconImage == null) {
                    reportError("'" + url + "', line " + (i + 1) + ": " +
                                "bad icon '" + icon + "'");
                }
            }

            // Covers both a - icon and an icon that failed to load.
            if(iconImage == null && isXMLDocumentType(mimeType, extensions))
                iconImage = xmlIcon;

            Info info = new Info(mimeType, isZipArchive, extensions,
                                 iconImage);
            mimeTypeToInfo.put(mimeType, info);
            for(String ext : extensions)
                extensionToInfo.put(ext, info);
        }
    }

    /**
     * Lower-cases the elements in place in the given array; null becomes the shared empty list.
     */
    private static String[] toLowerCase(String[] s)
    {
        if(s == null)
            s = StringUtil.EMPTY_LIST;

        for(int i = 0, n = s.length; i < n; ++i)
            s[i] = s[i].toLowerCase();

        return s;
    }

    private static void reportError(String message)
    {
        System.err.println("*** MIME types error: " + message);
    }

    /**
     * Runs at most once per instance. Configurations without a MIME type are skipped, as are those
     * left with neither icon nor extension, and none is marked as a zip archive.
     */
    private synchronized void loadFromConfigurations(App app)
    {
        if(!configurationsLoaded) {
            configurationsLoaded = true;

            for(Configuration cfg : app.getConfigurations()) {
                String mimeType = cfg.getMIMEType();
                if(mimeType == null)
                    continue;

                mimeType = mimeType.toLowerCase();
                String[] extensions = toLowerCase(cfg.getExtensions());

                Icon iconImage = cfg.getIcon();
                if(iconImage == null && isXMLDocumentType(mimeType, extensions))
                    iconImage = xmlIcon;

                if(iconImage == null && extensions.length == 0)
                    continue;

                Info info = new Info(mimeType, false, extensions, iconImage);
                mimeTypeToInfo.put(mimeType, info);
                for(String ext : extensions)
                    extensionToInfo.put(ext, info);
            }
        }
    }

    //----------------------------------------------------------------------
    // MIME type and icon
    //----------------------------------------------------------------------

    public Icon getIcon(String mimeType, String name)
    {
        Info info = get(mimeType, name);
        return info == null ? null : info.icon;
    }

    /**
     * The MIME type lookup wins. Otherwise the text after the last dot of name is the key, or the
     * whole name when it has no dot, so Notes.XML gives xml and README gives readme.
     */
    public synchronized Info get(String mimeType, String name)
    {
        Info info = null;

        if(mimeType != null)
            info = mimeTypeToInfo.get(toMIMEType(mimeType));

        if(info == null && name != null) {
            // Take the file extension.
            int i = name.lastIndexOf('.');
            if(i >= 0)
                name = name.substring(i + 1);

            name = name.toLowerCase();
            info = extensionToInfo.get(name);
        }

        return info;
    }

    /**
     * Returns the specified content type in lower case, stripped of its
     * charset parameter, if any.
     */
    public static String toMIMEType(String mimeType)
    {
        mimeType = mimeType.toLowerCase();

        // Cuts at the last ; before charset=, so text/xml; charset=utf-8 gives text/xml; with no
        // earlier ; the type is only lower-cased.
        int charsetIndex = mimeType.indexOf("charset=");
        if(charsetIndex >= 0) {
            int i = mimeType.lastIndexOf(';', charsetIndex);
            if(i >= 0)
                mimeType = mimeType.substring(0, i).trim();
        }

        return mimeType;
    }

    //----------------------------------------------------------------------
    // Extension -> MIME type
    //----------------------------------------------------------------------

    public String getMIMETypeForExtension(String path)
    {
        // Uses only the extension lookup, keyed on the text after the path's last dot.
        Info info = get(null, path);
        return info == null ? null : info.mimeType;
    }

    //----------------------------------------------------------------------
    // Miscellaneous
    //----------------------------------------------------------------------

    public synchronized Info[] getAll()
    {
        // Builds a new array on each call, sorted by MIME type through Info.compareTo.
        int n = mimeTypeToInfo.size();
        Info[] a = new Info[n];
        mimeTypeToInfo.values().toArray(a);
        if(n > 1)
            Arrays.sort(a);

        return a;
    }

    /**
     * Puts one Info per line, in MIME type order.
     */
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        Info[] a = getAll();
        for(int i = 0; i < a.length; ++i) {
            if(i > 0)
                buffer.append('\n');
            buffer.append(a[i]);
        }

        return buffer.toString();
    }

    // Singleton

    private static MIMETypes[] mimeTypes = new MIMETypes[1];

    /**
     * The one-element array is both holder and lock. The first call creates the instance, and each
     * call with an app asks it to load configurations, which happens only once.
     */
    public static MIMETypes getMIMETypes(App app)
    {
        synchronized(mimeTypes) {
            if(mimeTypes[0] == null)
                mimeTypes[0] = new MIMETypes();

            if(app != null)
                mimeTypes[0].loadFromConfigurations(app);

            return mimeTypes[0];
        }
    }
}
