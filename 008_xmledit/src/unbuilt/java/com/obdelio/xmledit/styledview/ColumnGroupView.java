package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * A view for a table column group.
 */
public class ColumnGroupView extends StyledTreeView
{
    /**
     * Creates a ColumnGroupView for specified element and style.
     *
     * @param element the element to be displayed by this view.
     * @param style the element's style.
     */
    public ColumnGroupView(Element element, Style style)
    {
        // All behaviour is inherited from StyledTreeView; only the type differs.
        super(element, style);
    }
}
