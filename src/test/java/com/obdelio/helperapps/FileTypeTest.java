/*
 * Checks FileType, which holds a description and matching criteria: MIME types, extensions, magic
 * byte strings and XML namespace/name pairs. The constructor normalizes these, treats empty arrays
 * as absent, and rejects invalid criteria, or a type with none at all, with
 * IllegalArgumentException. toString and fromString turn a type into a colon-separated line and
 * back, fromString returning null for input it cannot parse.
 */
package com.obdelio.helperapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class FileTypeTest
{
    @Test
    public void normalizesAndRejects()
    {
        // Runs of whitespace in the description collapse to single spaces, MIME types are trimmed
        // and lower-cased, extensions lose a leading dot and are lower-cased, and namespace URIs
        // are trimmed.
        FileType t = new FileType("  Scalable\n Vector  Graphics ",
                                  new String[] { " Image/SVG+XML " },
                                  new String[] { ".SVG", "svgz" },
                                  null,
                                  new String[][] { { " http://www.w3.org/2000/svg ", "*" } });
        assertEquals("Scalable Vector Graphics", t.description);
        assertArrayEquals(new String[] { "image/svg+xml" }, t.mimeTypes);
        assertArrayEquals(new String[] { "svg", "svgz" }, t.extensions);
        assertEquals("http://www.w3.org/2000/svg", t.xmlNamePatterns[0][0]);

        // Empty arrays count as absent; a blank description is null.
        t = new FileType(" ", new String[0], new String[] { "txt" }, new byte[0][], null);
        assertNull(t.description);
        assertNull(t.mimeTypes);
        assertNull(t.magicStrings);

        // Each row holds the four criteria arrays and is invalid for one reason; the last row has
        // no criterion at all.
        Object[][] invalid = {
            { new String[] { "html" }, null, null, null },           // MIME type without '/'
            { null, new String[] { "." }, null, null },              // empty extension
            { null, null, new byte[][] { {} }, null },               // empty magic string
            { null, null, null, new String[][] { { "*", "*" } } },   // {*}*
            { null, null, null, new String[][] { { "", "1x" } } },   // not an XML name
            { null, null, null, null },                              // nothing to match
        };
        for (Object[] args : invalid) {
            try {
                new FileType("d", (String[]) args[0], (String[]) args[1],
                             (byte[][]) args[2], (String[][]) args[3]);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void toStringFromString()
    {
        FileType t = new FileType("a:b, c",
                                  new String[] { "image/png", "image/x-png" },
                                  new String[] { "png" },
                                  new byte[][] { { (byte) 0x89, 'P', 'N', 'G' } },
                                  new String[][] { { "", "svg" }, { "urn:x", "*" } });
        String s = t.toString();
        // Five fields need four separating colons, so the colon inside the description must be
        // written in escaped form.
        assertEquals(4, s.chars().filter(c -> c == ':').count());

        FileType u = FileType.fromString(s);
        assertEquals("a:b, c", u.description);
        assertArrayEquals(t.mimeTypes, u.mimeTypes);
        assertArrayEquals(t.extensions, u.extensions);
        assertArrayEquals(t.magicStrings, u.magicStrings);
        assertArrayEquals(t.xmlNamePatterns, u.xmlNamePatterns);
        assertEquals(s, u.toString());

        // A null description and absent criteria become empty fields, leaving only the extension
        // field filled.
        assertEquals("::txt::", new FileType(null, null, new String[] { "txt" }, null, null)
                     .toString());

        // fromString requires exactly five fields.
        assertNull(FileType.fromString("::txt:"));          // 4 fields
        assertNull(FileType.fromString("::::"));            // nothing to match
        assertNull(FileType.fromString(":::ZZ:"));          // not hexadecimal
        // The XML field lists namespace and name alternately, so three items cannot be paired;
        // \072 is the escaped colon.
        assertNull(FileType.fromString("::::urn\\072x,svg,a")); // odd count of names
    }
}
