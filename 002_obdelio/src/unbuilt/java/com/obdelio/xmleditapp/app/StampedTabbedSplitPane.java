/*
 * Tabbed split pane that, when it has no tabs and is at least 50 by 50 pixels, paints its stamp
 * text diagonally across the centre, scaled as large as will fit, instead of its normal content.
 * The font metrics, the colour (taken from the background at the first such paint) and the two fit
 * factors are computed once and reused.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.guiutil.TabbedSplitPane;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

final class StampedTabbedSplitPane extends TabbedSplitPane {
	private final String stamp;

	// Various things cached for faster repaints.

	private Color labelColor; // not null => cached

	private Font labelFont;
	private int labelW, labelAscent, labelH;

	private double heightFactor;
	private double widthFactor;

	public StampedTabbedSplitPane(String stamp) {
		this.stamp = stamp;
	}

	protected void doPaintComponent(Graphics g) {
		// Paint "stamp" when there is no document (no tab).

		if (tabs.length > 0) {
			super.doPaintComponent(g);
			return;
		}

		int w = getWidth();
		if (w < 50) {
			super.doPaintComponent(g);
			return;
		}
		int h = getHeight();
		if (h < 50) {
			super.doPaintComponent(g);
			return;
		}

		paintStamp((Graphics2D) g, w, h);
	}

	private static final double THETA = -Math.PI / 4; // -45 degrees

	private void paintStamp(Graphics2D g, int w, int h) {
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				   RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		if (labelColor == null) {
			labelColor = getBackground().darker();

			labelFont = new Font("Serif", Font.BOLD, 16);
			FontMetrics gFontMetrics = g.getFontMetrics(labelFont);

			labelW = gFontMetrics.stringWidth(stamp);
			labelAscent = gFontMetrics.getAscent();
			labelH = labelAscent + gFontMetrics.getDescent();

			double whRatio = labelW / (double) labelH;

			// These are the rotated label's vertical and horizontal extents per unit of label
			// width. With THETA = -45° and a 100x20 label (ratio 5), heightFactor = -0.7071 -
			// 0.1414 = -0.8485 and widthFactor = 0.8485; heightFactor is negative, which is why h
			// is negated below.
			heightFactor = (Math.sin(THETA) - Math.cos(THETA) / whRatio);
			widthFactor = (Math.cos(THETA) - Math.sin(THETA) / whRatio);
		}
		// Graphics related state is not cached.

		g.translate(w / 2.0, h / 2.0);
		g.rotate(THETA);

		double scaleY = (-h) / heightFactor;
		double scaleX = w / widthFactor;

		// Using the smaller scale makes the tighter dimension decide. For w=400 and h=300 with the
		// label above, scaleY = 353.6 and scaleX = 471.4, so scale = 3.536 and the rotated text is
		// exactly 300 pixels tall.
		double scale = Math.min(scaleY / labelW, scaleX / labelW);
		// Only one scale possible to avoid distorting the text.
		g.scale(scale, scale);

		// Centres the label box on the origin, which the first translate placed at the middle of
		// the pane.
		g.translate(-labelW / 2.0, -labelH / 2.0);

		g.setColor(labelColor);
		g.setFont(labelFont);
		g.drawString(stamp, 0, labelAscent);
	}
}
