/*
 * Surrounds a custom comment or processing instruction view with two tag parts. initView adds the
 * leading tag, lets the superclass add its parts, and then adds the trailing tag. The children
 * therefore come out in that order. A processing instruction is labelled "?target" and "?",
 * anything else "!--" and "--".
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.PseudoElementCustomView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.TextNodeViewPart;

/**
 * Views a pseudo element (comment or PI) as a pseudo-element with two tags.
 */

public class PseudoElementCustomTagView extends PseudoElementCustomView 
{
    public PseudoElementCustomTagView(Style rootStyle, TextNode node,
                                      boolean isInline)
    {
        super(rootStyle, node, isInline);
    }

    @Override public void initView(
        TextNodeViewPart[] viewParts, StyledViewFactory vf)
    {
        String label1, label2;

        if (textNode.getType() == Node.Type.PROCESSING_INSTRUCTION) {
            label1 = "?" + ((ProcessingInstruction) textNode).getTarget();
            label2 = "?";
        } else {
            label1 = "!--";
            label2 = "--";
        }

        Style tagStyle = ((TagViewFactory) vf).getTagStyle();

        TagTVP tp;

        tp = new TagTVP(label1, tagStyle, this);
        addChild(tp);

        // The superclass must run between the two addChild calls so its parts land after the
        // leading tag and before the trailing one.
        super.initView(viewParts, vf);

        tp = new TagTVP(label2, tagStyle, this);
        addChild(tp);
    }
}
