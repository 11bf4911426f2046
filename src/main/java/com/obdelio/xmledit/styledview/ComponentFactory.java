package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Component;

/**
 * Builds the AWT component displayed for an element. The one-element isEnabledHolder lets the
 * method pass a boolean back alongside the component.
 */
public interface ComponentFactory
{
    /**
     * Creates a Component for the given element.
     * 
     * @param element the Element the component is created for.
     * @param style the Style of "element".
     * @param attrValues StyleValue[] of attribute values.
     * @param factory the StyledViewFactory that is working for this component.
     * @param isEnabledHolder single element array.
     * @return an AWT Component
     */
    public Component createComponent(Element element, Style style, 
				     StyleValue[] attrValues,
				     StyledViewFactory factory,
				     boolean[] isEnabledHolder);
}
