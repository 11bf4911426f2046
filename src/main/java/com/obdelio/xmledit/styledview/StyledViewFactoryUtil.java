/*
 * Static helpers used when building styled views from stylesheet values: they fill a StyleSpec
 * reflectively from property/value pairs, turn hyphenated property names into field names with
 * toJavaName, convert CSS length units to pixels from the CSS resolution or the current font
 * metrics, resolve icon values to images, format list numbers as letters or Roman numerals, and
 * pick language-dependent quote strings for an element. The reflective paths share one rule: only
 * public non-static StyleSpec fields count as style properties, and STYLE_SPEC_FIELDS captures
 * that set once at class load.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.styledgadget.FontSpec;
import com.obdelio.xmledit.styledgadget.StockImage;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Image;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * @exclude
 * Utility methods for StyledViewFactory implementations.
 */
public final class StyledViewFactoryUtil
{
    /**
     * Public non-static fields of StyleSpec, in the order Class.getFields returns them, which the
     * Java platform leaves unspecified; built once by the static initializer below.
     */
    static public final Field[] STYLE_SPEC_FIELDS;
    /**
     * Always equal to STYLE_SPEC_FIELDS.length.
     */
    static public final int STYLE_SPEC_FIELD_COUNT;

    static {
	Field[] array = StyleSpec.class.getFields();
	// Sized for the worst case, where every public field is an instance field; the count found is
	// then used to trim it into the final array.
	Field[] tmp = new Field[array.length];
	
	int count = 0;
	for (Field field : array) {
	    if (!Modifier.isStatic(field.getModifiers())) {
		tmp[count++] = field;
	    }
	}
	
	STYLE_SPEC_FIELDS = new Field[count];
	System.arraycopy(tmp, 0, STYLE_SPEC_FIELDS, 0, count);
	STYLE_SPEC_FIELD_COUNT = count;
    }
    
    private StyledViewFactoryUtil()
    {
    }
    
    /**
     * Reads valueList from valueIndex as alternating property-name and value items and stores each
     * value in the matching StyleSpec field. Returns null when a property item is not an
     * identifier or when no field was set. For example, the pair border-width, 2px sets all four
     * border width fields and counts 4, while a name matching no public instance field is skipped
     * without error.
     */
    static public StyleSpec valueListToStyleSpec(StyleValue[] valueList, 
	int valueIndex)
    {
	StyleSpec styleSpec = new StyleSpec();
	int nvalues = 0;
	
	// Rounds the count of items from valueIndex down to an even number, so a trailing unpaired
	// item is ignored. For example, length 7 with valueIndex 0 gives n = 6.
	int n = valueIndex + 2*((valueList.length - valueIndex)/2);
	for (int i = valueIndex; i < n; i += 2) {
	    StyleValue property = valueList[i];
	    // One non-identifier in a name position rejects the whole list, even if earlier pairs were
	    // already applied to styleSpec.
	    if (property.type != StyleValue.Type.IDENTIFIER) {
		return null;
	    }
	    
	    StyleValue value = valueList[i+1];
	    String name = property.string;
	    
	    // The two shorthands copy the same value object into all four side fields and count as
	    // four settings.
	    if ("border-width".equals(name)) {
		styleSpec.borderLeftWidth = value;
		styleSpec.borderBottomWidth = value;
		styleSpec.borderRightWidth = value;
		styleSpec.borderTopWidth = value;
		nvalues += 4;
	    } else if ("border-style".equals(name)) {
		styleSpec.borderLeftStyle = value;
		styleSpec.borderBottomStyle = value;
		styleSpec.borderRightStyle = value;
		styleSpec.borderTopStyle = value;
		nvalues += 4;
	    } else {
		try {
		    // Other names become field names through toJavaName, e.g. text-align gives textAlign;
		    // getField only finds public fields, static ones are left alone, and any reflection
		    // failure such as no such field or a value the field cannot hold just skips the pair.
		    Field field = StyleSpec.class.getField(toJavaName(name, 
			false));
		    if (!Modifier.isStatic(field.getModifiers())) {
			field.set(styleSpec, value);
			++nvalues;
		    }
		} catch (Exception e) {
		    continue;
		}
	    }
	}
	
	// nvalues counts the fields written, so a list whose pairs all failed gives null rather than
	// an empty StyleSpec.
	return (nvalues != 0) ? styleSpec : null;
    }
    
