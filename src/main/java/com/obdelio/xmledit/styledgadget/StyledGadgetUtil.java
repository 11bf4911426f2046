/*
 * Static helpers for dimmed drawing: one paints an icon's silhouette in a single color, the other
 * picks a dimmed color that differs from a style's background.
 */
package com.obdelio.xmledit.styledgadget;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class StyledGadgetUtil {

	private static final int DIMMED_BUFFER_WIDTH = 128;
	private static final int DIMMED_BUFFER_HEIGHT = 128;

	private static BufferedImage dimmedBuffer = null;

	public static final void drawDimmedIcon(Graphics g, Image icon, int x,
			int y, Color fg) {
		int w = icon.getWidth(null);
		int h = icon.getHeight(null);

		BufferedImage bi;
		// Icons up to 128x128 reuse one lazily created buffer. Only its w by h corner is filled
		// and copied, so leftovers from earlier icons are never drawn.
		if (w > DIMMED_BUFFER_WIDTH || h > DIMMED_BUFFER_HEIGHT) {
			bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		} else {
			if (dimmedBuffer == null) {
				dimmedBuffer = new BufferedImage(DIMMED_BUFFER_WIDTH,
						DIMMED_BUFFER_HEIGHT, BufferedImage.TYPE_INT_ARGB);
			}
			bi = dimmedBuffer;
		}

		Graphics2D g2 = bi.createGraphics();
		try {
			g2.setColor(fg);
			g2.fillRect(0, 0, w, h);
			// DstAtop keeps the fg fill only where the icon has alpha, giving an fg-colored
			// silhouette of the icon.
			g2.setComposite(AlphaComposite.DstAtop);
			g2.drawImage(icon, 0, 0, null);
		} finally {
			g2.dispose();
		}

		g.drawImage(bi, x, y, x + w, y + h, 0, 0, w, h, null);
	}

	private static final Color dimmedColor = new Color(224, 224, 224);
	private static final Color dimmedColor2 = new Color(0x90, 0x80, 0x70);

	public static final Color getDimmedColor(Style style) {
		Color bg = style.backgroundColor;
		// A null background never equals the gray, so it gets the light gray.
		if (dimmedColor.equals(bg)) {
			return dimmedColor2;
		}

		return dimmedColor;
	}
}
