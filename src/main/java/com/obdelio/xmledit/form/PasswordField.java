/*
 * Supplies a password-field renderer, configured from the given style parameters, in place of the
 * text field's own renderer.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class PasswordField extends TextField
{
    protected ValueEditorRenderer createRenderer(StyleValue parameters[],
                                                 Style style,
                                                 StyledViewFactory factory,
                                                 Element context,
                                                 Name name)
    {
        PasswordFieldRenderer renderer = new PasswordFieldRenderer();
        // Parameters are applied before returning, so the caller gets a renderer already
        // configured.
        renderer.setParameters(
            parameters, style, factory, context, name);
        return renderer;
    }
}
