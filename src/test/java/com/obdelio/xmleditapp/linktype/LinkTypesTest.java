/*
 * Loads small XHTML, DocBook 5 and DTD-only documents and, when a configuration is given, attaches
 * the link types and attribute-editor extensions of a shipped configuration read from the source
 * tree. It then checks three things: the value choices computed for link attributes, the
 * diagnostics of the XHTML configuration's first validate hook, and the anchors collected from DTD
 * ID attributes. The load helper sets the properties that these lookups read, so it must run
 * before choices or hooks are asked for.
 */
package com.obdelio.xmleditapp.linktype;

import static org.junit.Assert.*;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmledit.view.DocumentViews;
import com.obdelio.xmleditapp.config.AttributeEditorInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.LinkTypeInfo;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.ValidateHookInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The link types of the shipped XHTML and DocBook 5 configurations: the attribute editor offers
 * the anchors of the document as values of a link (href, linkend), and the XHTML link checker
 * reports links to no anchor.
 */
public class LinkTypesTest
{
    /** Loads doc as the editor does with the configuration conf. */
    private static Document load(Configuration conf, String xml)
        throws Exception
    {
        Document doc = DocumentViews.load(xml, "file:/tmp/links.xml");
        // A null configuration leaves the document without a configuration name or link types.
        // idsOfTheDocumentTypeAreAnchors relies on this to get the DTD's IDs as anchors.
        if (conf != null) {
            doc.putProperty(com.obdelio.xml.doc.Constants.CONFIGURATION_NAME_PROPERTY,
                            conf.getName());
            // The link types go into the document property named by LinkHandler, and the
            // attribute-editor extensions are registered under the same configuration name that
            // was stored just above.
            doc.putProperty(LinkHandler.LINK_TYPES_PROPERTY,
                            ((LinkTypeInfo) conf.get("linkType")).getLinkTypes());
            ((AttributeEditorInfo) conf.get("attributeEditor"))
                .registerExtensions(conf.getName());
        }
        return doc;
    }

    private static List<String> choices(Element element, String attribute)
    {
        Name name = Name.get(attribute);
        AutoCompletion.ChoiceList list = new AutoCompletion.ChoiceList();
        // An empty prefix is passed, so every choice is listed. Each item is then turned into text
        // through AutoCompletion, so the result can be compared as one string.
        SetAttribute.getChoicesFactory(element, name)
            .createChoices(element, name, true).getChoices("", list);
        List<String> values = new ArrayList<String>();
        for (Object item : list.list)
            values.add(AutoCompletion.toString(item));
        return values;
    }

    @Test
    public void xhtmlHrefChoicesAndLinkChecking()
        throws Exception
    {
        Configuration conf = new Loader().load(new File("src/main/addon/xhtml/xhtml.xxe"));
        Document doc = load(conf,
            "<html xmlns='http://www.w3.org/1999/xhtml'><body>" +
            "<h1 id='top'>T</h1><p id='intro'>See <a href='#top'>top</a>, " +
            "<a href='#nowhere'>lost</a>, <a href=''>new</a>.</p></body></html>");
        // The root's child 0 is body, whose child 1 is the p (child 0 is the h1). The p's children
        // are the links to #top, #nowhere and the empty one, at indexes 0, 1 and 2.
        Element p = doc.getRootElement().getChildElement(0).getChildElement(1);

        // The empty href is offered both ids as fragment references, in the order #intro, #top
        // rather than in document order (top before intro).
        assertEquals("[#intro, #top]", choices(p.getChildElement(2), "href").toString());

        ValidateHookInfo hooks = (ValidateHookInfo) conf.get("validateHook");
        // Only the configuration's first validate hook is run, and it starts with an empty array
        // of earlier diagnostics.
        Diagnostic[] found = hooks.getValidateHooks()[0]
            .documentChecked(doc, false, new Diagnostic[0]);
        List<Element> diagnosed = new ArrayList<Element>();
        for (Diagnostic d : found)
            diagnosed.add(d.getDiagnosedElement());
        // The link to no anchor and the empty link.
        assertEquals(2, found.length);
        // Child 1 is the link to #nowhere and child 2 is the empty href. The link to #top, child
        // 0, must not be among the diagnosed elements.
        assertTrue(diagnosed.contains(p.getChildElement(1)));
        assertTrue(diagnosed.contains(p.getChildElement(2)));
    }

    @Test
    public void docbookLinkendChoices()
        throws Exception
    {
        Configuration conf = new Loader().load(
            new File("src/main/addon/docbook/docbook5.xxe"));
        Document doc = load(conf,
            "<article xmlns='http://docbook.org/ns/docbook'><title>A</title>" +
            "<section xml:id='s1'><title>One</title><para xml:id='p1'>See " +
            "<xref linkend=''/>.</para></section>" +
            "<section xml:id='s2'><title>Two</title></section></article>");
        // The root's child 0 is the title and child 1 is the first section. In that section, child
        // 1 is the para, and the para's child 0 is the xref.
        Element xref = doc.getRootElement().getChildElement(1).getChildElement(1)
            .getChildElement(0);

        // Unlike XHTML hrefs, linkend choices are bare ids with no #. They include the ids of the
        // xref's own ancestors (p1, s1) and of another section (s2).
        assertEquals("[p1, s1, s2]", choices(xref, "linkend").toString());
    }

    @Test
    public void idsOfTheDocumentTypeAreAnchors()
        throws Exception
    {
        // Without link types in its configuration, a document has the IDs and IDREFs of its
        // DTD as anchors and links.
        Document doc = load(null,
            "<!DOCTYPE doc [<!ELEMENT doc (p*)><!ELEMENT p (#PCDATA)>" +
            "<!ATTLIST p id ID #IMPLIED>]><doc><p id='intro'>One</p><p>Two</p></doc>");
        Anchors anchors = new Anchors();
        new Anchors.Collector().collect(doc, LinkHandler.getLinkTypes(doc), true, anchors);
        // With no configuration, only the p carrying id='intro' becomes an anchor; the second p
        // has no id and gives none.
        assertEquals(1, anchors.getMap().size());
        assertEquals("intro", anchors.getMap().keySet().iterator().next().name);
    }
}
