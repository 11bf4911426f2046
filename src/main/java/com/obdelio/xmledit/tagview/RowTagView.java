/*
 * Adds start and end tag labels to a table row after the superclass has set up its label gadgets.
 * When tags are not hidden, initView builds a name tag and a "/name" tag. It merges them into
 * startLabelGadget and endLabelGadget through addTag. The result is a start tag after the start
 * label content and an end tag before the end label content.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.ParagraphVP;
import com.obdelio.xmledit.styledview.RowView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.ViewParameters;

/**
 * Views a table row as a row with tags.
 */

public class RowTagView extends RowView
{
    public RowTagView(Element element, Style style)
    {
        super(element, style);
    }

    @Override public void initView(
        ViewParameters parameters, ViewParameters startLabelParameters,
        Style startLabelStyle, ViewParameters endLabelParameters,
        Style endLabelStyle, StyledViewFactory vf)
    {
        // The superclass call fills startLabelGadget and endLabelGadget, so it has to come before
        // the tags are merged in.
        super.initView(parameters, startLabelParameters, startLabelStyle, endLabelParameters,
                       endLabelStyle, vf);

        // Hidden tags leave the superclass label gadgets untouched.
        if (parameters.hideTags) {
            return;
        }

        String name = element.getName().format(/*prefixed=*/ false, element);
        Style tagStyle = ((TagViewFactory) vf).getTagStyle();

        TagVP startLabel = new TagVP(name, tagStyle, this);
        TagVP endLabel = new TagVP("/" + name, tagStyle, this);

        // The start tag is attached to the start label gadget and the end tag to the end label
        // gadget.
        startLabelGadget = addTag(startLabel, startLabelGadget, startLabelStyle,
                                  StyledElementViewPart.Role.START_LABEL, vf);
        endLabelGadget = addTag(endLabel, endLabelGadget, endLabelStyle,
                                  StyledElementViewPart.Role.END_LABEL, vf);
    }

    /**
     * Merges one tag into an existing label gadget and returns the result to store back. With no
     * gadget, the tag alone becomes the label.
     */
    private Gadget addTag(TagVP tp, Gadget g, Style style,
                          StyledElementViewPart.Role role, StyledViewFactory vf)
    {
        if (g == null) {
            return tp;
        }

        if (g instanceof ParagraphVP) {
            ParagraphVP vp = (ParagraphVP) g;

            // An existing paragraph takes the end tag at its front and the start tag at its end,
            // and is returned as is.
            if (role == StyledElementViewPart.Role.END_LABEL) {
                vp.insertChild(0, tp);
            } else {
                vp.addChild(tp);
            }

            return g;
        }

        // Other gadgets are cast to StyledElementViewPart, which throws if they are not one. They
        // are placed with the tag in a two-element array, tag first for the end label and last for
        // the start label, and contentToGadget builds the replacement with baseToMargin false.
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
