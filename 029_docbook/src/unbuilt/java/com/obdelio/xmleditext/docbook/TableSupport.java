/*
 * Specializes the DocBook table support so that its style specs come from the HTML-aware
 * StyleSpecsImpl in this package; everything else is inherited.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSpecs;

import java.awt.Color;

public class TableSupport extends com.obdelio.xmleditext.docbook.table.TableSupport {
    public TableSupport(String[] entityXMLBases, StyledViewFactory viewFactory) {
        super(entityXMLBases, viewFactory);
    }

    protected StyleSpecs createStyleSpecs(StyledViewFactory viewFactory,
                                          Color borderColor,
                                          Color noBorderColor) {
        return new StyleSpecsImpl(viewFactory, borderColor, noBorderColor);
    }
}
