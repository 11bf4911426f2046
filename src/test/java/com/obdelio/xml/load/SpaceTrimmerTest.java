/*
 * Checks SpaceTrimmer on a loaded tree: whitespace-only text between elements is removed and other
 * text has its runs of whitespace compressed, except inside elements with xml:space='preserve' and
 * their descendants.
 */
package com.obdelio.xml.load;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;

import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

public class SpaceTrimmerTest
{
    @Test
    public void trimsOutsidePreservedElements()
        throws Exception
    {
        Document doc = new DocumentLoader().load(new InputSource(new StringReader(
            "<a>\n  <b>  x \n y </b>\n  <c xml:space='preserve'>  z  <d> </d></c></a>")));

        // The tree is changed in place; nothing is returned.
        new SpaceTrimmer().processSpace(doc);

        Element a = doc.getRootElement();
        // Whitespace-only text between elements is removed.
        assertEquals(2, a.getChildElementCount());
        assertEquals(Element.class, a.getFirstChild().getClass());
        // Other text is compressed.
        assertEquals(" x y ", ((Text) a.getChildElement(0).getFirstChild()).getText());
        // Preserved, including in descendants.
        Element c = a.getChildElement(1);
        assertEquals("  z  ", ((Text) c.getFirstChild()).getText());
        // d has no xml:space of its own; its single space is kept because c's preserve applies to
        // it.
        assertEquals(" ", ((Text) c.getChildElement(0).getFirstChild()).getText());
    }
}
