/*
 * Shows a MathML mtr element as a block group view of the element and style that reports the
 * TABLE_ROW display, the row level inside an mtable's INLINE_TABLE.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.BlockGroupView;
import com.obdelio.xmledit.styledview.StyledView;
import com.obdelio.xmledit.styledview.StyledViewFactory;

class Mtr
    extends BlockGroupView
{
    /**
     * Creates a styleable view for MathML element <code>mtr</code>.
     */
    public Mtr(Element element, Style style, StyledViewFactory viewFactory) {
        super(element, style);
    }

    public StyledView.Display getDisplay() {
        return StyledView.Display.TABLE_ROW;
    }
}
