package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * A view for a table column.
 */
public class ColumnView extends StyledTreeView
{
    /**
     * Creates a ColumnView for specified element and style.
     *
     * @param element the element to be displayed by this view.
     * @param style the element's style.
     */
    public ColumnView(Element element, Style style)
    {
        // All behaviour is inherited from StyledTreeView; only the type differs.
        super(element, style);
    }
}
