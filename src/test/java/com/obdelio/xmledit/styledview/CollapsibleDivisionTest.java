/*
 * Lays out a collapsed division with two empty children, a 5-pixel border and 3-pixel left and top
 * padding, paints it onto a 100x50 image, and checks where its red 10x10 collapsed image lands.
 */
package com.obdelio.xmledit.styledview;

import static org.junit.Assert.*;

import com.obdelio.xmledit.styledgadget.CollapsibleDivision;
import com.obdelio.xmledit.styledgadget.Division;
import com.obdelio.xmledit.styledgadget.Style;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * A collapsed division draws its collapsed image inside its border and padding, where the hidden
 * children were.
 */
public class CollapsibleDivisionTest
{
    @Test
    public void collapsedImageIsDrawnInsideBorderAndPadding()
    {
        Style style = new Style();
        style.borderWidth = 5;
        // The asserted position depends only on the left and top padding, added to the border.
        style.paddingLeft = style.paddingTop = 3;

        CollapsibleDivision division = new CollapsibleDivision(style);
        division.addChild(new Division());
        division.addChild(new Division());

        BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        Graphics ig = image.getGraphics();
        ig.setColor(Color.red);
        ig.fillRect(0, 0, 10, 10);
        ig.dispose();
        division.setCollapsedImage(image);
        division.setCollapsed(true);
        // Lays out at the canvas width, 100, before painting.
        division.layout(100, -1, true);

        BufferedImage canvas = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
        Graphics g = canvas.getGraphics();
        division.paint(g);
        g.dispose();

        // Border 5 and padding 3: the 10x10 image covers (8, 8) to (17, 17).
        assertEquals(Color.red.getRGB(), canvas.getRGB(8, 8));
        assertEquals(Color.red.getRGB(), canvas.getRGB(17, 17));
        // (2, 2) lies in the border, outside the image, so it must not be red.
        assertNotEquals(Color.red.getRGB(), canvas.getRGB(2, 2));
    }
}
