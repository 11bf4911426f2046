/*
 * A paragraph gadget that is also a styled element view part, linking back to its view and role.
 * It narrows the paragraph's block child test, so that only standard or custom view content from
 * another view without inline display counts as a block.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

/**
 * @exclude
 */
public class ParagraphVP extends Paragraph 
    implements StyledElementViewPart {

    // Instance variables

    private StyledElementView view;
    private StyledElementViewPart.Role role;

    public ParagraphVP(Style style, 
                       StyledElementView view,
                       StyledElementViewPart.Role role) {
        super(style);

        this.view = view;
        this.role = role;
    }

    // Implementation of StyledElementViewPart.

    @Override
    public NodeView getView() {
        return view;
    }

    @Override
    public ElementView getElementView() {
        return view;
    }

    @Override
    public StyledElementView getStyledElementView() {
        return view;
    }

    @Override
    public StyledElementViewPart.Role getRole() {
        return role;
    }

    @Override
    public void detachingViewFromModel(Document document, int index) {
        // No-op
    }

    @Override
    public String toString() {
        return "ParagraphVP_" + view.getElement();
    }

    // Tweak inherited from Paragraph.

    @Override
    protected boolean isBlockChild(Gadget gadget) {
        // Gadgets that are not view parts never count as blocks.
        boolean block = false;

        if (gadget instanceof StyledElementViewPart) {
            StyledElementViewPart part = 
                (StyledElementViewPart) gadget;

            // Start and end labels are never block children, whatever their display.
            switch (part.getRole()) {
            case START_LABEL:
            case END_LABEL:
                break;
            case STANDARD_VIEW:
            case CUSTOM_VIEW:
                StyledElementView sv =
                    part.getStyledElementView();
                // A child of this same view, or one with no styled element view, stays inline. For
                // example, a CellView's gadget counts as a block, while an InlineGroupView's does
                // not.
                if (sv != null && sv != view && !sv.isInlineDisplay()) {
                    block = true;
                }
                break;
            default:
                break;
            }
        }

        return block;
    }
}
