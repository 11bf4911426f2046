/*
 * Group view laid out inline whose start label, custom view and end label contents are given once
 * by initView and kept as gadget arrays. Text labels in those contents are replaced by paragraph
 * texts owned by this view, so they flow inline. When custom content is set the view counts as
 * custom, so GroupView takes the custom gadgets in place of the children's. When gadgets are
 * listed, a paragraph text that already sits in a paragraph is expanded into the gadgets that
 * paragraph returns for its text.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.TextAccess;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.GadgetList;

public class InlineGroupView extends GroupView
{
    private Gadget[] startLabelGadgets = null;
    private Gadget[] customViewGadgets = null;
    private Gadget[] endLabelGadgets = null;

    // ------------------------------------------------------------------------
    // Initialization
    // ------------------------------------------------------------------------

    public InlineGroupView(Element element, Style style) {
        super(element, style);
    }

    /**
     * Call before gadgets are listed. Start and end parameters, or their content, may be null,
     * leaving that list empty; customViewParameters itself is read without a null check. Roles 2,
     * 3 and 4 are passed for the start label, custom and end label parts.
     */
    public void initView(ViewParameters customViewParameters, 
                         ViewParameters startLabelParameters, 
                         Style startLabelStyle, 
                         ViewParameters endLabelParameters, 
                         Style endLabelStyle, StyledViewFactory vf) 
    {
        if (startLabelParameters != null && 
            startLabelParameters.content != null) {
            startLabelGadgets = convertTextLabels(startLabelParameters.content,
                                                  2);
        }
        
        if (customViewParameters.content != null) {
            customViewGadgets = convertTextLabels(customViewParameters.content,
                                                  3);
        }
        
        if (endLabelParameters != null && endLabelParameters.content != null) {
            endLabelGadgets = convertTextLabels(endLabelParameters.content,
                                                4);
        }
    }

    // Text labels are turned into paragraph texts so that they flow inline.
    private Gadget[] convertTextLabels(StyledElementViewPart[] parts, 
                                       int role) {
        Gadget[] gadgets = new Gadget[parts.length];

        for (int i = 0; i < parts.length; ++i) {
            StyledElementViewPart vp = parts[i];

            // Other parts are kept unchanged and must be Gadget subclasses, or the cast below
            // fails.
            if (vp instanceof TextLabelVP) {
                TextLabelVP label = (TextLabelVP) vp;

                vp = new ParagraphTextVP(label.getStyle(), label.getText(), 
                                         this, role);
            }

            gadgets[i] = (Gadget) vp;
        }

        return gadgets;
    }

    // ------------------------------------------------------------------------
    // InlineOrBlockView
    // ------------------------------------------------------------------------

    public boolean isCustomView() {
        // Decided only by whether initView found custom content.
        return (customViewGadgets != null);
    }

    public boolean isInlineView() {
        return true;
    }

    // ------------------------------------------------------------------------

    public Gadget[] getStartLabelGadgets() {
        return startLabelGadgets;
    }

    public Gadget[] getCustomViewGadgets() {
        return customViewGadgets;
    }

    public Gadget[] getEndLabelGadgets() {
        return endLabelGadgets;
    }

    // ------------------------------------------------------------------------
    // Gadgets public API -- see Gadget also
    // ------------------------------------------------------------------------

    public void getStartLabelGadgets(GadgetList result) {
        if (startLabelGadgets != null) {
            appendGadgets(startLabelGadgets, result);
        }
    }

    public void getCustomViewGadgets(GadgetList result) {
        if (customViewGadgets != null) {
            appendGadgets(customViewGadgets, result);
        }
    }

    public void getEndLabelGadgets(GadgetList result) {
        if (endLabelGadgets != null) {
            appendGadgets(endLabelGadgets, result);
        }
    }

    private static final void appendGadgets(Gadget[] gadgets, GadgetList result)
    {
        for (int i = 0; i < gadgets.length; ++i) {
            Gadget gadget = gadgets[i];

            // A paragraph text placed in a paragraph is replaced by the gadgets that paragraph
            // returns for its text access, with the parent cast to Paragraph. One not yet in a
            // paragraph is appended as it is.
            if ((gadget instanceof ParagraphText) &&
                gadget.parent != null) {

                TextAccess text = ((ParagraphText) gadget).getTextAccess();
                ((Paragraph) gadget.parent).getParagraphTexts(text, result);
            } else {
                result.appendGadget(gadget);
            }
        }
    }
}
