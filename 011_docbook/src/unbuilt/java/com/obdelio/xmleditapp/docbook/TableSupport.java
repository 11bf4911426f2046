/*
 * Registers a TableObserver with the factory's custom view manager for the DocBook table structure
 * elements. It then installs intrinsic style specs that carry optional heading and footing colors
 * parsed from specs.
 */
package com.obdelio.xmleditapp.docbook;

import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmleditapp.xmlapputil.XMLAppUtil;

import java.awt.Color;

/**
   Support for table editing.
*/
public class TableSupport
{
    public TableSupport(String[] specs, StyledViewFactory factory)
    {
        CustomViewManager customViewManager =
            factory.getCustomViewManager();

        customViewManager.add(
            new TableObserver(factory),
            new CustomViewManager.NamePattern[] {
                new CustomViewManager.NamePattern(null, "tgroup"),

                new CustomViewManager.NamePattern(null, "entrytbl"),

                new CustomViewManager.NamePattern(null, "thead"),
                new CustomViewManager.NamePattern(null, "tfoot"),
                new CustomViewManager.NamePattern(null, "tbody"),

                new CustomViewManager.NamePattern(null, "row"),

                new CustomViewManager.NamePattern(null, "colspec"),
                new CustomViewManager.NamePattern(null, "spanspec"),
            });

        Color headingColor = null;
        Color footingColor = null;

        // The case 2 branch falls through on purpose. With two specs the footing color comes from
        // the second spec and the heading color from the first. With one spec only the heading
        // color is set. With any other count both colors stay null.
        switch(specs.length)
        {
        case 2:
            footingColor = XMLAppUtil.parseColor(specs[1]);
        case 1:
            headingColor = XMLAppUtil.parseColor(specs[0]);
            break;
        }

        factory.setIntrinsicStyleSpecs(new StyleSpecsImpl(factory,
                headingColor, footingColor));
    }
}
