/*
 * Draws a fixed grid of 8 rows by 10 columns and highlights the top-left block that matches the
 * current rows-by-columns value. The user changes that value either with a single click on a cell
 * or by dragging a handle image from the block's corner. Geometry is recomputed from the insets
 * and component size on every paint and mouse event, with the grid centred in the available space.
 * handleImageCenter doubles as the drag state: mousePressed on the handle sets it, mouseDragged
 * moves it, and mouseReleased clears it and commits the value. Every committed change repaints and
 * notifies the registered ChangeListeners.
 */
package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.ArrayUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// A component which permits to interactively select the dimensions (in
// rows and columns, as in 3x5) of a table.
//
class TableSize extends JComponent
{
    /**
     * Reused buffer that getInsets refills before each geometry computation, avoiding an
     * allocation per event or paint.
     */
    private Insets insets = new Insets(0, 0, 0, 0);

    /**
     * Current selection, kept within 1..ROW_COUNT and 1..COLUMN_COUNT by setValues and
     * mouseToRowsColumns; it starts at 2x2.
     */
    private int rowsValue, columnsValue;

    private Dimension gridSize;
    // Sized according to ROW_COUNT and COLUMN_COUNT.

    private Image handleImage;
    private int handleImageW, handleImageH;
    private Font tagFont;
    /**
     * Non-null only while a drag that began on the handle is in progress; paintComponent and the
     * mouse handlers test it to tell dragging from idle.
     */
    private Point handleImageCenter;
    // Center of handle following mouse movements.

    private Cursor moveHandleCursor;

    private ChangeListener[] changeListeners;
    private ChangeEvent changeEvent;

    public TableSize()
    {
	columnsValue = 2;
	rowsValue = 2;

	// Cell sizes are static and computed once, on first construction, so all instances share them;
	// zero marks them as not yet computed. The extra cell in each dimension of gridSize leaves a
	// half-cell margin on every side, since lines begin at CELL_WIDTH/2 and CELL_HEIGHT/2 from the
	// grid origin.
	if (CELL_WIDTH == 0) {
	    CELL_WIDTH = AWTUtil.px(24);
	    CELL_HEIGHT = AWTUtil.px(18);
	}

	// The +1 accounts for end-of-line/column lines.
	gridSize = new Dimension(CELL_WIDTH * (COLUMN_COUNT + 1) + 1,
	                         CELL_HEIGHT * (ROW_COUNT    + 1) + 1);

	handleImage = ImageResource.get(TableSize.class, "tableSizeHandle.png");
	handleImageW = ImageResource.getImageWidth(handleImage);
	handleImageH = ImageResource.getImageHeight(handleImage);

	tagFont = new Font("SansSerif", Font.PLAIN, AWTUtil.px(9));

	handleImageCenter = null;

	moveHandleCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	// Start with the default cursor; the move cursor is used only while the handle is being
	// dragged.
	setDraggingCursor(false);

	addMouseListener(new MouseAdapter() {
	    // Starts a drag only when the press falls inside the handle's rectangle, computed exactly
	    // as paintComponent places the handle at rest: the selection's bottom-right corner minus
	    // half the image size. A press anywhere else clears any drag state.
	    public void mousePressed(MouseEvent event)
	    {
		getInsets(insets);

		// Origin of the grid.

		int gridX = insets.left + 
		            (getWidth() - (insets.left + insets.right) -
			     gridSize.width) / 2;
		int gridY = insets.top +
		            (getHeight() - (insets.top + insets.bottom) -
			     gridSize.height) / 2;

		int firstColX = gridX + CELL_WIDTH/2;
		int firstRowY = gridY + CELL_HEIGHT/2;

		int valueW = columnsValue * CELL_WIDTH;
		int valueH = rowsValue * CELL_HEIGHT;

		int handleX = firstColX + valueW - handleImageW/2;
		int handleY = firstRowY + valueH - handleImageH/2;

		int x = event.getX();
		int y = event.getY();

		if (x >= handleX && x < handleX + handleImageW &&
		    y >= handleY && y < handleY + handleImageH) {

		    setDraggingCursor(true);
		    handleImageCenter = new Point(x, y);
		    repaint();
		} else {
		    handleImageCenter = null;
		    setDraggingCursor(false);
		}
	    }

	    // Commits the value under the pointer when a handle drag ends. If the value is unchanged,
	    // setRowsColumns does not repaint, so the explicit repaint is what draws the handle back
	    // at its resting corner.
	    public void mouseReleased(MouseEvent event)
	    {
		if (handleImageCenter != null) {
		    handleImageCenter = null;
		    setDraggingCursor(false);

		    mouseToRowsColumns(event.getX(), event.getY(), rowsColumns);

		    if (!setRowsColumns(rowsColumns[0], rowsColumns[1])) {
			repaint();
		    }
		}		
	    }

	    // A single click anywhere selects the cell under the pointer directly, clamped into the
	    // grid; events with any other click count are ignored.
	    public void mouseClicked(MouseEvent event)
	    {
		if (event.getClickCount() == 1) {
		    mouseToRowsColumns(event.getX(), event.getY(), rowsColumns);
		    setRowsColumns(rowsColumns[0], rowsColumns[1]);
		}		
	    }
	});

	addMouseMotionListener(new MouseMotionAdapter() {
	    public void mouseDragged(MouseEvent event)
	    {
		// Moves the handle only while a drag is active; the highlight follows because
		// paintComponent derives it from handleImageCenter.
		if (handleImageCenter != null) {
		    handleImageCenter.setLocation(event.getPoint());
		    repaint();
		}
	    }
	});

	// Starts empty so fireStateChanged needs no null check.
	changeListeners = new ChangeListener[0];
	changeEvent = new ChangeEvent(this);
    }

