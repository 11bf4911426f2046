/*
 * Sets up XHTML table display on a styled view factory. It registers one table observer for the
 * table, colgroup and col element names, reads up to two optional color parameters, and installs
 * intrinsic style specs that are told only whether any color was given.
 */
package com.obdelio.xmleditext.xhtml.table;

import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;

public class TableSupport
{
    /**
    @param params
    Optional parameters.
    <ul>
    <li>borderColor</li>
    <li>cellBorderColor</li>
    </ul>
    */
    public TableSupport(String[] params, StyledViewFactory factory)
    {
        factory.getCustomViewManager().add(
            new TableObserver(factory),
            new CustomViewManager.NamePattern[] {
                new CustomViewManager.NamePattern(null, "table"),
                new CustomViewManager.NamePattern(null, "colgroup"),
                new CustomViewManager.NamePattern(null, "col")
            });

        Color borderColor = null;
        Color cellBorderColor = null;

        // Two params parse the second as the cell border color, then fall through to parse the
        // first. An empty array or more than two params leaves both colors null.
        switch (params.length) {
        case 2:
            cellBorderColor = StyleValue.parseColor(params[1]);
            // Fall through.
        case 1:
            borderColor = StyleValue.parseColor(params[0]);
            break;
        }

        // Either color given asks for visible borders: borders turned off are drawn as gridlines.
        factory.addIntrinsicStyleSpecs(new StyleSpecsImpl(
            factory, borderColor != null || cellBorderColor != null));
    }
}
