/*
 * An inline group view whose start label, custom content and end label are each held as an array
 * of gadgets. After the superclass initializes, initView converts each content array that is
 * present, replacing plain text labels with paragraph text parts tied to this view and role. When
 * gadgets are listed, a paragraph text sitting inside a paragraph is expanded into all of that
 * paragraph's texts that share its text access.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextAccess;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * @exclude
 */
public class InlineGroupView extends GroupView {
    /**
     * Each array stays null when the matching content was absent, and the list methods then add
     * nothing.
     */
    protected Gadget[] startLabelGadgets;
    protected Gadget[] customViewGadgets;
    protected Gadget[] endLabelGadgets;

    public InlineGroupView(Element element, Style style) {
        super(element, style);
    }

    @Override
    public void initView(ViewParameters parameters, 
                         ViewParameters startLabelParameters, Style startLabelStyle, 
                         ViewParameters endLabelParameters, Style endLabelStyle, 
                         StyledViewFactory viewFactory) {
        super.initView(parameters, 
                       startLabelParameters, startLabelStyle, 
                       endLabelParameters, endLabelStyle, viewFactory);

        if (startLabelParameters != null && 
            startLabelParameters.content != null) {
            startLabelGadgets = convertTextLabels(
                startLabelParameters.content,
                StyledElementViewPart.Role.START_LABEL);
        }

        if (parameters.content != null) {
            customViewGadgets = convertTextLabels(
                parameters.content, 
                StyledElementViewPart.Role.CUSTOM_VIEW);
        }

        if (endLabelParameters != null && 
            endLabelParameters.content != null) {
            endLabelGadgets = convertTextLabels(
                endLabelParameters.content,
                StyledElementViewPart.Role.END_LABEL);
        }
    }

    /**
     * Returns a new array with the same length and order as parts, so an empty parts array yields
     * an empty array.
     */
    protected Gadget[] convertTextLabels(StyledElementViewPart[] parts, 
                                         StyledElementViewPart.Role role) {
        // Each TextLabelVP found in parts is converted to a
        // ParagraphTextVP; other parts are kept as is.

        int n = parts.length;
        Gadget[] newParts = new Gadget[n];

        for (int i = 0; i < n; i++) {
            StyledElementViewPart part = parts[i];
            
            if (part instanceof TextLabelVP) {
                TextLabelVP label = (TextLabelVP) part;
                // The replacement keeps the label's style and text but takes this view and the
                // given role, whatever role the label had before.
                part = new ParagraphTextVP(
                    label.getStyle(), label.getText(), this, role);
            }

            newParts[i] = (Gadget) part;
        }

        return newParts;
    }

    // Implementation 

    @Override
    public boolean isCustomView() {
        // Custom content makes this a custom view even when the array is empty.
        return (customViewGadgets != null);
    }

    public Gadget[] getStartLabelGadgets() {
        return startLabelGadgets;
    }


    public Gadget[] getCustomViewGadgets() {
        return customViewGadgets;
    }

    public Gadget[] getEndLabelGadgets() {
        return endLabelGadgets;
    }

    @Override
    public void getStartLabelGadgets(GadgetList list) {
        if (startLabelGadgets != null) {
            appendGadgets(startLabelGadgets, list);
        }
    }

    @Override
    public void getCustomViewGadgets(GadgetList list) {
        if (customViewGadgets != null) {
            appendGadgets(customViewGadgets, list);
        }
    }

    @Override
    public void getEndLabelGadgets(GadgetList list) {
        if (endLabelGadgets != null) {
            appendGadgets(endLabelGadgets, list);
        }
    }

    /**
     * A static helper shared by the three list methods, which adds gadgets in array order.
     */
    protected static final void appendGadgets(Gadget[] gadgets, GadgetList list) {
        for (Gadget gadget : gadgets) {
            GadgetContainer parent = null;
            // Only a ParagraphText whose parent is a Paragraph is expanded. One without a parent,
            // or with another kind of parent, is appended as is.
            if ((gadget instanceof ParagraphText) &&
                (parent = gadget.parent) != null &&
                (parent instanceof Paragraph)) {
                // Gadget represents a (sub-)ParagraphText. Replace this
                // sub-ParagraphText by all ParagraphText's within its
                // Paragraph which are affected by same TextAccess.

                TextAccess ta = ((ParagraphText) gadget).getTextAccess();
                Paragraph para = (Paragraph) parent;
                
                // The paragraph appends its matches straight into the list, in place of this
                // single gadget.
                para.getParagraphTexts(ta, list);
            } else {
                list.appendGadget(gadget);
            }
        }
    }

    @Override
    public StyledView.Display getDisplay() {
        return StyledView.Display.INLINE;
    }

    @Override
    public boolean isInlineDisplay() {
        return true;
    }
}
