/*
 * Masks typed input by building a JPasswordField instead of a plain text field, and reads its
 * value from the field's character array.
 */
package com.obdelio.xmledit.form;

import java.awt.Component;

import javax.swing.JPasswordField;

public final class PasswordFieldRenderer extends TextFieldRenderer
{
    public PasswordFieldRenderer()
    {
        super("password-field");
    }

    public boolean equals(Object object)
    {
        // Only another PasswordFieldRenderer can be equal, so a plain text-field renderer with the
        // same settings is not.
        if (object != null && object instanceof PasswordFieldRenderer)
            return sameTextFieldRenderer((PasswordFieldRenderer) object);
        return false;
    }

    protected JPasswordField createTextField()
    {
        return new JPasswordField(getColumns());
    }

    protected String getValue(ValueEditorVP editor, Component view)
    {
        JPasswordField field = (JPasswordField) view;
        return new String(field.getPassword());
    }
}