    /**
     * Builds a camel-case name by dropping each hyphen and upper-casing the character after it;
     * firstCharIsUpper also upper-cases the first character. For example, border-left-width gives
     * borderLeftWidth, or BorderLeftWidth with true. Repeated hyphens act as one, a trailing
     * hyphen just disappears, and other characters are copied unchanged.
     */
    static public String toJavaName(String name, boolean firstCharIsUpper)
    {
	StringBuilder buffer = new StringBuilder();
	boolean upper = firstCharIsUpper;
	
	int n = name.length();
	for (int i = 0; i < n; ++i) {
	    char c = name.charAt(i);
	    if (c == '-') {
		upper = true;
	    } else if (upper) {
		buffer.append(Character.toUpperCase(c));
		upper = false;
	    } else {
		buffer.append(c);
	    }
	}
	
	return buffer.toString();
    }
    
    /**
     * Returns the opening or closing quote string for a quotation nested depth levels inside
     * element, chosen by the language in xml:lang, falling back to lang. Even depths use a
     * language's outer pair and odd depths its inner pair, so the quotes alternate as nesting
     * grows.
     */
    static public String nativeQuote(Element element, boolean close, int depth)
    {
	String value = DocumentTypeUtil.
	    lookupElementAttribute(element, Name.XML_LANG, null);
	if (value == null) {
	    value = DocumentTypeUtil.
		lookupElementAttribute(element, Name.LANG, null);
	}
	int start = 0;
	if (value != null) {
	    // Matching is by lowercase prefix against the table keys, so en-GB matches en; the first
	    // key that matches wins, so region entries such as de-ch must stay before de or they would
	    // never be reached.
	    value = value.toLowerCase();
	    // The scan starts at the second row, so the first row is used only as the default when no
	    // language is given or none matches.
	    for (int i = 5; i < knownQuotes.length; i += 5) {
		if (value.startsWith(knownQuotes[i])) {
		    start = i;
		    break;
		}
	    }
	}
	
	// Each row holds a key and then four strings: outer open, outer close, inner open, inner
	// close. For the row at index 10 and depth 3, start becomes 10 + 1 + 2 = 13, the inner open
	// string, and close picks 14.
	start = start + 1 + 2*(depth % 2);
	return (close) ? knownQuotes[start+1] : knownQuotes[start];
    }
    
    /**
     * Same conversion as convertLengthToPixels, rounded with Math.rint, which sends exact halves
     * to the even neighbour: 2.5 gives 2 and 3.5 gives 4.
     */
    static public int lengthToPixels(StyleValue.Type type, double value, 
	FontMetrics fontMetrics)
    {
	return (int) Math.rint(convertLengthToPixels(type, value, fontMetrics));
    }

    /**
     * Converts a CSS length in the given unit into pixels. Absolute units are scaled to inches and
     * multiplied by FontSpec.getCSSResolution, using 1in = 2.54cm = 25.4mm = 72pt = 6pc; with a
     * resolution R, 12pt gives 12/72*R = R/6. Only the em and ex cases read fontMetrics, and every
     * type not listed goes through AWTUtil.px.
     */
    static public double convertLengthToPixels(StyleValue.Type type, 
	double value, FontMetrics fontMetrics)
    {
	double pixelValue;
	
	// 1em is taken as ascent + descent and 1ex as half the ascent.
	switch (type) {
	case LENGTH_IN:
	    pixelValue = value*FontSpec.getCSSResolution();
	    break;
	case LENGTH_CM:
	    pixelValue = value/2.54*FontSpec.getCSSResolution();
	    break;
	case LENGTH_MM:
	    pixelValue = value/25.4*FontSpec.getCSSResolution();
	    break;
	case LENGTH_PT:
	    pixelValue = value/72.0*FontSpec.getCSSResolution();
	    break;
	case LENGTH_PC:
	    pixelValue = value/6.0*FontSpec.getCSSResolution();
	    break;
	case LENGTH_EM:
	    pixelValue = value*(fontMetrics.getAscent() + 
		fontMetrics.getDescent());
	    break;
	case LENGTH_EX:
	    pixelValue = value*fontMetrics.getAscent()/2.0;
	    break;
	default:
	    pixelValue = AWTUtil.px(value);
	    break;
	}

	return pixelValue;
    }
    
