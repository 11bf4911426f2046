/*
 * Wraps a comment or processing instruction view between two tag parts. The constructor inserts a
 * leading tag at index 0 and appends a trailing tag, so the original content moves to index 1.
 * getTextNode and getTextGadgets rely on that layout and skip the first and last child.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.PseudoElementView;
import com.obdelio.xmledit.styledview.PseudoElementViewPart;

/**
 * Views a pseudo element (comment or PI) as a pseudo-element with two tags.
 */

public class PseudoElementTagView extends PseudoElementView 
{
    public PseudoElementTagView(Style rootStyle, TextNode node,
                                boolean splitEntityRefSemantics,
                                Style tagStyle)
    {
        super(rootStyle, node, splitEntityRefSemantics);

        // Calls the superclass version because this class's override reads children[1], which only
        // holds the content once the leading tag is inserted.
        TextNode textNode = super.getTextNode();
        String label1, label2;

        // A processing instruction gets "?target" and "?", anything else gets "!--" and "--".
        if (textNode.getType() == Node.Type.PROCESSING_INSTRUCTION) {
            label1 = "?" + ((ProcessingInstruction) textNode).getTarget();
            label2 = "?";
        } else {
            label1 = "!--";
            label2 = "--";
        }

        TagTVP tp;
        tp = new TagTVP(label1, tagStyle, this);
        insertChild(0, tp);

        tp = new TagTVP(label2, tagStyle, this);
        addChild(tp);
    }

    @Override public TextNode getTextNode()
    {
        // Index 1 is the content part, because index 0 holds the leading tag inserted by the
        // constructor.
        PseudoElementViewPart tp =
            (PseudoElementViewPart) children[1];
        return (TextNode) tp.getTextAccess();
    }

    @Override public void getTextGadgets(GadgetList gadgets, int placeWith)
    {
        // n excludes the trailing tag, and starting at 1 skips the leading one; with three
        // children only index 1 is appended.
        int n = children.length - 1;
        for (int i = 1; i < n; ++i) {
            gadgets.appendGadget(children[i]);
        }
    }
}
