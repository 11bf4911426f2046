package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * The factory for creating a spinner value editor.
 *
 * <p>
 * Parameters:
 * <p>
 * <ul>
 * <li>min: A number. Default: no minimum.
 * <li>max: A number. Default: no maximum.
 * <li>step: A number. Number which must be added to the number in the 
 *     spinner to obtain the next number in the spinner. Default: 1.
 * <li>data-type: The way to interpret the number in the spinner. It 
 *     must be one of `byte`, `short`, `int`, `long`, `float` or
 *     `double`. Default: double.
 * <li>columns: The number of spinner text-field columns. Use 0 to use
 *     N columns where N is the maximum length (number of characters)
 *     required to display numbers between `min` and `max`. Default:
 *     0.
 * </ul>
 */
public class Spinner extends ValueEditorFactory
{
    /**
     * Parameter names this factory accepts, read in name/value pairs by
     * SpinnerRenderer.setParameters. The pattern, locale and color names go beyond those listed in
     * the class comment.
     */
    private static final String PARAMETER_NAMES[] = {
        "min", "max", "step", "data-type", "pattern", "language", 
        "country", "variant", "columns", 
        "missing-color", "missing-background-color", 
        "error-color", "error-background-color"
    };
    
    public Spinner()
    {
    }

    protected String [] getParameterNames()
    {
        return PARAMETER_NAMES;
    }
    
    /**
     * Each call builds a new SpinnerRenderer configured from the style parameters of the given
     * element.
     */
    protected ValueEditorRenderer createRenderer(
        final StyleValue [] parameters, 
        Style style,
        StyledViewFactory factory, Element context, Name name)
    {
        ValueEditorRenderer renderer = new SpinnerRenderer();
        renderer.setParameters(parameters, style, factory, context, name); 
        return renderer;
    }
}
