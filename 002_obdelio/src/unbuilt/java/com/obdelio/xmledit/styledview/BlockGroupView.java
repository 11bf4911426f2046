/*
 * Block-level group view that can hold up to three optional gadgets: a custom view and start and
 * end labels. initView builds each gadget from its parameters' content through contentToGadget and
 * leaves it null when there is nothing to build. The append methods let callers collect the
 * gadgets into a GadgetList in whatever order they need, skipping absent ones.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.styledgadget.Style;

public abstract class BlockGroupView extends GroupView
{
    // May be null.
    private Gadget startLabelGadget = null;
    // May be null.
    private Gadget customViewGadget = null;
    // May be null.
    private Gadget endLabelGadget = null;

    public BlockGroupView(Element element, Style style)
    {
        super(element, style);
    }

    public void initView(ViewParameters viewParams, 
                         ViewParameters startLabelParams,
                         Style startLabelStyle,
                         ViewParameters endLabelParams,
                         Style endLabelStyle, 
                         StyledViewFactory factory)
    {
        // viewParams itself must be non-null, unlike the label parameters; the custom view is
        // built with the view's own style, while each label uses the style passed in for it.
        if (viewParams.content != null) {
            customViewGadget = contentToGadget(viewParams.content, style,
                                               StyledElementViewPart.Role.CUSTOM_VIEW, false,
                                               factory);
        }

        // A label is built only when its parameters exist and carry content; otherwise its field
        // stays null.
        if (startLabelParams != null && startLabelParams.content != null) {
            startLabelGadget = contentToGadget(startLabelParams.content, 
                                               startLabelStyle, 
                                               StyledElementViewPart.Role.START_LABEL, false,
                                               factory);
        }

        if (endLabelParams != null && endLabelParams.content != null) {
            endLabelGadget = contentToGadget(endLabelParams.content, 
                                             endLabelStyle, 
                                             StyledElementViewPart.Role.END_LABEL, false,
                                             factory);
        }
    }


    /**
     * Whether a custom view is in use depends only on whether initView built the custom-view
     * gadget.
     */
    public boolean isCustomView()
    {
        return (customViewGadget != null);
    }

    // ------------------------------------------------------------------

    public Gadget getStartLabelGadget()
    {
        return startLabelGadget;
    }

    public Gadget getCustomViewGadget()
    {
        return customViewGadget;
    }

    public Gadget getEndLabelGadget()
    {
        return endLabelGadget;
    }

    //----------------------------------------------------------------------

    public void getStartLabelGadgets(GadgetList list)
    {
        // A null gadget adds nothing to the list, so the list never gets a null entry.
        if (startLabelGadget != null) {
            list.appendGadget(startLabelGadget);
        }
    }

    public void getCustomViewGadgets(GadgetList list)
    {
        if (customViewGadget != null) {
            list.appendGadget(customViewGadget);
        }
    }

    public void getEndLabelGadgets(GadgetList list)
    {
        if (endLabelGadget != null) {
            list.appendGadget(endLabelGadget);
        }
    }

    //----------------------------------------------------------------------

    public boolean isInlineDisplay()
    {
        // Always false, so this group is laid out as a block and never inline.
        return false;
    }    
}