    /**
     * Turns an icon value list into an image: the first item is either a URI loaded with
     * ImageResource or a name looked up in StockImage, and optional second and third items are
     * colors passed along with it. A color item that yields no color falls back to style.color for
     * the second item and style.backgroundColor for the third. An empty list gives null; a list
     * with no usable source, including one longer than four items, gives the no-image-small stock
     * image.
     */
    static public Image iconToImage(StyleValue[] value, Style style)
    {
	Color color0 = null;
	Color color1 = null;
	URL url = null;
	String s = null;
	
	// The cases fall through, so a list of three reads items 2, 1 and 0 in turn; a fourth item is
	// accepted but never read, and five or more items match no case and leave every source null.
	switch (value.length) {
	case 0:
	    return null;
	case 4:
	case 3:
	    color1 = value[2].colorValue();
	    if (color1 == null) {
		color1 = style.backgroundColor;
	    }
	case 2:
	    color0 = value[1].colorValue();
	    if (color0 == null) {
		color0 = style.color;
	    }
	case 1:
	    if (value[0].type == StyleValue.Type.URI) {
		try {
		    url = new URL(value[0].string);
		} catch (MalformedURLException e) {
		    url = null;
		}
	    } else {
		s = value[0].stringValue();
	    }
	default:
	    break;
	}

	if (s == null && url == null) {
	    return StockImage.get("no-image-small");
	} else if (url != null) {
	    // A failed load falls back to the same placeholder used for a missing source.
	    Image image = ImageResource.get(url, color0, color1);
	    if (image == null) {
		image = StockImage.get("no-image-small");
	    }
	    return image;
	} else {
	    return StockImage.get(s, color0, color1);
	}
    }

    static public String numberToAlpha(int n, boolean lowercase)
    {
	StringBuilder buffer = new StringBuilder();
	numberToAlpha(n, lowercase, buffer);
	return buffer.toString();
    }
    
    /**
     * Appends n as letters in bijective base 26, as used for alphabetic list numbering: 1 is A, 26
     * is Z, 27 is AA. Zero and negative numbers are appended as plain decimal digits. Text already
     * in buf is kept, since letters are inserted at the length buf had on entry.
     */
    static public void numberToAlpha(int n, boolean lowercase, StringBuilder buf)
    {
	if (n <= 0) {
	    buf.append(Integer.toString(n));
	    return;
	}

	int start = buf.length();
	while (n > 0) {
	    // Decrementing first makes the digits run 0 to 25 with no zero letter. Tracing 28: n
	    // becomes 27, 27 % 26 = 1 gives B, n becomes 1; then n becomes 0 and gives A, for AB.
	    --n;
	    char c = (char) ('A' + (n % 26));
	    if (lowercase) {
		c = Character.toLowerCase(c);
	    }
	    // Letters come out lowest digit first, so each one is inserted ahead of the earlier ones.
	    buf.insert(start, c);

	    n /= 26;
	}
    }
    
    static public String numberToRoman(int n, boolean lowercase)
    {
	StringBuilder buffer = new StringBuilder();
	numberToRoman(n, lowercase, buffer);
	return buffer.toString();
    }
    
    /**
     * Appends n in Roman numerals by greedy subtraction over the parallel value and letter tables,
     * largest first; 1994 takes 1000, 900, 90 and 4 to give MCMXCIV. Zero and negative numbers are
     * appended as decimal, and there is no upper limit, so 5000 becomes MMMMM.
     */
    static public void numberToRoman(int n, boolean lowercase, StringBuilder buf)
    {
	if (n <= 0) {
	    buf.append(Integer.toString(n));
	    return;
	}

	String[] romanLetters = (lowercase) ? ROMAN_LOWER_CASE_LETTERS :
	    ROMAN_UPPER_CASE_LETTERS;

	for (int i = 0; i < ROMAN_SPECIAL_NUMBERS.length; ++i) {
	    while (n >= ROMAN_SPECIAL_NUMBERS[i]) {
		buf.append(romanLetters[i]);
		n -= ROMAN_SPECIAL_NUMBERS[i];
	    }
	}
    }
    
