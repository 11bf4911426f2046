/*
 * Draws the text cursor at a text location: a vertical bar in insert mode, a box over the next
 * character in overwrite mode, or a small triangle when the location has no visible height.
 * relayout computes bounds and the mode, and paint and the blink handler both rely on what it
 * leaves. When blinkDelay is positive a Swing timer drives actionPerformed, which alternates
 * between filling the caret in the blink color and repainting its area; dispose stops that timer.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class Caret extends TextLocationHighlight implements ActionListener {
	public static class Settings extends TextLocationHighlight.Settings {
		public int blinkDelay = 500; // millis.
		public Color blinkColor = Color.black;

		public Settings() {
			this.color = Color.red;
		}
	}

	protected boolean hiddenLocation = false;
	protected boolean overwriteMode = false;

	protected RectangleListImpl rectList = new RectangleListImpl();
	protected int[] triangleX = new int[3];
	protected int[] triangleY = new int[3];

	protected Timer blinkTimer = null;
	/**
	 * Current blink phase; it starts equal to settings.blinkColor, so the first tick takes the
	 * repaint branch.
	 */
	protected Color blinkColor = null;

	public Caret(DocumentView docView, TextLocation textLocation,
	             Caret.Settings settings) {
		super(docView, textLocation, settings);

		if (settings.blinkDelay > 0) {
			blinkTimer = new Timer(settings.blinkDelay, this);
			blinkTimer.setCoalesce(true); // true = default, to be sure.
			blinkColor = settings.blinkColor;

			blinkTimer.start();
		}
	}

	// Implementation of ActionListener

	@Override
	public void actionPerformed(ActionEvent evt) {
		if (bounds.height <= 0)
			return;
		if (!docView.hasFocus())
			return;

		Caret.Settings settings = (Caret.Settings) this.settings;

		if (!docView.isShowingMarks())
			return;

		boolean paint;
		Graphics g = docView.getGraphics();
		if (g != null) {
			try {
				// Toggles the phase: when the last fill was in the blink color, this tick switches
				// to settings.color and repaints the area instead of filling; the next tick fills
				// again.
				if (blinkColor == settings.blinkColor) {
					paint = false;
					blinkColor = settings.color;
				} else {
					paint = true;
					blinkColor = settings.blinkColor;
				}

				g.setColor(blinkColor);

				if (hiddenLocation) {
					g.fillPolygon(triangleX, triangleY, triangleX.length);
				} else {
					if (paint) {
						g.fillRect(bounds.x, bounds.y,
								bounds.width, bounds.height);
					} else {
						docView.repaint(bounds.x, bounds.y,
								bounds.width, bounds.height, false);
					}
				}
			} finally {
				// The Graphics from getGraphics is released here even if drawing throws.
				g.dispose();
			}
		}
	}

	@Override
	public Rectangle relayout() {
		overwriteMode = docView.getOverwriteMode();

		if (overwriteMode) {
			TextNode textNode = textLocation.getTextNode();
			int offset = textLocation.getOffset();
			// Overwrite mode spans the character after the caret; at the end of the text offset2
			// is clamped back to offset and only a position is measured.
			int offset2 = offset + 1;

			int textLength = textNode.getTextLength();
			if (offset2 > textLength)
				offset2 = textLength;

			if (offset == offset2) { // empty.
				docView.modelToView(textNode, offset, bounds);
			} else {
				docView.modelToView(textNode, offset, textNode, offset2,
						rectList);

				// A range split over several rectangles, or over none, falls back to the caret
				// position.
				if (rectList.size == 1) {
					Rectangle r = rectList.list[0];
					bounds.x = r.x;
					bounds.y = r.y;
					bounds.width = r.width;
					bounds.height = r.height;
				} else {
					docView.modelToView(textNode, offset, bounds);
				}
			}
		} else {
			docView.modelToView(textLocation.getTextNode(),
					textLocation.getOffset(), bounds);
		}

		if (bounds.height > 0) {
			hiddenLocation = false;

			// A zero-width insert caret grows to 2 pixels starting one pixel left, so x 40 becomes
			// x 39 with width 2; at x 0 or in overwrite mode it is 1 pixel wide.
			if (bounds.width <= 0) {
				if (!overwriteMode && bounds.x > 0) {
					bounds.x -= 1;
					bounds.width = 2;
				} else {
					bounds.width = 1;
				}
			}
		} else {
			hiddenLocation = true;

			// With no height, a 7 by 7 triangle at the top-left of the node's visible area marks
			// the location; if that area is null, bounds keep their zero height and nothing is
			// painted.
			Rectangle r =
					docView.modelToVisibleView(textLocation.getTextNode());
			if (r != null) {
				bounds.x = r.x;
				bounds.y = r.y;
				bounds.width = 7;
				bounds.height = 7;

				triangleX[0] = r.x;
				triangleX[1] = r.x + 6;
				triangleX[2] = r.x;

				triangleY[0] = r.y;
				triangleY[1] = r.y;
				triangleY[2] = r.y + 6;
			}
		}

		return bounds;
	}

	@Override
	public void paint(Graphics g) {
		if (bounds.height <= 0)
			return;

		if (!docView.isShowingMarks())
			return;

		g.setColor(settings.color);

		if (hiddenLocation) {
			g.fillPolygon(triangleX, triangleY, triangleX.length);
		} else {
			int offx = bounds.x;
			int offy = bounds.y;

			if (!overwriteMode) {
				// Undoes the left shift from relayout so the line falls on the original x.
				if (bounds.width == 2)
					++offx;
			}
			g.drawLine(offx, offy, offx, offy + bounds.height - 1);
		}
	}

	@Override
	public void dispose() {
		if (blinkTimer != null)
			blinkTimer.stop();

		super.dispose();
	}

}
