/*
 * Adds start and end tag labels to a caption's inline content unless the request is bare. For the
 * start label role, addInlineContent has the superclass build the bare content and then appends a
 * tag holding the element name. For every other role it appends "/name" first and then the bare
 * content. The two tags therefore face each other across the caption's content.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CaptionView;
import com.obdelio.xmledit.styledview.ParagraphVP;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.ViewParameters;

/**
 * Views a caption as a paragraph with tags.
 */

public class CaptionTagView extends CaptionView
{
    public CaptionTagView(Element element, Style style)
    {
        super(element, style);
    }

    @Override protected Gadget addInlineContent(
        boolean bare, ViewParameters vparams,
        StyledElementViewPart.Role role, StyledViewFactory vf, ParagraphVP vp)
    {
        // A bare request goes straight to the superclass unchanged, so no tags are added.
        if (bare) {
            return super.addInlineContent(bare, vparams, role, vf, vp);
        }

        String name = element.getName().format(/*prefixed=*/ false, element);
        // The factory must be a TagViewFactory, or this cast throws ClassCastException.
        Style tagStyle = ((TagViewFactory) vf).getTagStyle();

        Gadget g_rv = null;

        if (role == StyledElementViewPart.Role.START_LABEL) {
            g_rv = super.addInlineContent(true, vparams, role, vf, vp);
            vp.addChild(new TagVP(name, tagStyle, this));
        } else {
            vp.addChild(new TagVP("/" + name, tagStyle, this));
            g_rv = super.addInlineContent(true, vparams, role, vf, vp);
        }

        return g_rv;
    }
}
