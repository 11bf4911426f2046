/*
 * Static helpers for styled views: reflection that copies name/value pairs from a style value list
 * into public StyleSpec fields, conversion of hyphenated names to camel case, language-dependent
 * quotation marks, conversion of CSS-like lengths to pixels, a cached image loader, and alphabetic
 * and Roman counter text. The StyleSpec field table is built once when the class loads, and
 * fetched images stay in a static map shared by every caller. valueListToStyleSpec relies on
 * toJavaName to map each style name to a field name.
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

public class StyledViewFactoryUtil
{//<editor-fold defaultstate="collapsed">

    // != null. Initialized in class initializer.
    public static Field[] STYLE_SPEC_FIELDS;

    /**
     * Equals STYLE_SPEC_FIELDS.length; both are set together at the end of the static initializer.
     */
    public static int STYLE_SPEC_FIELD_COUNT;

    static {
        // getFields returns public fields only, inherited ones included, in no guaranteed order,
        // so code must not rely on the order of STYLE_SPEC_FIELDS.
        Field[] fields = StyleSpec.class.getFields();
        // Sized for the case where no field is static; n counts the instance fields kept, and the
        // array is trimmed to n below.
        Field[] out = new Field[fields.length];
        int n = 0;

        for( int i = 0; i < fields.length; ++i ) {
            Field field = fields[i];
            if( Modifier.isStatic(field.getModifiers()) ) {
                continue;
            }

            out[n++] = field;
        }

        STYLE_SPEC_FIELDS = new Field[n];
        System.arraycopy(out, 0, STYLE_SPEC_FIELDS, 0, n);
        STYLE_SPEC_FIELD_COUNT = n;
    }

    // Returns null when a name is not an identifier or when no StyleSpec
    // field could be set.
    public static final StyleSpec valueListToStyleSpec(StyleValue[] valueList,
                                                       int styleIndex)
    {//<editor-fold defaultstate="collapsed">
        // success becomes true once one field is set, so a list whose names all miss yields null
        // rather than an empty StyleSpec.
        boolean success = false;
        StyleSpec ss = new StyleSpec();

        // Rounds the count of items from styleIndex down to an even number, so valueList[i+1]
        // stays in range. For example, a length of 5 with styleIndex 0 gives end = 4.
        int end = styleIndex + 2*((valueList.length - styleIndex)/2);

        // Items at even offsets from styleIndex are names and the item after each is its value; a
        // later pair naming the same field overwrites the earlier one. If styleIndex is at or past
        // the end, end equals styleIndex, nothing runs and the result is null.
        for( int i = styleIndex; i < end; i += 2 ) {
            StyleValue sv = valueList[i];
            // One non-identifier name discards every field already set in this call and makes the
            // whole result null.
            if( sv.type != StyleValue.Type.IDENTIFIER ) {
                return null;
            }

            try {
                // Slooow.
                String javaName = toJavaName(sv.string, false); // "textAlign"
                // An unknown name makes getField throw NoSuchFieldException, which the catch below
                // swallows, so that pair is skipped and the loop goes on.
                Field f = StyleSpec.class.getField(javaName);

                // Static members of StyleSpec are never written, which matches the filter used for
                // STYLE_SPEC_FIELDS.
                if( Modifier.isStatic(f.getModifiers()) ) {
                    continue;
                }

                // Field.set throws IllegalArgumentException when the field's type cannot hold a
                // StyleValue; that pair is then skipped like an unknown name.
                f.set(ss, valueList[i+1]);
                success = true;
            } catch(Exception unused) {
                // noop
            }
        }

        return success ? ss : null;
        //</editor-fold>
    }

    /**
     * Each hyphen is dropped and makes the next character upper case; with firstToUpper
     * "text-align" gives "TextAlign". A run of hyphens acts as one ("a--b" gives "aB"), and a
     * trailing hyphen simply disappears.
     */
    public static final String toJavaName(String name,
                                          boolean firstToUpper)
    {//<editor-fold defaultstate="collapsed">
        StringBuilder buf = new StringBuilder();

        boolean toUpper = firstToUpper;
        int len = name.length();

        for( int i = 0; i < len; ++i ) {
            char c = name.charAt(i);

            if( c == '-' ) {
                toUpper = true;
            } else if( toUpper ) {
                buf.append(Character.toUpperCase(c));
                toUpper = false;
            } else {
                buf.append(c);
            }
        }

        return buf.toString();
        //</editor-fold>
    }

    //// Quotes ///////////////////////////////////////////////////////////////

    private static final String[] knownQuotes = new String[] {
        // default.
        "??", "\"", "\"", "\'", "\'",

        // Swiss.
        "de-CH", "\u00AB", "\u00BB", "\u2039", "\u203A",
        "fr-CH", "\u00AB", "\u00BB", "\u2039", "\u203A",
        "it-CH", "\u00AB", "\u00BB", "\u2039", "\u203A",

        // Low opening, high closing.
        "af", "\u201E", "\u201D", "\u201A", "\u2019",
        "nl", "\u201E", "\u201D", "\u201A", "\u2019",
        "pl", "\u201E", "\u201D", "\u201A", "\u2019",

        // Standard German quotation.
        "bg", "\u201E", "\u201C", "\u201A", "\u2018",
        "cs", "\u201E", "\u201C", "\u201A", "\u2018",
        "de", "\u201E", "\u201C", "\u201A", "\u2018",
        "is", "\u201E", "\u201C", "\u201A", "\u2018",
        "lt", "\u201E", "\u201C", "\u201A", "\u2018",
        "sk", "\u201E", "\u201C", "\u201A", "\u2018",
        "sr", "\u201E", "\u201C", "\u201A", "\u2018",
        "ro", "\u201E", "\u201C", "\u201A", "\u2018",

        // Danish.
        "da", "\u00BB", "\u00AB", "\u203A", "\u2039",
        "hr", "\u00BB", "\u00AB", "\u203A", "\u2039",

        // Guillemets.
        "el", "\u00AB", "\u00BB", "\u2039", "\u203A",
        "es", "\u00AB", "\u00BB", "\u2039", "\u203A",
        "sq", "\u00AB", "\u00BB", "\u2039", "\u203A",
        "tr", "\u00AB", "\u00BB", "\u2039", "\u203A",

        // French.
        "fr", "\u00AB\u2005", "\u2005\u00BB", "\u201C", "\u201D",

        // English.
        "en-GB", "\u2018", "\u2019", "\u201C", "\u201D", // British
        "en", "\u201C", "\u201D", "\u2018", "\u2019",
        "ga", "\u201C", "\u201D", "\u2018", "\u2019", // Irish
        "pt", "\u201C", "\u201D", "\u2018", "\u2019", // Portuguese

        // Finnish and Swedish.
        "fi", "\u201D", "\u201D", "\u2019", "\u2019",
        "sv", "\u201D", "\u201D", "\u2019", "\u2019",

        // Chinese and Japanese.
        "ja", "\u300C", "\u300D", "\u300E", "\u300F",
        "zh", "\u300C", "\u300D", "\u300E", "\u300F",

        // Norwegian 1.
        "nb", "\u00AB", "\u00BB", "\u2018", "\u2019",
        "no", "\u00AB", "\u00BB", "\u2018", "\u2019",

        // Norwegian 2.
        "nn", "\u00AB", "\u00BB", "\u2018", "\u2019",
    };

    /**
     * Attribute with no namespace, looked up only when the Name.XML_LANG lookup yields null.
     */
    private static final Name LANG = Name.get("lang");

    /**
     * knownQuotes is a flat table of five-string rows: a language tag, then the opening and
     * closing quotes for even levels, then those for odd levels. Row 0 is the fallback used when
     * no language attribute is found or no tag matches.
     */
    public static final String nativeQuote(Element elem,
                                           boolean end,
                                           int level)
    {//<editor-fold defaultstate="collapsed">

        String lang =
            DocumentTypeUtil.lookupElementAttribute(elem, Name.XML_LANG, null);
        if( lang == null ) {
            lang = DocumentTypeUtil.lookupElementAttribute(elem, LANG, null);
        }

        int langIndex = 0;
        if( lang != null ) {
            // Starts at 5 to skip the fallback row and stops at the first tag that prefixes the
            // language, so more specific tags such as "de-CH" and "en-GB" must stay above "de" and
            // "en". For example "de-AT" matches no Swiss row and lands on "de", and "en-US" lands
            // on "en".
            for( int i = 5; i < knownQuotes.length; i += 5 ) {
                if( lang.startsWith(knownQuotes[i]) ) {
                    langIndex = i;
                    break;
                }
            }
        }

        // For a row at index r, level 1 with end true reads r + 1 + 2 + 1 = r + 4, the closing
        // quote of the second pair; level 2 with end false reads r + 1.
        langIndex += 1+2*(level%2);
        // The 1 skips the language tag.
        // Even levels use the first pair of quotes, odd levels the second.

        return end ? knownQuotes[langIndex+1] : knownQuotes[langIndex];
        //</editor-fold>
    }

    //// Metrics //////////////////////////////////////////////////////////////

    public static final int lengthToPixels(StyleValue.Type lengthUnit, 
                                           double length,
                                           FontMetrics metrics, 
                                           double resolution)
    {//<editor-fold defaultstate="collapsed">
        // resolution is in pixels per inch, as the inch case shows, and each absolute unit is
        // first converted to inches; for example 12pt at 96 gives 12 / 72 * 96 = 16. metrics is
        // read only for em and ex, so the other units never touch it.
        double pixels = 0;

        switch(lengthUnit) {
        case LENGTH_IN:
            // The inch.
            pixels = length * resolution;
            break;
        case LENGTH_CM: 
            // The centimeter
            pixels = length / 2.54 * resolution;
            break;
        case LENGTH_MM: 
            // The millimeter
            pixels = length / 25.4 * resolution;
            break;
        case LENGTH_PT: 
            // The point: 1pt = 1/72in.
            pixels = length / 72.0 * resolution;
            break;
        // Twelve points of 1/72 in make one sixth of an inch, hence the division by 6.
        case LENGTH_PC:
            // The pica: 1pc = 12pt.
            pixels = length / 6.0 * resolution;
            break;

        case LENGTH_EM: 
            // The em: the height of the font.
            pixels = length * metrics.getHeight();
            break;
        case LENGTH_EX: 
            // The ex: approximated as half the ascent of the font.
            pixels = length * metrics.getAscent() / 2.0;
            break;
        // Any other type is taken as already being in pixels and is only rounded.
        default:
            pixels = length;
            break;
        }

        // Math.rint rounds halves to the even integer, so 2.5 gives 2 and 3.5 gives 4.
        return (int)Math.rint(pixels);
        //</editor-fold>
    }

    //// Images ///////////////////////////////////////////////////////////////

    private static HashMap<URL, Image> imageCache = new HashMap<URL, Image>();

    /**
     * Only successful loads are cached; a URL that fails or yields null is tried again on every
     * call. Entries are never removed, so each loaded image stays in the map for the life of the
     * class.
     */
    public static final Image fetchImage(URL url)
    {//<editor-fold defaultstate="collapsed">
        // Values are cached.

        Image image = imageCache.get(url);

        if( image == null ) {
            try {
                // Any exception from the toolkit becomes a null result instead of reaching the
                // caller.
                image = ImageToolkits.createImage(url);
            } catch(Exception ex) {
                image = null;
            }

            if( image != null ) {
                imageCache.put(url, image);
            }
        }

        return image;
        //</editor-fold>
    }

    //// Counters /////////////////////////////////////////////////////////////

    public static final String numberToAlpha(int n, boolean lowerCase)
    {//<editor-fold defaultstate="collapsed">
        StringBuilder sb = new StringBuilder();
        numberToAlpha(n, lowerCase, sb);

        return sb.toString();
        //</editor-fold>
    }

    /**
     * Writes n in bijective base 26 with the letters A to Z: 1 gives A, 26 gives Z, 27 gives AA.
     * Zero or a negative n appends nothing.
     */
    public static final void numberToAlpha(int n, 
                                           boolean lowerCase,
                                           StringBuilder sb)
    {//<editor-fold defaultstate="collapsed">
        // Each new letter is inserted at this fixed position, just after any text already in sb,
        // because letters come out starting from the least significant one.
        int len = sb.length();

        while( n > 0 ) {
            // Decrementing before the modulo makes the digits run 1 to 26 instead of 0 to 25.
            // Trace for 28: n becomes 27, 27 % 26 = 1 gives B, n = 27 / 26 = 1; n becomes 0, which
            // gives A, and n = 0; the result is AB.
            char c = (char)('A' + (--n % 26));
            if( lowerCase ) {
                c = Character.toLowerCase(c);
            }
            sb.insert(len, c);

            n /= 26;
        }
        //</editor-fold>
    }

    /**
     * Parallel to both letter tables and sorted largest first; the subtractive pairs such as 900
     * and 4 let a single greedy pass produce standard numerals.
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

    public static final String numberToRoman(int n, boolean lowerCase)
    {//<editor-fold defaultstate="collapsed">
        StringBuilder sb = new StringBuilder();
        numberToRoman(n, lowerCase, sb);

        return sb.toString();
        //</editor-fold>
    }

    /**
     * Greedy: each value is appended as often as it still fits in n, so 1994 gives M, CM, XC, IV,
     * that is MCMXCIV. Zero or a negative n appends nothing, and there is no upper bound, so 4000
     * gives MMMM.
     */
    public static final void numberToRoman(int n, 
                                           boolean lowerCase,
                                           StringBuilder sb)
    {//<editor-fold defaultstate="collapsed">
        String[] letters = lowerCase ? ROMAN_LOWER_CASE_LETTERS :
                           ROMAN_UPPER_CASE_LETTERS;

        for( int i = 0; i < ROMAN_SPECIAL_NUMBERS.length; ++i ) {
            while( n >= ROMAN_SPECIAL_NUMBERS[i] ) {
                sb.append(letters[i]);
                n -= ROMAN_SPECIAL_NUMBERS[i];
            }
        }
        //</editor-fold>
    }
    //</editor-fold>
}
