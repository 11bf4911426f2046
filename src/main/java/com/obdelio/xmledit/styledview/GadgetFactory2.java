package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.TextNodeView;

// Creates a Gadget rendering a text node.
public interface GadgetFactory2
{
    // Returns the Gadget to be used as the rendering of the given text
    // node.
    //
    // - textNodeView is the TextNodeView which renders text.
    // - style is associated with textNodeView.
    // - styleValues are the style values used to construct style.
    // - viewFactory is the StyledViewFactory.
    public Gadget createGadget(TextNodeView textNodeView, Style style, 
	StyleValue[] styleValues, StyledViewFactory viewFactory);
}
