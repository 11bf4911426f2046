/*
 * Tree view for a single table column, marked by the TABLE_COLUMN display it reports.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

public class ColumnView extends StyledTreeView
{
    public ColumnView(Element element, Style style)
    {
        super(element, style);
    }

    public DisplayedView.Display getDisplay()
    {
        return DisplayedView.Display.TABLE_COLUMN;
    }
}
