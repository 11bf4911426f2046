package com.obdelio.xmledit.dialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * One-pixel raised or lowered border surrounded by a margin.
 */
public class ThinBorder extends AbstractBorder {
	/**
	 * Creates a border whose colors will be derived from a background
	 * color. The margins have their default size.
	 *
	 * @param bgColor Color from which the dark and light colors of the
	 * border are derived.
	 * @param progressive True for a raised border. False for a lowered one.
	 */
	
	public ThinBorder(Color bgColor, boolean progressive) {
		// -1 selects the default margin of 2.
		this(bgColor, progressive, -1, -1);
	}

	/**
	 * Same as {@link #ThinBorder(Color,boolean)}
	 * except that the size of the margins may be adjusted.
	 *
	 * @param bgColor Color from which the dark and light colors of the
	 * border are derived.
	 * @param progressive True for a raised border. False for a lowered one.
	 * @param dx horizontal margin width. A negative value means 2.
	 * @param dy vertical margin height. A negative value means 2.
	 */
	
	public ThinBorder(Color bgColor, boolean progressive, int dx, int dy) {
		if (dx < 0) {
			dx = 2;
		}
		
		if (dy < 0) {
			dy = 2;
		}	

		// Colors are fixed here; later changes to the background do not affect them.
		dark = bgColor.darker();
		light = bgColor.brighter();
		raised = progressive;
		marginWidth = dx;
		marginHeight = dy;
	}

	// javax.swing.border.Border.

	public void paintBorder(Component c, Graphics g, int x, int y, int width,
		int height)
	{
		// Raised: dark bottom and right edges, light top and left; lowered swaps the two.
		g.setColor(raised ? dark : light);
		g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		g.drawLine(x + width - 1, y + height - 1, x + width - 1, y);
			
		g.setColor(raised ? light : dark);
		g.drawLine(x, y, x + width - 1, y);
		g.drawLine(x, y, x, y + height - 1);
	}

	public Insets getBorderInsets(Component c) {
		// Each side is one pixel of line plus its margin: with the default margin of 2, every
		// inset is 3.
		return new Insets(1 + marginHeight, 1 + marginWidth,
			1 + marginHeight, 1 + marginWidth);
	}

	public Insets getBorderInsets(Component c, Insets insets) {
		insets.top = insets.bottom = 1 + marginHeight;
		insets.left = insets.right = 1 + marginWidth;
		return insets;
	}
	
	/// Fields.

	private Color dark, light;
	private boolean raised;
	private int marginWidth;
	private int marginHeight;
}
