package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.GadgetList;

/**
 * A group view which is not an inline view: {@link #isInlineView()} returns
 * <i>false</i>. It may have a start label, a custom view and an end label.
 */
public class BlockGroupView extends GroupView
{
    /**
     * Each of the three gadgets stays null when its content is absent. The getters then return
     * null and the list methods append nothing.
     */
    private Gadget startLabelGadget = null;
    // - Set by initView().

    private Gadget customViewGadget = null;
    // - Set by initView().

    private Gadget endLabelGadget = null;
    // - Set by initView().

    /**
     * Creates a BlockGroupView for specified element and style.
     *
     * @param element the element to be displayed by this view.
     * @param style the element's style.
     */
    public BlockGroupView(Element element, Style style)
    {
        super(element, style);
    }

    public void initView(ViewParameters viewps, ViewParameters startps, 
        Style startStyle, ViewParameters endps, Style endStyle,
        StyledViewFactory viewFactory)
    {
        // Role 3 is passed for the custom view, 2 for the start label and 4 for the end label.
        // None of them is built as a labeled item.
        if(viewps.content != null) {
            customViewGadget = contentToGadget(viewps.content, style, 3, false, viewFactory);
        }
        
        // startps and endps may be null; a missing label is simply skipped.
        if(startps != null && startps.content != null) {
            startLabelGadget = contentToGadget(startps.content, startStyle, 2, false, viewFactory);
        }
        
        if(endps != null && endps.content != null) {
            endLabelGadget = contentToGadget(endps.content, endStyle, 4, false, viewFactory);
        }
    }
    
    public boolean isCustomView()
    {
        return(customViewGadget != null);
    }

    /**
     * Always false, whatever the superclass flags hold.
     */
    public boolean isInlineView()
    {
        return(false);
    }

    /**
     * Returns the gadget showing the start label.
     * @return null if no start label is specified.
     */
    public Gadget getStartLabelGadget()
    {
        return(startLabelGadget);
    }

    /**
     * Returns the gadget showing an entire custom view.
     * @return null if no custom view content is specified.
     */
    public Gadget getCustomViewGadget()
    {
        return(customViewGadget);
    }

    /**
     * Returns the gadget showing the end label.
     * @return null if no end label is specified.
     */
    public Gadget getEndLabelGadget()
    {
        return(endLabelGadget);
    }

    public void getStartLabelGadgets(GadgetList list)
    {
        if(startLabelGadget != null)
            list.appendGadget(startLabelGadget);
    }

    public void getCustomViewGadgets(GadgetList list)
    {
        if(customViewGadget != null)
            list.appendGadget(customViewGadget);
    }

    public void getEndLabelGadgets(GadgetList list)
    {
        if(endLabelGadget != null)
            list.appendGadget(endLabelGadget);
    }
}
