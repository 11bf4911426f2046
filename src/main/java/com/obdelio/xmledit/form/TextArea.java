/*
 * Gadget factory for multi-line text editors of an element value. Its renderer is a
 * TextAreaRenderer built from the style parameters. The resulting editor stretches horizontally
 * when no column count is set.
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

public class TextArea extends ValueEditorFactory
{
    public TextArea()
    {}

    /**
     * Parameter keys this factory accepts: the renderer's size and wrap settings plus colors for
     * missing and erroneous values.
     */
    private static final String[] PARAMETER_NAMES = {
        "columns", 
        "rows", 
        "wrap", 
        "missing-color", 
        "missing-background-color",
        "error-color",
        "error-background-color"
    };

    protected String[] getParameterNames() {
        return PARAMETER_NAMES;
    }

    public Gadget createGadget(StyledElementView view, 
                               StyledElementViewPart.Role role, 
                               Style style, 
                               StyleValue[] parameters,
                               StyledViewFactory factory)
    {
        ValueEditorVP gadget = (ValueEditorVP) 
            super.createGadget(view, role, style, parameters, factory);

        // Without a positive column count the editor takes the available width rather than the 40
        // default columns; this assumes the renderer is the TextAreaRenderer from createRenderer.
        if (gadget != null &&
            ((TextAreaRenderer)gadget.getRenderer()).columns <= 0)
            gadget.setXStretchable(true);

        return gadget;
    }
    
    /**
     * A new renderer per call, configured from the same parameters, element and attribute name.
     */
    protected ValueEditorRenderer createRenderer(StyleValue[] parameters,
                                                 Style style, 
                                                 StyledViewFactory factory,
                                                 Element element, 
                                                 Name attributeName) 
    {
        TextAreaRenderer renderer = new TextAreaRenderer();
        renderer.setParameters(parameters, style, factory, 
                               element, attributeName);
        return renderer;
    }
}
