/*
 * Gadget factory for a single-line text field editor. Its renderer is a TextFieldRenderer
 * configured from the style parameters. The inherited createGadget does the parameter scan and the
 * registration, and this override then lets the gadget stretch horizontally when no positive
 * columns was given. getParameterNames lists the keys that ValueEditorFactory treats as editor
 * options rather than as style properties.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class TextField extends ValueEditorFactory {
    public TextField() {
    }

/** Names of the parameters recognized by this factory are:
 * {@code columns}, {@code missing-color},
 * {@code missing-background-color}, {@code error-color},
 * {@code error-background-color}. */
    @Override public Gadget
        createGadget(StyledElementView view, StyledElementViewPart.Role role,
                     Style style, StyleValue[] parameters,
                     StyledViewFactory factory) {

        ValueEditorVP gadget = (ValueEditorVP)
            super.createGadget(view, role, style, parameters, factory);

        if (gadget != null) {
            TextFieldRenderer renderer = (TextFieldRenderer) gadget.getRenderer();

            // Without a positive columns the field has no explicit width (getColumns falls back to
            // 20), so it is allowed to stretch to the available width instead.
            if (renderer.columns <= 0) {
                gadget.setXStretchable(true);
            }
        }

        return gadget;
    }

    @Override protected String[] getParameterNames() {
        return PARAMETER_NAMES;
    }

    @Override protected ValueEditorRenderer
        createRenderer(StyleValue[] parameters, Style style,
                       StyledViewFactory factory, Element element, Name name) {

        TextFieldRenderer renderer = new TextFieldRenderer();
        renderer.setParameters(parameters, style, factory, element, name);
        return renderer;
    }

    /**
     * Any key outside this list, other than attribute, makes ValueEditorFactory build a derived
     * style from the parameters.
     */
    private static final String[] PARAMETER_NAMES = {
        "columns",
        "missing-color",
        "missing-background-color",
        "error-color",
        "error-background-color"
    };
}
