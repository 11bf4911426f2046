/*
 * Shows a collapsible paragraph with tag labels around its inline content. initView may raise both
 * not-collapsible counters before the superclass reads them. addInlineContent then builds the bare
 * content for each label role and places a start tag after it or an end tag before it. The labels
 * depend on whether the element has children, so an empty element shows a single self-closing tag.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CollapsibleParagraphView;
import com.obdelio.xmledit.styledview.ParagraphVP;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.ViewParameters;

/**
 * Views a collapsible paragraph as a collapsible paragraph with tags.
 */

public class CollapsibleParaTagView
    extends CollapsibleParagraphView
{
    public CollapsibleParaTagView(Element element, Style style)
    {
        super(element, style);
    }

    @Override public void initView(
        ViewParameters vparams, ViewParameters headVparams,
        Style headStyle, ViewParameters footVparams,
        Style footStyle, StyledViewFactory vf)
    {
        // Only when bit 2 of the factory's show-tags mask is set, tags are not hidden, and head or
        // foot is already not collapsible, are both counters raised. For example head 1 and foot 0
        // become 2 and 1. This mutates the caller's vparams and must run before super.initView so
        // the superclass sees the new values.
        if ((((TagViewFactory) vf).getShowTags() & 2) != 0) {
            if ((vparams.notCollapsibleHead > 0 ||
                 vparams.notCollapsibleFoot > 0) && !vparams.hideTags) {

                ++vparams.notCollapsibleHead;
                ++vparams.notCollapsibleFoot;
            }
        }

        super.initView(vparams, headVparams, headStyle,
                       footVparams, footStyle, vf);
    }

    @Override protected Gadget addInlineContent(
        boolean bare, ViewParameters vparams,
        StyledElementViewPart.Role role, StyledViewFactory vf, ParagraphVP vp)
    {
        if (bare) {
            return super.addInlineContent(bare, vparams, role, vf, vp);
        }

        String name = element.getName().format(/*prefixed=*/ false, element);
        String startLabel, endLabel;

        // With children, an element named "p" gets "p" and "/p". With none it gets "p/" and an
        // empty end label, so it reads as one self-closing tag.
        if (element.getFirstChild() != null) {
            startLabel = name;
            endLabel = "/" + name;
        } else {
            startLabel = name + "/";
            endLabel = "";
        }

        Style tagStyle = ((TagViewFactory) vf).getTagStyle();

        Gadget g_rv = null;

        // The start tag follows the bare start content, and the end tag precedes the bare end
        // content.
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
