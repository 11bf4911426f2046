/*
 * A text label gadget that records the styled element view that created it and its role.
 * ViewBase.contentToGadget turns such labels into ParagraphTextVP parts when it wraps content in a
 * paragraph.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLabel;

/** @exclude */
public class TextLabelVP extends TextLabel
    implements StyledElementViewPart
{
    public TextLabelVP(
        Style style, String text,
        StyledElementView view, Role role)
    {
        super(style, text);

        this.view = view;
        this.role = role;
    }

    /**
     * All three view getters return the same stored view.
     */
    public com.obdelio.xmledit.view.NodeView getView()
    {
        return view;
    }
    
    public com.obdelio.xmledit.view.ElementView getElementView()
    {
        return view;
    }
    
    public StyledElementView getStyledElementView()
    {
        return view;
    }

    public Role getRole()
    {
        return role;
    }
    
    /**
     * Nothing to release when the owning view detaches.
     */
    public void detachingViewFromModel(
        com.obdelio.xml.doc.Document document, int listenerIndex)
    {
    }

    public String toString()
    {
        return "TextLabelVP_" + view.getElement();
    }

    //--------------------------------------------------------------------

    private StyledElementView view;
    private Role role;
}
