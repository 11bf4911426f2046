/*
 * Radio button group editor: getParameterNames lists the style parameter names it accepts, and
 * createRenderer builds a RadioButtonsRenderer configured from those parameters.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

/**
 * Display and edit a group of radio buttons.
 */
public class RadioButtons extends ValueEditorFactory
{
    public RadioButtons()
    {
    }

    // ------------------------------------------------------------------------

    private static final String[] PARAMETER_NAMES = {
        "labels", "values", "columns", "rows", "selection", "separator", 

        "missing-color", "missing-background-color", "error-color", 
        "error-background-color"
    };

    /**
     * Returns the shared static array itself.
     */
    protected String[] getParameterNames()
    {
        return PARAMETER_NAMES;
    }

    protected ValueEditorRenderer createRenderer(
        StyleValue[] parameters, Style style, StyledViewFactory svf, 
        Element elem, Name editor)
    {
        // Each call makes a fresh renderer and sets it up with the given parameters, style,
        // factory, element and editor name.
        RadioButtonsRenderer renderer = new RadioButtonsRenderer();
        renderer.setParameters(parameters, style, svf, elem, editor);
        return renderer;
    }
}
