/*
 * Declares the parameter names a formatted-field gadget accepts: pattern, the locale parts,
 * data-type, columns, and the missing and error colors.
 */
package com.obdelio.xmledit.form;

/**
 * Built-in StyledView <em>formatted-field</em> gadget.
 */
public abstract class FormattedField extends TextField {
    private static final String PARAMETER_NAMES[] = {
        "pattern",
        "language",
        "country",
        "variant",
        "data-type",
        "columns",
        "missing-color", "missing-background-color",
        "error-color", "error-background-color",
    };
    
    protected String[] getParameterNames() {
        return PARAMETER_NAMES;
    }
}
