/*
 * Lays out a styled view of a document whose p is a block and whose q is not displayed, then sets
 * a highlight over the whole text of p. It then checks that a point inside the highlight's first
 * layout area is no longer inside once both marks move to the same offset in the text of q.
 */
package com.obdelio.xmledit.view;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;

import java.awt.Rectangle;
import java.net.URL;

import org.junit.Test;

/**
 * A text highlight covers the text between its two locations, and nothing once they meet where no
 * text is shown.
 */
public class TextHighlightTest
{
    @Test
    public void rangeCollapsedWhereNoTextIsShownLeavesNothing() throws Exception
    {
        // Registers the command table before the styled view is built.
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
        Document doc = DocumentViews.load("<doc><p>abc</p><q>def</q></doc>", "file:/tmp/hl.xml");
        StyledDocumentView view = DocumentViews.styledView(doc,
            new StyleSheetLoader().load("doc, p { display: block; } q { display: none; }",
                                        new URL("file:/tmp/hl.css"), null));
        view.layout(800, -1);

        Element root = doc.getRootElement();
        TextNode shown = (TextNode) root.getChildElement(0).getFirstChild();
        TextNode hidden = (TextNode) root.getChildElement(1).getFirstChild();
        MarkManager marks = view.getMarkManager();
        TextLocation start = marks.set("HL1", shown, 0);
        // Offsets 0 and 3 span all of abc, so the highlight first covers text that is shown.
        TextLocation end = marks.set("HL2", shown, 3);
        TextHighlight highlight =
            new TextHighlight(view, start, end, new TextHighlight.Settings());

        // Copies the returned rectangle so the tested point stays fixed across the second
        // relayout.
        Rectangle r = new Rectangle(highlight.relayout());
        assertTrue(highlight.contains(r.x, r.y));

        // Both ends move into the text that is not displayed.
        marks.set("HL1", hidden, 1);
        marks.set("HL2", hidden, 1);
        highlight.relayout();
        assertFalse(highlight.contains(r.x, r.y));
    }
}
