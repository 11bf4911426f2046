package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.PseudoElementView;
import com.obdelio.xmledit.styledview.PseudoElementViewPart;

/**
 * View for a comment or processing instruction that is shown between tag markers. Index 0 and the
 * last child are always tags, and the text parts lie between them.
 */
class PseudoElementTagView extends PseudoElementView {
    /**
     *
     * @param theOuterStyle Passed to the superclass.
     * @param theTextNode Must not be null.
     * @param isInline Passed to the superclass.
     * @param tagStyle Style used to format startTag / endTag.
     */
    public PseudoElementTagView(Style theOuterStyle,
                                TextNode theTextNode,
                                boolean isInline,
                                Style tagStyle) {
        super(theOuterStyle, theTextNode, isInline);

        TextNode textNode = super.getTextNode();

        // The tags become the first and last children.
        // getTextNode() and getTextGadgets() depend on this.

        String startTag;
        String endTag;

        if (textNode.getType() == Node.Type.PROCESSING_INSTRUCTION) {
            startTag = "?" + ((ProcessingInstruction)textNode).getTarget();
            endTag = "?";
        } else { // COMMENT
            startTag = "!--";
            endTag = "--";
        }

        insertChild(0, new TagTVP(startTag, tagStyle, this));
        addChild(new TagTVP(endTag, tagStyle, this));
    }

    @Override
    public TextNode getTextNode() {
        // Index 1 is the first child after the start tag inserted at index 0.
        return (TextNode)((PseudoElementViewPart)children[1]).getTextAccess();
    }

    @Override
    public void getTextGadgets(GadgetList result, int listenerIndex) {
        // Only the children between the two tags are returned, so the tag gadgets are never
        // reported as text.
        int last = children.length - 1;
        for (int i = 1; i < last; ++i) {
            result.appendGadget(children[i]);
        }
    }
}
