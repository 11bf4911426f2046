/*
 * Creates the gadget that displays an "xxe-formula" processing instruction. createGadget returns
 * null for any other text node; otherwise it builds a FormulaTVP from the node's view and style.
 * When exactly five style values are given, each is converted to an image relative to the parent
 * element, and the five images are passed to the formula gadget as its icons.
 */
package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.form.FormUtil;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory2;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.TextNodeView;

import java.awt.Image;

/**
 * A {@link GadgetFactory2} which creates the gadget displaying an 
 * "xxe-formula" processing instruction.
 */
public final class Formula implements GadgetFactory2, SpreadsheetConstants
{
    public Gadget createGadget(TextNodeView tnView, Style textNodeStyle, 
        StyleValue[] styleVal, StyledViewFactory factory)
    {
        TextNode tn = tnView.getTextNode();

        if (tn instanceof ProcessingInstruction && 
                "xxe-formula".equals(((ProcessingInstruction) tn).getTarget())) {

            Image[] icons = null;

            // Icons are considered only when there are five style values. In that case a parent
            // element is required, and without one no gadget is created at all.
            if (styleVal.length == 5) {
                Element e = tn.getParentElement();
                if (e == null) {
                    return null;
                }

                icons = new Image[5];

                for (int i = 0; i < icons.length; ++i) {
                    icons[i] = FormUtil.styleValueToImage(styleVal[i], e, 
                        textNodeStyle);

                    // If any value cannot be converted, all icons are dropped, so setIcons only
                    // ever receives a complete set of five.
                    if (icons[i] == null) {
                        icons = null;
                        break;
                    }
                }
            }

            FormulaTVP formula = new FormulaTVP(textNodeStyle, tnView);

            if (icons != null) {
                formula.setIcons(icons);
            }

            return formula;
        }

        return null;
    }
}
