/*
 * Round-trips DocBook 5 indexterm elements through EditIndexTerm: parseIndexTerm turns an element
 * into an IndexTerm, or returns null for shapes it cannot edit, and formatIndexTerm builds an
 * element again from the term and the original element. An error message comes back through the
 * one-slot String array error.
 */
package com.obdelio.xmleditext.docbook;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xmleditapp.cmd.edit.IndexTerm;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.xml.sax.InputSource;

public class EditIndexTermTest
{
    private static Element load(String xml)
        throws Exception
    {
        InputSource source = new InputSource(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        source.setSystemId("file:/tmp/it.xml");
        return new DocumentLoader().load(source).getRootElement();
    }

    private static final String NS = "xmlns='http://docbook.org/ns/docbook' ";

    @Test
    public void parsesAndFormatsRangesAndSeeAlso()
        throws Exception
    {
        EditIndexTerm cmd = new EditIndexTerm();
        String[] error = new String[1];

        // A start of range: class startofrange with its name in xml:id, a padded primary with
        // sortas, a secondary and a seealso.
        Element start = load("<indexterm " + NS + "class='startofrange' xml:id='r1'>" +
                             "<primary sortas='a'> Alpha  term </primary>" +
                             "<secondary>Beta</secondary><seealso>Gamma</seealso></indexterm>");
        IndexTerm term = cmd.parseIndexTerm(start, error);
        assertNull(error[0]);
        assertEquals(IndexTerm.Type.START_RANGE, term.type);
        assertEquals("r1", term.rangeName);
        // The primary text is trimmed and its inner run of spaces collapsed to one.
        assertEquals("Alpha term", term.term1);
        assertEquals("a", term.sortAs1);
        assertEquals("Beta", term.term2);
        assertEquals("Gamma", term.seeAlso1);

        Element formatted = cmd.formatIndexTerm(term, start);
        assertEquals("startofrange", formatted.getAttribute(Name.get("class")));
        assertEquals("r1", formatted.getAttribute(Name.XML_ID));
        // The formatted element's children are primary, secondary, then seealso at index 2.
        assertEquals("Beta", formatted.getChildElement(1).getText());
        assertEquals("seealso", formatted.getChildElement(2).getLocalName());

        // A startref without class closes the range; it is written back with startref.
        Element end = load("<indexterm " + NS + "startref='r1'/>");
        term = cmd.parseIndexTerm(end, error);
        assertEquals(IndexTerm.Type.END_RANGE, term.type);
        formatted = cmd.formatIndexTerm(term, end);
        assertEquals("endofrange", formatted.getAttribute(Name.get("class")));
        assertEquals("r1", formatted.getAttribute(Name.get("startref")));

        // A see entry makes a SEE term; a second seealso or a zone cannot be edited.
        term = cmd.parseIndexTerm(load("<indexterm " + NS + "><primary>A</primary>" +
                                       "<see>B</see></indexterm>"), error);
        assertEquals(IndexTerm.Type.SEE, term.type);
        // Two seealso elements make the term uneditable, so null is returned.
        assertNull(cmd.parseIndexTerm(load("<indexterm " + NS + "><primary>A</primary>" +
                                           "<seealso>B</seealso><seealso>C</seealso>" +
                                           "</indexterm>"), error));
        assertNull(cmd.parseIndexTerm(load("<indexterm " + NS + "zone='x'>" +
                                           "<primary>A</primary></indexterm>"), error));

        // An end of range without a name fails the check, which explains why.
        error[0] = null;
        assertNull(cmd.parseIndexTerm(load("<indexterm " + NS + "class='endofrange'/>"),
                                      error));
        assertNotNull(error[0]);
    }
}
