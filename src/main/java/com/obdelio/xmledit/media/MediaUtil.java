/*
 * Static helpers for the media package. They guess a MIME type from a file extension, test a type
 * against a fixed set of supported prefixes, read media attributes from an element, turn an href
 * into a Location, and convert CSS-like lengths to pixels. The extension table is built once from
 * MIME_TYPES in the static initializer, and lookups are case-insensitive. toLocation tries the XML
 * catalog before resolving against a base URL. parseSize yields 0 for anything it cannot read, and
 * em or ex lengths need the style's font and the document view's metrics.
 */
package com.obdelio.xmledit.media;

import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.styledgadget.FontSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Font;
import java.awt.FontMetrics;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * @exclude
 */
public final class MediaUtil
{
    private MediaUtil()
    {}

    //--------------------------------------------------------------------------
    // MIME-type & filename extension
    //--------------------------------------------------------------------------

    /**
     * Returns the MIME type of a URL object.
     *
     * @param url URL object from which a filename extension is inferred.
     *
     * @return May be <code>null</code>.
     */
    public static String whichType(URL url)
    {
        // Only the last path segment is used; a URL without a base name gives null.
        String baseName = URLUtil.getRawBaseName(url);

        if (baseName == null)
            return null;

        return whichType(baseName);
    }

    /**
     * Returns the MIME type given a relative path.
     *
     * @param relativePath relative path from which a filename extension is 
     * inferred.
     *
     * @return May be <code>null</code>.
     */
    public static String whichType(String relativePath)
    {
        String type = null;

        // Lookup lowercases the extension, so clip.MP3 gives audio/mpeg; a missing or unknown
        // extension gives null.
        String extension = URIComponent.getExtension(relativePath);

        if (extension != null)
            type = EXT_TO_TYPE.get(extension.toLowerCase()); // May be null.

        return type;
    }

    public static boolean isSupportedType(String type)
    {
        if (type == null)
            return false;

        // These are prefix tests, so types with parameters still match, while types that are in
        // the table but absent here, such as audio/ogg or video/webm, return false.
        return (type.startsWith("audio/x-aiff") ||
                type.startsWith("video/x-javafx") ||
                type.startsWith("video/x-flv") ||

                type.startsWith("application/vnd.apple.mpegurl") || // M3U8
                type.startsWith("audio/mpegurl") || // M3U8

                type.startsWith("audio/mpeg") ||
                type.startsWith("video/mp4") ||

                type.startsWith("audio/x-m4a") || // Non standard
                type.startsWith("video/x-m4v") || // Non standard

                type.startsWith("audio/x-wav") || // Non standard
                type.startsWith("audio/wav"));
    }

    /**
     * Each row is a type followed by its extensions; an extension listed in two rows would map to
     * the later one.
     */
    private static final String[][] MIME_TYPES = {
        {"audio/aac", "aac"},
        {"audio/basic", "au", "snd"},
        {"audio/mpeg", "mp3"},
        {"audio/mpegurl", "m3u8"}, // M3U8: Apple HLS
        {"audio/ogg", "ogg", "oga"},
        {"audio/x-aiff", "aiff", "aif"},
        {"audio/x-flac", "flac"},
        {"audio/x-m4a", "m4a"}, // Non standard
        {"audio/x-matroska", "mka"},
        {"audio/x-ms-wma", "wma"},
        {"audio/x-wav", "wav"}, // Non standard
        {"video/3gpp", "3gp"},
        {"video/dvd", "vob"},
        {"video/mp4", "mp4"},
        {"video/mpeg", "mpg", "mpeg"},
        {"video/ogg", "ogv"},
        {"video/quicktime", "mov", "qt"},
        {"video/webm", "webm"},
        {"video/x-flv", "flv"},
        {"video/x-javafx", "fxm"},
        {"video/x-m4v", "m4v"}, // Non standard
        {"video/x-matroska", "mkv"},
        {"video/x-ms-wmv", "wmv"},
        {"video/x-msvideo", "avi"}
    };

    private static final HashMap<String, String> EXT_TO_TYPE = 
        new HashMap<String, String>();

    static {
        for (String[] table : MIME_TYPES) {
            String type = table[0];
            int ni = table.length;
	    
            for (int i = 1; i < ni; ++i)
                EXT_TO_TYPE.put(table[i], type);
        }
    }

    //--------------------------------------------------------------------------
    // Element attributes
    //--------------------------------------------------------------------------

    public static String getNonEmptyTokenAttribute(Element element, Name name)
    {
        // Empty and "???" values count as absent, so both yield null.
        String value = element.getTokenAttribute(name, null);

        if (value != null) {
            if (value.length() == 0 ||
                "???".equals(value))
                value = null;
        }

        return value;
    }

    public static Location getLocationAttribute(Element element, Name name)
    {
        // Relative values resolve against the element's base URL; a missing attribute gives null.
        String value = element.getAttribute(name);

        if (value == null)
            return null;

        return toLocation(value, element.getBaseURL());
    }

