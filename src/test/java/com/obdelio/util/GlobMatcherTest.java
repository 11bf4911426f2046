/*
 * Checks how GlobMatcher matches shell-style patterns against whole names, case-sensitively. Also
 * checks how GlobFilter expands patterns in every path component and resolves relative paths
 * against a directory.
 */
package com.obdelio.util;

import static org.junit.Assert.*;

import java.io.File;
import java.util.regex.PatternSyntaxException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GlobMatcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void matchesWholeNameCaseSensitively() {
        GlobMatcher m = GlobMatcher.create("*.xml");
        assertTrue(m.matches("doc.xml"));
        // The star also matches the empty string.
        assertTrue(m.matches(".xml"));
        assertFalse(m.matches("doc.xml.bak"));
        assertFalse(m.matches("DOC.XML"));
        assertEquals("*.xml", m.toString());

        // [!a] is a negated class, ? is one character, [0-9] is a range, and + is a literal rather
        // than a repeat.
        m = GlobMatcher.create("[!a]?c[0-9].t+t");
        assertTrue(m.matches("bbc5.t+t"));
        assertFalse(m.matches("abc5.t+t"));
        assertFalse(m.matches("bbc5.ttt"));
        assertFalse(m.matches("bc5.t+t"));

        // A ] right after [ belongs to the class.
        assertTrue(GlobMatcher.create("[]x]").matches("]"));
    }

    @Test
    public void invalidPattern() {
        // create returns null for an unclosed class, while the constructor throws.
        assertNull(GlobMatcher.create("[abc"));
        try {
            new GlobMatcher("a[b");
            fail();
        } catch (PatternSyntaxException expected) {
        }
    }

    @Test
    public void globChars() {
        assertFalse(GlobMatcher.containsGlobChar("dir/doc.xml", false));
        assertTrue(GlobMatcher.containsGlobChar("dir/doc?.xml", false));
        assertTrue(GlobMatcher.containsGlobChar("[ab].xml", false));
        assertTrue(GlobMatcher.containsGlobChar("a\\*b", false));
        // With true, a backslash escapes the next character, so an escaped star is not a glob
        // character.
        assertFalse(GlobMatcher.containsGlobChar("a\\*b", true));
    }

    @Test
    public void globExpandsEveryComponent() throws Exception {
        File root = tmp.getRoot();
        for (String path : new String[] {"a1/x.xml", "a2/y.xml", "a2/z.txt", "b/x.xml"}) {
            File f = new File(root, path);
            f.getParentFile().mkdirs();
            assertTrue(f.createNewFile());
        }
        assertTrue(new File(root, "a3.xml").createNewFile());

        // Directories matching a* are searched for *.xml; a3.xml matches a* but is a file, so
        // nothing is looked up under it. The expected result is in name order.
        File[] files = GlobFilter.glob(new File(root, "a*" + File.separator + "*.xml"));
        assertArrayEquals(new File[] {new File(root, "a1/x.xml"), new File(root, "a2/y.xml")},
                          files);

        files = GlobFilter.glob(new File(root, "*" + File.separator + "x.xml"));
        assertArrayEquals(new File[] {new File(root, "a1/x.xml"), new File(root, "b/x.xml")},
                          files);

        // No match gives an empty array, not null.
        assertEquals(0, GlobFilter.glob(new File(root, "*.none")).length);
    }

    @Test
    public void resolveAgainstDir() throws Exception {
        File dir = tmp.newFolder("d");
        File sub = tmp.newFolder("d", "sub");

        // With true the result is canonical, so .. is resolved; with false it is only made
        // absolute.
        assertEquals(sub.getCanonicalFile(), GlobFilter.resolve("sub/../sub", dir, true));
        assertEquals(new File(dir, "sub/../sub").getAbsoluteFile(),
                     GlobFilter.resolve("sub/../sub", dir, false));
        File abs = new File(sub, "x").getAbsoluteFile();
        // An absolute path ignores the base directory.
        assertEquals(abs, GlobFilter.resolve(abs.getPath(), dir, false));
    }
}
