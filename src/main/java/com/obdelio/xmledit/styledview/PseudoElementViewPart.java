/*
 * A text gadget for a pseudo element that finds its view through its parent gadget. getView and
 * getTextNodeView both return the parent cast to TextNodeView. They therefore return null before
 * the part is attached, and throw a ClassCastException under any other parent, for example one
 * other than PseudoElementView.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;

/**
 * @exclude
 */
public class PseudoElementViewPart extends TextNodeViewTextBase
{
    // ---------------------------------------------------------------------
    // PseudoElementViewPart
    // ---------------------------------------------------------------------

    public PseudoElementViewPart(Style style, TextNode textNode)
    {
        super(style, textNode);
    }

    /**
     * From TextNodeViewPart.getView().
     */
    public NodeView getView()
    {
        return getTextNodeView();
    }

    /**
     * From TextNodeViewPart.getTextNodeView().
     */
    public TextNodeView getTextNodeView()
    {
        return (TextNodeView) parent;
    }
}
