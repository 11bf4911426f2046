package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.TextNodeViewFactory;
import com.obdelio.xmledit.view.TextNodeView;

/**
 * View of a token element (mi, mn, mtext, ms, mo): a row of the views of its
 * text, which are laid out on one line and are never stretched (see
 * {@link Mo} for the stretchy text of operators).
 */
public class TokenView
    extends MathElementView
    implements TextNodeViewFactory
{
    public TokenView(Element element, Style style, StyledViewFactory viewFactory)
    {
        super(element, style);
    }

    /**
     * Lays out the text on one line. The text of an operator is stretched by
     * {@link Mo#stretchOp}, not here.
     */
    protected void layoutContent()
    {
        // Text is laid out around the axis offset of this view's font.
        doLayoutContent(MathUtil.getAxisOffset(style.fontSpec.font, this));
    }

    public TextNodeView createTextNodeView(TextNode child, Style style,
                                           StyledViewFactory viewFactory)
    {
        // Only text nodes get a view here; other node types get null.
        if (child.getType() != Node.Type.TEXT) {
            return null;
        }

        // The margins (lspace, rspace) belong to the token, not to its text.
        if (style.marginLeft != 0 || style.marginRight != 0) {
            // The passed-in style is not changed in place, as it may be shared with other views. A
            // changed copy is shared again through the factory.
            style = style.copy();
            style.marginLeft = 0;
            style.marginRight = 0;
            style = viewFactory.shareStyle(style);
        }

        return new MoTextView(style, (Text) child, (short) 0, 
                              -1, Double.MAX_VALUE, -1, 1.0);
    }
}
