/*
 * Checks the simple XPath subset on a small tree built by hand. It covers selecting nodes from a
 * context node, matching a node against a path, and matching attributes through AttributeMatcher.
 * It also checks printing a parsed path back, and that fromString returns null for paths it cannot
 * parse.
 */
package com.obdelio.xml.sxpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

import org.junit.Test;

public class XPathTest
{
    @Test
    public void selectAndMatch()
    {
        // <doc><sec><p src="a"/><p src="b" role="x"/></sec><p src="c"/></doc>
        Document doc = new Document();
        Element root = new Element(Name.get("doc"));
        doc.appendChild(root);
        Element sec = child(root, "sec");
        Element p1 = child(sec, "p");
        p1.putAttribute(Name.get("src"), "a");
        Element p2 = child(sec, "p");
        p2.putAttribute(Name.get("src"), "b");
        p2.putAttribute(Name.get("role"), "x");
        Element p3 = child(root, "p");
        p3.putAttribute(Name.get("src"), "c");

        // The three src attributes come in document order, so the first is p1's "a".
        XNode[] nodes = XPath.fromString("//p/@src", null).select(doc);
        assertEquals(3, nodes.length);
        assertEquals("a", nodes[0].data());

        // Both alternatives pick p2, and the union counts it only once.
        assertEquals(1, XPath.fromString("sec/p[@role='x'] | sec/p[2]", null)
                     .select(root).length);
        // An absolute path ignores its context node p1 and starts from the document, so it reaches
        // p3.
        assertEquals(p3, XPath.fromString("/doc/p", null).select(p1)[0]);
        assertEquals(2, XPath.fromString("p", null).select(sec).length);

        XPath secP = XPath.fromString("sec/p", null);
        assertTrue(secP.match(p1));
        assertFalse(secP.match(p3));
        assertTrue(XPath.fromString("/doc/p", null).match(p3));
        assertFalse(XPath.fromString("/p", null).match(p3));
        // The [1] position counts among the p children of one parent: p1 is first inside sec, p2
        // is second.
        assertTrue(XPath.fromString("doc//p[1]", null).match(p1));
        assertFalse(XPath.fromString("doc//p[1]", null).match(p2));

        // An element matches an attribute path when it may carry its attributes.
        AttributeMatcher matcher = new AttributeMatcher(
            new XPath[] { XPath.fromString("doc/p/@src", null) });
        assertTrue(matcher.match(p3, Name.get("src")));
        // p1 sits under sec rather than directly under doc, so its src does not fit doc/p/@src.
        assertFalse(matcher.match(p1, Name.get("src")));
        // //@src selects the attributes of nested elements too.
        assertTrue(XPath.fromString("//@src", null).match(p1));
        // Each attribute once, though several selected ancestors reach it.
        assertEquals(3, XPath.fromString("//*//@src", null).select(doc).length);

        // The text is trimmed and the spaces around '|' are dropped, but each alternative is
        // otherwise printed as written.
        assertEquals("sec/p[@role='x']|/doc//p[2]", 
                     XPath.fromString(" sec/p[@role='x'] | /doc//p[2] ", null)
                     .toString(null));
        // Each case gives null: a step after an attribute, an unclosed predicate, and a prefix
        // with no resolver to map it.
        assertNull(XPath.fromString("@a/b", null));
        assertNull(XPath.fromString("p[", null));
        assertNull(XPath.fromString("x:p", null));
    }

    private static Element child(Element parent, String name)
    {
        Element e = new Element(Name.get(name));
        parent.appendChild(e);
        return e;
    }
}
