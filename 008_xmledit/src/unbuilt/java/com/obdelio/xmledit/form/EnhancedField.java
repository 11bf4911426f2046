/*
 * Factory for value editors whose renderer is an EnhancedFieldRenderer. After the parent builds
 * the view, it lets the view stretch horizontally when the renderer's columns value is zero or
 * negative, which matches the text field's horizontal fill.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

// Any field that requires a (possibly custom) ValueEditor.

public abstract class EnhancedField extends ValueEditorFactory
{
    protected EnhancedField()
    {}

    // Overridden.
    public Gadget createGadget(StyledElementView elementView, int status,
                               Style style, StyleValue[] paramValues, 
                               StyledViewFactory factory)
    {
        ValueEditorVP vp = (ValueEditorVP)
            super.createGadget(elementView, status, 
                               style, paramValues, factory);

        // The cast requires subclasses' createRenderer to return an EnhancedFieldRenderer.
        if (((EnhancedFieldRenderer) vp.getRenderer()).columns <= 0)
            vp.setXStretchable(true);
        
        return vp;
    }    
}
