/*
 * Loads a small DocBook 5 article from a string and checks DB5LinkScheme on it: collectAnchors
 * finds the xml:id targets, checkLinks reports each linkend that matches no collected anchor, and
 * parseLinkType accepts xref and link elements but not a para.
 */
package com.obdelio.xmleditext.docbook;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmleditapp.cmd.link.Anchor;
import com.obdelio.xmleditapp.cmd.link.BasicLinkScheme;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.xml.sax.InputSource;

public class DB5LinkSchemeTest
{
    private static final String XML =
        "<article xmlns='http://docbook.org/ns/docbook' version='5.0'>" +
        "<title>T</title>" +
        "<section xml:id='intro'><title>Intro</title>" +
        "<para>See <xref linkend='intro'/>, <link linkend='intro'>here</link>" +
        " and <xref linkend='nowhere'/>.</para></section>" +
        "</article>";

    private static Document load(String xml)
        throws Exception
    {
        InputSource source = new InputSource(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // The system ID gives the parsed document a base location, while its content comes from
        // the byte stream.
        source.setSystemId("file:/tmp/db5.xml");
        return new DocumentLoader().load(source);
    }

    @Test
    public void collectsXmlIdAnchorsAndReportsBrokenLinkends()
        throws Exception
    {
        Document doc = load(XML);
        DB5LinkScheme scheme = new DB5LinkScheme();

        Anchor[] anchors = scheme.collectAnchors(doc, false);
        // Only the section carries an xml:id, so exactly one anchor is expected.
        assertEquals(1, anchors.length);
        assertEquals("intro", ((BasicLinkScheme.AnchorImpl) anchors[0]).value);

        // Only the xref to "nowhere" targets no anchor.
        Diagnostic[] diagnostics = scheme.checkLinks(doc, anchors);
        assertEquals(1, diagnostics.length);
        assertTrue(diagnostics[0].getDiagnosticMessage(),
                   diagnostics[0].getDiagnosticMessage().contains("nowhere"));

        // Root child 0 is the title and child 1 the section; in the section, child 1 is the para,
        // whose element children are xref, link and xref, in that order.
        Element para = doc.getRootElement().getChildElement(1).getChildElement(1);
        assertNotNull(scheme.parseLinkType(para.getChildElement(0)));   // xref
        assertNotNull(scheme.parseLinkType(para.getChildElement(1)));   // link
        assertNull(scheme.parseLinkType(para));
    }
}
