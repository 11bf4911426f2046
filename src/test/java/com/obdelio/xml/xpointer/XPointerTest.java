/*
 * Builds a small tree by hand and evaluates XPointer expressions on it: the element() scheme, the
 * shorthand ID form and the xpointer() scheme. It also checks parsing, with xmlns() parts,
 * escaping with '^', and malformed input that must throw XPointerException.
 */
package com.obdelio.xml.xpointer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;

import org.junit.Test;

public class XPointerTest
{
    @Test
    public void parseAndFind()
        throws Exception
    {
        // <doc><a/><!-- text --><b xml:id="B"><c/><c/></b></doc>
        Document doc = new Document();
        Element root = new Element(Name.get("doc"));
        doc.appendChild(root);
        root.appendChild(new Element(Name.get("a")));
        // This text node lies between a and b, so element() steps, which count child elements
        // only, still make b the second.
        root.appendChild(new Text("text"));
        Element b = new Element(Name.get("b"));
        b.putAttribute(Name.XML_ID, "B");
        root.appendChild(b);
        b.appendChild(new Element(Name.get("c")));
        Element c2 = new Element(Name.get("c"));
        b.appendChild(c2);

        // element(): child element indices skip non-element nodes.
        assertEquals(c2, new XPointer("element(/1/2/2)").findNodes(doc)[0]);
        // The first step, B, starts from the element whose xml:id is B.
        assertEquals(c2, new XPointer("element(B/2)").findNodes(doc)[0]);
        assertEquals(b, new XPointer("B").findNodes(doc)[0]);
        // A step beyond the last child gives an empty array, not an exception.
        assertEquals(0, new XPointer("element(/1/5)").findNodes(doc).length);

        // Unknown schemes are skipped; the first part finding nodes wins.
        Node[] nodes = new XPointer(
            "foo(bar) element(/1/9) xpointer(/doc/b/c)").findNodes(doc);
        assertEquals(2, nodes.length);

        // xmlns() declares prefixes for the following parts; '^' escapes.
        SimpleXPointer[] parts = XPointer.parse(
            "xmlns(x=urn:x) xpointer(//*[local-name()='a' or '^)'='^^'])");
        // The xmlns() part only declares a prefix and does not count as a part.
        assertEquals(1, parts.length);
        assertTrue(parts[0] instanceof XPointerXPointer);
        // "^)" becomes ")" and "^^" becomes "^" in the expression.
        assertEquals("//*[local-name()='a' or ')'='^']", 
                     ((XPointerXPointer) parts[0]).data);

        // An unclosed part, a pointer made only of an unknown scheme, a zero step and an invalid
        // XPath expression are each rejected by parse.
        String[] bad = { "element(", "foo(bar)", "element(/0)", "xpointer(//[)" };
        for (String xpointer : bad) {
            try {
                XPointer.parse(xpointer);
                fail(xpointer);
            } catch (XPointerException expected) {
            }
        }

        // ElementXPointer.parse returns null for this input instead of throwing.
        assertNull(ElementXPointer.parse("element(x/a)"));
    }
}
