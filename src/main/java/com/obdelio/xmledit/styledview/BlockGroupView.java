/*
 * A block-level group view that holds at most one gadget each for its start label, its custom
 * content and its end label. initView lets the superclass initialize first, then builds each
 * gadget from the matching parameter content. The getters hand the gadgets out singly or append
 * them to a gadget list, skipping any that were never built.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * @exclude
 */
public abstract class BlockGroupView extends GroupView {
    /**
     * Each of these stays null when the matching parameters or their content were absent.
     */
    protected Gadget startLabelGadget;
    protected Gadget customViewGadget;
    protected Gadget endLabelGadget;

    public BlockGroupView(Element element, Style style) {
        super(element, style);
    }

    @Override
    public void initView(ViewParameters parameters, 
                         ViewParameters startLabelParameters, Style startLabelStyle, 
                         ViewParameters endLabelParameters, Style endLabelStyle, 
                         StyledViewFactory viewFactory) {
        super.initView(parameters, 
                       startLabelParameters, startLabelStyle, 
                       endLabelParameters, endLabelStyle, 
                       viewFactory);

        // Custom content comes from the element's own parameters and uses the view's style. The
        // marker flag passed to contentToGadget is always false here.
        if (parameters.content != null) {
            customViewGadget = contentToGadget(
                parameters.content, style, 
                StyledElementViewPart.Role.CUSTOM_VIEW, false, viewFactory);
        }

        // Label parameters may be null, so both they and their content are checked before a label
        // gadget is built with its own style.
        if (startLabelParameters != null && 
            startLabelParameters.content != null) {
            startLabelGadget = contentToGadget(
                startLabelParameters.content,
                startLabelStyle,
                StyledElementViewPart.Role.START_LABEL, false, viewFactory);
        }

        if (endLabelParameters != null && 
            endLabelParameters.content != null) {
            endLabelGadget = contentToGadget(
                endLabelParameters.content,
                endLabelStyle,
                StyledElementViewPart.Role.END_LABEL, false, viewFactory);
        }
    }

    /**
     * Having a custom content gadget is what makes this a custom view.
     */
    @Override
    public boolean isCustomView() {
        return (customViewGadget != null);
    }

    public Gadget getStartLabelGadget() {
        return startLabelGadget;
    }


    public Gadget getCustomViewGadget() {
        return customViewGadget;
    }

    public Gadget getEndLabelGadget() {
        return endLabelGadget;
    }

    /**
     * A missing start label adds nothing, so the list never receives a null entry.
     */
    @Override
    public void getStartLabelGadgets(GadgetList list) {
        if (startLabelGadget != null) {
            list.appendGadget(startLabelGadget);
        }
    }

    @Override
    public void getCustomViewGadgets(GadgetList list) {
        if (customViewGadget != null) {
            list.appendGadget(customViewGadget);
        }
    }

    @Override
    public void getEndLabelGadgets(GadgetList list) {
        if (endLabelGadget != null) {
            list.appendGadget(endLabelGadget);
        }
    }

    @Override
    public boolean isInlineDisplay() {
        return false;
    }
}
