/*
 * Declares the hook that builds a StyledElementView for an element from its Style, a style value
 * list and the calling StyledViewFactory.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;

public interface StyledElementViewFactory
{//<editor-fold defaultstate="collapsed">

    public StyledElementView createStyledElementView(
        Element element, Style style, StyleValue[] valueList, 
        StyledViewFactory factory);
    //</editor-fold>
}
