/*
 * Factory for attribute editors shown as a check box. It declares the parameter names it accepts
 * and builds a CheckBoxRenderer from the style parameters, the element the values are evaluated
 * against, and the attribute name.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

public class CheckBox extends ValueEditorFactory
{
    public CheckBox()
    {
    }

    /**
     * CheckBoxRenderer's own loop reads only the first four names. The color names reach the
     * superclass's setParameters, which receives the whole array.
     */
    private static final String[] PARAMETER_NAMES = {
        "label",
        "unchecked-value",
        "checked-value",
        "remove-value",
        "missing-color",
        "missing-background-color",
        "error-color",
        "error-background-color"
    };

    protected String[] getParameterNames()
    {
        return PARAMETER_NAMES;
    }

    protected ValueEditorRenderer
        createRenderer(StyleValue[] parameters,
                       Style style,
                       StyledViewFactory viewFactory,
                       Element templateContext,
                       Name attrName)
    {
        CheckBoxRenderer renderer = new CheckBoxRenderer();
        renderer.setParameters(parameters, style, viewFactory, 
                               templateContext, attrName);
        return renderer;
    }
}
