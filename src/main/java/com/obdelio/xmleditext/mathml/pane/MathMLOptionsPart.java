/*
 * Turns the stored MathML font preferences into real fonts and links them to the MathML font
 * families used for styling. getFontList and setFontList convert between the preference string
 * "mathml.fonts" and a key/spec array that follows FONT_LIST. loadFont turns a spec into a Font:
 * it tries logical font names, then installed font names, then a catalog-resolved URI read as
 * TrueType, and caches each success. applyPreferences loads every role's font, registers FontSpec
 * aliases from FONT_FAMILY and FONT_STYLE, and then has the MathML image toolkit reapply its style
 * defaults.
 */
package com.obdelio.xmleditext.mathml.pane;

import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.styledgadget.FontSpec;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditext.mathml.imgtk.MathMLImageToolkit;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/*
 * This app part is not a JComponent.
 */
public class MathMLOptionsPart implements AppPart
{
    private App app;
    private String id;

    public void initApp(App app, String id)
    {
        this.app = app;
        this.id = id;
    }

    public App getApp()
    {
        return app;
    }

    public String getId()
    {
        return id;
    }

    /**
     * Load the fonts mentioned at preferences key mathml.fonts and
     * assign them to (family, style) pairs. Use FontSpec aliases for
     * this.
     */
    public void applyPreferences() 
    {
        // Requires initApp to have run first, since app is only set there.
        Preferences prefs = app.getPreferences();

        String[] a = getFontList(prefs);

        // Pair i gives role j = i/2. The family/style pair (FONT_FAMILY[j], FONT_STYLE[j]) is
        // aliased to the loaded font's own name with Font.PLAIN, so weight and slant come from the
        // chosen face itself. For example, role "bold" maps ("MathML normal", BOLD) to the face
        // loaded for "Serif.bold".
        for (int i = 0; i < a.length; i += 2) {
            Font font = loadFont(a[i + 1]);
            if (font == null) {
                // Very unlikely. Use a standard (= always
                // present) font.
                font = STANDARD_FONTS[0];
            }

            int j = i / 2;
            FontSpec.alias(FONT_FAMILY[j], FONT_STYLE[j], font.getFontName(), Font.PLAIN);
        }

        // Close the loop: the MathML image toolkit restyles with the new
        // fonts.

        ImageToolkit[] a2 = ImageToolkits.getAll();
        // Only the first MathMLImageToolkit found is restyled; the loop stops after it, even when
        // it has no style view factory.
        if (a2 != null) {
            for (int i = 0; i < a2.length; ++i) {
                if (!(a2[i] instanceof MathMLImageToolkit)) {
                    continue;
                }

                StyledViewFactory factory =
                    ((MathMLImageToolkit) a2[i]).getStyledViewFactory();
                if (factory != null) {
                    factory.applyStyleDefaults();
                }
                break;
            }
        }
    }

    public void flushPreferences()
    {
    }

    // --------------------------------------------------------------------

    static final String[] FONT_LIST = {
        "normal",             "Serif.plain",
        "bold",               "Serif.bold",
        "italic",             "Serif.italic",
        "bold-italic",        "Serif.bolditalic",
        "sans-serif",         "SansSerif.plain",
        "bold-sans-serif",    "SansSerif.bold",
        "sans-serif-italic",  "SansSerif.italic",
        "sans-serif-bold-italic", "SansSerif.bolditalic",
        "monospace",          "Monospaced.plain",
        "fraktur",            "Serif.plain",
        "bold-fraktur",       "Serif.bold",
        "script",             "SansSerif.plain",
        "bold-script",        "SansSerif.bold",
        "double-struck",      "Serif.plain"
    };

    /**
     * Indexed by row j, parallel to the pairs of FONT_LIST; together with FONT_STYLE it gives the
     * (family, style) pair that each row's font is aliased to.
     */
    static final String[] FONT_FAMILY = {
        "MathML normal",
        "MathML normal",
        "MathML normal",
        "MathML normal",
        "MathML sans-serif",
        "MathML sans-serif",
        "MathML sans-serif",
        "MathML sans-serif",
        "MathML monospace",
        "MathML fraktur",
        "MathML fraktur",
        "MathML script",
        "MathML script",
        "MathML double-struck"
    };

