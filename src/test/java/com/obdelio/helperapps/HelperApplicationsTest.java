/*
 * Checks HelperApplications, a static ordered list of entries that map a FileType to a launch
 * command, plus a default viewer for URLs. Lookups by MIME type, extension, URI, magic bytes or
 * XML name return the command of a matching entry or null, and passing true lets some lookups fall
 * back to the default viewer. expandCommand rewrites helper(...) calls in a shell line into such
 * commands, and the list and viewer round-trip through Preferences. Because the state is static,
 * each test first empties the list and restores the viewer.
 */
package com.obdelio.helperapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdelio.util.Preferences;

import org.junit.Before;
import org.junit.Test;

public class HelperApplicationsTest
{
    private static final String VIEWER = "browser \"%U\"";

    @Before
    public void reset()
    {
        while (HelperApplications.size() > 0) {
            HelperApplications.remove(0);
        }
        HelperApplications.setDefaultViewer(VIEWER);
    }

    private static void add(String[] mimeTypes, String[] extensions, String command)
    {
        HelperApplications.add(new HelperApplications.Entry(
            new FileType(null, mimeTypes, extensions, null, null), command));
    }

    @Test
    public void checkCommand()
    {
        // The cases show that a command needs one placeholder, %F or %U: a command with none or
        // with both fails, as do blank and null.
        assertTrue(HelperApplications.checkCommand("gimp \"%F\""));
        assertTrue(HelperApplications.checkCommand("com.xyz.Application %U"));
        assertFalse(HelperApplications.checkCommand("com.xyz.Application -e %F %U"));
        assertFalse(HelperApplications.checkCommand("gimp"));
        assertFalse(HelperApplications.checkCommand("  "));
        assertFalse(HelperApplications.checkCommand(null));
        try {
            // An Entry refuses a command that fails this check.
            new HelperApplications.Entry(new FileType("text/plain", "txt"), "edit");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void findByMimeTypeAndExtension()
    {
        add(new String[] { "image/*" }, new String[] { "png", "jpg" }, "viewer %F");
        add(new String[] { "image/svg+xml" }, new String[] { "svg" }, "inkscape %F");
        add(null, new String[] { "png" }, "gimp %F");

        // An exact MIME type wins over an earlier wildcard pattern.
        assertEquals("inkscape %F", HelperApplications.findByMimeType(" Image/SVG+XML "));
        assertEquals("viewer %F", HelperApplications.findByMimeType("image/gif"));
        assertNull(HelperApplications.findByMimeType("text/html"));
        // With true, a miss falls back to the default viewer for text/html, but application/pdf
        // still gets null.
        assertEquals(VIEWER, HelperApplications.findByMimeType("text/html", true));
        assertNull(HelperApplications.findByMimeType("application/pdf", true));

        // The first entry having the extension wins.
        assertEquals("viewer %F", HelperApplications.findByExtension(".PNG"));
        assertNull(HelperApplications.findByExtension("html"));
        assertEquals(VIEWER, HelperApplications.findByExtension("html", true));
        assertNull(HelperApplications.findByExtension("pdf", true));

        // remove returns the third entry, and inserting it at 0 makes it the first one with png.
        HelperApplications.add(0, HelperApplications.remove(2));
        assertEquals("gimp %F", HelperApplications.findByExtension("png"));

        assertEquals("inkscape %F",
                     HelperApplications.findByURIExtension("http://a.org/b/c.svg"));
        // Directories and extension-less web pages go to the default viewer.
        assertEquals(VIEWER, HelperApplications.findByURIExtension("file:/tmp/", true));
        assertEquals(VIEWER, HelperApplications.findByURIExtension("https://a.org/page", true));
        assertNull(HelperApplications.findByURIExtension("https://a.org/page"));
        // A file URI without an extension gets null even with the fallback.
        assertNull(HelperApplications.findByURIExtension("file:/tmp/README", true));
    }

    @Test
    public void findByMagicStringAndXMLName()
    {
        HelperApplications.add(new HelperApplications.Entry(
            new FileType(null, null, null,
                         new byte[][] { "GIF8".getBytes(), { (byte) 0x89, 'P' } },
                         new String[][] { { "http://www.w3.org/2000/svg", "*" },
                                          { "*", "math" } }),
            "show %F"));

        // A magic string matches as a prefix of the given bytes: GIF8 starts GIF89a..., and the
        // two-byte entry starts the three given bytes.
        assertEquals("show %F", HelperApplications.findByMagicString("GIF89a...".getBytes()));
        assertEquals("show %F",
                     HelperApplications.findByMagicString(new byte[] { (byte) 0x89, 'P', 'N' }));
        assertNull(HelperApplications.findByMagicString("%PDF-1.4".getBytes()));

        // Either half of a pattern may be *: the SVG namespace with any name, or any namespace,
        // null included, with the name math.
        assertEquals("show %F",
                     HelperApplications.findByXMLName("http://www.w3.org/2000/svg", "g"));
        assertEquals("show %F", HelperApplications.findByXMLName(null, "math"));
        assertNull(HelperApplications.findByXMLName(null, "svg"));
    }

    @Test
    public void expandCommand()
        throws Exception
    {
        add(new String[] { "application/pdf" }, new String[] { "pdf" }, "evince \"%F\"");

        // helper() may appear anywhere in the line, but an unclosed parenthesis is no helper call.
        assertTrue(HelperApplications.canExpandCommand("cd x; helper() a.pdf"));
        assertFalse(HelperApplications.canExpandCommand("helper( a.pdf"));

        // An empty helper() chooses the entry by the file's extension, pdf; the single-quoted name
        // is put into the entry's %F form with its double quotes, and the rest of the line is
        // kept.
        assertEquals("cd out && evince \"my doc.pdf\" &",
                     HelperApplications.expandCommand("cd out && helper() 'my doc.pdf' &"));
        // The argument may name a MIME type or a dotted extension, which then decides instead of
        // the file's own extension.
        assertEquals("evince \"x.out\"",
                     HelperApplications.expandCommand("helper(application/pdf) x.out"));
        assertEquals("evince \"x.out\"", HelperApplications.expandCommand("helper(.pdf) x.out"));
        // defaultViewer picks the default viewer's command with %U filled in.
        assertEquals("browser \"http://a.org/\"",
                     HelperApplications.expandCommand("helper(defaultViewer) http://a.org/"));
        assertEquals("no helper here", HelperApplications.expandCommand("no helper here"));

        // Each fails: no extension to look up, no entry for .doc, none for text/html.
        for (String command : new String[] { "helper() noextension",
                                             "helper(.doc) a.doc",
                                             "helper(text/html) a" }) {
            try {
                HelperApplications.expandCommand(command);
                fail(command);
            } catch (HelperApplications.ExpandCommandException expected) {
            }
        }
    }

    @Test
    public void preferences()
    {
        // The comma in the extension and the colon in the command check that such characters
        // survive saving and loading.
        add(null, new String[] { "a,b" }, "open:it \"%F\"");
        add(new String[] { "text/plain" }, null, "edit %F");

        Preferences prefs = new Preferences();
        HelperApplications.saveToPreferences(prefs);

        // reset empties the list and restores VIEWER; the other viewer set next must then be
        // replaced by the saved one.
        reset();
        HelperApplications.setDefaultViewer("other %U");
        // An unparsable string is placed between the two saved entries.
        prefs.putStrings("helperApplications.entries", new String[] {
            prefs.getStrings("helperApplications.entries", null)[0],
            "not an entry",
            prefs.getStrings("helperApplications.entries", null)[1]
        });
        HelperApplications.loadFromPreferences(prefs);

        // Unparsable entries are skipped.
        assertEquals(2, HelperApplications.size());
        assertEquals("open:it \"%F\"", HelperApplications.findByExtension("a,b"));
        assertEquals("edit %F", HelperApplications.findByMimeType("text/plain"));
        assertEquals(VIEWER, HelperApplications.getDefaultViewer());

        // An invalid default viewer is ignored.
        prefs.putString("helperApplications.defaultViewer", "no placeholder");
        HelperApplications.loadFromPreferences(prefs);
        assertEquals(VIEWER, HelperApplications.getDefaultViewer());
    }
}
