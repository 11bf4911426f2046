/*
 * Base for container views that expose one top gadget: either the view gadget that a subclass
 * supplies, or a decor gadget wrapping it with labels. initView builds start and end label parts
 * from their parameters. Labels with marker display are attached to a LabeledItemVP around the
 * view gadget. Any other labels are stacked with the view gadget, or with the labeled item, inside
 * a DivisionVP. getGadget and getGadgets return the outermost gadget.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * @exclude
 */
public abstract class ContainerViewBase extends ViewBase
    implements ContainerView {
    /**
     * Bit masks for flags, 1 and 2, so both bits can be set at once.
     */
    protected static final byte CUSTOM_VIEW       = 1 << 0;
    protected static final byte INLINE_VIEW       = 1 << 1;

    // Instance variables

    /**
     * The following flags are used by this view.
     * <ul>
     * <li>CUSTOM_VIEW</li>
     * <li>INLINE_VIEW</li>
     * </ul>
     * @see #isCustomView
     */
    protected byte flags;

    /**
     * Gadget wrapping the view gadget together with its start and end
     * labels; null when there are no labels.
     */
    private Gadget decorGadget;

    // Implementation

    protected ContainerViewBase(Element element, Style style) {
        super(element, style);
    }

    /**
     * Falls back to the bare view gadget when no labels were built.
     */
    public Gadget getGadget() {
        return (decorGadget == null) ? getViewGadget() : decorGadget;
    }

    @Override
    public void getGadgets(GadgetList list, int listenerIndex) {
        list.appendGadget( (decorGadget == null) ? 
                           getViewGadget() : decorGadget );
    }

    /**
     * The returned gadget must also be a StyledElementViewPart, since initView casts it to read
     * its role whenever labels exist.
     */
    protected abstract Gadget getViewGadget();

    @Override
    public boolean isCustomView() {
        return ((flags & CUSTOM_VIEW) != 0);
    }

    @Override
    public void initView(ViewParameters parameters, 
                         ViewParameters startLabelParameters, Style startLabelStyle, 
                         ViewParameters endLabelParameters, Style endLabelStyle, 
                         StyledViewFactory viewFactory) {
        super.initView(parameters, 
                       startLabelParameters, startLabelStyle, 
                       endLabelParameters, endLabelStyle, viewFactory);

        // Each label's part stays null when its parameters or content are missing.
        StyledElementViewPart startLabelPart = null;
        boolean startLabelIsMarker = false;

        StyledElementViewPart endLabelPart = null;
        boolean endLabelIsMarker = false;

        if (startLabelParameters != null && 
            startLabelParameters.content != null) {
            // A label is a marker only when its display keyword is MARKER, and the same flag is
            // passed on to contentToGadget.
            startLabelIsMarker = 
                (startLabelParameters.display == StyleValue.Keyword.MARKER);

            startLabelPart = (StyledElementViewPart) contentToGadget(
                startLabelParameters.content,
                startLabelStyle, 
                StyledElementViewPart.Role.START_LABEL, 
                startLabelIsMarker, viewFactory);
        }

        if (endLabelParameters != null && 
            endLabelParameters.content != null) {
            endLabelIsMarker = 
                (endLabelParameters.display == StyleValue.Keyword.MARKER);

            endLabelPart = (StyledElementViewPart) contentToGadget(
                endLabelParameters.content,
                endLabelStyle, 
                StyledElementViewPart.Role.END_LABEL, 
                endLabelIsMarker, viewFactory);
        }

        // With no labels, decorGadget stays null and getGadget returns the view gadget itself.
        if (startLabelPart == null && endLabelPart == null) {
            return;
        }

        // Compute decorGadget.

        StyledElementViewPart viewPart = 
            (StyledElementViewPart) getViewGadget();
        // Both wrappers take this role from the view gadget.
        StyledElementViewPart.Role role = viewPart.getRole();

        if (startLabelIsMarker || endLabelIsMarker) {
            LabeledItemVP labeledItem = new LabeledItemVP(
                viewFactory.shareStyle(Box.DEFAULT_STYLE), this, role);

            labeledItem.setItem((Gadget) viewPart);

            if (startLabelIsMarker) {
                labeledItem.setStartLabel(
                    (Gadget) startLabelPart,
                    startLabelParameters.markerOffset);
                
                // Cleared once attached, so the division step below does not add the same gadget a
                // second time.
                startLabelPart = null;
            }

            if (endLabelIsMarker) {
                labeledItem.setEndLabel(
                    (Gadget) endLabelPart, 
                    endLabelParameters.markerOffset);
                
                endLabelPart = null;
            }

            // The labeled item takes the place of the view part, so a division built below wraps
            // it and not the bare view gadget.
            viewPart = labeledItem;
            decorGadget = labeledItem;
        }

        // A marker start label with a plain end label gives a division holding the labeled item
        // and then the end label. Two plain labels give the start label, then the view gadget,
        // then the end label.
        if (startLabelPart != null || endLabelPart != null) {
            // Non-marker labels are stacked above and below the view.

            DivisionVP division = new DivisionVP(
                viewFactory.shareStyle(Box.DEFAULT_STYLE), 
                this, role);

            if (startLabelPart != null) {
                division.addChild((Gadget) startLabelPart);
            }

            division.addChild((Gadget) viewPart);

            if (endLabelPart != null) {
                division.addChild((Gadget) endLabelPart);
            }

            decorGadget = division;
        }
    }
}
