package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.HashMap;

/**
 * Static helpers for building styled views: mapping style value lists onto StyleSpec fields by
 * reflection, listing font families, picking quotation marks from an element's language,
 * converting lengths to pixels, turning hyphenated names into Java names and caching loaded
 * images. The font list and the images are kept in static fields after their first load.
 */
public class StyledViewFactoryUtil
{
    // StyleSpec
    //

    public static Field[] STYLE_SPEC_FIELDS;
    /**
     * Number of entries in STYLE_SPEC_FIELDS, computed once in the static block below.
     */
    public static int STYLE_SPEC_FIELD_COUNT;

    static {
	// The StyleSpec class is loaded by name on first need and kept in a static field that
	// valueListToStyleSpec also reads.
	Class styleSpecClass = StyledViewFactoryUtil.styleSpecClass;
	if (styleSpecClass == null) {
	    styleSpecClass = classForName("com.obdelio.xmledit.stylesheet.StyleSpec");
	    StyledViewFactoryUtil.styleSpecClass = styleSpecClass;
	}

	// getFields returns public fields only, and static ones are dropped below, so the array holds
	// just the public instance fields of StyleSpec.
	Field[] all = styleSpecClass.getFields();

	Field[] fields = new Field[all.length];
	int count = 0;

	for (int i = 0; i < all.length; ++i) {
	    Field f = all[i];
	    if (!Modifier.isStatic(f.getModifiers())) {
		fields[count++] = f;
	    }
	}

	STYLE_SPEC_FIELDS = new Field[count];
	System.arraycopy(fields, 0, STYLE_SPEC_FIELDS, 0, count);
	STYLE_SPEC_FIELD_COUNT = count;
    }

    /**
     * Fills a new StyleSpec from key/value pairs starting at start. It returns null if any key is
     * not a string, or if no pair named a settable field.
     */
    public static final StyleSpec valueListToStyleSpec(
	StyleValue[] a, int start) {
	StyleSpec spec = new StyleSpec();
	int count = 0;

	// From start, a holds key/value pairs. end drops a trailing unpaired item, so with 5 items and
	// start 0, pairs (0,1) and (2,3) are read and a[4] is ignored.
	for (int i = start, end = start + 2*((a.length - start)/2); i < end; i += 2) {
	    StyleValue k = a[i];
	    // Keys must be strings.
	    if (k.type != 2) {
		return null;
	    }

	    try {
		Class styleSpecClass = StyledViewFactoryUtil.styleSpecClass;
		if (styleSpecClass == null) {
		    styleSpecClass =
			classForName("com.obdelio.xmledit.stylesheet.StyleSpec");
		    StyledViewFactoryUtil.styleSpecClass = styleSpecClass;
		}

		// A key such as "font-size" is looked up as the field fontSize. A key that names no field
		// throws, and that pair is skipped without stopping the rest.
		Field f = styleSpecClass.getField(toJavaName(k.string, false));
		if (!Modifier.isStatic(f.getModifiers())) {
		    f.set(spec, a[i + 1]);
		    ++count;
		}
	    } catch (Exception e) {
		// Ignore.
	    }
	}

	return (count == 0)? null : spec;
    }

    private static Class styleSpecClass;

    //--- Font

    private static final String[] FONT_FAMILIES = { 
	"Serif", "SansSerif", "Monospaced" 
    };
    private static String[] fontFamilies = null;

    /**
     * Any exception while querying the graphics environment falls back to the three logical family
     * names. Either result is cached for later calls.
     */
    public static final String[] getFontFamilies() {
	if (fontFamilies == null) {
	    try {
		GraphicsEnvironment env = 
		    GraphicsEnvironment.getLocalGraphicsEnvironment();
		fontFamilies = env.getAvailableFontFamilyNames();
	    } catch (Exception e) {
		fontFamilies = FONT_FAMILIES;
	    }
	}

	return fontFamilies;
    }

