/*
 * Creates the styled-view gadget for an xxe-formula processing instruction and returns null for
 * any other node. The gadget is a FormulaTVP, which is given one image per Spreadsheet.Status
 * value when the style supplies exactly that many icons and all of them resolve.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.form.FormUtil;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory2;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.TextNodeView;

import java.awt.Image;

public final class Formula implements GadgetFactory2
{
    public Formula() {
    }

    // <?xxe-formula...?>

    @Override
    public Gadget createGadget(TextNodeView view, Style style,
                StyleValue[] icons, StyledViewFactory factory)
    {
        TextNode node = view.getTextNode();
        if (!(node instanceof ProcessingInstruction))
            return null;

        ProcessingInstruction pi = (ProcessingInstruction) node;
        if (!"xxe-formula".equals(pi.getTarget()))
            return null;

        Image[] imgIcons = null;
        // The count is EVAL_ERROR's ordinal plus one, so icons map to statuses up to EVAL_ERROR in
        // declaration order.
        int statusCount = Spreadsheet.Status.EVAL_ERROR.ordinal() + 1;

        // One icon per status.
        if (icons.length == statusCount)
        {
            // Icons are resolved against a parent element; when the icon count matches, a
            // parentless instruction gets no gadget at all.
            Element parent = node.getParentElement();
            if (parent == null)
                return null;

            imgIcons = new Image[statusCount];

            for (int i = 0; i < statusCount; ++i)
            {
                imgIcons[i] =
                    FormUtil.styleValueToImage(icons[i], parent, style);
                // If any icon fails to convert, none are set on the gadget.
                if (imgIcons[i] == null)
                {
                    imgIcons = null;
                    break;
                }
            }
        }

        FormulaTVP tvp = new FormulaTVP(style, view);
        if (imgIcons != null)
            tvp.setIcons(imgIcons);

        return tvp;
    }
}
