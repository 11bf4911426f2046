/*
 * Adds tag labels to a paragraph's inline content unless the request is bare. The labels come from
 * the element name and whether it has children. The start tag is placed after the bare start
 * content and the end tag before the bare end content. A childless element named "br" shows "br/"
 * at the start and an empty tag at the end.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.ParagraphVP;
import com.obdelio.xmledit.styledview.ParagraphView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.ViewParameters;

/**
 * Views a paragraph as a paragraph with tags.
 */

public class ParagraphTagView extends ParagraphView
{
    public ParagraphTagView(Element element, Style style)
    {
        super(element, style);
    }

    @Override protected Gadget addInlineContent(
        boolean bare, ViewParameters vparams,
        StyledElementViewPart.Role role, StyledViewFactory vf, ParagraphVP vp)
    {
        // Bare requests return the superclass result without any tag.
        if (bare) {
            return super.addInlineContent(bare, vparams, role, vf, vp);
        }

        String name = element.getName().format(/*prefixed=*/ false, element);
        String startLabel, endLabel;

        // The first child decides between a paired "name" and "/name" or a self-closing "name/"
        // with an empty end label.
        if (element.getFirstChild() != null) {
            startLabel = name;
            endLabel = "/" + name;
        } else {
            startLabel = name + "/";
            endLabel = "";
        }

        Style tagStyle = ((TagViewFactory) vf).getTagStyle();

        Gadget g_rv = null;

        // The start label role gets the tag after the bare content; any other role gets it before.
        if (role == StyledElementViewPart.Role.START_LABEL) {
            g_rv = super.addInlineContent(true, vparams, role, vf, vp);
            vp.addChild(new TagVP(startLabel, tagStyle, this));
        } else {
            vp.addChild(new TagVP(endLabel, tagStyle, this));
            g_rv = super.addInlineContent(true, vparams, role, vf, vp);
        }

        return g_rv;
    }
}