    // PLAIN, BOLD, ITALIC.
    private static final int[] FONT_STYLE = {
        java.awt.Font.PLAIN, 
        java.awt.Font.BOLD,
        java.awt.Font.ITALIC,
        java.awt.Font.BOLD|java.awt.Font.ITALIC,
        java.awt.Font.PLAIN, 
        java.awt.Font.BOLD,
        java.awt.Font.ITALIC,
        java.awt.Font.BOLD|java.awt.Font.ITALIC,
        java.awt.Font.PLAIN, 
        java.awt.Font.PLAIN, 
        java.awt.Font.BOLD,
        java.awt.Font.PLAIN, 
        java.awt.Font.BOLD,
        java.awt.Font.PLAIN
    };

    // Logical fonts, registered under the names of STANDARD_FONT_NAMES.
    private static final Font[] STANDARD_FONTS = {
        new Font("Serif", java.awt.Font.PLAIN, 1),
        new Font("Serif", java.awt.Font.BOLD, 1),
        new Font("Serif", java.awt.Font.ITALIC, 1),
        new Font("Serif", java.awt.Font.BOLD|java.awt.Font.ITALIC, 1),
        new Font("SansSerif", java.awt.Font.PLAIN, 1),
        new Font("SansSerif", java.awt.Font.BOLD, 1),
        new Font("SansSerif", java.awt.Font.ITALIC, 1),
        new Font("SansSerif", java.awt.Font.BOLD|java.awt.Font.ITALIC, 1),
        new Font("Monospaced", java.awt.Font.PLAIN, 1),
        new Font("Monospaced", java.awt.Font.BOLD, 1),
        new Font("Monospaced", java.awt.Font.ITALIC, 1),
        new Font("Monospaced", java.awt.Font.BOLD|java.awt.Font.ITALIC, 1)
    };

    /**
     * Parallel to STANDARD_FONTS. These names are the default specs in FONT_LIST, and loadFont
     * maps them to the logical fonts without a file lookup.
     */
    private static final String[] STANDARD_FONT_NAMES = {
        "Serif.plain",
        "Serif.bold",
        "Serif.italic",
        "Serif.bolditalic",
        "SansSerif.plain",
        "SansSerif.bold",
        "SansSerif.italic",
        "SansSerif.bolditalic",
        "Monospaced.plain",
        "Monospaced.bold",
        "Monospaced.italic",
        "Monospaced.bolditalic",
    };

    ///////////////////////////////////////////////////////////////////////

    /**
     * Retrieve preference "mathml.fonts" and use it to override
     * the default values of FONT_LIST.
     */
    static String[] getFontList(Preferences prefs)
    {
	// With no preference stored, the shared FONT_LIST array itself is returned, so callers must
	// not modify the result.
	String preference = prefs.getString("mathml.fonts", null);
	if (preference == null) {
	    return FONT_LIST;
        }

	// The preference is a flat ";" list of key;spec pairs. Rounding down to an even count drops a
	// trailing unpaired token, so 5 tokens give n = 4 and two pairs are used.
	String[] a = StringUtil.split(preference, ';');
        int n = 2 * (a.length/2);
        if (n == 0) {
	    return FONT_LIST;
        }

        // Entries in FONT_LIST appearing in the user-specified
        // preference are set to the corresponding values over there. 
        // Other entries keep their default values.

	String[] fonts = FONT_LIST.clone();

	// The first matching key in the preference wins. Keys that are not in FONT_LIST are ignored,
	// and the result always has FONT_LIST's layout and length.
	for (int i = 0; i < FONT_LIST.length; i += 2) {
	    String key = FONT_LIST[i];
	    String font = null;
	    for (int j = 0; j < n; j += 2) {
		if (a[j].equals(key)) {
		    font = a[j + 1];
		    break;
		}
            }

	    if (font != null) {
		fonts[i + 1] = font;
            }
        }

	return fonts;
    }

