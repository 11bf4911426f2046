/*
 * Creates the gadget for one role in a styled element view, given its style, custom style values
 * and the calling view factory.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;

public interface GadgetFactory
{
    Gadget createGadget(StyledElementView view, int role, 
                        Style style, StyleValue[] customStyleValues, 
                        StyledViewFactory vf);
}
