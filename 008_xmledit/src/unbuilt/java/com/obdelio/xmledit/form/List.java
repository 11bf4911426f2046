package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

/**
   A value editor allowing the user to choose values from a list.
   The editor itself is rendered by a {@link ListRenderer}.

   <p><strong>Parameters:</strong>
   <code>labels</code>, <code>values</code>, <code>rows</code>,
   <code>selection</code>, <code>separator</code>,
   <code>missing-color</code>, <code>missing-background-color</code>,
   <code>error-color</code>, <code>error-background-color</code>.
*/
public class List extends ValueEditorFactory
{
    /**
     * Names accepted as parameters; the order is how they appear in getParameterNames.
     */
    private static final String[] PARAMETER_NAMES = {
        "labels", "values", "rows", "selection",
        "separator",
        "missing-color",
        "missing-background-color",
        "error-color",
        "error-background-color",
    };

    protected String[] getParameterNames()
    {
        return PARAMETER_NAMES;
    }

    /**
     * A new renderer per call, configured from the same properties, element and attribute it will
     * edit.
     */
    protected ValueEditorRenderer createRenderer(
        StyleValue[] properties, Style style, StyledViewFactory viewFactory,
        Element element, Name attributeName)
    {
        ListRenderer renderer = new ListRenderer();
        renderer.setParameters(
            properties, style, viewFactory, element, attributeName);
        return renderer;
    }
}
