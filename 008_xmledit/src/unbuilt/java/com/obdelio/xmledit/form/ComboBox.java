/*
 * Factory for attribute editors shown as a drop-down list. It declares its accepted parameter
 * names and builds a ComboBoxRenderer from the parameters, the element they are evaluated against,
 * and the attribute name.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

public class ComboBox extends ValueEditorFactory
{
    public ComboBox()
    {
    }

    /**
     * The renderer turns the parameters into items through FormUtil.parametersToItems. The color
     * names reach the superclass's setParameters along with the rest.
     */
    private static final String[] PARAMETER_NAMES = {
        "labels",
        "values",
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
        ComboBoxRenderer renderer = new ComboBoxRenderer();
        renderer.setParameters(parameters, style, viewFactory, 
                               templateContext, attrName);
        return renderer;
    }
}
