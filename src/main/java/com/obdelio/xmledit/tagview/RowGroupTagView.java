/*
 * Adds start and end tag labels to a row group after the superclass has built its label gadgets.
 * initView returns early when tags are hidden. Otherwise it merges a tag holding the element name
 * into startLabelGadget and a "/name" tag into endLabelGadget using addTag. addTag keeps the end
 * tag in front of, and the start tag behind, whatever label gadget already exists.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.ParagraphVP;
import com.obdelio.xmledit.styledview.RowGroupView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.ViewParameters;

/**
 * Views a row group (thead, tbody, or tfoot) as a row group with tags.
 */

public class RowGroupTagView 
    extends RowGroupView
{
    public RowGroupTagView(Element element, Style style)
    {
        super(element, style);
    }

    @Override public void initView(
        ViewParameters parameters, ViewParameters startLabelParameters,
        Style startLabelStyle, ViewParameters endLabelParameters,
        Style endLabelStyle, StyledViewFactory vf)
    {
        // This must run first because it sets startLabelGadget and endLabelGadget, which are
        // combined with the tags below.
        super.initView(parameters, startLabelParameters, startLabelStyle, endLabelParameters,
                       endLabelStyle, vf);

        if (parameters.hideTags) {
            return;
        }

        String name = element.getName().format(/*prefixed=*/ false, element);
        Style tagStyle = ((TagViewFactory) vf).getTagStyle();

        TagVP startLabel = new TagVP(name, tagStyle, this);
        TagVP endLabel = new TagVP("/" + name, tagStyle, this);

        // The start tag joins the start label gadget and the end tag joins the end label gadget.
        // Each is styled with its own start or end label style.
        startLabelGadget = addTag(startLabel, startLabelGadget, startLabelStyle,
                                  StyledElementViewPart.Role.START_LABEL, vf);
        endLabelGadget = addTag(endLabel, endLabelGadget, endLabelStyle,
                                  StyledElementViewPart.Role.END_LABEL, vf);
    }

    /**
     * Returns the gadget that should replace g. That is the tag alone when g is null, g itself
     * when the tag fits into an existing paragraph, or a new gadget holding g and the tag.
     */
    private Gadget addTag(TagVP tp, Gadget g, Style style,
                          StyledElementViewPart.Role role, StyledViewFactory vf)
    {
        if (g == null) {
            return tp;
        }

        if (g instanceof ParagraphVP) {
            ParagraphVP vp = (ParagraphVP) g;

            // In a paragraph, the end tag goes at index 0 ahead of the existing label content, and
            // the start tag is appended after it.
            if (role == StyledElementViewPart.Role.END_LABEL) {
                vp.insertChild(0, tp);
            } else {
                vp.addChild(tp);
            }

            return g;
        }

        // Any other gadget must be a StyledElementViewPart, or the cast throws. It is paired with
        // the tag in the same end-before or start-after order and turned into one gadget with the
        // given label style.
        StyledElementViewPart[] children = new StyledElementViewPart[2];
        if (role == StyledElementViewPart.Role.END_LABEL) {
            children[0] = tp;
            children[1] = (StyledElementViewPart) g;
        } else {
            children[0] = (StyledElementViewPart) g;
            children[1] = tp;
        }
        return contentToGadget(children, style, role, /*baseToMargin=*/ false,
                               vf);
    }
}
