/*
 * Tests how TextHelper escapes character data for saving: markup characters, quotes only inside
 * attribute values, characters the encoding can't hold as numeric references, named entities when
 * defined, and ranges forced to entity references. Also checks how CharRange parses range lists
 * and looks up characters.
 */
package com.obdelio.xml.save;

import static org.junit.Assert.*;

import com.obdelio.xml.load.CharEntities;

import java.io.UnsupportedEncodingException;

import org.junit.Test;

public class TextHelperTest
{
    /**
     * Escapes all of s as one char range starting at 0, appending to a fresh builder.
     */
    private static String escape(TextHelper helper, boolean attribute, String s)
    {
        StringBuilder sb = new StringBuilder();
        char[] chars = s.toCharArray();
        helper.escapeXML(attribute, chars, 0, chars.length, sb);
        return sb.toString();
    }

    @Test
    public void escapesMarkupAndQuotesOnlyInAttributes()
    {
        TextHelper helper = new TextHelper();
        // In text, <, > and & are escaped while the double quote and e acute are kept.
        assertEquals("a&lt;b&gt;&amp;\"c\u00e9", escape(helper, false, "a<b>&\"c\u00e9"));
        // In an attribute the quote becomes &quot; and the no-break space becomes the decimal
        // reference &#160;.
        assertEquals("&quot;x&quot;&#160;", escape(helper, true, "\"x\"\u00a0"));
    }

    @Test
    public void charactersOutsideEncodingBecomeReferences()
        throws UnsupportedEncodingException
    {
        TextHelper helper = new TextHelper();
        helper.setEncoding("US-ASCII");
        assertEquals("US-ASCII", helper.getEncoding());
        // Each character outside ASCII becomes a decimal reference: e acute 233, euro 8364, and
        // the surrogate pair becomes a single reference to code point 119070 rather than two.
        assertEquals("caf&#233; &#8364; &#119070;", 
                     escape(helper, false, "caf\u00e9 \u20ac \ud834\udd1e"));

        // ISO-8859-1 contains e acute but not the euro sign.
        helper.setEncoding("ISO-8859-1");
        assertEquals("caf\u00e9 &#8364;", escape(helper, false, "caf\u00e9 \u20ac"));

        // An unknown encoding name is rejected with UnsupportedEncodingException.
        try {
            helper.setEncoding("no-such-encoding");
            fail();
        } catch (UnsupportedEncodingException expected) {
        }
    }

    @Test
    public void entitiesAreUsedWhenDefined()
        throws UnsupportedEncodingException
    {
        // Each entity name is mapped to the character it stands for.
        CharEntities entities = new CharEntities();
        entities.add("eacute", '\u00e9');
        entities.add("euro", '\u20ac');
        entities.add("nbsp", '\u00a0');

        TextHelper helper = new TextHelper();
        helper.setEncoding("ISO-8859-1");
        helper.setCharEntities(entities);

        // Representable characters are kept literally...
        assertEquals("\u00e9&euro;&nbsp;", escape(helper, false, "\u00e9\u20ac\u00a0"));

        // ...unless they belong to the ranges always saved as entity references.
        helper.setCharsSavedAsEntityRefs(
            new CharRange[] { new CharRange('\u00f0', '\u00ff'), 
                              new CharRange('\u00e0', '\u00ea') });
        // e acute (0xE9) lies in the range 0xE0 to 0xEA, so it becomes &eacute;; e diaeresis
        // (0xEB) is in neither range and stays literal. The ranges are passed unsorted.
        assertEquals("&eacute;\u00eb", escape(helper, false, "\u00e9\u00eb"));
    }

    @Test
    public void charRangesParseAndMatch()
    {
        // Items are separated by spaces: "65:90" is decimal A to Z, "0x61:0x7A" hex a to z, and
        // "050" a single octal character.
        CharRange[] ranges = CharRange.parseRanges("65:90 0x61:0x7A 050");
        assertEquals(3, ranges.length);
        assertEquals('A', ranges[0].first);
        assertEquals('Z', ranges[0].last);
        assertEquals('a', ranges[1].first);
        assertEquals('(', ranges[2].first); // Octal 050 = 40.

        // A range whose end is before its start makes the whole list invalid.
        assertNull(CharRange.parseRanges("90:65"));
        // A value above 0xFFFF does not fit in a char.
        assertNull(CharRange.parseRanges("0x10000"));
        // A leading 0 means octal, where 8 is not a digit.
        assertNull(CharRange.parseRanges("08"));

        // The ranges are sorted before contains is called on them.
        java.util.Arrays.sort(ranges);
        assertTrue(CharRange.contains(ranges, 'M'));
        assertTrue(CharRange.contains(ranges, '('));
        // The underscore is 95, between Z (90) and a (97), so no range contains it.
        assertFalse(CharRange.contains(ranges, '_'));
    }
}
