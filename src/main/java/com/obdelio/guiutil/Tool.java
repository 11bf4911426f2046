package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * Base class for modeless tools (= containers).
 */
public abstract class Tool extends DialogBase implements ToolPosition {
	/**
	 * Puts a Window beside another Window, on the side given by
	 * {@code location}, unless the Window would go further off screen there
	 * than on the other side. The Window is then kept on screen.
	 */
	public static void setRelativeLocation(Window w, Component owner, int location) {
		Dimension size = w.getSize();
		Dimension screenSize = owner.getToolkit().getScreenSize();
		Rectangle r = owner.getBounds();

		// westX puts w's right edge against the owner's left edge; eastX puts w's left edge
		// against the owner's right edge.
		int westX = r.x - size.width;
		int eastX = r.x + r.width;

		// Number of pixels w would stick out past the left edge of the screen if placed west.
		int xOffState = 0; // west
		if (westX < 0) {
			xOffState = -westX;
		}

		// Number of pixels w would stick out past the right edge of the screen if placed east.
		int xOnState = 0; // east
		if (eastX + size.width > screenSize.width) {
			xOnState = (eastX + size.width) - screenSize.width;
		}

		int x;
		// The requested side wins ties. Example: screen 1280, owner at x 100 and 1000 wide, tool
		// 300 wide: west sticks out 200 pixels and east 120, so east is used even when WEST was
		// asked for.
		if ((location & EAST) != 0) {
			if (xOnState <= xOffState) {
				x = eastX;
			}
			else {
				x = westX;
			}
		}
		else {
			if (xOffState <= xOnState) {
				x = westX;
			}
			else {
				x = eastX;
			}
		}

		if (x < 0) {
			x = 0;
		}
		else if (x + size.width > screenSize.width) {
			x = screenSize.width - size.width;
		}

		int y;
		// NORTH aligns the top edges; otherwise the bottom edges are aligned.
		if ((location & NORTH) != 0) {
			y = r.y;
		}
		else {
			y = r.y + r.height - size.height;
		}

		if (y < 0) {
			y = 0;
		}
		else if (y + size.height > screenSize.height) {
			y = screenSize.height - size.height;
		} 

		w.setLocation(x, y);
	}

	/// Fields.

	protected Frame frame;
	private int position = NORTH_WEST;
	/**
	 * The location is computed on the first show only; later shows keep where the user moved the
	 * tool, until setPosition is called again.
	 */
	private boolean positioned = false;

	/// Constructor.

	/**
	 * The subclass builds its content with initialize, as any DialogBase. A tool always has a
	 * Close button: Escape, the close box and that button all call close().
	 */
	protected Tool(Component parent, String title) {
		super(parent, title, false);
		this.frame = AWTUtil.getFrame(parent);
	}

	protected void initialize(Component comp, int style) {
		super.initialize(comp, style | STYLE_CLOSE_BUTTON);
	}

	/// Public methods.

	/**
	 * Sets the location where the tool should appear relative to the
	 * editor's frame.
	 * Value {@code position} is a OR of NORTH/SOUTH and WEST/EAST.
	 * Default is NORTH_WEST.
	 */

	public void setPosition(int position) {
		this.position = position;
		positioned = false;
	}

	public int getPosition() {
		return position;
	}
	
	/**
	 * If not visible, packs the tool, sets its location and makes it visible.
	 * Otherwise brings the tool to front.
	 */

	public void showTool() {
		if (isVisible()) {
			toFront();
		} else {
			// pack comes before positioning because setRelativeLocation uses the tool's size.
			pack();

			if (!positioned) {
				positioned = true;
				Tool.setRelativeLocation(this, frame, position);
			}
			
			// Called before setVisible so subclasses can choose which widget receives focus first.
			onOpen();
			setVisible(true);
		}
	}

	/**
	 * Forward keyboard focus to any widget that may be useful.
	 */

	protected void onOpen() {
	}
	
	/** Hides the tool. */

	public void close() {
		if (isVisible()) {
			setVisible(false);
			dispose();
		}
	}
}
