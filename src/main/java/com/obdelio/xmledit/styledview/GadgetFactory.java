package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;

// Creates a Gadget for a part of a StyledElementView.
public interface GadgetFactory
{
    // Return a Gadget which should be used to display content.
    // - declaringView is the view which declares style.
    // - role is the role of this designated part of declaringView.
    // - style is associated with designated part of declaringView.
    // - styleValues are the style values used to construct style.
    // - viewFactory is the StyledViewFactory.
    public Gadget createGadget(
	StyledElementView declaringView,
	StyledElementViewPart.Role role, 
	Style style, StyleValue[] styleValues, 
	StyledViewFactory viewFactory);
}
