/*
 * Shows a caption's element tags inline in the paragraph that holds its label. addInlineContent
 * asks super for the label content with tags hidden, then adds a tag piece to the parent
 * paragraph. For the start label the tag goes after that content; for the end label it goes before
 * it. The factory must be a TagViewFactory, since it is cast to one to get the tag style.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CaptionView;
import com.obdelio.xmledit.styledview.ParagraphVP;
import com.obdelio.xmledit.styledview.StyledElementViewPart.Role;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.ViewParameters;

final class CaptionTagView extends CaptionView {
    public CaptionTagView(Element element, Style style) {
        super(element, style);
    }

    @Override
    protected Gadget addInlineContent(boolean hideTags,
                                      ViewParameters parameters,
                                      Role role,
                                      StyledViewFactory viewFactory,
                                      ParagraphVP parent) {
        // With hidden tags, super adds the label alone and no tag is added.
        if (hideTags) {
            return super.addInlineContent(true,
                                          parameters, role, viewFactory, parent);
        }

        // For a name that formats as caption, the tags read "caption" and "/caption".
        String content = element.getName().format(false, element);

        Style tagStyle = ((TagViewFactory)viewFactory).getTagStyle();
        Gadget result = null;

        if (role == Role.START_LABEL) {
            // Only super's label content is returned; the tag is added to parent but is not part
            // of the result.
            result = super.addInlineContent(true,
                                            parameters, role,
                                            viewFactory, parent);

            parent.addChild(new TagVP(content, tagStyle, this));
        } else {
            // Adding the end tag before calling super puts it ahead of the end label content in
            // the paragraph.
            parent.addChild(new TagVP("/" + content, tagStyle, this));

            result = super.addInlineContent(true,
                                            parameters, role,
                                            viewFactory, parent);
        }

        return result;
    }
}
