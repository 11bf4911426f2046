/*
 * Adds nothing to BlockGroupView; its constructor only forwards the element and style unchanged.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * @exclude
 */
public class RowView extends BlockGroupView 
{
    public RowView(Element element, Style style)
    {
        super(element, style);
    }
}
