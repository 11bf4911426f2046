/*
 * Supports styled views with style-sheet helpers: it turns (property, value) lists into StyleSpec
 * objects by reflection, converts hyphenated CSS names to Java field names, picks quote marks from
 * an element's language attribute, converts lengths to pixels, caches fetched images, and formats
 * list numbers as letters or Roman numerals. The StyleSpec field list is built once, when the
 * class loads. The image cache is the only state that changes after that; it lives for the whole
 * program. Each method is static and stands alone, and none depends on another being called first.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.FontMetrics;
import java.awt.Image;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.HashMap;

public final class StyledViewFactoryUtil
{
    public static Field STYLE_SPEC_FIELDS[];
    public static int STYLE_SPEC_FIELD_COUNT;
 
    static {
	// Collect the non-static public fields of StyleSpec.
	Field[] fields = StyleSpec.class.getFields();
	// Sized for the worst case, where every field is an instance field; the array is trimmed to
	// the real count just below.
	Field[] tmp = new Field[fields.length];

	int count = 0;
	for (Field f: fields) {
	    // Only instance fields are kept, because these are the ones that can be set on a
	    // particular StyleSpec object.
	    if (!Modifier.isStatic(f.getModifiers())) {
		tmp[count++] = f;
	    }
	}

	STYLE_SPEC_FIELDS = new Field[count];
	System.arraycopy(tmp, 0, STYLE_SPEC_FIELDS, 0, count);
	STYLE_SPEC_FIELD_COUNT = count;
    }

    // ---------------------------------------------------------------------
    // Style specs
    // ---------------------------------------------------------------------

    // values contains (property identifier, value) pairs starting at
    // index start.
	
    public static final StyleSpec valueListToStyleSpec(StyleValue[] values,
	int start)
    {
	// Each applied property adds to count, so the result tells whether anything was actually set.
	StyleSpec style = new StyleSpec();
	int count = 0;

	// Rounds the count of values from start down to an even number so values[i + 1] stays in
	// bounds; a trailing unpaired value is ignored.
	int vcount = start + 2*((values.length - start)/2);

	for (int i = start; i < vcount; i += 2) {
	    StyleValue v1 = values[i];

	    // A value where a property name should be makes the whole list invalid: the method returns
	    // null at once and drops any properties already applied.
	    if (v1.type != StyleValue.Type.IDENTIFIER) {
		// Not a property identifier.
		return null;
	    }

	    StyleValue v2 = values[i + 1];
	    String id = v1.string;

	    // Special case.
	    if ("border-width".equals(id)) {
		// Both shorthands map one value onto four StyleSpec fields. They count as four properties,
		// so a list holding only "border-width" still yields a spec.
		style.borderLeftWidth = style.borderBottomWidth = style.
		    borderRightWidth = style.borderTopWidth = v2;

		count += 4;
	    } else if ("border-style".equals(id)) {
		style.borderLeftStyle = style.borderBottomStyle = style.
		    borderRightStyle = style.borderTopStyle = v2;

		count += 4;
	    } else {
		try {
		    // For example "font-size" becomes "fontSize". A name that matches no public field
		    // makes getField throw, and f.set throws if the value does not fit the field; the
		    // empty catch skips either property without failing the whole list.
		    Field f = StyleSpec.class.getField(toJavaName(id, false));

		    if (!Modifier.isStatic(f.getModifiers())) {
			f.set(style, v2);
			++count;
		    }
		} catch (Exception e) {
		}
	    }
	}

	// Trace: values [IDENTIFIER "border-style", v, IDENTIFIER "no-such-prop", w] with start 0 sets
	// four border fields and skips the unknown name, so count is 4 and the spec is returned. An
	// empty range, or a list whose names all fail, gives null.
	return (count == 0) ? null : style;
    }

    // Converts a hyphenated CSS name into a camel-case Java name.

    public static final String toJavaName(String id, boolean capitalize)
    {
	StringBuilder buffer = new StringBuilder();

	// With capitalize set, the first letter is also upper-cased, so "border-top" gives "BorderTop"
	// instead of "borderTop".
	boolean startOfWord = capitalize;

	int len = id.length();

	for (int i = 0; i < len; ++i) {
	    char c = id.charAt(i);

	    // Hyphens are dropped and only mark the next letter for upper case. Repeated hyphens
	    // therefore act as one, and a trailing hyphen adds nothing.
	    if (c == '-') {
		startOfWord = true;
	    } else if (startOfWord) {
		buffer.append(Character.toUpperCase(c));
		startOfWord = false;
	    } else {
		buffer.append(c);
	    }
	}

	return buffer.toString();
    }

    // ---------------------------------------------------------------------
    // Quotes
    // ---------------------------------------------------------------------

    // Language prefix, then open, close, nested open, nested close quotes.
    private static final String knownQuotes[] = {
	// UnknownLanguage
	"??", "\"", "\"", "'", "'",
	"de-ch", "\u00AB", "\u00BB", "\u2039", "\u203A",
	"fr-ch", "\u00AB", "\u00BB", "\u2039", "\u203A",
	"it-ch", "\u00AB", "\u00BB", "\u2039", "\u203A",
	"af", "\u201E", "\u201D", "\u201A", "\u2019",
	"nl", "\u201E", "\u201D", "\u201A", "\u2019",
	"pl", "\u201E", "\u201D", "\u201A", "\u2019",
	"bg", "\u201E", "\u201C", "\u201A", "\u2018",
	"cs", "\u201E", "\u201C", "\u201A", "\u2018",
	"de", "\u201E", "\u201C", "\u201A", "\u2018",
	"is", "\u201E", "\u201C", "\u201A", "\u2018",
	"lt", "\u201E", "\u201C", "\u201A", "\u2018",
	"sk", "\u201E", "\u201C", "\u201A", "\u2018",
	"sr", "\u201E", "\u201C", "\u201A", "\u2018",
	"ro", "\u201E", "\u201C", "\u201A", "\u2018",
	"da", "\u00BB", "\u00AB", "\u203A", "\u2039",
	"hr", "\u00BB", "\u00AB", "\u203A", "\u2039",
	"el", "\u00AB", "\u00BB", "\u2039", "\u203A",
	"es", "\u00AB", "\u00BB", "\u2039", "\u203A",
	"sq", "\u00AB", "\u00BB", "\u2039", "\u203A",
	"tr", "\u00AB", "\u00BB", "\u2039", "\u203A",
	"fr", "\u00AB\u2005", "\u2005\u00BB", "\u201C", "\u201D",
	"en-gb", "\u2018", "\u2019", "\u201C", "\u201D",
	"en", "\u201C", "\u201D", "\u2018", "\u2019",
	"ga", "\u201C", "\u201D", "\u2018", "\u2019",
	"pt", "\u201C", "\u201D", "\u2018", "\u2019",
	"fi", "\u201D", "\u201D", "\u2019", "\u2019",
	"sv", "\u201D", "\u201D", "\u2019", "\u2019",
	"ja", "\u300C", "\u300D", "\u300E", "\u300F",
	"zh", "\u300C", "\u300D", "\u300E", "\u300F",
	"nb", "\u00AB", "\u00BB", "\u2018", "\u2019",
	"no", "\u00AB", "\u00BB", "\u2018", "\u2019",
	"nn", "\u00AB", "\u00BB", "\u2018", "\u2019",
    };

    /**
     * Depth selects the outer or nested pair by parity: depth 0 and 2 use the outer quotes, depth
     * 1 and 3 the nested ones.
     */
    public static final String nativeQuote(Element elem, boolean closing,
	int depth)
    {
	// xml:lang is checked first; the plain lang attribute is used only when it is absent.
	String language =
	    DocumentTypeUtil.lookupElementAttribute(elem, Name.XML_LANG, null);

	if (language == null) {
	    language =
		DocumentTypeUtil.lookupElementAttribute(elem, Name.LANG, null);
	}

	// found stays 0 when there is no language or no prefix matches. That selects the first row of
	// the table, the fallback row.
	int found = 0;

	if (language != null) {
	    // Matching is a case-insensitive prefix test in table order, and the first hit wins. So
	    // "de-CH" must reach the "de-ch" row before "de", and "en-us" matches "en" after failing
	    // "en-gb"; a specific entry has to stay above its general prefix.
	    language = language.toLowerCase();

	    for (int i = 5; i < knownQuotes.length; i += 5) {
		if (language.startsWith(knownQuotes[i])) {
		    found = i; break;
		}
	    }
	}

	// Each row holds 5 entries: the prefix, then 4 quotes. With the row at found = 5, depth 0
	// gives index 6 (open) and 7 (close), and depth 1 gives 8 and 9 (nested).
	int quotesIndex = 1 + found + 2*(depth%2);

	return closing ? knownQuotes[quotesIndex + 1] : knownQuotes[quotesIndex];
    }

    // ---------------------------------------------------------------------
    // Lengths
    // ---------------------------------------------------------------------

    public static final int lengthToPixels(StyleValue.Type type,
	double value, FontMetrics fm, double displayResolution)
    {
	double pixels;

	switch (type) {
	case LENGTH_IN:
	    // displayResolution is in pixels per inch, and every absolute unit is first converted to
	    // inches: at 96, 12pt is 12/72 * 96 = 16 pixels, and 2.54cm is 96 pixels.
	    pixels = value * displayResolution;
	    break;
	case LENGTH_CM:
	    pixels = (value/2.54) * displayResolution;
	    break;
	case LENGTH_MM:
	    pixels = (value/25.4) * displayResolution;
	    break;
	case LENGTH_PT:
	    pixels = (value/72.) * displayResolution;
	    break;
	case LENGTH_PC:
	    pixels = (value/6.) * displayResolution;
	    break;
	case LENGTH_EM:
	    // One em is taken as the font's ascent plus descent, so 1.5em with ascent 12 and descent 4
	    // gives 24 pixels.
	    pixels = value * (fm.getAscent() + fm.getDescent());
	    break;
	case LENGTH_EX:
	    // Approximate the x-height with 50% of the font ascent.
	    pixels = value * fm.getAscent() / 2.;
	    break;
	default:
	    // Any other type, plain pixels included, passes the number through unchanged.
	    pixels = value;
	}

	// Math.rint rounds halves to the even neighbour, so 2.5 gives 2 and 3.5 gives 4.
	return (int) Math.rint(pixels);
    }

    // ---------------------------------------------------------------------
    // Images
    // ---------------------------------------------------------------------

    private static final HashMap<URL,Image> imageCache_ = new HashMap<URL,Image>();

    public static final Image fetchImage(URL imageUrl)
    {
	// Images are cached per URL for the life of the program, and the cache is never cleared.
	Image image = imageCache_.get(imageUrl);

	if (image == null) {
	    try {
		image = ImageToolkits.createImage(imageUrl);
	    } catch (Exception e) {
		// Ignore.
	    }

	    // A failed load is not cached, so the next call for the same URL tries again and returns
	    // null again if it still fails.
	    if (image != null) {
		imageCache_.put(imageUrl, image);
	    }
	}

	return image;
    }

    // ---------------------------------------------------------------------
    // Alpha letters
    // ---------------------------------------------------------------------

    public static final String numberToAlpha(int number, boolean lowerCase)
    {
	StringBuilder buffer = new StringBuilder();
	numberToAlpha(number, lowerCase, buffer);
	return buffer.toString();
    }

    /**
     * Bijective base 26: 1 is A, 26 is Z, 27 is AA, 28 is AB.
     */
    public static final void numberToAlpha(int number, boolean lowerCase,
	StringBuilder buffer)
    {
	if (number <= 0) {
	    // Invalid value. Ouch!
	    buffer.append(Integer.toString(number));
	    return;
	}

	int start = buffer.length();

	while (number > 0) {
	    // Decrementing first makes the digits 1..26 map to A..Z with no zero digit. Trace 27: 26
	    // gives 'A', 26/26 = 1; then 0 gives 'A', 0/26 = 0, result "AA".
	    --number;
	    char c = (char) ('A' + (number % 26));
	    if (lowerCase) {
		c = Character.toLowerCase(c);
	    }

	    // Digits come out least significant first, so each is inserted at the position where this
	    // call started. Any text already in the buffer stays in front.
	    buffer.insert(start, c);
	    number /= 26;
	}
    }

    // ---------------------------------------------------------------------
    // Roman letters
    // ---------------------------------------------------------------------

    public static final String numberToRoman(int number, boolean lowerCase)
    {
	StringBuilder buffer = new StringBuilder();
	numberToRoman(number, lowerCase, buffer);
	return buffer.toString();
    }

    /**
     * Values run in descending order, and the subtractive pairs (900, 400, 90, 40, 9, 4) are
     * listed, so greedy subtraction gives the standard form. This array must stay index-aligned
     * with both letter arrays.
     */
    private static final int ROMAN_SPECIAL_NUMBERS[] = {
	1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1
    };

    private static final String ROMAN_UPPER_CASE_LETTERS[] = {
	"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"
    };

    private static final String ROMAN_LOWER_CASE_LETTERS[] = {
	"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"
    };

    public static final void numberToRoman(int number, boolean lowerCase,
	StringBuilder buffer)
    {
	if (number <= 0) {
	    // Invalid value. Ouch!
	    buffer.append(Integer.toString(number));
	    return;
	}

	String letters[] =
	    lowerCase ? ROMAN_LOWER_CASE_LETTERS : ROMAN_UPPER_CASE_LETTERS;

	// Greedy trace: 1994 appends M (994 left), CM (94), XC (4), IV, giving "MCMXCIV". There is no
	// upper limit; 4000 gives "MMMM".
	for (int i = 0; i < ROMAN_SPECIAL_NUMBERS.length; ++i) {
	    while (number >= ROMAN_SPECIAL_NUMBERS[i]) {
		buffer.append(letters[i]);
		number -= ROMAN_SPECIAL_NUMBERS[i];
	    }
	}
    }

    // ---------------------------------------------------------------------

    private StyledViewFactoryUtil() {
    }
}
