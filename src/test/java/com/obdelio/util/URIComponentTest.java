/*
 * Unit tests for URIComponent's static string helpers. They cover quoting and percent-decoding,
 * joining URI parts, and reading or replacing the base name, extension, parent path and fragment
 * of a URI string. Each assert feeds a literal string and compares the returned string or null.
 * Together the asserts spell out the edge cases: trailing slashes, query strings, empty or missing
 * extensions, and absent fragments.
 */
package com.obdelio.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class URIComponentTest {
    @Test
    public void quotingAndDecoding() {
        // quotePath quotes what a path cannot contain, keeps '/' and non-ASCII.
        assertEquals("a%20b/\u00e9%23%3F.xml", URIComponent.quotePath("a b/\u00e9#?.xml"));
        // Unlike quotePath, quoteFullPath also escapes non-ASCII. The é becomes its two UTF-8
        // bytes, written in lowercase hex as %c3%a9.
        assertEquals("a%20b/%c3%a9.xml", URIComponent.quoteFullPath("a b/\u00e9.xml"));
        assertEquals("a%20b%23c", URIComponent.quoteFragment("a b#c"));
        // A literal '%' is itself quoted to %25, so quoting never treats an existing '%' as the
        // start of an escape.
        assertEquals("100%25", URIComponent.quotePath("100%"));

        assertEquals("a b/\u00e9", URIComponent.decode("a%20b/%C3%A9"));
        assertEquals("no escape", URIComponent.decode("no escape"));
        // A malformed escape such as %zz is kept as written instead of causing an error.
        assertEquals("bad %zz", URIComponent.decode("bad %zz"));
        // The second argument names the charset used to read the escaped bytes; in ISO-8859-1 the
        // single byte E9 is é.
        assertEquals("\u00e9", URIComponent.decode("%E9", "ISO-8859-1"));

        // encode only touches non-ASCII characters.
        assertEquals("a b%c3%a9", URIComponent.encode("a b\u00e9"));
        assertEquals("%e9", URIComponent.encode("\u00e9", "ISO-8859-1"));
        // Encoding and then decoding with the default UTF-8 gives back the original string.
        assertEquals("\u00e9t\u00e9", URIComponent.decode(URIComponent.encode("\u00e9t\u00e9")));
        // A character outside the BMP is one 4-byte UTF-8 sequence, not two '?'.
        assertEquals("%f0%9f%98%80", URIComponent.encode("\ud83d\ude00"));
        assertEquals("a%20b/%f0%9f%98%80", URIComponent.quoteFullPath("a b/\ud83d\ude00"));

        // Display form: non-ASCII decoded, quoted ASCII kept.
        assertEquals("http://h/a%20b/\u00e8.x",
                     URIComponent.decodeFromUTF8("http://h/a%20b/%C3%A8.x"));
    }

    @Test
    public void joinQuotedComponents() {
        assertEquals("http://u:p@h:8080/a%20b?q#f",
                     URIComponent.joinQuotedComponents("http", "u", "p", "h", 8080,
                                                       "/a%20b", "q", "f"));
        assertEquals("file:/a",
                     URIComponent.joinQuotedComponents("file", "u", null, null, 80,
                                                       "/a", null, null));
    }

    @Test
    public void baseNameAndExtension() {
        // Only the path counts: the slashes in the query "?q=/x" and in the fragment "#f/g" are
        // ignored, and the escape %20 stays raw.
        assertEquals("b%20c.xml", URIComponent.getRawBaseName("http://h/a/b%20c.xml?q=/x#f/g"));
        assertEquals("b c.xml", URIComponent.getBaseName("http://h/a/b%20c.xml"));
        assertEquals("", URIComponent.getRawBaseName("a/b/"));
        assertEquals("b.xml", URIComponent.getRawBaseName("b.xml"));
        // A URI made of only scheme and host has no path, so its base name is empty.
        assertEquals("", URIComponent.getRawBaseName("http://host"));
        assertEquals("x.xml", URIComponent.getRawBaseName("C:x.xml"));

        // Only a dot inside the last path segment starts an extension. The dot in directory "a.b"
        // and the one in fragment "f.g" don't count, so "c.tar.gz" gives "gz".
        assertEquals("gz", URIComponent.getRawExtension("a.b/c.tar.gz#f.g"));
        assertNull(URIComponent.getRawExtension("a.b/c"));
        // A leading dot, as in ".profile", marks no extension and gives null, whereas "doc." has
        // an empty extension.
        assertNull(URIComponent.getRawExtension("dir/.profile"));
        assertNull(URIComponent.getRawExtension("http://www.host.com"));
        assertEquals("", URIComponent.getRawExtension("doc."));
        assertEquals("\u00e9", URIComponent.getExtension("x.%C3%A9"));

        assertEquals("a/b.html#f", URIComponent.setExtension("a/b.xml#f", "html"));
        assertEquals("a.d/b.xml?q", URIComponent.setRawExtension("a.d/b?q", "xml"));
        // Passing null removes the extension together with its dot.
        assertEquals("b", URIComponent.setExtension("b.xml", null));
        assertEquals("x.a%20b", URIComponent.setExtension("x", "a b"));
        // Because ".profile" has no extension, the new one is appended instead of replacing
        // anything.
        assertEquals(".profile.bak", URIComponent.setRawExtension(".profile", "bak"));
    }

    @Test
    public void parentPath() {
        assertEquals("a/b/", URIComponent.getRawParentPath("a/b/c.xml", true));
        assertEquals("a/b/", URIComponent.getRawParentPath("a/b/c.xml"));
        assertEquals("a/b", URIComponent.getRawParentPath("a/b/c.xml", false));
        assertEquals("/a/", URIComponent.getRawParentPath("/a/b/", true));
        assertEquals("/", URIComponent.getRawParentPath("/a", false));
        assertEquals("/", URIComponent.getRawParentPath("/a", true));
        // There is no parent for the root alone, for a bare name, or for a single segment ending
        // in '/'.
        assertNull(URIComponent.getRawParentPath("/", true));
        assertNull(URIComponent.getRawParentPath("c.xml", true));
        assertNull(URIComponent.getRawParentPath("a/", true));
        // The slash inside the query "?x=/y" is ignored, so the parent comes from the path "/a/b".
        assertEquals("http://h/a/", URIComponent.getRawParentPath("http://h/a/b?x=/y", true));
        assertNull(URIComponent.getRawParentPath("http://h/", true));
    }

    @Test
    public void fragment() {
        assertEquals("b%20c", URIComponent.getRawFragment("a#b%20c"));
        assertEquals("b c", URIComponent.getFragment("a#b%20c"));
        assertNull(URIComponent.getRawFragment("a"));
        assertNull(URIComponent.getFragment("a"));
        // An empty fragment after '#' is "", while a URI without '#' gives null.
        assertEquals("", URIComponent.getRawFragment("a#"));

        assertEquals("a#y%20z", URIComponent.setFragment("a#x", "y z"));
        assertEquals("a", URIComponent.setRawFragment("a#x", null));
        assertEquals("a#x", URIComponent.setRawFragment("a", "x"));
        assertEquals("a", URIComponent.trimFragment("a#x"));
    }
}
