package com.obdelio.xmledit.styledview;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;

import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Reads the style property/value pairs that table layout functions such as row() and cell() take
 * after their leading items.
 */
public class StyledViewFactoryUtilTest
{
    @Test
    public void pairsAfterAnOddStartIgnoreATrailingItem()
    {
        // One leading item, one property/value pair, then an unpaired trailing item.
        StyleValue[] list = {
            StyleValue.createFunction("row", new StyleValue[0]),
            StyleValue.createIdentifier("color"),
            StyleValue.createColor(Color.RED),
            StyleValue.createIdentifier("display")
        };

        // Start index 1 skips the row() item. The unpaired "display" at the end is ignored, so
        // spec.display stays null.
        StyleSpec spec = StyledViewFactoryUtil.valueListToStyleSpec(list, 1);
        assertNotNull(spec);
        assertEquals(Color.RED, spec.color.color);
        assertNull(spec.display);
    }
}