    //--- Quotation marks

    // Triplets: language prefix, open quote, close quote.
    private static final String[] knownQuotes = {
	"fr", "\u00AB", "\u00BB",
	"de", ",,", "``",
	"en", "``", "''",
    };
    
    /**
     * Prefers xml:lang over lang. Matching is by prefix in table order, so "en-US" gets the
     * English marks; for example, lang "de" with end true returns "``". A language not in the
     * table, or no language at all, gives a straight double quote.
     */
    public static final String nativeQuote(Element elem, boolean end) {
	String lang = DocumentTypeUtil.lookupElementAttribute(
	    elem, Name.XML_LANG, null);

	if (lang == null) {
	    lang = DocumentTypeUtil.lookupElementAttribute(
		elem, LANG, null);
	}

	String quote = null;
	if (lang != null) {
	    int i = 0;

	    while (i < knownQuotes.length) {
		if (lang.startsWith(knownQuotes[i])) {
		    if (end) {
			quote = knownQuotes[i + 2];
		    } else {
			quote = knownQuotes[i + 1];
		    }

		    break;
		}

		i += 3;
	    }

	    if (i == knownQuotes.length) {
		// Fall back to the neutral/straight quotation marks.
		quote = "\"";
	    }
	} else {
	    // Fall back to the neutral/straight quotation marks.
	    quote = "\"";
	}

	return quote;
    }

    private static final Name LANG = Name.get("lang");

    //--- Convert property length to pixel length

    public static final int lengthToPixels(
	int unit, double len, FontMetrics fm, double resolution) {
	// Example at resolution 96: 12 pt is 12/72*96 = 16 pixels, and 1 cm is about 37.8, rounded to
	// 38. Units not listed keep len as the pixel count.
	double pixels;

	switch (unit) {
	default:
	    pixels = len;
	    break;
	case 11: // em
	    pixels = len * fm.getHeight();
	    break;
	case 12: // ex
	    // The x-height is approximated as half the font ascent.
	    pixels = len * (fm.getAscent() / 2.0);
	    break;
	case 9: // pt
	    pixels = len / 72.0 * resolution;
	    break;
	case 10: // pc
	    pixels = len / 6.0 * resolution;
	    break;

	case 6: // in
	    pixels = len * resolution;
	    break;
	case 7: // cm
	    pixels = len / 2.54 * resolution;
	    break;
	case 8: // mm
	    pixels = len / 25.4 * resolution;
	    break;
	}

	// Math.rint rounds halves to the even integer, so 2.5 becomes 2.
	return (int)Math.rint(pixels);
    }

    //--- Miscellaneous

    public static final String toJavaName(
	String s, boolean capitalize) {
	// Drops each hyphen and upper-cases the next character, so "border-top-width" becomes
	// "borderTopWidth", or "BorderTopWidth" with capitalize. Repeated hyphens act as one, and a
	// trailing hyphen is dropped.
	StringBuffer buf = new StringBuffer();

	boolean ucase = capitalize;
	for (int i = 0, end = s.length(); i < end; ++i) {
	    char c = s.charAt(i);
	    if (c == '-') {
		ucase = true;
	    } else {
		if (ucase) {
		    buf.append(Character.toUpperCase(c));
		    ucase = false;
		} else {
		    buf.append(c);
		}
	    }
	}

	return buf.toString();
    }

    public static final Image fetchImage(URL url) {
	Image image = (Image)imageCache.get(url);

	if (image == null) {
	    try {
		image = ImageToolkits.createImage(url);
	    } catch (Exception e) {
		image = null;
	    }

	    // Failed loads are not cached, so a later call with the same URL tries again.
	    if (image != null) {
		imageCache.put(url, image);
	    }
	}

	return image;
    }

    private static HashMap imageCache = new HashMap();

    // Java

    static Class classForName(String className) {
	// Turns the checked ClassNotFoundException into an error so that static initialisation can
	// call this.
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
