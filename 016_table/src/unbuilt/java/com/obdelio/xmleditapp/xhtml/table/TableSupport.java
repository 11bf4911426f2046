package com.obdelio.xmleditapp.xhtml.table;

import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;

/**
   Adds XHTML table editing support to a StyledViewFactory.
*/
public class TableSupport
{
    /**
       Add XHTML table editing support to a StyledViewFactory.
       
       @param colors optional colors: the first one is the row color,
       the second one is the column color.
       @param factory a StyledViewFactory object that needs XHTML table
       editing support.
    */
    public TableSupport(String[] colors, StyledViewFactory factory) {
        // colors must not be null, because colors.length is read below. Pass an empty array when
        // no colors are wanted.
        factory.getCustomViewManager().add(
            new TableObserver(factory), new CustomViewManager.NamePattern[] {
                new CustomViewManager.NamePattern(null, "table"),
                new CustomViewManager.NamePattern(null, "colgroup"),
                new CustomViewManager.NamePattern(null, "col")
            });
        
        Color rowColor = null;
        Color colColor = null;
        switch (colors.length) {
        // Case 2 falls through into case 1, so both colors are parsed. Any length other than 1 or
        // 2 leaves both colors null.
        case 2:
            colColor = StyleValue.parseColor(colors[1]);
        case 1:
            rowColor = StyleValue.parseColor(colors[0]);
            break;
        default:
            break;
        }
                
        factory.addIntrinsicStyleSpecs(
            new StyleSpecsImpl(factory, rowColor, colColor));
    }
}
