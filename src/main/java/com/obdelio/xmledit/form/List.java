package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Value editor factory creating a (possibly scrollable) list box which
 * lets the user select a single value or, with
 * <code>"selection" multiple</code>, several values.
 */
public class List extends ValueEditorFactory
{
    /**
     * Parameters this value editor factory recognises.
     */
    private static final String[] PARAMETER_NAMES = {
        "labels", "values", "rows", "selection", "separator",
        "missing-color", "missing-background-color",
        "error-color", "error-background-color"
    };

    public List()
    {}
    
    protected String[] getParameterNames()
    { return PARAMETER_NAMES; }
    
    /**
     * Each call builds a new renderer configured from the given parameters.
     */
    protected ValueEditorRenderer createRenderer(StyleValue[] params,
        Style style, StyledViewFactory vf, Element element, Name attrName)
    {
        ListRenderer r = new ListRenderer();
        r.setParameters(params, style, vf, element, attrName);
        return r;
    }
}