    private void setDraggingCursor(boolean dragging)
    {
	if (dragging) {
	    setCursor(moveHandleCursor);
	} else {
	    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
    }

    /**
     * Shared by the mouse handlers and paintComponent; index 0 holds rows and index 1 holds
     * columns.
     */
    private int[] rowsColumns = new int[2];
    // Scratch data for interactively changing the table_size.

    private void mouseToRowsColumns(int mouseX, int mouseY, int[] rowsAndColumns)
    {
	// Maps a point to the selection it would produce, rounding up to the next whole cell past the
	// first line, and writes the result into the caller's array. With CELL_HEIGHT 18, a point 20
	// px below firstRowY gives (20 + 17) / 18 = 2 rows. A point 10 px above gives (-10 + 17) / 18
	// = 0, which the clamp raises to 1.
	getInsets(insets);

	int gridX = insets.left + 
	            (getWidth() - (insets.left + insets.right) -
		     gridSize.width) / 2;
	int gridY = insets.top +
	            (getHeight() - (insets.top + insets.bottom) -
		     gridSize.height) / 2;

	int firstColX = gridX + CELL_WIDTH/2;
	int firstRowY = gridY + CELL_HEIGHT/2;

	// Convert location to rows and columns.

	int rows = ((mouseY - firstRowY) + (CELL_HEIGHT - 1)) / CELL_HEIGHT;
	int columns = ((mouseX - firstColX) + (CELL_WIDTH - 1)) / CELL_WIDTH;

	if (rows < 1) {
	    rows = 1;
	} else if (rows > ROW_COUNT) {
	    rows  = ROW_COUNT;
	}

	if (columns < 1) {
	    columns = 1;
	} else if (columns > COLUMN_COUNT) {
	    columns = COLUMN_COUNT;
	}

	rowsAndColumns[0] = rows;
	rowsAndColumns[1] = columns;
    }

    public void addChangeListener(ChangeListener listener)
    {
	// Duplicates are ignored, so a listener is registered at most once.
	if (ArrayUtil.find(changeListeners, listener) < 0) {
	    changeListeners =
		ArrayUtil.append(changeListeners, listener);
	}
    }

    public void removeChangeListener(ChangeListener listener)
    {
	// Removing a listener that was never registered does nothing.
	int i = ArrayUtil.find(changeListeners, listener);
	if (i >= 0) {
	    changeListeners =
		ArrayUtil.removeAt(changeListeners, i);
	}
    }

    public ChangeListener[] getChangeListeners()
    {
	// Returns the field's own array, not a copy.
	return changeListeners;
    }

    private void fireStateChanged()
    {
	// The loop works on the reference taken here, so reassigning changeListeners from inside a
	// callback does not alter this pass; listeners are called newest first.
	ChangeListener[] listeners = changeListeners;

	for (int i = listeners.length - 1; i >= 0; --i) {
	    listeners[i].stateChanged(changeEvent);
	}
    }

    public void setValues(int rows, int columns)
    {
	// Public entry point that clamps to the grid's range before storing, so callers may pass any
	// int; for example, 0x15 becomes 1x10.
	if (rows < 1) {
	    rows = 1;
	} else if (rows > ROW_COUNT) {
	    rows = ROW_COUNT;
	}
	if (columns < 1) {
	    columns = 1;
	} else if (columns > COLUMN_COUNT) {
	    columns = COLUMN_COUNT;
	}

	setRowsColumns(rows, columns);
    }

    private boolean setRowsColumns(int rowsValue, int columnsValue)
    {
	// Returns true and notifies only on an actual change, so setting the same value twice fires
	// once.
	if (rowsValue != this.rowsValue || columnsValue != this.columnsValue) {
	    this.rowsValue = rowsValue;
	    this.columnsValue = columnsValue;

	    repaint();
	    fireStateChanged();
	    return true;
	}

	return false;
    }

    public int getRowsValue()
    {
	return rowsValue;
    }

    public int getColumnsValue()
    {
	return columnsValue;
    }

    public boolean isOpaque()
    {
	return true;
    }

    public boolean isFocusable()
    {
	return false;
    }

    public Dimension getMinimumSize()
    {
	// The grid cannot shrink, so the minimum size equals the preferred size.
	return getPreferredSize();
    }

    public Dimension getPreferredSize()
    {
	getInsets(insets);

 	// The full grid, including its half-cell margins, plus any border insets.
 	return new Dimension(gridSize.width + insets.left + insets.right,
			     gridSize.height + insets.top + insets.bottom);
    }

    protected void paintComponent(Graphics g)
    {
	getInsets(insets);

	int width = gridSize.width;
	int height = gridSize.height;

	// Origin of the grid.

	int gridX = insets.left +
	            (getWidth() - (insets.left + insets.right) - width) / 2;
	int gridY = insets.top + 
	            (getHeight() - (insets.top + insets.bottom) - height) / 2;

	// The background covers the whole grid box, margins included.
	g.setColor(BACKGROUND_COLOR);
	g.fillRect(gridX, gridY, width, height);

	int firstColX = gridX + CELL_WIDTH/2;
	int firstRowY = gridY + CELL_HEIGHT/2;

	// From here on, width and height span only the ruled area: COLUMN_COUNT or ROW_COUNT cells
	// plus one pixel.
	width -= CELL_WIDTH;
	height -= CELL_HEIGHT;

	int valueW, valueH;

	// Highlight. 
	if (handleImageCenter != null) {
	    // During a drag, the highlight previews the selection under the pointer and leaves
	    // rowsColumns holding it for the tag drawn below; otherwise it shows the committed value.
	    mouseToRowsColumns(handleImageCenter.x, handleImageCenter.y,
	                       rowsColumns);
	    valueW = rowsColumns[1] * CELL_WIDTH;
	    valueH = rowsColumns[0] * CELL_HEIGHT;
	} else {
	    valueW = columnsValue * CELL_WIDTH;
	    valueH = rowsValue * CELL_HEIGHT;
	}

	g.setColor(HIGHLIGHT_COLOR);
	g.fillRect(firstColX, firstRowY, valueW, valueH);

	g.setColor(FOREGROUND_COLOR);

	// Horizontal lines.

	int endX = (firstColX + width) - 1;
	// ROW_COUNT + 1 horizontal lines are drawn, and endX is the x of the last vertical line.
	int y = firstRowY;
	for (int r = 0; r < ROW_COUNT; ++r) {
	    g.drawLine(firstColX, y, endX, y);
	    y += CELL_HEIGHT;
	}
	g.drawLine(firstColX, y, endX, y);
	// Bottom line.

	// Vertical lines.

	int x = firstColX;
	int endY = (firstRowY + height) - 1;
	for (int c = 0; c < COLUMN_COUNT; ++c) {
	    g.drawLine(x, firstRowY, x, endY);
	    x += CELL_WIDTH;
	}
	g.drawLine(x, firstRowY, x, endY);
	// Right line.

	// Handle (we draw it after the lines so that it is always visible
	// and does not get hidden by the lines).

	int handleX, handleY;

	// While dragging, the handle tracks the pointer but is clamped inside the ruled area; at rest
	// it is offset by half its size from the selection's bottom-right corner.
	if (handleImageCenter != null) {
	    handleX = handleImageCenter.x;
	    handleY = handleImageCenter.y;

	    if (handleX < firstColX) {
		handleX = firstColX;
	    } else if (handleX > firstColX + width - 1) {
		handleX = firstColX + width - 1;
	    }
	    
	    if (handleY < firstRowY) {
		handleY = firstRowY;
	    } else if (handleY > firstRowY + height - 1) {
		handleY = firstRowY + height - 1;
	    }
	} else {
	    handleX = firstColX + valueW - handleImageW/2;
	    handleY = firstRowY + valueH - handleImageH/2;
	}

	ImageResource.drawImage(g, handleImage, handleX, handleY);

	// The rows-by-columns tag, such as 3x5, is placed just above and to the left of the handle
	// coordinates on a filled box.
	if (handleImageCenter != null) {
	    StringBuilder sb = new StringBuilder();
	    sb.append(Integer.toString(rowsColumns[0]));
	    sb.append('x');
	    sb.append(Integer.toString(rowsColumns[1]));

	    String tag = sb.toString();

	    AWTUtil.setTextAntialiasing(g);
	    g.setFont(tagFont);
	    FontMetrics fm = g.getFontMetrics();
	    int tagW = fm.stringWidth(tag);
	    int tagA = fm.getAscent();
	    int tagH = tagA + fm.getDescent();

	    int tagX = handleX - tagW;
	    int tagY = handleY - tagH;

	    g.setColor(TAG_BACKGROUND_COLOR);
	    g.fillRect(tagX, tagY, tagW, tagH);

	    g.setColor(TAG_FOREGROUND_COLOR);
	    g.drawString(tag, tagX, tagY + tagA);
	}
    }

    /* Static */

    private static int CELL_WIDTH = 0;
    private static int CELL_HEIGHT = 0;

    private static final int ROW_COUNT = 8;
    private static final int COLUMN_COUNT = 10;

    private static final Color FOREGROUND_COLOR = Color.black;
    private static final Color BACKGROUND_COLOR = Color.white;

    private static final Color HIGHLIGHT_COLOR =
	new Color(0xCC, 0xE6, 0xFF);

    private static final Color TAG_FOREGROUND_COLOR = Color.black;
    private static final Color TAG_BACKGROUND_COLOR = Color.white;
}