    /**
     * Keeps only entries whose key is at the same position as in FONT_LIST and whose spec differs
     * from the default, joined as "key;spec;key;spec". A list equal to the defaults therefore
     * stores no pairs, and getFontList will then return the defaults.
     */
    static void setFontList(Preferences prefs, String[] fontList)
    {
        StringBuilder buf = new StringBuilder();

	for (int i = 0; i < fontList.length; i += 2) {
	    if (!fontList[i].equals(FONT_LIST[i])) {
		continue;
            }

            String s = fontList[i + 1];
	    if (s.equals(FONT_LIST[i + 1])) {
		continue;
            }

            if (buf.length() > 0) {
                buf.append(';');
            }

            buf.append(fontList[i]);
            buf.append(';');
            buf.append(s);
        }

        prefs.putString("mathml.fonts", buf.toString());
    }

    ///////////////////////////////////////////////////////////////////////

    private HashMap<String, Font> specToFont;
    /**
     * Set when the cache is created and cleared at the first cache miss, so the installed fonts
     * are added to the cache at most once per instance.
     */
    private boolean registerAllFonts;

    /**
     * Return null if font cannot be loaded.
     */
    Font loadFont(String spec)
    {
	// The cache is created lazily and first seeded with the logical fonts under their
	// STANDARD_FONT_NAMES, so the default specs resolve without any lookup.
	if (specToFont == null) {
	    specToFont = new HashMap<String, Font>();
	    for (int i = 0; i < STANDARD_FONTS.length; ++i) {
		specToFont.put(STANDARD_FONT_NAMES[i], STANDARD_FONTS[i]);
            }
            registerAllFonts = true;
	}

	Font font = specToFont.get(spec);
	if (font == null) {
	    if (registerAllFonts) {
                registerAllFonts = false;

                Font[] fa = getAllFonts();
                for (int i = 0; i < fa.length; ++i) {
                    Font f = fa[i];
                    specToFont.put(f.getFontName(), f);
                }

                font = specToFont.get(spec);
            }
            
            // The last resort treats the spec as a URI, for example the "mathml-config:fonts/" or
            // file URLs written by MathMLOptions, resolved through the XML catalogs. Any failure
            // to resolve, open or parse leaves font null.
            if (font == null) {
                URL url = null;
                try {
                    url = XMLCatalogs.resolveURI(spec, null);
                } catch (MalformedURLException e) {
                    // ignored
                }

                try {
                    font = loadFont(url);
                } catch (Exception e) {
                    // ignored
                }
            }

	    // Only successes are cached, so a spec that failed is looked up again on every call.
	    if (font != null) {
		specToFont.put(spec, font);
            }
	}

	return font;
    }

    private static Font[] allFonts;
    
    static Font[] getAllFonts()
    {
        // Computed once per JVM and shared by all instances. It is sorted by font name for the
        // chooser list. If the graphics environment throws, the unsorted logical fonts are used
        // instead.
        if (allFonts == null) {
            try {
                GraphicsEnvironment ge =
                    GraphicsEnvironment.getLocalGraphicsEnvironment();
                allFonts = ge.getAllFonts();

                Arrays.sort(allFonts, new Comparator<Font>() {
                        public int compare(Font f1, Font f2)
                        {
                            return f1.getFontName().compareTo(f2.getFontName());
                        }
                    });
            } catch (Exception e) {
                allFonts = STANDARD_FONTS;
            }
        }

        return allFonts;
    }

    /**
     * Reads the stream as TrueType and registers the result with the local graphics environment.
     * The stream is closed in the finally block whether or not parsing succeeds.
     */
    private static final Font loadFont(URL url)
        throws FontFormatException, IOException
    {
        Font[] fa = null;
        InputStream in = url.openStream();

        try {
            Font font = Font.createFont(Font.TRUETYPE_FONT, in);
            // Registered, so that it can be found by its name.
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
            return font;
        } finally {
            in.close();
        }
    }

    ///////////////////////////////////////////////////////////////////////

    public void namespacePrefixesChanged()
    {
    }

    public void saveStateChanged()
    {
    }

    public void validityStateChanged()
    {
    }

    public void undoStateChanged()
    {
    }

    public void editingContextChanged()
    {
    }

    public boolean isEditingContextSensitive()
    {
        return false;
    }

    public void activeEditorChanged()
    {
    }

    public void destroyApp()
    {
    }
}
