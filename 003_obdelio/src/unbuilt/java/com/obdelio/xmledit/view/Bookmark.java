/*
 * Draws a bookmark as a vertical line at a text location with a small triangle flag at its top, or
 * at its bottom when the protected constructor asks for it. relayout must run before paint: it
 * sizes bounds from the view position, and paint derives the same half-width from bounds.height.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Graphics;
import java.awt.Rectangle;

public class Bookmark extends TextLocationHighlight {
	protected final boolean triangleAtBottom;

	public Bookmark(DocumentView docView, TextLocation textLocation,
	                TextLocationHighlight.Settings settings) {
		this(docView, textLocation, settings, false);
	}

	protected Bookmark(DocumentView docView, TextLocation textLocation,
	                   TextLocationHighlight.Settings settings,
	                   boolean triangleAtBottom) {
		super(docView, textLocation, settings);

		this.triangleAtBottom = triangleAtBottom;
	}

	@Override
	public Rectangle relayout() {
		docView.modelToView(textLocation.getTextNode(),
				textLocation.getOffset(), bounds);

		int h = bounds.height;
		if (h > 0) {
			// Half-width of the flag: for h=16, dx=3, so bounds move 3 left and become 7 wide,
			// centered on the location; for h below 8, dx is 0 and the mark is one pixel wide.
			int dx = h / 4 - 1;
			if (dx < 0)
				dx = 0;

			if (dx > 0) {
				bounds.x -= dx;
				bounds.width = 2 * dx + 1;
			} else {
				bounds.width = 1;
			}
		}

		return bounds;
	}

	@Override
	public void paint(Graphics g) {
		final int h = bounds.height;
		if (h > 0 && docView.isShowingMarks()) {
			g.setColor(settings.color);

			int dx = h / 4 - 1;
			if (dx < 0)
				dx = 0;

			final int offx = bounds.x + dx;

			final int offy = bounds.y;
			g.drawLine(offx, offy, offx, offy + h - 1);

			if (triangleAtBottom) {
				int y = offy + (h - 1);
				while (dx > 0) {
					g.drawLine(offx - dx, y, offx + dx, y);
					--y;
					--dx;
				}
			} else {
				int y = offy;
				while (dx > 0) {
					g.drawLine(offx - dx, y, offx + dx, y);
					++y;
					--dx;
				}
			}
		}
	}

}
