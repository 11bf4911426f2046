/*
 * Tag label serving as a styled element's start or end label. Each view accessor returns the one
 * StyledElementView given at construction. The role follows Tag.isEndTag, and the tooltip comes
 * from that view's element whatever the pointer position.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.select.NodePath;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public final class TagVP extends Tag implements StyledElementViewPart 
{
    private final StyledElementView view;

    public TagVP(String text, Style style, StyledElementView view)
    {
        super(text, style);
        this.view = view;
    }

    // NodeViewPart.

    public NodeView getView()
    {
        return view;
    }

    // ElementViewPart.

    public ElementView getElementView()
    {
        return view;
    }

    // StyledElementViewPart.

    public StyledElementView getStyledElementView()
    {
        return view;
    }

    public StyledElementViewPart.Role getRole()
    {
        // Empty text, a leading '/', "?" or "--" give END_LABEL; any other text gives START_LABEL.
        return isEndTag() ? StyledElementViewPart.Role.END_LABEL :
            StyledElementViewPart.Role.START_LABEL;
    }

    /**
     * {@inheritDoc}
     */
    public void detachingViewFromModel(Document doc, int listenerIndex)
    {
        // Absolutely nothing to do here.
    }

    //-------------------------------------------------------------------------
    // tooltips.
    //-------------------------------------------------------------------------

    public String getToolTip(int x, int y)
    {
        return NodePath.getToolTipText(view.getElement());
    }
}
