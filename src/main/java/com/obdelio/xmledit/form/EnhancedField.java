package com.obdelio.xmledit.form;

import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
   Base class for enhanced one-line fields, i.e., one-line fields next to
   which a button (with distinctive function) has been put. E.g.: date field
   with button that launches a date picker.

   Supported parameters: the same style parameters as
   {@link ValueEditorFactory} plus
   - columns: number of columns of the internal field.
*/
public abstract class EnhancedField extends ValueEditorFactory 
{
    public Gadget createGadget(StyledElementView view, StyledElementViewPart.Role role,
        Style style, StyleValue[] p, StyledViewFactory factory)
    {
        ValueEditorVP vp = (ValueEditorVP)
            super.createGadget(view, role, style, p, factory);

        EnhancedFieldRenderer r = (EnhancedFieldRenderer) vp.getRenderer();
        // With no explicit columns the field stretches horizontally to fill the available width.
        if (r.columns <= 0)
            vp.setXStretchable(true);

        return vp;
    }

    /**
     * Both factory methods return enhanced-field gadgets, whose background painting draws only the
     * border.
     */
    protected ValueEditorVP createRegisteredValueEditorVP(
        Style style, StyledElementView view, StyledElementViewPart.Role role,
        ValueEditorRenderer renderer, Name childElementName)
    {
        return new RegisteredEnhancedFieldVP(
            style, view, role, renderer, childElementName);
    }

    protected ValueEditorVP createValueEditorVP(
        Style style, StyledElementView view, StyledElementViewPart.Role role,
        ValueEditorRenderer renderer, Name childElementName)
    {
        return new EnhancedFieldVP(
            style, view, role, renderer, childElementName);
    }
}
