/*
 * Factory for a value editor that shows a choice list as radio buttons, or as check boxes when
 * selection is multiple. getParameterNames lists the style parameters it accepts. createRenderer
 * builds a RadioButtonsRenderer configured from those parameters.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class RadioButtons extends ValueEditorFactory
{
    // relevant virtual ------------------------------------------------------

    protected String[] getParameterNames()
    {
        // Returns the shared static array, so callers must not modify it.
        return PARAMETER_NAMES;
    }

    protected ValueEditorRenderer createRenderer(StyleValue[] params,
                                                 Style style,
                                                 StyledViewFactory factory,
                                                 Element target, 
                                                 Name attrName)
    {
        // Each call builds a new renderer. Parameter interpretation is left to
        // RadioButtonsRenderer.setParameters.
        RadioButtonsRenderer renderer = new RadioButtonsRenderer();
        renderer.setParameters(params, style, factory, target, attrName);
        return renderer;
    }

    // implementation --------------------------------------------------------

    private static final String[] PARAMETER_NAMES = {
        "labels", "values", 
	"columns", "rows", "selection", "separator",
        "missing-color", "missing-background-color",
        "error-color", "error-background-color"
    };
}
