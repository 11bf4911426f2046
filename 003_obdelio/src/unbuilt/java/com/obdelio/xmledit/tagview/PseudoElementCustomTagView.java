/*
 * Wraps the view of a processing instruction or comment in two tag pieces drawn in the factory's
 * tag style: one before the node's own view parts and one after them. The factory given to
 * initView must be a TagViewFactory, because it is cast to one to get that style.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.PseudoElementCustomView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.TextNodeViewPart;

class PseudoElementCustomTagView extends PseudoElementCustomView {
    public PseudoElementCustomTagView(Style theOuterStyle,
                                      TextNode theTextNode,
                                      boolean insideBlockEditedAsText) {
        super(theOuterStyle, theTextNode, insideBlockEditedAsText);
    }

    @Override
    public void initView(TextNodeViewPart[] textNodeViewParts,
                         StyledViewFactory viewFactory) {
        String startTag;
        String endTag;

        // Any node that is not a processing instruction takes the comment branch; a target named x
        // gives the tags "?x" and "?".
        if (textNode.getType() == Node.Type.PROCESSING_INSTRUCTION) {
            startTag = "?" + ((ProcessingInstruction)textNode).getTarget();
            endTag = "?";
        } else { // COMMENT
            startTag = "!--";
            endTag = "--";
        }

        Style tagStyle = ((TagViewFactory)viewFactory).getTagStyle();

        addChild(new TagTVP(startTag, tagStyle, this));

        // Calling super between the two addChild calls puts the node's own parts between the tags
        // in child order.
        super.initView(textNodeViewParts, viewFactory);

        addChild(new TagTVP(endTag, tagStyle, this));
    }
}
