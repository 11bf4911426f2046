/*
 * Supplies a file name field. It declares the parameter names it accepts and builds a
 * FileNameFieldRenderer, handing it all the style parameter values so the renderer reads the ones
 * it knows.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

/**
 * <p>
 * A text field with {@link FileNameFieldRenderer a file/URI you may
 * edit/browse/etc}.
 * </p>
 * 
 * @see FileNameFieldRenderer
 */
public class FileNameField extends EnhancedField
{
    /**
     * Returned by getParameterNames; it includes columns, which
     * EnhancedFieldRenderer.setParameters reads.
     */
    private final static String[] PARAMETER_NAMES = {
        "absolute", "directory", "save", "url",
        "columns",
        "missing-color", "missing-background-color",
        "error-color", "error-background-color"
    };
    
    public FileNameField()
    {}
    
    // Overridden.
    protected String[] getParameterNames()
    {
        return PARAMETER_NAMES;
    }
    
    /**
     * Inherited template method.
     */    
    protected ValueEditorRenderer createRenderer(StyleValue[] paramValues, 
                                                 Style style,
                                                 StyledViewFactory factory, 
                                                 Element element, 
                                                 Name attrName)
    {
        // A fresh renderer is made on each call and configured before it is returned, so its
        // columns value is set by the time EnhancedField.createGadget reads it.
        FileNameFieldRenderer renderer = new FileNameFieldRenderer();
        renderer.setParameters(paramValues, style, factory, element, attrName);

        return renderer;
    }
}
