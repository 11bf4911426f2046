/*
 * Adds start and end tag labels to a table cell's inline content unless the request is bare. For
 * the start label role, the superclass builds the bare content and the name tag is appended after
 * it. For any other role, "/name" is appended first and the bare content follows. Both cases
 * return the gadget the superclass returned.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CellView;
import com.obdelio.xmledit.styledview.ParagraphVP;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.ViewParameters;

/**
 * Views a table cell as a paragraph with tags.
 */

public class CellTagView extends CellView
{
    public CellTagView(Element element, Style style)
    {
        super(element, style);
    }

    @Override protected Gadget addInlineContent(
        boolean bare, ViewParameters vparams,
        StyledElementViewPart.Role role, StyledViewFactory vf, ParagraphVP vp)
    {
        // Bare requests skip tagging, and the superclass gets the same arguments.
        if (bare) {
            return super.addInlineContent(bare, vparams, role, vf, vp);
        }

        String name = element.getName().format(/*prefixed=*/ false, element);
        // The factory must be a TagViewFactory; any other factory makes this cast throw.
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
