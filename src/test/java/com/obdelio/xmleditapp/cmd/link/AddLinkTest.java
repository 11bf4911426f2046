/*
 * Runs addLink against two link schemes: one from an inline configuration, and one from the DITA
 * topic configuration on disk. Each test attaches the scheme's link context to the document and
 * collects its anchors. It then executes the command with an AnchorChoice for the first anchor,
 * which inserts a link at the caret. Prepare fails before a link context is attached, and for a
 * link type name the scheme does not define.
 */
package com.obdelio.xmleditapp.cmd.link;

import static com.obdelio.xmledit.view.DocumentViews.*;
import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.LinkSchemeInfo;
import com.obdelio.xmleditapp.config.Loader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * addLink inserts at the caret a link to an anchor of the document, as the link scheme of the
 * document's configuration specifies them.
 */
public class AddLinkTest
{
    /**
     * Default namespace of the inline configuration element.
     */
    private static final String NS = "http://www.obdelio.com/xmleditor/schema/configuration";

    @BeforeClass
    public static void registerCommands()
    {
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
        com.obdelio.xmleditapp.cmd.RegisterAll.registerAll();
    }

    @Test
    public void insertsALinkToTheChosenAnchor()
        throws Exception
    {
        // In this scheme an anchor is an element with an id attribute whose value is bound to
        // $anchor, and a link is a ref element whose target attribute takes that value.
        Configuration conf = new Loader().load(
            "<configuration name='Memo' xmlns='" + NS + "'><linkScheme><scheme name='Memo'>" +
            "<anchor attribute='id' value='$anchor' />" +
            "<link element='ref' attribute='target' value='$anchor' />" +
            "</scheme></linkScheme></configuration>");
        DocumentView view = view("<doc><p id='intro'>One</p><p>Two</p></doc>",
                                 "file:/tmp/links.xml");
        Document doc = view.getDocument();
        Element two = doc.getRootElement().getChildElement(1);
        // Caret at the end of Two, offset 3, where the ref element is inserted.
        caret(view, (TextNode) two.getFirstChild(), 3);
        AddLink cmd = (AddLink) Commands.getCommand("addLink");

        // The document has no link scheme.
        assertFalse(cmd.prepareCommand(view, null, 0, 0));

        // Attaching binds the scheme to this document; the prepare call that failed above succeeds
        // only after this.
        LinkContext context = ((LinkSchemeInfo) conf.get("linkScheme"))
            .attachLinkContext(doc, null);
        // Only the first p has an id, so there is one anchor, labelled with its id value.
        Anchor[] anchors = context.linkScheme.collectAnchors(doc, true);
        assertEquals(1, anchors.length);
        assertEquals("intro", anchors[0].getLabel());

        assertTrue(cmd.prepareCommand(view, null, 0, 0));
        // execute returns null on success; the new ref becomes the first child element of the
        // second p.
        assertNull(cmd.execute(view, null, new AnchorChoice(anchors[0], null)));
        assertEquals("intro", two.getChildElement(0).getAttribute(Name.get("target")));

        // No link type of this name.
        assertFalse(cmd.prepareCommand(view, "xref", 0, 0));
    }

    @Test
    public void ditaLinkTargetsATopicRelativeToTheDocument()
        throws Exception
    {
        // Relative path, so the configuration is found only when running from the project
        // directory.
        Configuration conf =
            new Loader().load(new java.io.File("src/main/addon/dita/dita_topic.xxe"));
        // The document lives in /tmp/dita, and the topic's id t1 is its anchor.
        DocumentView view = view("<topic id='t1' class='- topic/topic '>" +
                                 "<title class='- topic/title '>T</title>" +
                                 "<body class='- topic/body '><p class='- topic/p '>One</p>" +
                                 "</body></topic>", "file:/tmp/dita/t1.dita");
        Document doc = view.getDocument();
        Element p = doc.getRootElement().getChildElement(1).getChildElement(0);
        caret(view, (TextNode) p.getFirstChild(), 3);

        LinkContext context = ((LinkSchemeInfo) conf.get("linkScheme"))
            .attachLinkContext(doc, null);
        Anchor[] anchors = context.linkScheme.collectAnchors(doc, true);
        AddLink cmd = (AddLink) Commands.getCommand("addLink");
        assertTrue(cmd.prepareCommand(view, null, 0, 0));
        assertNull(cmd.execute(view, null, new AnchorChoice(anchors[0], null)));
        // The link points into the same document, so href holds only the fragment #t1 and no file
        // part.
        assertEquals("#t1", p.getChildElement(0).getAttribute(Name.get("href")));
    }
}
