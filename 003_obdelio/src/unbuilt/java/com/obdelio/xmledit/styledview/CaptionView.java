/*
 * A paragraph view that displays as a table caption and always reports block rather than inline
 * display.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * @exclude
 */
public class CaptionView extends ParagraphView {
    public CaptionView(Element element, Style style) {
        super(element, style);
    }

    @Override
    public StyledView.Display getDisplay() {
        return StyledView.Display.TABLE_CAPTION;
    }

    @Override
    public boolean isInlineDisplay() {
        return false;
    }
}
