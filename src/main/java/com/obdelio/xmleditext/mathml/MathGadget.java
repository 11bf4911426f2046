/*
 * A base for gadgets that a MathML view draws itself instead of content. It keeps a style and the
 * owning view, takes its vertical margins from that style, and reports itself as the custom-view
 * part of that view. Each view query returns that same owner. Subclasses add the layout, the
 * painting and the baseline and axis required by MathTextLines.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styleable;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

/**
 * A gadget drawn by a MathML view in place of content (mspace, mglyph): a
 * part of that view, with a baseline and an axis.
 */
public abstract class MathGadget
    extends Gadget
    implements StyledElementViewPart, Styleable, MathTextLines, Constants
{
    protected Style style;
    protected StyledElementView view;

    protected MathGadget(Style style, StyledElementView view)
    {
        this.style = style;
        this.view = view;
    }

    public Style getStyle()
    {
        return style;
    }

    public void setStyle(Style style)
    {
        this.style = style;
    }

    /**
     * Margins are read from the style as they are and never depend on the layout.
     */
    public boolean hasDynamicVerticalMargins()
    {
        return false;
    }

    public int getMarginTop()
    {
        return style.marginTop;
    }

    public int getMarginBottom()
    {
        return style.marginBottom;
    }

    public StyledElementView getStyledElementView()
    {
        return view;
    }

    /**
     * Always a custom-view part, unlike MathElementView, which is built with the standard-view
     * role.
     */
    public StyledElementViewPart.Role getRole()
    {
        return StyledElementViewPart.Role.CUSTOM_VIEW;
    }

    /**
     * Holds nothing to release when its view leaves the model.
     */
    public void detachingViewFromModel(Document doc, int vdi)
    {
    }

    public ElementView getElementView()
    {
        return view;
    }

    public NodeView getView()
    {
        return view;
    }
}
