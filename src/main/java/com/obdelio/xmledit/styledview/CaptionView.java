/*
 * Block-level paragraph view shown as a table caption; it only overrides the display kind and
 * forces non-inline layout.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

public class CaptionView extends ParagraphView
{
    public CaptionView(Element element, Style style)
    {
        super(element, style);
    }

    public StyledView.Display getDisplay()
    {
        return StyledView.Display.TABLE_CAPTION;
    }

    public boolean isInlineDisplay()
    {
        return false;
    }
}