    /**
     * Flat table of five-string rows, each a language key followed by outer open, outer close,
     * inner open and inner close quote strings; nativeQuote walks it in steps of five, so every
     * row must keep exactly five entries.
     */
    static private final String[] knownQuotes;
    
    static {
	knownQuotes = new String[] {
	    "??",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "af",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "agq",  "\u201E", "\u201D", "\u201A", "\u2019", 
	    "ak",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "am",   "\u00AB", "\u00BB", "\u2039", "\u203A", 
	    "ar",   "\u201D", "\u201C", "\u2019", "\u2018", 
	    "asa",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "az-cyrl", "\u00AB", "\u00BB", "\u2039", "\u203A", 
	    "bas",  "\u00AB", "\u00BB", "\u201E", "\u201C", 
	    "bem",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "bez",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "bg",   "\u201E", "\u201C", "\u201A", "\u2018", 
	    "bm",   "\u00AB", "\u00BB", "\u201C", "\u201D", 
	    "bn",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "br",   "\u00AB", "\u00BB", "\u2039", "\u203A", 
	    "brx",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "bs-cyrl", "\u201E", "\u201C", "\u201A", "\u2018", 
	    "ca",   "\u201C", "\u201D", "\u00AB", "\u00BB", 
	    "cgg",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "chr",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "cs",   "\u201E", "\u201C", "\u201A", "\u2018", 
	    "da",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "dav",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "de-ch", "\u00AB", "\u00BB", "\u2039", "\u203A", 
	    "de",   "\u201E", "\u201C", "\u201A", "\u2018", 
	    "dje",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "dua",  "\u00AB", "\u00BB", "\u2018", "\u2019", 
	    "dyo",  "\u00AB", "\u00BB", "\u201C", "\u201D", 
	    "dz",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "ebu",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "ee",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "el",   "\u00AB", "\u00BB", "\u201C", "\u201D", 
	    "en",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "es",   "\u201C", "\u201D", "\u00AB", "\u00BB", 
	    "et",   "\u201E", "\u201C", "\u201A", "\u2018", 
	    "eu",   "\u201C", "\u201D", "\u00AB", "\u00BB", 
	    "ewo",  "\u00AB", "\u00BB", "\u201C", "\u201D", 
	    "fa",   "\u00AB", "\u00BB", "\u2039", "\u203A", 
	    "ff",   "\u201E", "\u201D", "\u201A", "\u2019", 
	    "fi",   "\u201D", "\u201D", "\u2019", "\u2019", 
	    "fr-ca", "\u00AB", "\u00BB", "\u2039", "\u203A", 
	    "fr-ch", "\u00AB", "\u00BB", "\u2039", "\u203A", 
	    "fr",   "\u00AB", "\u00BB", "\u00AB", "\u00BB", 
	    "gsw",  "\u00AB", "\u00BB", "\u2039", "\u203A", 
	    "gu",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "guz",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "ha",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "he",   "\"",     "\"",     "'",      "'", 
	    "hi",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "hr",   "\u201E", "\u201C", "\u201A", "\u2018", 
	    "hu",   "\u201E", "\u201D", "\u00BB", "\u00AB", 
	    "id",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "ig",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "it",   "\u00AB", "\u00BB", "\u201C", "\u201D", 
	    "ja",   "\u300C", "\u300D", "\u300E", "\u300F", 
	    "jgo",  "\u00AB", "\u00BB", "\u2039", "\u203A", 
	    "jmc",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "kab",  "\u00AB", "\u00BB", "\u201C", "\u201D", 
	    "kam",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "kde",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "kea",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "khq",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "ki",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "kkj",  "\u00AB", "\u00BB", "\u2039", "\u203A", 
	    "kln",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "km",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "kn",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "ko",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "ksb",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "ksf",  "\u00AB", "\u00BB", "\u2018", "\u2019", 
	    "lag",  "\u201D", "\u201D", "\u2019", "\u2019", 
	    "lg",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "ln",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "lo",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "lt",   "\u201E", "\u201C", "\u201E", "\u201C", 
	    "lu",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "luo",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "luy",  "\u201E", "\u201C", "\u201A", "\u2018", 
	    "lv",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "mas",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "mer",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "mfe",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "mg",   "\u00AB", "\u00BB", "\u201C", "\u201D", 
	    "mgo",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "mk",   "\u201E", "\u201C", "\u201A", "\u2018", 
	    "ml",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "mr",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "ms",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "mua",  "\u00AB", "\u00BB", "\u201C", "\u201D", 
	    "my",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "naq",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "nb",   "\u00AB", "\u00BB", "\u2018", "\u2019", 
	    "nd",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "nl",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "nmg",  "\u201E", "\u201D", "\u00AB", "\u00BB", 
	    "nn",   "\u00AB", "\u00BB", "\u2018", "\u2019", 
	    "nnh",  "\u00AB", "\u00BB", "\u201C", "\u201D", 
	    "nus",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "nyn",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "pl",   "\u201E", "\u201D", "\u00AB", "\u00BB", 
	    "pt-pt", "\u00AB", "\u00BB", "\u201C", "\u201D", 
	    "pt",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "rn",   "\u201D", "\u201D", "\u2019", "\u2019", 
	    "ro",   "\u201E", "\u201D", "\u00AB", "\u00BB", 
	    "rof",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "ru",   "\u00AB", "\u00BB", "\u201E", "\u201C", 
	    "rw",   "\u00AB", "\u00BB", "\u2018", "\u2019", 
	    "rwk",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "saq",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "sbp",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "seh",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "ses",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "sg",   "\u00AB", "\u00BB", "\u201C", "\u201D", 
	    "shi-latn", "\u00AB", "\u00BB", "\u201E", "\u201D", 
	    "shi",  "\u00AB", "\u00BB", "\u201E", "\u201D", 
	    "si",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "sk",   "\u201E", "\u201C", "\u201A", "\u2018", 
	    "sl",   "\u201E", "\u201C", "\u201A", "\u2018", 
	    "sn",   "\u201D", "\u201D", "\u2019", "\u2019", 
	    "so",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "sq",   "\u201E", "\u201C", "\u201A", "\u2018", 
	    "sr-latn", "\u201E", "\u201C", "\u201A", "\u2018", 
	    "sr",   "\u201E", "\u201C", "\u201A", "\u2018", 
	    "sv",   "\u201D", "\u201D", "\u2019", "\u2019", 
	    "sw",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "swc",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "ta",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "te",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "teo",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "th",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "ti-er", "\u2018", "\u2019", "\u201C", "\u201D", 
	    "to",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "tr",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "twq",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "tzm",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "uk",   "\u00AB", "\u00BB", "\u201E", "\u201C", 
	    "ur",   "\u201D", "\u201C", "\u2019", "\u2018", 
	    "vai-latn", "\u201C", "\u201D", "\u2018", "\u2019", 
	    "vai",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "vi",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "vun",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "xh",   "\u2018", "\u2019", "\u201C", "\u201D", 
	    "xog",  "\u201C", "\u201D", "\u2018", "\u2019", 
	    "yav",  "\u00AB", "\u00BB", "\u00AB", "\u00BB", 
	    "yo",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "zh-hant", "\u300C", "\u300D", "\u300E", "\u300F", 
	    "zh",   "\u201C", "\u201D", "\u2018", "\u2019", 
	    "zu",   "\u201C", "\u201D", "\u2018", "\u2019" 
	};
    }

    /**
     * Descending values paired index by index with the two letter tables below; numberToRoman
     * relies on both the order and the equal lengths.
     */
    static private final int[] ROMAN_SPECIAL_NUMBERS = {
	1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 
    };

    static private final String[] ROMAN_UPPER_CASE_LETTERS = {
	"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV",
	"I"
    };

    static private final String[] ROMAN_LOWER_CASE_LETTERS = {
	"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv",
	"i"
    };
}
