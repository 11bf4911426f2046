/*
 * Base for container views that may wrap their main gadget with start and end labels. initView
 * turns label content into gadgets; labels whose display is 77 are attached to a LabeledItemVP
 * around the view gadget, and the rest become its siblings inside a DivisionVP, which may then
 * hold that LabeledItemVP. Whichever wrapper is built last becomes decorGadget, and getGadget and
 * getGadgets hand it out in place of the bare view gadget. Margins move from the wrapped gadgets
 * to the wrapper so the spacing stays the same.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.GadgetList;

/**
 * A container view base class.
 */
public abstract class ContainerView extends ViewBase
{
    /**
     * Bits of flags, which subclasses set; isCustomView and isInlineView test them.
     */
    protected static final byte CUSTOM_VIEW = (byte) (1 << 0);
    protected static final byte INLINE_VIEW = (byte) (1 << 1);

    protected byte flags;
    // - Initialized by subclasses.

    private Gadget decorGadget;
    // - Set by initView().

    protected ContainerView(Element element, Style style)
    {
        super(element, style);

        flags = (byte) 0;
        decorGadget = null;
    }

    public Gadget getGadget()
    {
        // decorGadget is null until initView builds a wrapper, so a view without labels exposes
        // its own gadget.
        return(decorGadget == null ? getViewGadget() : decorGadget);
    }

    public void getGadgets(GadgetList list, int docListenerIdx)
    {
        list.appendGadget(decorGadget == null ? getViewGadget() : decorGadget);
    }

    protected abstract Gadget getViewGadget();

    public boolean isCustomView()
    {
        return((flags & CUSTOM_VIEW) != 0);
    }

    public boolean isInlineView()
    {
        return((flags & INLINE_VIEW) != 0);
    }

    public void initView(ViewParameters viewps, ViewParameters startps, 
        Style startStyle, ViewParameters endps, Style endStyle,
        StyledViewFactory viewFactory)
    {
        StyledElementViewPart startLabelVP = null;
        boolean startLabeled = false;
        StyledElementViewPart endLabelVP = null;
        boolean endLabeled = false;

        if(startps != null && startps.content != null) {
            // Only a display value of 77 routes a label into the LabeledItemVP; any other value
            // leaves it for the division.
            startLabeled = startps.display == 77;
            startLabelVP = (StyledElementViewPart)
                contentToGadget(startps.content, startStyle, 
                    2, startLabeled, viewFactory);
        }
        
        if(endps != null && endps.content != null) {
            endLabeled = endps.display == 77;
            endLabelVP = (StyledElementViewPart)
                contentToGadget(endps.content, endStyle, 
                    4, endLabeled, viewFactory);
        }

        // With no label content at all, decorGadget stays null.
        if(startLabelVP == null && endLabelVP == null) {
            return;
        }

        // Wrappers reuse the view gadget's role; the view gadget must be a StyledElementViewPart
        // or the cast fails.
        StyledElementViewPart viewVP = (StyledElementViewPart) getViewGadget();
        int role = viewVP.getRole();
        
        if(startLabeled || endLabeled) {
            // The labeled item takes over the vertical margins of the view.
            Style style = new Style();
            style.marginTop = this.style.marginTop;
            style.marginBottom = this.style.marginBottom;

            // Need a clone( ), will be modified below.
            Style clone = this.style.copy();
            clone.marginBottom = 0;
            clone.marginTop = 0;

            viewVP.setStyle(viewFactory.shareStyle(clone));
            
            LabeledItemVP labeledItemVP = 
                new LabeledItemVP(viewFactory.shareStyle(style), this, role);
            labeledItemVP.setItem((Gadget) viewVP);

            if(startLabeled) {
                labeledItemVP.setStartLabel((Gadget) startLabelVP, startps.markerOffset);
                // Cleared so the label is not added again to the division below.
                startLabelVP = null;
            }

            if(endLabeled) {
                labeledItemVP.setEndLabel((Gadget) endLabelVP, endps.markerOffset);
                endLabelVP = null;
            }

            viewVP = labeledItemVP;
            // May be replaced below if a label still needs a division.
            this.decorGadget = (Gadget) viewVP;
        }

        if(startLabelVP != null || endLabelVP != null) {
            // The division takes over the top margin of its first child and
            // the bottom margin of its last child.
            Style style = new Style();
 
            // Example: with a start label of top margin 6, the division gets 6 and the label's
            // copy gets 0, while the view gadget keeps its own top margin; without a start label
            // the view gadget's top margin moves instead.
            StyledElementViewPart marginVP = startLabelVP == null ? viewVP : startLabelVP;
            Style draftStyle = marginVP.getStyle();
            style.marginTop = draftStyle.marginTop;
            // Need a clone( ), will be modified below.
            Style clone = draftStyle.copy();
            clone.marginTop = 0;
            marginVP.setStyle(viewFactory.shareStyle(clone));

            marginVP = endLabelVP == null ? viewVP : endLabelVP;
            draftStyle = marginVP.getStyle();
            style.marginBottom = draftStyle.marginBottom;
            // Need a clone( ), will be modified below.
            clone = draftStyle.copy();
            clone.marginBottom = 0;
            marginVP.setStyle(viewFactory.shareStyle(clone));

            // Create parent and add children.

            DivisionVP divisionVP = 
                new DivisionVP(viewFactory.shareStyle(style), this, role);

            if(startLabelVP != null)
                divisionVP.addChild((Gadget) startLabelVP);
            // viewVP may be the LabeledItemVP built above, so labels of both kinds can coexist.
            divisionVP.addChild((Gadget) viewVP);
            if(endLabelVP != null)
                divisionVP.addChild((Gadget) endLabelVP);

            this.decorGadget = (Gadget) divisionVP;
        }
    }
}
