package com.obdelio.xmleditapp.cmd.imagemap;

import static org.junit.Assert.*;

import java.awt.Polygon;
import java.awt.Rectangle;

import org.junit.Test;

/**
 * The HTML coords of image map areas (rect, circle, poly), as read from
 * and written to the areas of DITA and DocBook image maps.
 */
public class ImageMapTest
{
    @Test
    public void htmlCoordsParseAndFormatBack()
    {
        // Corners in any order, commas and/or spaces, fractions rounded.
        Rectangle r = ImageMap.parseHTMLRectangle(" 30, 40 10.6 ,20 ");
        // The corners are inclusive: 10.6 rounds to 11, so the width is 30 - 11 + 1 = 20 and the
        // height is 40 - 20 + 1 = 21.
        assertEquals(new Rectangle(11, 20, 20, 21), r);
        assertEquals("11,20,30,40", ImageMap.toHTMLRectangleCoords(r));

        Rectangle c = ImageMap.parseHTMLCircleBounds("50,60,10");
        // The bounds are the centre minus the radius, with a side of twice the radius: 20.
        assertEquals(new Rectangle(40, 50, 20, 20), c);
        assertEquals("50,60,10", ImageMap.toHTMLCircleCoords(c));
        // (50,69) is 9 below the centre, so it is inside. (42,52) is inside the bounds but about
        // 11.3 from the centre, so it is outside.
        assertTrue(new ImageMap.CircleArea(c, "#t", null).contains(50, 69));
        assertFalse(new ImageMap.CircleArea(c, "#t", null).contains(42, 52));

        Polygon p = ImageMap.parseHTMLPolygon("0,0 10,0 10,10");
        assertEquals(3, p.npoints);
        assertEquals("0,0,10,0,10,10", ImageMap.toHTMLPolygonCoords(p));

        // Wrong counts, negative radius, non-numbers: no area.
        assertNull(ImageMap.parseHTMLRectangle("1,2,3"));
        assertNull(ImageMap.parseHTMLRectangle(""));
        assertNull(ImageMap.parseHTMLRectangle("1,2,3,x"));
        assertNull(ImageMap.parseHTMLCircleBounds("1,2,-3"));
        // A polygon needs an even count of at least 6 numbers, which is 3 points.
        assertNull(ImageMap.parseHTMLPolygon("0,0,10,0"));
        assertNull(ImageMap.parseHTMLPolygon("0,0,10,0,10,10,5"));
    }
}