    public static Location toLocation(String href, URL baseURL)
    {
        URL url = null;
        String location = null;
        boolean fromCatalog = false;

        if (href != null) {
            href = href.trim();

            // Blank or "???" hrefs yield null.
            if (href.length() > 0 &&
                !"???".equals(href)) {

                // As first try, we resolve the filename through the XML
                // catalog.

                try {
                    // The catalog is queried with the href as written and no base; a hit sets
                    // fromCatalog.
                    url = XMLCatalogs.resolveURI(
                        href, /* base= */ null);
                    location = href;
                    fromCatalog = (url != null);
                } catch (MalformedURLException e) {
                    // Ignored.
                }

                // As second try, we resolve it against the base URL.

                if (url == null) {
                    try {
                        // Fallback that resolves against baseURL; if this fails too, the method
                        // returns null. In both cases location keeps the trimmed href, not the
                        // resolved URL.
                        url = URLUtil.createURL(baseURL, href);
                        location = href;
                    } catch (MalformedURLException e) {
                        // Ignored.
                    }
                }
            }
        }

        return (url == null ? 
                null :
                new Location(url, location, fromCatalog));
    }

    //--------------------------------------------------------------------------
    // Size parser
    //--------------------------------------------------------------------------

    /**
     * Parses a length value in pixel units.
     *
     * @return 0 in case of error.
     */
    public static int parseSize(String rawValue, StyledViewFactory styledViewFactory,
                                Style style)
    {
        // A two-letter unit suffix is recognised and stripped, and a bare number counts as pixels;
        // "2.5cm" becomes 2.5 / 2.54 * 96 = 94.49, rounded to 94.
        int px = 0;

        if (rawValue != null) {
            StyleValue.Type type = StyleValue.Type.UNSPECIFIED;
            int n = 2;

            if (rawValue.endsWith("px"))
                type = StyleValue.Type.LENGTH_PX;
            else
            if (rawValue.endsWith("in"))
                type = StyleValue.Type.LENGTH_IN;
            else
            if (rawValue.endsWith("cm"))
                type = StyleValue.Type.LENGTH_CM;
            else
            if (rawValue.endsWith("mm"))
                type = StyleValue.Type.LENGTH_MM;
            else
            if (rawValue.endsWith("pt"))
                type = StyleValue.Type.LENGTH_PT;
            else
            if (rawValue.endsWith("pc"))
                type = StyleValue.Type.LENGTH_PC;
            else
            if (rawValue.endsWith("em"))
                type = StyleValue.Type.LENGTH_EM;
            else
            if (rawValue.endsWith("ex"))
                type = StyleValue.Type.LENGTH_EX;
            else {
                type = StyleValue.Type.LENGTH_PX;
                n = 0;
            }

            if (n > 0)
                rawValue = rawValue.substring(0, rawValue.length() - n);

            try {
                // Text that is not a number after stripping, such as "auto" or "100%", gives 0,
                // and so does a negative result.
                double value = Double.parseDouble(rawValue);
                px = lengthToPixels(type, value, styledViewFactory, style);

                if (px < 0)
                    px = 0;
            } catch (NumberFormatException e) {
                px = 0;
            }
        }

        return px;
    }

    private static int lengthToPixels(StyleValue.Type type, double value, 
                                      StyledViewFactory styledViewFactory,
                                      Style style)
    {
        // Uses 96 pixels per inch, so 12pt gives 12 / 72 * 96 = 16 and 1pc gives 16.
        double px;

        switch (type) {
        case LENGTH_PX: // px
            px = value;
            break;

        case LENGTH_IN: // in
            px = value * 96.0;
            break;

        case LENGTH_CM: // cm
            px = value / 2.54 * 96.0;
            break;

        case LENGTH_MM: // mm
            px = value / 25.4 * 96.0;
            break;

        case LENGTH_PT: // pt
            px = value / 72.0 * 96.0;
            break;

        case LENGTH_PC: // pc
            px = value / 6.0 * 96.0;
            break;

        case LENGTH_EM: // em
            {
                FontMetrics metrics = getFontMetrics(styledViewFactory, style);
                // One em is the ascent plus the descent of the style font, not its nominal size.
                px = value * (metrics.getAscent() + metrics.getDescent());
            }
            break;

        case LENGTH_EX: // ex
            {
                FontMetrics metrics = getFontMetrics(styledViewFactory, style);
                // One ex is half the ascent.
                px = value * metrics.getAscent() / 2.0;
            }
            break;

        default:
            px = value;
            break;
        }

        // Math.rint rounds halves to even, so 2.5 gives 2 and 3.5 gives 4.
        return (int) Math.rint(px);
    }

    private static FontMetrics getFontMetrics(StyledViewFactory styledViewFactory,
                                              Style style)
    {                                  
        FontSpec fs = style.fontSpec;
        // The style size is treated as points and scaled by 96/72, so 12 gives a 16-pixel font.
        Font font = fs.font.deriveFont(fs.size * 96 / 72f);
        // Requires a style with a font spec and a factory that has a document view.
        return styledViewFactory.getDocumentView().getFontMetrics(font);
    }
}
