/*
 * Number field editor that builds its renderer as a NumberFieldRenderer.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

/**
 * Display and edit a number field.
 */
public class NumberField extends FormattedField
{
    protected ValueEditorRenderer createRenderer(
        StyleValue[] parameters, Style style, StyledViewFactory svf, 
        Element elem, Name editor)
    {
        // Each call creates a new renderer and configures it from the given parameters.
        NumberFieldRenderer renderer = new NumberFieldRenderer();
        renderer.setParameters(parameters, style, svf, elem, editor);
        return renderer;
    }
}
