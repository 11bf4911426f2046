/*
 * Holds the gadgets for an inline element's start label, custom view and end label, which initView
 * builds once from the view parameters. Text labels among the parts become ParagraphTextVP gadgets
 * tagged with their role. Every other part is kept as the gadget it already is. The
 * getXxxGadgets(GadgetList) overrides append a stored array to the caller's list, and a paragraph
 * text inside a Paragraph is replaced by what that paragraph reports for it.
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
     * Each of these three arrays stays null when initView found no content for that part, and the
     * getters and isCustomView rely on that.
     */
    private Gadget[] startLabelGadgets;
    private Gadget[] customViewGadgets;
    private Gadget[] endLabelGadgets;

    public InlineGroupView(Element element, Style style) {
        super(element, style);
    }

     @Override
    public void initView(
        ViewParameters customViewParameters,
        ViewParameters startLabelParameters, Style customViewStyle,
        ViewParameters endLabelParameters, Style endLabelStyle,
        StyledViewFactory viewFactory) {
        if (startLabelParameters != null &&
        startLabelParameters.content != null) {
            startLabelGadgets = convertTextLabels(
                startLabelParameters.content,
                StyledElementViewPart.Role.START_LABEL);
        }

        // customViewParameters is read without a null check, so callers must always supply it;
        // only its content may be null.
        if (customViewParameters.content != null) {
            customViewGadgets = convertTextLabels(
                customViewParameters.content,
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
     * Returns an array of the same length and order as parts. A TextLabelVP at position i becomes
     * a new ParagraphTextVP owned by this view with the given role, and any other part is cast to
     * Gadget unchanged, so each part must already be a Gadget.
     */
    protected Gadget[] convertTextLabels(StyledElementViewPart[] parts,
    StyledElementViewPart.Role role) {
        int length = parts.length;
        Gadget[] gadgets = new Gadget[length];

        for (int i = 0; i < length; ++i) {
            StyledElementViewPart part = parts[i];

            if (part instanceof TextLabelVP) {
                TextLabelVP textLabel = (TextLabelVP) part;
                part = new ParagraphTextVP(
                    textLabel.getStyle(), textLabel.getText(), this, role);
            }

            gadgets[i] = (Gadget) part;
        }

        return gadgets;
    }

    @Override
    public boolean isCustomView() {
        // True only when initView received custom view content.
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
    public void getStartLabelGadgets(GadgetList gadgets) {
        if (startLabelGadgets != null) {
            appendGadgets(startLabelGadgets, gadgets);
        }
    }

    @Override
    public void getCustomViewGadgets(GadgetList gadgets) {
        if (customViewGadgets != null) {
            appendGadgets(customViewGadgets, gadgets);
        }
    }

    @Override
    public void getEndLabelGadgets(GadgetList gadgets) {
        if (endLabelGadgets != null) {
            appendGadgets(endLabelGadgets, gadgets);
        }
    }

    /**
     * For a ParagraphText whose parent is a Paragraph, the paragraph appends the texts it holds
     * for that same text access in place of the gadget. Any other gadget is appended as is.
     */
    private static final void appendGadgets(Gadget[] from, GadgetList to) {
        for (Gadget gad : from) {
            GadgetContainer parent;

            if (gad instanceof ParagraphText && ((parent = gad.parent) != null)
            && (parent instanceof Paragraph)) {
                // Paragraph texts must NOT be exposed...
                TextAccess ta = ((ParagraphText) gad).getTextAccess();
                ((Paragraph) parent).getParagraphTexts(ta, to);
            } else {
                to.appendGadget(gad);
            }
        }
    }

    @Override
    public DisplayedView.Display getDisplay() {
        return DisplayedView.Display.INLINE;
    }

    @Override
    public boolean isInlineDisplay() {
        return true;
    }
}
