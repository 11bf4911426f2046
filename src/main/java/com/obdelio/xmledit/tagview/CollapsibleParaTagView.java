/*
 * Adds inline element tags to a collapsible paragraph. Before super builds the view, initView may
 * raise notCollapsibleHead and notCollapsibleFoot by one each. addInlineContent then places the
 * start tag after the start label and the end tag before the end label. An element with no
 * children shows one self-closing tag instead of a pair. The factory must be a TagViewFactory,
 * since it is cast to one for the show-tags mode and the tag style.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CollapsibleParagraphView;
import com.obdelio.xmledit.styledview.ParagraphVP;
import com.obdelio.xmledit.styledview.StyledElementViewPart.Role;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.ViewParameters;

final class CollapsibleParaTagView extends CollapsibleParagraphView {
    public CollapsibleParaTagView(Element element, Style style) {
        super(element, style);
    }

    @Override
    public void initView(ViewParameters parameters,
                         ViewParameters startLabelParameters,
                         Style startLabelStyle,
                         ViewParameters endLabelParameters,
                         Style endLabelStyle,
                         StyledViewFactory viewFactory) {
        // The mode is tested as a bit set, and only the bit with value 2 matters here.
        int mode = ((TagViewFactory)viewFactory).getShowTags();

        // All three tests must hold. With mode 3, head 1 and foot 0, the counts become 2 and 1.
        // With both counts at 0, nothing changes.
        if ((mode & 2) != 0 &&
            (parameters.notCollapsibleHead > 0 ||
             parameters.notCollapsibleFoot > 0) &&
            !parameters.hideTags) {
            // Keep the tags visible when collapsed.
            ++(parameters.notCollapsibleHead);
            ++(parameters.notCollapsibleFoot);
        }

        // The counts are changed in place on parameters, so they must be raised before super reads
        // them.
        super.initView(parameters, startLabelParameters, startLabelStyle,
                       endLabelParameters, endLabelStyle, viewFactory);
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

        // For a name that formats as p, a childless element gets "p/" and an empty end tag, while
        // one with children gets "p" and "/p".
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
                                            parameters, role,
                                            viewFactory, parent);

            parent.addChild(new TagVP(startTag, tagStyle, this));
        } else {
            // For a childless element this still adds a tag piece, with empty text.
            parent.addChild(new TagVP(endTag, tagStyle, this));

            result = super.addInlineContent(true,
                                            parameters, role,
                                            viewFactory, parent);
        }

        return result;
    }
}
