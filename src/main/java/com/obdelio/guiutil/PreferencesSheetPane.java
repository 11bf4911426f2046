package com.obdelio.guiutil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
	A panel serving as a base pane for a concrete PreferencesSheet
	implementation.
*/
public class PreferencesSheetPane extends JPanel implements Scrollable {
	private int horizScrollUnit;
	private int vertScrollUnit;

	/**
	   Instantiates a PreferencesSheetPane with a
	   FlowLayout layout manager.
	*/
	public PreferencesSheetPane() {
		this(new FlowLayout());
	}

	/**
	   Instantiates a PreferencesSheetPane.

	   @param layout the LayoutManager instance managing this pane.
	*/
	public PreferencesSheetPane(LayoutManager layout) {
		super(layout);

		// Scroll units come from the pane's font: one widest character horizontally, one line
		// vertically.
		FontMetrics fm = getFontMetrics(getFont());
		horizScrollUnit = fm.getMaxAdvance();
		vertScrollUnit = fm.getHeight();
	}

	public int getScrollableUnitIncrement(
		Rectangle visibleRect, int orientation, int direction)
	{
		return (orientation == SwingConstants.HORIZONTAL) ?
			horizScrollUnit : vertScrollUnit;
	}

	public int getScrollableBlockIncrement(
		Rectangle visibleRect, int orientation, int direction)
	{
		// Block scrolling moves half the visible extent, with a minimum of 1 pixel so a zero-size
		// viewport still scrolls.
		return (orientation == SwingConstants.HORIZONTAL) ?
			Math.max(1, visibleRect.width/2) :
			Math.max(1, visibleRect.height/2);
	}

	public Dimension getPreferredScrollableViewportSize() {
		// The viewport asks for the pane's whole preferred size.
		return getPreferredSize();
	}

	public boolean getScrollableTracksViewportWidth() {
		// Returning false keeps the pane at its preferred size, so the scroll pane shows scroll
		// bars instead of squeezing the pane.
		return false;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}
}
