/*
 * Shows a paragraph's element tags inline in the paragraph that holds its label. addInlineContent
 * asks super for the label content with tags hidden, then adds a tag piece to the parent
 * paragraph: after that content for the start label, before it for the end label. An element with
 * no children gets a self-closing start tag and an empty end tag. The factory must be a
 * TagViewFactory, since it is cast to one to get the tag style.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.ParagraphVP;
import com.obdelio.xmledit.styledview.ParagraphView;
import com.obdelio.xmledit.styledview.StyledElementViewPart.Role;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.ViewParameters;

final class ParagraphTagView extends ParagraphView {
    public ParagraphTagView(Element element, Style style) {
        super(element, style);
    }

    @Override
    protected Gadget addInlineContent(boolean hideTags,
                                      ViewParameters parameters,
                                      Role role,
                                      StyledViewFactory viewFactory,
                                      ParagraphVP parent) {
        if (hideTags) {
            return super.addInlineContent(true,
                                          parameters, role, viewFactory, parent);
        }

        String content = element.getName().format(false, element);
        String startTag;
        String endTag;

        // For a name that formats as p, a childless element gets "p/" and "", while one with
        // children gets "p" and "/p".
        if (element.getFirstChild() != null) {
            startTag = content;
            endTag = "/" + content;
        } else {
            startTag = content + "/";
            endTag = "";
        }

        Style tagStyle = ((TagViewFactory)viewFactory).getTagStyle();
        Gadget result = null;

        if (role == Role.START_LABEL) {
            // Only super's label content is returned; the tag is added to parent beside it.
            result = super.addInlineContent(true,
                                            parameters, role, viewFactory, parent);

            parent.addChild(new TagVP(startTag, tagStyle, this));
        } else {
            // Adding the end tag before calling super puts it ahead of the end label content in
            // the paragraph.
            parent.addChild(new TagVP(endTag, tagStyle, this));

            result = super.addInlineContent(true,
                                            parameters, role, viewFactory, parent);
        }

        return result;
    }
}
