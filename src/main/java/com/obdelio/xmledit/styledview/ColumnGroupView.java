/*
 * A column view that reports its display kind as a table column group, keeping the width handling
 * it inherits.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * @exclude
 */
public class ColumnGroupView extends ColumnView {
    public ColumnGroupView(Element element, Style style) {
        super(element, style);
    }

    @Override
    public StyledView.Display getDisplay() {
        return StyledView.Display.TABLE_COLUMN_GROUP;
    }
}
