/*
 * Checks XInclude processing in LoadDocument: included elements carry an Inclusion giving their
 * source, failed directives stay in the tree with an error pointing at them, loops are detected,
 * InclusionTraversal groups the nodes of one inclusion, and included text cannot be edited. Each
 * test writes its files into a fresh temporary folder so relative hrefs resolve between them.
 */
package com.obdelio.xml.load;

import static org.junit.Assert.*;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XIncluderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the file as UTF-8 and closes it before any load reads it.
     */
    private File write(String name, String xml)
        throws Exception
    {
        File file = new File(folder.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.close();
        return file;
    }

    /**
     * Prefix declaration used on each root so xi:include names the XInclude namespace.
     */
    private static final String XI = "xmlns:xi='http://www.w3.org/2001/XInclude'";

    @Test
    public void includesAndReportsErrors()
        throws Exception
    {
        write("part.xml", "<part><p id='p1'>one</p><p>two</p></part>");
        File main = write("main.xml",
            "<doc " + XI + "><xi:include href='part.xml'/>" +
            "<xi:include href='missing.xml'/></doc>");

        ArrayList<LoadError> errors = new ArrayList<LoadError>();
        ArrayList<LoadError> warnings = new ArrayList<LoadError>();
        final ArrayList<String> shown = new ArrayList<String>();
        // Collects only error messages shown on the console, to prove the failed include is not
        // also shown there.
        Console console = new Console() {
            public void showMessage(String message, MessageType type) {
                if (type == MessageType.ERROR) {
                    shown.add(message);
                }
            }
        };
        // 0x2000: use XInclude; 0x400: keep whitespace.
        Document doc = LoadDocument.load(main, 0x2000 | 0x400, console,
                                         errors, warnings);

        Element root = doc.getRootElement();
        Element part = root.getChildElement(0);
        assertEquals(Name.get("part"), part.getName());
        // The included part element records a SimpleInclusion, which gives back the URL of
        // part.xml.
        Inclusion inclusion = part.getInclusion();
        assertTrue(inclusion instanceof SimpleInclusion);
        assertEquals(new File(folder.getRoot(), "part.xml").toURI().toURL(),
                     ((SimpleInclusion) inclusion).getSourceURL(part));

        // The directive which cannot be processed is left as is.
        assertEquals(Name.XI_INCLUDE, root.getChildElement(1).getName());
        assertEquals(1, errors.size());
        // getElementInError maps the error back to the unprocessed xi:include element.
        assertSame(root.getChildElement(1),
                   LoadErrorImpl.getElementInError(errors.get(0)));
        // The error goes to the list only: the caller reports it once.
        assertEquals(new ArrayList<String>(), shown);
    }

    @Test
    public void detectsInclusionLoops()
        throws Exception
    {
        // a.xml and b.xml include each other.
        write("a.xml", "<a " + XI + "><xi:include href='b.xml'/></a>");
        File b = write("b.xml", "<b " + XI + "><xi:include href='a.xml'/></b>");

        ArrayList<LoadError> errors = new ArrayList<LoadError>();
        Document doc = LoadDocument.load(b, 0x2000 | 0x400, null, errors,
                                         new ArrayList<LoadError>());

        // b includes a, which includes b, whose inclusion of a fails.
        Element a = doc.getRootElement().getChildElement(0);
        // Loading b includes a, whose directive includes b again; that copy's directive for a
        // would restart the loop, so it fails and stays, giving the one error that names a.xml.
        assertEquals(Name.get("a"), a.getName());
        Element b2 = a.getChildElement(0);
        assertEquals(Name.get("b"), b2.getName());
        assertEquals(Name.XI_INCLUDE, b2.getChildElement(0).getName());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getErrorMessage(),
                   errors.get(0).getErrorMessage().contains("a.xml"));
    }

    @Test
    public void traversalGroupsSiblingsOfAnInclusion()
        throws Exception
    {
        write("part.xml", "<part><p>one</p><p>two</p></part>");
        File main = write("main.xml",
            "<doc " + XI + "><x/><xi:include href='part.xml' " +
            "xpointer='xpointer(/part/p)'/><y/></doc>");

        // No console or error lists are given.
        Document doc = LoadDocument.load(main, 0x2000 | 0x400, null,
                                         null, null);

        final ArrayList<Node> found = new ArrayList<Node>();
        // The handler runs once per inclusion with its first and last node; two entries mean the
        // two p siblings from the xpointer form one group.
        InclusionTraversal.traverse(doc, new InclusionTraversal.Handler() {
            public Object processInclusion(Inclusion inclusion, Node first,
                                           Node last) {
                found.add(first);
                found.add(last);
                return null;
            }
        });

        Element root = doc.getRootElement();
        assertEquals(2, found.size());
        assertSame(root.getChildElement(1), found.get(0));
        assertSame(root.getChildElement(2), found.get(1));
        // x sits at index 0 and the two included p elements at 1 and 2, so y moves to index 3.
        assertEquals(Name.get("y"), root.getChildElement(3).getName());
    }

    @Test
    public void includedNodesAreReadOnly()
        throws Exception
    {
        write("part.xml", "<p>included</p>");
        File main = write("main.xml",
            "<doc " + XI + "><p>own</p><xi:include href='part.xml'/></doc>");
        Element root = LoadDocument.load(main, 0x2000 | 0x400, null, null, null)
            .getRootElement();

        // Typing into the included text would be lost on saving: it is refused.
        assertFalse(root.getChildElement(1).getFirstChild().isEditable());
        // The document's own text stays editable.
        assertTrue(root.getChildElement(0).getFirstChild().isEditable());
    }
}
