/*
 * Adds visible start and end tags to a table row's labels after the superclass has built them.
 * initView lets super fill startLabelGadget and endLabelGadget, then, unless hideTags is set,
 * passes each label to addTag. addTag places the start tag after the start label content and the
 * end tag before the end label content. The factory must be a TagViewFactory, since it is cast to
 * one to get the tag style.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.ParagraphVP;
import com.obdelio.xmledit.styledview.RowView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledElementViewPart.Role;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.ViewParameters;

final class RowTagView extends RowView {
    public RowTagView(Element element, Style style) {
        super(element, style);
    }

    @Override
    public void initView(ViewParameters startParameters,
                         ViewParameters startChildParameters,
                         Style childStyle,
                         ViewParameters endChildParameters,
                         Style endStyle,
                         StyledViewFactory viewFactory) {
        // Super must run first because it sets startLabelGadget and endLabelGadget, which addTag
        // then extends or replaces.
        super.initView(startParameters, startChildParameters, childStyle,
                       endChildParameters, endStyle, viewFactory);

        if (startParameters.hideTags) {
            return;
        }

        // For a name that formats as tr, the tags read "tr" and "/tr".
        String content = element.getName().format(false, element);
        Style tagStyle = ((TagViewFactory)viewFactory).getTagStyle();
        TagVP startLabel = new TagVP(content, tagStyle, this);
        TagVP endLabel = new TagVP("/" + content, tagStyle, this);

        // The fields are reassigned because addTag may return a different gadget from the one it
        // was given.
        startLabelGadget = addTag(startLabel, startLabelGadget,
                                  childStyle, Role.START_LABEL, viewFactory);
        endLabelGadget = addTag(endLabel, endLabelGadget,
                                endStyle, Role.END_LABEL, viewFactory);
    }

    /**
     * Returns the gadget that takes the label's place. With no content, that is the tag alone.
     * With paragraph content, it is that same paragraph with the tag added. Otherwise it is a new
     * gadget that contentToGadget builds from the content and the tag.
     */
    private Gadget addTag(TagVP tag, Gadget taggedContent, Style contentStyle,
                          Role contentRole, StyledViewFactory viewFactory) {
        if (taggedContent == null) {
            // No label content: the tag alone.
            return tag;
        } else if (taggedContent instanceof ParagraphVP) {
            // An end tag goes in at index 0 so it precedes the end label text; a start tag is
            // added last so it follows the start label text.
            if (contentRole == Role.END_LABEL) {
                ((ParagraphVP)taggedContent).insertChild(0, tag);
            } else {
                ((ParagraphVP)taggedContent).addChild(tag);
            }

            return taggedContent;
        } else {
            // Other content is cast to StyledElementViewPart and paired with the tag in the same
            // order as in the paragraph case.
            StyledElementViewPart[] children = new StyledElementViewPart[2];
            if (contentRole == Role.END_LABEL) {
                children[0] = tag;
                children[1] = (StyledElementViewPart)taggedContent;
            } else { // Role.START_LABEL
                children[0] = (StyledElementViewPart)taggedContent;
                children[1] = tag;
            }

            return contentToGadget(children, contentStyle,
                                   contentRole, false, viewFactory);
        }
    }
}
