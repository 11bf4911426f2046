/*
 * Tree view for a table column group, marked only by the TABLE_COLUMN_GROUP display it reports.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

public class ColumnGroupView extends StyledTreeView
{
    public ColumnGroupView(Element element, Style style)
    {
        super(element, style);
    }

    public DisplayedView.Display getDisplay()
    {
        return DisplayedView.Display.TABLE_COLUMN_GROUP;
    }
}
