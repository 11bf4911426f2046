/*
 * Form field for numeric values whose editing and formatting are delegated to NumberFieldRenderer.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class NumberField extends FormattedField
{
    public NumberField()
    {
    }

    // relevant virtual ------------------------------------------------------

    protected ValueEditorRenderer createRenderer(StyleValue[] params, 
                                                 Style style,
                                                 StyledViewFactory factory,
                                                 Element target, Name attrName)
    {
        // Builds a new renderer each call and hands it the style parameters, target element and
        // attribute name unchanged.
        NumberFieldRenderer renderer = new NumberFieldRenderer();
        renderer.setParameters(params, style, factory, target, attrName);
        return renderer;
    }
}
