/*
 * Enhanced field whose renderer is a DatePickerRenderer built with the pick mode from the subclass
 * constructor and configured through setParameters. getParameterNames lists the style parameter
 * names the field accepts.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/** @exclude */
public abstract class DatePickerBase extends EnhancedField {
    /**
     * getParameterNames returns this same array on every call.
     */
    private static final String[] PARAMETER_NAMES = {
        "format",
        "pattern",
        "language",
        "country",
        "variant",
        "columns",
        "missing-color",
        "missing-background-color",
        "error-color",
        "error-background-color"
    };

    private Pick pick;

    protected DatePickerBase(Pick pick) {
        this.pick = pick;
    }

    protected String[] getParameterNames() {
        return PARAMETER_NAMES;
    }

    protected ValueEditorRenderer createRenderer(StyleValue[] parameters,
                                                 Style style,
                                                 StyledViewFactory factory,
                                                 Element element,
                                                 Name name) {
        DatePickerRenderer renderer = new DatePickerRenderer(this.pick);
        renderer.setParameters(parameters, style, factory,
                               element, name);
        return renderer;
    }
}
