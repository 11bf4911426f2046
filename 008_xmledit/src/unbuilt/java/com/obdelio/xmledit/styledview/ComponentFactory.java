package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Component;

/**
 * A factory used by the StyledViewFactory to create the components of
 * custom views.
 */
public interface ComponentFactory
{
    /**
     * Returns the component to be displayed as a custom view.
     * 
     * @param element the element for which a custom view must be created.
     * @param style the style of the element.
     * @param styleValues style values associated with the element.
     * @param viewFactory the view factory requesting the component.
     * @param flags flags passed along with the request.
     * @return the component for this element or null if it cannot be created.
     */
    public Component createComponent(
        Element element, Style style, StyleValue[] styleValues,
        StyledViewFactory viewFactory, boolean[] flags);
}
