package com.obdelio.guiutil;

import com.obdelio.util.URIComponent;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

/**
 * Utility class for loading cursor resources.
 */
public final class CursorResource
{
    /**
     * Not instantiable; only static factories.
     */
    private CursorResource()
    {
    }

    /**
     * Loads a cursor image resource.
     *
     * @param clazz used to locate the resource;
     * @param name name of Java resource for the cursor;
     * @param hotX "hot" x coordinate of the cursor;
     * @param hotY "hot" y coordinate of the cursor;
     * @param cursorType one of the predefined cursor types defined
     * at {@link java.awt.Cursor};
     * @return non-null Cursor.
     */
    public static Cursor create(Class<?> clazz, String name, int hotX, int hotY,
	int cursorType)
    {
	Toolkit toolkit = Toolkit.getDefaultToolkit();
	// 16x16 is the size the cursor images are drawn at; the toolkit may answer larger or smaller.
	Dimension bestSize = toolkit.getBestCursorSize(16, 16);
	return create(toolkit, bestSize.width, bestSize.height,
	    clazz, name, hotX, hotY, cursorType);
    }

    /**
     * Loads a cursor image resource.
     *
     * @param bestWidth what {@link Toolkit#getBestCursorSize(int width,
     * int height)} returned;
     * @param bestHeight what {@link Toolkit#getBestCursorSize(int width,
     * int height)} returned;
     * @param clazz used to locate the resource;
     * @param name name of Java resource for the cursor;
     * @param hotX "hot" x coordinate of the cursor;
     * @param hotY "hot" y coordinate of the cursor;
     * @param cursorType one of the predefined cursor types defined
     * at {@link java.awt.Cursor};
     * @return non-null Cursor.
     */
    public static Cursor create(Toolkit toolkit,
	int bestWidth, int bestHeight,
	Class<?> clazz, String name, int hotX, int hotY,
	int cursorType)
    {
	Image image = null; // Invariant: if null, default cursor.
	Point hotspot = null; // Invariant: if null, default cursor.

	// If either best dimension is below 16, no custom cursor is made and the predefined cursorType
	// is returned.
	if (bestWidth == 16 && bestHeight == 16)
	{
	    image = ImageResource.get(clazz, name);
	    if (image != null)
		hotspot = new Point(hotX, hotY);
	}
	else if (bestWidth >= 16 && bestHeight >= 16)
	{
	    image = ImageResource.get(clazz, name);
	    if (image != null)
	    {
		// Make the image fit bestWidth/bestHeight by adding
		// transparent pixels around the 16x16 image. 

		int xOffset = (bestWidth - 16) / 2;
		// The image is centered in the larger cursor. Example: best size 32x32 gives offsets 8,8,
		// so hotspot (3,4) becomes (11,12). Odd extra space rounds down: 17 gives offset 0.
		int yOffset = (bestHeight - 16) / 2;

		BufferedImage biggerImg = new BufferedImage(
		    bestWidth, bestHeight, BufferedImage.TYPE_INT_ARGB);

		Graphics g = biggerImg.getGraphics();
		g.drawImage(image, xOffset, yOffset, null);
		g.dispose();

		image = biggerImg;
		hotspot = new Point(hotX + xOffset, hotY + yOffset);
	    }
	}

	Cursor cursor;

	if (image != null)
	{
	    name = URIComponent.setRawExtension(name, null);
	    // The name is only the cursor's description.
	    cursor = toolkit.createCustomCursor(image, hotspot, name);
	}
	else
	{
	    // Set default cursor.
	    cursor = Cursor.getPredefinedCursor(cursorType);
	}

	return cursor;
    }
}
