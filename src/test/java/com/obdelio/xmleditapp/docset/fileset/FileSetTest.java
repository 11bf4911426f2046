/*
 * Checks that a FileSet built from newline-separated entries, resolved against the URL of a base
 * file, collects the matching files in order and skips the others, and that its outline document
 * maps a member URL to an element and back. A malformed pattern is rejected when the set is built,
 * with the pattern in the message.
 */
package com.obdelio.xmleditapp.docset.fileset;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

public class FileSetTest
{
    /**
     * Makes missing parent folders first, so a path such as sub/c.xml lands in a subfolder;
     * returns the file URL of the new file.
     */
    private static URL file(File dir, String path) throws Exception
    {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "<doc/>".getBytes("UTF-8"));
        return file.toURI().toURL();
    }

    @Test
    public void membersAreTheFilesMatchingTheEntriesAndTheOutlineFindsThem()
        throws Exception
    {
        File dir = Files.createTempDirectory("fileset").toFile();
        URL a = file(dir, "a.xml");
        URL b = file(dir, "b.xml");
        file(dir, "notes.txt");
        URL c = file(dir, "sub/c.xml");

        // "*.xml" in the folder of a.xml, plus sub/c.xml by name.
        FileSet set = new FileSet("*.xml\nsub/c.xml", a);
        // The members are read only after this call has run.
        set.update(null);

        // notes.txt does not match "*.xml" and is left out, so the three members are a, b and then
        // c.
        URL[] members = set.getMemberURLs();
        assertEquals(3, members.length);
        assertEquals(a.toExternalForm(), members[0].toExternalForm());
        assertEquals(b.toExternalForm(), members[1].toExternalForm());
        assertEquals(c.toExternalForm(), members[2].toExternalForm());

        Document outline = set.createOutline();
        Element found = set.findOutlineElement(outline, c);
        assertEquals("c.xml", found.getAttribute(
                         com.obdelio.xml.name.Name.get("name")));
        assertEquals(c, set.getMemberURL(found));
    }

    @Test
    public void anInvalidPatternIsReported() throws Exception
    {
        try {
            // The bracket is never closed, and the constructor throws with the pattern text in its
            // message.
            new FileSet("[a-*.xml", new File("/tmp/").toURI().toURL());
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("[a-*.xml"));
        }
    }
}
