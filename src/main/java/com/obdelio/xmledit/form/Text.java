/*
 * Creates a text label whose string is the first style parameter. Any further parameters are
 * turned into a style derived from the given one and then shared through the factory. When there
 * are no parameters, or the string is empty, no gadget is made.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.TextLabelVP;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class Text implements GadgetFactory 
{
    public Text()
    {}

    public Gadget createGadget(StyledElementView view, 
                               StyledElementViewPart.Role role, 
                               Style style, 
                               StyleValue[] parameters,
                               StyledViewFactory factory)
    {
        Element element = view.getElement();

        // --------------------------------------------------

        String string = null;

        // Unlike the key/value factories, the parameters here are positional: the first is the
        // text.
        int nPara = parameters.length;

        if (nPara > 0) {
            string = parameters[0].stringValue(element);

            // Drops the text from the list, e.g. ["Hello", k, v] leaves string "Hello" and
            // parameters [k, v] for styling.
            --nPara;
            StyleValue[] tmp = new StyleValue[nPara];

            System.arraycopy(parameters, 1, tmp, 0, nPara);
            parameters = tmp;
        }

        // --------------------------------------------------

        if (nPara > 0) {
            // A null result from valueListToStyle keeps the original style; otherwise the style is
            // shared through the factory before use.
            Style tmp = FormUtil.valueListToStyle(factory, parameters, 
                                                  style, element);
            if (tmp != null)
                style = factory.shareStyle(tmp);
        }

        // --------------------------------------------------

        if (string == null || string.length() == 0)
            return null;

        // The label is built with the possibly shared style and the text read from the first
        // parameter.
        return new TextLabelVP(style, string, view, role);
    }
}
