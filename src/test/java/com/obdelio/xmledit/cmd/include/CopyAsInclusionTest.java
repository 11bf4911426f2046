/*
 * Checks that an element formatted by CopyAsInclusion.formatInclusion as an XInclude clip parses
 * back through ClipboardFormat as the included element, with an inclusion attached. It also checks
 * that unincluding that element writes an href that follows the absolute-reference flag. Each test
 * writes its part document to a JUnit temporary folder and loads it by file URL, so the element
 * has a location to refer to. The second test also writes a host document to the same folder, so a
 * relative reference comes out as the bare file name.
 */
package com.obdelio.xmledit.cmd.include;

import static org.junit.Assert.*;

import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xinclude.XIncludeScheme;

import java.io.File;
import java.nio.file.Files;
import java.util.IdentityHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An element copied as an XInclude inclusion (as the Include command and the include pane do)
 * comes back from the clipboard as the included element, not as the xi:include directive.
 */
public class CopyAsInclusionTest
{
    /**
     * The rule gives each test a new, empty folder, so both tests can create "part.xml" without
     * clashing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void xincludeClipPastesTheIncludedElement() throws Exception
    {
        File file = tmp.newFile("part.xml");
        Files.write(file.toPath(),
                    "<note id='n4'><title>Fourth</title></note>".getBytes("UTF-8"));
        // The element is the root of a document loaded from a file URL, which is the location the
        // directive's href is derived from.
        Element note = LoadDocument.load(file.toURI().toURL()).getRootElement();

        // The same element is passed as the first two arguments, the absolute-reference flag is
        // false and the identity map is new; the other arguments stay as given.
        String clip = CopyAsInclusion.formatInclusion(
            note, note, new XIncludeScheme(), false, null,
            new IdentityHashMap<Object, Object>(), false, null);
        assertNotNull(clip);
        // Passing the clip text as the assertion message shows the whole clip when it lacks the
        // directive.
        assertTrue(clip, clip.contains("xi:include"));

        // Parsing gives back the included element, not the directive: one node named note whose
        // title still reads Fourth, with a non-null inclusion.
        Node[] nodes = ClipboardFormat.parse(clip);
        assertEquals(1, nodes.length);
        assertEquals("note", ((Element) nodes[0]).getLocalName());
        assertEquals("Fourth", ((Element) nodes[0]).getChildElement(0).getText());
        assertNotNull(nodes[0].getInclusion());
    }

    @Test
    public void pastedInclusionRefersToItsDocumentAsTheChoiceAsks() throws Exception
    {
        File file = tmp.newFile("part.xml");
        Files.write(file.toPath(), "<note id='n4'><title>Fourth</title></note>".getBytes("UTF-8"));
        File host = tmp.newFile("host.xml");
        Files.write(host.toPath(), "<doc/>".getBytes("UTF-8"));
        Element note = LoadDocument.load(file.toURI().toURL()).getRootElement();
        String absolute = file.toURI().toURL().toExternalForm();

        // The include pane's "Use an absolute URL" unchecked, then checked.
        for (boolean absoluteReference : new boolean[] { false, true }) {
            // Each pass builds its own clip with a new identity map, so nothing from the first
            // pass reaches the second.
            String clip = CopyAsInclusion.formatInclusion(
                note, note, new XIncludeScheme(), absoluteReference, null,
                new IdentityHashMap<Object, Object>(), false, null);
            Node pasted = ClipboardFormat.parse(clip)[0];
            // The host is reloaded on each pass, so the pasted node always goes into a fresh root.
            Element root = LoadDocument.load(host.toURI().toURL()).getRootElement();
            root.appendChild(pasted);

            // As the document is saved: the xi:include directive written back.
            Node[] directive = ((XInclusion) pasted.getInclusion()).uninclude(pasted, pasted);
            // With the flag false, the href is "part.xml", relative to host.xml in the same
            // folder. With it true, the href is the part's full URL, which is the same string as
            // absolute.
            assertEquals(absoluteReference ? absolute : "part.xml",
                         ((Element) directive[0]).getAttribute(Name.get("href")));
        }
    }
}
