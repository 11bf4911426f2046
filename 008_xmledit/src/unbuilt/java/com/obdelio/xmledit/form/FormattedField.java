/*
 * Extends the text field's parameter names with the pattern, locale, data-type, column and color
 * settings, and getParameterNames returns one shared static array.
 */
package com.obdelio.xmledit.form;

public abstract class FormattedField extends TextField
{
    private static final String PARAMETER_NAMES[] = {
        "pattern",
        "language",
        "country",
        "variant",
        "data-type",
        "columns",
        "missing-color",
        "missing-background-color",
        "error-color",
        "error-background-color"
    };

    protected String[] getParameterNames()
    {
        return PARAMETER_NAMES;
    }
}
