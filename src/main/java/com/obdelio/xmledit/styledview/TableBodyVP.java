/*
 * A table body gadget for a styled XML editor view that adds two mouse features: dragging the
 * boundary between two columns to resize them, and clicking row or column labels to select cells.
 * After the base layout, layout() records each column's horizontal extent and the vertical
 * segments where its right boundary can be grabbed. grabsMouseButton and handleMouseEvent then
 * route presses, drags and releases through fields that persist across the gesture. The release
 * sends a ResizeColumnEvent with old and new widths to the root DocumentView. Static helpers find
 * the body gadget of a table element, the 1-based row and column of a cell element, and the cell
 * elements of a range; they reuse static scratch objects that each call clears and refills.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.AppEvent;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TableBody;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.IdentityHashMap;

/**
 * Keeps the owning styled view and its role; all three view getters return that same view.
 */
public class TableBodyVP extends TableBody implements StyledElementViewPart {
    private StyledElementView view;
    private Role role;

    // Interactive resizing of table columns ---------------------------------

    // null until checked.
    private Boolean supportsColumnResize;

    /**
     * One event object reused for every resize; endResizeColumn overwrites its fields just before
     * dispatching it.
     */
    private ResizeColumnEvent resizeColumnEvent;

    /**
     * Application event named "resize-table-column"; its fields are filled by endResizeColumn, not
     * by the constructor.
     */
    private static final class ResizeColumnEvent extends AppEvent {
        public int resizedColumn;
        // resizedColumn + 1 is the column immediately to the right of
        // resizedColumn (zero-based column numbers). 

        public int oldColumnWidths[];
        /**
         * Both arrays hold one width per column. The new array differs from the old only at
         * resizedColumn (+xDiff) and resizedColumn + 1 (-xDiff), so the total width stays the
         * same.
         */
        public int newColumnWidths[];

        public ResizeColumnEvent(Object source) {
            super(source, "resize-table-column");
        }

        /**
         * columnCount is read from oldColumnWidths.length, so this must only run after the width
         * arrays have been set.
         */
        public AppEvent.Info[] getInfo() {
            return new AppEvent.Info[] {
                new AppEvent.Info("resizedColumn", resizedColumn),
                new AppEvent.Info("columnCount", oldColumnWidths.length),
                new AppEvent.Info("oldColumnWidths", oldColumnWidths),
                new AppEvent.Info("newColumnWidths", newColumnWidths)
            };
        }
    }

    /**
     * Sentinel that the merge step in layout recognises by identity (y12 == GAP), not by value.
     */
    private static final int GAP[] = {-1, -1};
    /**
     * Shared empty starting array; every add replaces the lines reference, so this instance never
     * holds entries.
     */
    private static final int NO_LINES[][] = new int[0][];

    // Computed at layout().

    private static final class ResizeColumnInfo {
        /**
         * Copied from layoutInfo.columnWidth; x1 and x2 are the column's left and right edges,
         * with x2 = x1 + width.
         */
        public int width;

        public int x1;
        public int x2;

        /**
         * Before merging, one entry per cell ending in this column, in row order. After layout,
         * only the merged segments remain, each with inclusive y bounds.
         */
        public int lines[][]; // each line is {y1, y2}.
            // or {-1, -1}; the latter separate two line segments.

        public ResizeColumnInfo(int width) {
            // -1 means unset until layout() assigns the edges.
            this.width = width;
            this.x2 = this.x1 = -1;
            this.lines = NO_LINES;
        }

        public void addLine(int y1, int y2) {
            addLine(new int[] {y1, y2});
        }

        public void addGap() {
            addLine(GAP);
        }

        /**
         * The array is stored as is, not copied. The merge in layout later changes line[1] of the
         * first segment in a run; GAP is only skipped there, so it is never changed.
         */
        public void addLine(int line[]) {
            lines = ArrayUtil.append(lines, line);
        }

        /**
         * Inserts at a given index; layout uses index 0 so the label-row segment comes before the
         * cell segments and the top-to-bottom order still holds.
         */
        public void addLine(int at, int y1, int y2) {
            lines = ArrayUtil.insert(lines, at, new int[] {y1, y2});
        }

        /**
         * Debug text; a gap entry prints as "-1--1".
         */
        public String toString() {
            StringBuilder s = new StringBuilder("ResizeColumnInfo[width=");
            s.append(width);
            s.append(",x1=");
            s.append(x1);
            s.append(",x2=");
            s.append(x2);
            s.append(",lines=");

            for (int line[] : lines) {
                s.append(' ');
                s.append(line[0]);
                s.append('-');
                s.append(line[1]);
            }

            s.append(']');
            return s.toString();
        }
    }

    /**
     * Non-null only when the root view handles resize events. getCursor, grabsMouseButton and
     * handleMouseEvent use it as the switch for all resize behaviour.
     */
    private ResizeColumnInfo[] resizeColumnInfo; // null until layout().

    // Interactive resizing of columns.
    private int resizedColumn;
    /**
     * Drag limits for the guide line, set in beginResizeColumn and reset to -1 in endResizeColumn.
     */
    private int minColumnLineX;
    private int maxColumnLineX;
    /**
     * x of the initial press; a release at the same clamped x sends no event.
     */
    private int columnLineX0;
    /**
     * -1 means no guide line is drawn.
     */
    private int columnLineX; // used during painting: position of vertical line.

    /**
     * Created once by the first constructor call and shared by every instance.
     */
    private static Cursor resizeColumnCursor;

    // -----------------------------------------------------------------------

    public TableBodyVP(Style style, StyledElementView view, Role role) {
        super(style);

        if (resizeColumnCursor == null) {
            resizeColumnCursor = Cursor.getPredefinedCursor(
                Cursor.E_RESIZE_CURSOR);
        }

        this.view = view;
        this.role = role;

        // -1 in both fields means no resize drag is under way.
        this.columnLineX = -1;
        this.resizedColumn = -1;
    }

    public NodeView getView() {
        return view;
    }

    public ElementView getElementView() {
        return view;
    }

    public StyledElementView getStyledElementView() {
        return view;
    }

    public Role getRole() {
        return role;
    }

    /**
     * Holds no model resources, so there is nothing to release.
     */
    public void detachingViewFromModel(Document doc, int listenerIndex) {
    }

    public String toString() {
        return ("TableBodyVP_" + view.getElement());
    }

    /**
     * After super.layout fills layoutInfo and rows, this rebuilds the resize geometry. Example:
     * borderWidth 1, paddingLeft 2, labelWidth 0, widths {50, 30}, horizontalSpacing 4 gives
     * column 0 x1=3, x2=53 and column 1 x1=57, x2=87.
     */
    @Override
    public void layout(int w, int h, boolean layoutChildren) {
        super.layout(w, h, layoutChildren);

        // The check is made once, then cached; when it fails, the geometry is cleared below.
        if (supportsColumnResize()) {
            int columnWidth[] = layoutInfo.columnWidth;
            int n = columnWidth.length;

            this.resizeColumnInfo = new ResizeColumnInfo[n];

            int left = style.borderWidth + style.paddingLeft + layoutInfo.labelWidth;
            int x = left;

            for (int column = 0; column < n; ++column) {
                ResizeColumnInfo col = new ResizeColumnInfo(columnWidth[column]);
                resizeColumnInfo[column] = col;

                col.x1 = x;
                col.x2 = x + columnWidth[column];

                // The next column starts after the spacing that separates columns.
                x = col.x2 + horizontalSpacing;
            }

            int top = style.borderWidth + style.paddingTop;
            // Cell y offsets are relative to the area below the column label row.
            int y = top + layoutInfo.labelHeight;

            CellImpl rows[][] = super.rows;
            int nrows = rows.length;

            for (int r = 0; r < nrows; r++) {
                CellImpl[] row = rows[r];

                for (CellImpl cell : row) {
                    int cellLeft = left + cell.x;
                    int cellTop = y + cell.y;

                    // Inside a spanning cell, the boundaries between the spanned columns lie
                    // within the cell, so they get gaps; only the span's last column gets the
                    // segment. A span of 3 starting at column 1 adds gaps to columns 1 and 2 and a
                    // line to column 3.
                    if (cell.columnSpan > 1) {
                        int start = cell.column;
                        int end = start + cell.columnSpan - 1;

                        int c;
                        for (c = start; c < end; ++c) {
                            resizeColumnInfo[c].addGap();
                        }

                        resizeColumnInfo[end].addLine(
                            cellTop, cellTop + cell.height - 1);
                    } else {
                        // The segment's y2 is inclusive, hence height - 1.
                        resizeColumnInfo[cell.column].addLine(
                            cellTop, cellTop + cell.height - 1);
                    }
                }
            }

            for (int c = 0; c < n; ++c) {
                ResizeColumnInfo col = resizeColumnInfo[c];
                // With labels shown, the label band is added as the first segment so the boundary
                // can also be grabbed in the header. Its end, top + labelHeight, is not reduced by
                // 1.
                if (addColRowLabels) {
                    col.addLine(0, top, top + layoutInfo.labelHeight);
                }

                // Merge consecutive line segments; gaps separate them.

                int[][] lines = col.lines;
                // Starts empty, then receives only merged segments.
                col.lines = new int[0][];

                int[] line = null;

                for (int[] y12 : lines) {
                    if (y12 == GAP) {
                        if (line != null) {
                            col.addLine(line);
                            line = null;
                        }
                    } else if (line == null) {
                        line = y12;
                    } else {
                        // Consecutive segments are joined whatever vertical spacing lies between
                        // rows. Example: {10,29},{32,51},GAP,{60,79} becomes {10,51},{60,79}.
                        line[1] = y12[1];
                    }
                }

                // Flushes the run that was still open when the list ended.
                if (line != null) {
                    col.addLine(line);
                }
            }
        } else {
            // Null turns off resize cursors and drag handling.
            resizeColumnInfo = null;
        }
    }

    /**
     * Caches whether the root DocumentView accepts resize events. If getRoot() is null at the
     * first call, FALSE is cached and is not checked again.
     */
    private boolean supportsColumnResize() {
        if (supportsColumnResize == null) {
            supportsColumnResize = Boolean.FALSE;

            // getRoot() must return a DocumentView or null for this cast.
            DocumentView rootView = (DocumentView) getRoot();
            if (rootView != null) {
                resizeColumnEvent = new ResizeColumnEvent(this);

                // The probe event is replaced on success, so the instance later dispatched is not
                // the one passed to isAppEventHandler.
                if (rootView.isAppEventHandler(resizeColumnEvent)) {
                    supportsColumnResize = Boolean.TRUE;

                    // Give resizeColumnEvent another birth.
                    resizeColumnEvent = new ResizeColumnEvent(this);
                }
            }
        }

        return supportsColumnResize;
    }

    // Overrides Gadget.

    public Cursor getCursor(int x, int y) {
        // Shows the east-west resize cursor over a grabbable boundary; null otherwise.
        if (resizeColumnInfo != null) {
             if (findResizedColumn(resizeColumnInfo, x, y) >= 0) {
                return resizeColumnCursor;
             }
        }

        return null;
    }

    /**
     * Returns the index of the left column of the boundary under (x, y), or -1. The x band runs
     * from colPrev.x2 - 1 to col.x1 + 1; with x2=53 and x1=57 that is 52..58. y must fall inside
     * one of the left column's merged segments. Column 0 has no boundary on its left, so a
     * one-column table never matches.
     */
    private static int findResizedColumn(ResizeColumnInfo columnInfo[],
                                         int x, int y)
    {
        // Skip column 0.
        for (int c = 1, n = columnInfo.length; c < n; ++c) {
            ResizeColumnInfo col = columnInfo[c];
            ResizeColumnInfo colPrev = columnInfo[c - 1];

            if (x >= (colPrev.x2 - 1) && x <= (col.x1 + 1)) {
                int lines[][] = colPrev.lines;

                for (int line[] : lines) {
                    if (y >= line[0] && y <= line[1]) {
                        return c - 1; // resize columns: c - 1, c
                    }
                }
                // The search stops at the first boundary whose x band contains x; if y misses
                // every segment, -1 is returned.
                break;
            }
        }

        return -1;
    }

    // Overrides Gadget.

    public boolean grabsMouseButton(MouseEvent event) {
        // Modifiers are compared for equality, so an extra key such as Shift makes both b1 and b3
        // false. A boundary press is grabbed only when the element is editable; a label click is
        // grabbed for the left button or the context button.
        if (resizeColumnInfo != null || addColRowLabels) {
            int modifiers = event.getModifiers();

            int x = event.getX();
            int y = event.getY();

            boolean b1 = (modifiers == MouseEvent.BUTTON1_MASK); // left
            boolean b3 = (modifiers == MouseEvent.BUTTON3_MASK) ||
                // control-click on Mac OS.
                (SystemUtil.IS_MAC_OS &&
                    modifiers == (MouseEvent.BUTTON1_MASK |
                        InputEvent.CTRL_MASK));

            if (resizeColumnInfo != null && b1) {
                if (findResizedColumn(resizeColumnInfo, x, y) >= 0) {
                    if (view.getElement().isEditable()) {
                        return true;
                    }
                }
            }

            if (addColRowLabels) {
                if (b1 || b3) {
                    // Both helpers return 0 outside their label band, so any non-zero value means
                    // a label was hit.
                    if (clickedColumn(x, y) != 0L || clickedRow(x, y) != 0L) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    // Overrides Gadget.

    public void handleMouseEvent(MouseEvent event) {
        // Resizing comes first; the label handler runs only when the resize handler did not
        // consume the event.
        boolean handled = false;

        if (resizeColumnInfo != null && view.getElement().isEditable()) {
            handled = handleInterColumnClicked(event);
        }

        if (!handled && addColRowLabels) {
            handleLabelClicked(event);
        }
    }

    /**
     * Runs the drag as a small state machine. PRESSED on a boundary sets resizedColumn; DRAGGED
     * and RELEASED act only while it is >= 0. A CLICKED on a boundary is consumed so that it is
     * not also taken as a label click.
     */
    private boolean handleInterColumnClicked(MouseEvent event) {
        if (event.getModifiers() != MouseEvent.BUTTON1_MASK) { // left
            return false;
        }

        int x = event.getX();
        int y = event.getY();

        switch (event.getID()) {
        case MouseEvent.MOUSE_CLICKED:
            return (findResizedColumn(resizeColumnInfo, x, y) >= 0);

        case MouseEvent.MOUSE_PRESSED:
            resizedColumn = findResizedColumn(resizeColumnInfo, x, y);
            if (resizedColumn >= 0) {
                beginResizeColumn(x);
                return true;
            }
            break;

        case MouseEvent.MOUSE_RELEASED:
            if (resizedColumn >= 0) {
                endResizeColumn(x, y);
                return true;
            }
            break;

        case MouseEvent.MOUSE_DRAGGED:
            if (resizedColumn >= 0) {
                doResizeColumn(x);
                return true;
            }
            break;
        }

        return false;
    }

    /**
     * The guide line may move from 2 px inside the left column's left edge to 4 px inside the
     * right column's right edge. With x1=3 and x2=87, that is 5..83.
     */
    private void beginResizeColumn(int x) {
        minColumnLineX = resizeColumnInfo[resizedColumn].x1 + 2;
        maxColumnLineX = resizeColumnInfo[resizedColumn + 1].x2 - 4;

        columnLineX0 = x;
        // Resetting first makes the following moveColumnLine(x) see a change and repaint.
        columnLineX = -1;

        moveColumnLine(x); // columnLineX is positioned.
    }

    /**
     * Clamps x into [minColumnLineX, maxColumnLineX] before moving the line.
     */
    private void doResizeColumn(int x) {
        if (x < minColumnLineX) {
            x = minColumnLineX;
        } else if (x > maxColumnLineX) {
            x = maxColumnLineX;
        }

        moveColumnLine(x);
    }

    /**
     * Applies the final clamped position, takes snapshots, then clears the line and all drag state
     * before any event is sent. The next press therefore starts clean, whatever the outcome.
     */
    private void endResizeColumn(int x, int y) {
        doResizeColumn(x);

        int column = resizedColumn;
        int x0 = columnLineX0;
        x = columnLineX;

        // Remove column line.
        moveColumnLine(-1);

        columnLineX0 = -1;
        maxColumnLineX = -1;
        minColumnLineX = -1;
        resizedColumn = -1;

        // xDiff is measured from the nearer column edge. With x2=53 and x1=57, a release at 40
        // gives -13 (widths 37 and 43), and a release at 60 gives +3 (widths 53 and 27). A release
        // inside the 53..57 spacing gives 0, and no event is sent.
        if (x != x0) {
            int xDiff = 0;

            // xDiff < 0: shrink column to the left.
            if (x < resizeColumnInfo[column].x2) {
                xDiff = x - resizeColumnInfo[column].x2;
            // xDiff > 0: enlarge column; shrink column to the right.
            } else if (x > resizeColumnInfo[column + 1].x1) {
                xDiff = x - resizeColumnInfo[column + 1].x1;
            }

            // The table body's element is selected before dispatch, so the handler acts on the
            // current selection.
            DocumentView rootView = (DocumentView) getRoot();
            if (xDiff != 0 && rootView != null) {
                rootView.selectNode(view.getElement());

                int n = resizeColumnInfo.length;

                int oldColumnWidths[] = new int[n];
                for (int c = 0; c < n; ++c) {
                    oldColumnWidths[c] = resizeColumnInfo[c].width;
                }

                // A copy keeps oldColumnWidths intact while the two affected entries are adjusted.
                int newColumnWidths[] = oldColumnWidths.clone();
                newColumnWidths[column] += xDiff;
                newColumnWidths[column + 1] -= xDiff;

                resizeColumnEvent.resizedColumn = column;
                resizeColumnEvent.oldColumnWidths = oldColumnWidths;
                resizeColumnEvent.newColumnWidths = newColumnWidths;

                rootView.handleAppEvent(resizeColumnEvent);
            }
        }
    }

    // Very simple "retained-mode" painting. Columns only.
    private void moveColumnLine(int newX) {
        // Repaints only when the position changes; -1 erases the line.
        if (newX != columnLineX) {
            columnLineX = newX;
            repaint(false);
        }
    }

    // Overrides TableBody.

    protected void paintContent(Graphics g) {
        // Drawn after the base content so the guide line stays on top. It is 2 px wide and runs
        // the full height inside border and padding.
        super.paintContent(g);

        if (columnLineX >= 0) {
            // Assert resizeColumnInfo != null

            int top = style.borderWidth + style.paddingTop;
            int bottom = height - (style.borderWidth + style.paddingBottom);

            g.setColor(style.color);
            g.fillRect(columnLineX, top, 2, bottom - top + 1);
        }
    }

    /**
     * Encodes the hit on the column label row as a long. 0 means a miss. The low 32 bits hold the
     * 1-based column; near a boundary, the high 32 bits hold the neighbouring column. Example:
     * left=3, widths {50,30}, spacing 4. x0=52 gives (2<<32)|1, x0=56 gives (1<<32)|2, and x0=20
     * gives 1.
     */
    private long clickedColumn(int x0, int y0) {
        int top = style.borderWidth + style.paddingTop;
        int y = top + layoutInfo.labelHeight;

        // Only y inside the label band [top, top + labelHeight) counts.
        if (y0 < top || y0 >= y) {
            return 0L;
        }

        int left = style.borderWidth + style.paddingLeft + layoutInfo.labelWidth;
        int x = left;

        if (x0 < x) {
            return 0L;
        }

        int halfHorizontalSpacing = horizontalSpacing / 2;
        int otherHalfHorizontalSpacing = horizontalSpacing -
            halfHorizontalSpacing;

        int columnWidth[] = layoutInfo.columnWidth;
        int n = columnWidth.length;
        int last = n - 1;

        for (int column = 0; column < n; ++column) {
            int column1 = 1 + column;

            // Within 2 px of the label's left edge; the first column has no left neighbour, so
            // only its number is returned.
            if (x0 < (x + 2)) { // near left border of current label
                if (column > 0) {
                    return ((long) (column1 - 1) << 32) | column1;
                } else {
                    return column1;
                }
            }

            int right = x + columnWidth[column];

            // Strictly inside the label, at least 2 px from its right edge.
            if (x0 < (right - 2)) { // inside current label
                return column1;
            }

            int delta = right + halfHorizontalSpacing;

            // In the first half of the spacing after the label; the last column has no right
            // neighbour.
            if (x0 < delta) { // near right border of current label
                if (column < last) {
                    return ((long) (column1 + 1) << 32) | column1;
                } else {
                    return column1;
                }
            } else {
                // Skips the second half of the spacing so x is the next label's left edge.
                x = delta + otherHalfHorizontalSpacing;
            }
        }

        return 0L;
    }

    /**
     * Same scheme as clickedColumn, turned sideways: x must lie in the row label column, and rows
     * are walked by rowHeight and verticalSpacing.
     */
    private long clickedRow(int x0, int y0) {
        int left = style.borderWidth + style.paddingLeft;
        int x = left;

        if (x0 < x || x0 >= (x + layoutInfo.labelWidth)) {
            return 0L;
        }

        int top = style.borderWidth + style.paddingTop + layoutInfo.labelHeight;
        int y = top;

        if (y0 < y) {
            return 0L;
        }

        int halfVerticalSpacing = verticalSpacing / 2;
        int otherHalfVerticalSpacing = verticalSpacing - halfVerticalSpacing;

        int rowHeight[] = layoutInfo.rowHeight;
        int n = rowHeight.length;
        int last = n - 1;

        for (int row = 0; row < n; ++row) {
            int row1 = 1 + row;

            if (y0 < (y + 2)) { // near top border of current label
                if (row > 0) {
                    return ((long) (row1 - 1) << 32) | row1;
                } else {
                    return row1;
                }
            }

            int bottom = y + rowHeight[row];

            if (y0 < (bottom - 2)) { // inside current label
                return row1;
            }

            int delta = bottom + halfVerticalSpacing;

            if (y0 < delta) { // near bottom border of current label
                if (row < last) {
                    return ((long) (row1 + 1) << 32) | row1;
                } else {
                    return row1;
                }
            } else {
                y = delta + otherHalfVerticalSpacing;
            }
        }

        return 0L;
    }

    /**
     * A single left click only selects. A context press (right button, or Control-click on Mac OS)
     * also selects, then posts a menu event. A column label selects that column's first cell; a
     * row label selects the parent of the row's first cell. Returns true whenever a target was
     * found.
     */
    private boolean handleLabelClicked(MouseEvent event) {
        boolean clicked = false;

        int modifiers = event.getModifiers();
        int id = event.getID();
        // b marks an accepted gesture; clicked tells the plain-select case apart from the menu
        // case.
        boolean b = false;

        if ((modifiers == MouseEvent.BUTTON1_MASK) && // left button.
            id == MouseEvent.MOUSE_CLICKED &&
            event.getClickCount() == 1)
        {
            clicked = true;
            b = true;
        } else if (((modifiers == MouseEvent.BUTTON3_MASK) || // right
            (SystemUtil.IS_MAC_OS && // control-click on Mac OS.
                modifiers == (MouseEvent.BUTTON1_MASK |
                    InputEvent.CTRL_MASK))) &&
            id == MouseEvent.MOUSE_PRESSED)
        {
            b = true;
        }

        if (!b) {
            return false;
        }

        int x = event.getX();
        int y = event.getY();
        long n;
 
        Element cell = null;
        String event0 = null;

        // Column labels are tested first. Only the low 32 bits, the clicked column, are used; the
        // (int) cast keeps them.
        n = clickedColumn(x, y);
        if (n != 0L) {
            // Select first cell of column.

            cell = firstCellOfColumn((int) (n & 0xFFFFFFFF)); // from column number

            // The event name tells the handler which label menu to show.
            event0 = "table-label-column-menu";
        } else {
            n = clickedRow(x, y);
            if (n != 0L) {
                // Select parent of first cell in row.

                Element firstCell = firstCellOfRow((int) (n & 0xFFFFFFFF));

                if (firstCell != null) {
                    // The row's element is taken to be the parent of its first cell; a cell with
                    // no parent element is used itself.
                    cell = firstCell.getParentElement();
                    if (cell == null) {
                        cell = firstCell;
                    }
                    event0 = "table-label-row-menu";
                }
            }
        }

        // For example, a column that has no cell starting in it.
        if (cell == null) {
            return false;
        }

        DocumentView rootView = (DocumentView) getRoot();
        if (rootView != null) {
            rootView.selectNode(cell);

            if (!clicked) {
                DocumentPane docPane = (DocumentPane) rootView.getPanel();

                Point p = new Point(x, y);
                // The point is mapped to panel coordinates so the menu event carries
                // panel-relative x and y.
                gadgetToPanel(p);
                AppEvent event1 = new AppEvent(docPane, event0, p.x, p.y);

                // With no handler for the event, the press only changes the selection.
                Gadget handler = docPane.findAppEventHandler(event1);
                if (handler != null) {
                    handler.handleAppEvent(event1);
                }
            }
        }

        return true;
    }

    // Helpers -------------------------------------------------------------

    private static GadgetListImpl gadgetList = new GadgetListImpl();

    /**
     * Finds the standard-view TableBodyVP of e. For each document listener index, e is taken as
     * the table when its view is a TableView; otherwise its first element child with a TableView
     * is taken. The gadgets of that view are then searched.
     */
    static public TableBodyVP findTable(Element e) {
        Document doc = e.getDocument();
        if (doc == null) {
            return null;
        }

        Object data;

        int nlisteners = doc.getDocumentListenerCount(true);
        for (int i = 0; i < nlisteners; ++i) {
            data = e.getDocumentListenerData(i);
            // instanceof already rejects null; elements with no styled view for this listener are
            // skipped.
            if (data == null || !(data instanceof StyledElementView)) {
                continue;
            }

            TableView tableView = null;

            Element table = null;
            if (data instanceof TableView) {
                table = e;
                tableView = (TableView) data;
            } else {
                for (Node child = e.getFirstChild();
                     child != null;
                     child = child.getNextSibling())
                {
                    if (child.getType() == Node.Type.ELEMENT) {
                        table = (Element) child;
                        data = table.getDocumentListenerData(i);
                        if (data != null && (data instanceof TableView)) {
                            tableView = (TableView) data;
                            break;
                        }
                    }
                }
            }

            if (tableView != null) {
                // The static list is cleared and refilled on every call; findRowColumn uses the
                // same list.
                gadgetList.removeAll();
                tableView.getGadgets(gadgetList, i);

                for (int j = 0; j < gadgetList.size; ++j) {
                    Gadget g = gadgetList.list[j];
                    if (g instanceof StyledElementViewPart) {
                        StyledElementViewPart vp = (StyledElementViewPart) g;
                        if (vp.getRole() == Role.STANDARD_VIEW) {
                            TableBodyVP tableBodyVP = findTableBodyVP(g, table);
                            if (tableBodyVP != null) {
                                return tableBodyVP;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns g when it is a TableBodyVP. Otherwise it recurses only into children that are
     * standard-view parts whose model is the given table element.
     */
    private static final TableBodyVP findTableBodyVP(Gadget g, Element table) {
        if (g instanceof TableBodyVP) {
            return (TableBodyVP) g;
        } else if (g instanceof GadgetContainer) {
            Gadget kids[] = ((GadgetContainer) g).getChildren();

            for (int j = 0; j < kids.length; ++j) {
                g = kids[j];

                if (g instanceof StyledElementViewPart) {
                    StyledElementViewPart vp = (StyledElementViewPart) g;

                    if (vp.getView().getModel() == table &&
                        vp.getRole() == Role.STANDARD_VIEW)
                    {
                        TableBodyVP tableBodyVP = findTableBodyVP(g, table);
                        if (tableBodyVP != null) {
                            return tableBodyVP;
                        }
                    }
                }
            }
        }

        return null;
    }

    // -----------------------------------------------------------------------
    // row/column coordinates of cell
    // -----------------------------------------------------------------------

    static public final class RowColumn {
        // null if not found.
        public TableBodyVP table;
        /**
         * -1 in both fields means the element was not found in a cell.
         */
        public int row;    // row, column are 1-based.
        public int column;
    }

    /**
     * Scratch passed to findCell: gadget is set before the call, and findCell fills rowIndex and
     * startColumn.
     */
    private static TableBody.CellInfo cellInfo2 = new TableBody.CellInfo();

    /**
     * Allocates a new RowColumn and returns null when e is not inside a cell.
     */
    static public RowColumn findRowColumn(Element e) {
        RowColumn rc = new RowColumn();
        return findRowColumn(e, rc)? rc : null;
    }

    // Returns false and resets rc unless e is within a cell.
    static public boolean findRowColumn(Element e, RowColumn rc) {
        // Reset first so every false return leaves table null and row/column -1.
        rc.table = null;
        rc.column = rc.row = -1;

        Document doc = e.getDocument();
        if (doc == null) {
            return false;
        }

        int nlisteners = doc.getDocumentListenerCount(true);
        for (int i = 0; i < nlisteners; ++i) {
            Object data = e.getDocumentListenerData(i);
            if (data == null || !(data instanceof StyledElementView)) {
                continue;
            }

            CellView cellView = null;

            // Find table cell containing e.

            Element element = e;
            // Walks from e up through its ancestors until a CellView is met. It stops early when
            // an ancestor has no view data for this listener, or at the root.
            do {
                if (data instanceof CellView) {
                    cellView = (CellView) data;
                    break;
                }

                element = element.getParentElement();
                data = (element != null)?
                    element.getDocumentListenerData(i) : null;
            } while (data != null);

            if (cellView != null) {
                gadgetList.removeAll();
                cellView.getGadgets(gadgetList, i);

                for (int j = 0; j < gadgetList.size; ++j) {
                    Gadget g = gadgetList.list[j];
                    // Only cell gadgets placed directly in a TableBodyVP are matched.
                    if (g.parent instanceof TableBodyVP) {
                        TableBodyVP table = (TableBodyVP) g.parent;
                        cellInfo2.gadget = g;   
                        if (table.findCell(cellInfo2)) {
                            rc.table = table;
                            // Converts to 1-based; for a spanning cell, the column is the first
                            // spanned column.
                            rc.row = 1 + cellInfo2.rowIndex;
                            rc.column = 1 + cellInfo2.startColumn;
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    // row is 1-based. Invalid row -> null
    public Element firstCellOfRow(int row) {
        // Passing col -1 to doGetElement selects the row's first cell that has a styled view part.
        if (row < 1 || row > rows.length) {
            return null;
        }

        return doGetElement(row, -1);
    }

    // row/column are 1-based. Invalid column -> null
    public Element firstCellOfColumn(int column) {
        if (column < 1) {
            return null;
        }

        // Goes through rows from the top and returns the first cell that starts exactly at this
        // column. A cell spanning into it from an earlier column does not count. A column past the
        // last one matches nothing and gives null.
        for (int r = 0, rn = rows.length; r < rn; ++r) {
            Element cellElement = doGetElement(1 + r, column);
            if (cellElement != null) {
                return cellElement;
            }
        }

        return null;
    }

    // row/column are 1-based. Invalid row/column -> null
    public Element getElement(int row, int column) {
        // Column has no upper check; a column beyond the row's cells simply finds nothing.
        if (row < 1 || column < 1) {
            return null;
        }

        if (row > rows.length) {
            return null;
        }

        return doGetElement(row, column);
    }

    // Same as getElement(row, column) without the checks; col <= 0 means
    // "first cell".
    private Element doGetElement(int row, int col) {
        // The early break below expects a row's slots in ascending column order.
        CellImpl[] rowSlots = rows[row - 1];

        Element element = null;

        for (CellImpl cellImpl : rowSlots) {
            int c = cellImpl.column + 1;

            // With col <= 0, the element == null test keeps the first matching cell and ignores
            // later ones.
            if (c == col || (col <= 0 && element == null)) {
                if (cellImpl.gadget instanceof StyledElementViewPart) {
                    StyledElementViewPart tableCellVP =
                        (StyledElementViewPart) cellImpl.gadget;
                    element = tableCellVP.getElementView().getElement();
                }
            }

            // if at the cell in that column or past it.
            if (c >= col && col > 0) {
                break;
            }
        }

        return element;
    }

    // Cell elements of the given rows/columns.
    // Invalid rows/columns -> empty array.
    private static final Element NO_ELEMENTS[] = new Element[0];
    /**
     * Used as an identity set, so an element reached from several slots appears once in the
     * result. It is static and shared by every instance.
     */
    private static IdentityHashMap<Element, Element> elementSet = new IdentityHashMap<Element, Element>();

    /**
     * Three forms: rows and columns both >= 1 give a rectangle; rows < 1 give columns c1..c2 in
     * every row; columns < 1 give whole rows r1..r2. Corners may come in either order. Any other
     * mix returns NO_ELEMENTS. The result is sorted by Element's natural ordering.
     */
    public Element[] getElements(int r1, int c1, int r2, int c2) {
        // Single-cell shortcut that avoids the shared set.
        if (r1 == r2 && c1 == c2 && r1 >= 1 && c1 >= 1) {
            Element e = getElement(r1, c1);
            return (e == null)? NO_ELEMENTS : new Element[] {e};
        }

        boolean colOnly = false;
        boolean rowOnly = false;

        boolean cell;
        if (r1 < 1) {
            if (c1 < 1) {
                return NO_ELEMENTS;
            }
            colOnly = true;
            cell = false;
        } else if (c1 < 1) {
            rowOnly = true;
            cell = false;
        } else {
            cell = true;
        }

        // Leftover entries from an earlier call are dropped before filling.
        elementSet.clear();

        if (cell) {
            if (r2 < 1 || c2 < 1) {
                return NO_ELEMENTS;
            }

            // Normalises the corners so that r1 <= r2 and c1 <= c2.
            if (r2 < r1) {
                int r = r1;
                r1 = r2;
                r2 = r;
            }

            if (c2 < c1) {
                int c = c1;
                c1 = c2;
                c2 = c;
            }

            int n = rows.length;

            // Only the upper row is clamped; r1 beyond the row count leaves the loop empty.
            if (r2 > n) {
                r2 = n;
            }

            for (int r = r1; r <= r2; ++r) {
                CellImpl[] rowSlots = rows[r - 1];

                for (CellImpl cellImpl : rowSlots) {
                    int c = cellImpl.column + 1;

                    if (c >= c1 && c <= c2) {
                        if (cellImpl.gadget instanceof StyledElementViewPart) {
                            StyledElementViewPart tableCellVP =
                                (StyledElementViewPart) cellImpl.gadget;
                            Element cellElement = tableCellVP.getElementView().getElement();
                            elementSet.put(cellElement, cellElement);
                        }
                    }

                    // Past the last wanted column; relies on slots being in ascending column
                    // order.
                    if (c >= c2) {
                        break;
                    }
                }
            }
        } else if (colOnly) {
            // Column mode requires both row bounds to be < 1 and both column bounds to be >= 1.
            if (r2 >= 1 || c2 < 1) {
                return NO_ELEMENTS;
            }

            if (c2 < c1) {
                int c = c1;
                c1 = c2;
                c2 = c;
            }

            int rn = rows.length;

            for (int r = 0; r < rn; ++r) {
                CellImpl[] rowSlots = rows[r];

                for (CellImpl cellImpl : rowSlots) {
                    int c = cellImpl.column + 1;

                    if (c >= c1 && c <= c2) {
                        if (cellImpl.gadget instanceof StyledElementViewPart) {
                            StyledElementViewPart tableCellVP =
                                (StyledElementViewPart) cellImpl.gadget;
                            Element cellElement = tableCellVP.getElementView().getElement();
                            elementSet.put(cellElement, cellElement);
                        }
                    }

                    if (c >= c2) {
                        break;
                    }
                }
            }
        } else {
            // Row mode requires both column bounds to be < 1 and both row bounds to be >= 1.
            if (c2 >= 1 || r2 < 1) {
                return NO_ELEMENTS;
            }

            if (r2 < r1) {
                int r = r1;
                r1 = r2;
                r2 = r;
            }

            int rn = rows.length;

            if (r2 > rn) {
                r2 = rn;
            }

            for (int r = r1; r <= r2; ++r) {
                CellImpl[] rowSlots = rows[r - 1];

                for (CellImpl cellImpl : rowSlots) {
                    // Whole rows: every cell in the row is taken, with no column filter.
                    if (cellImpl.gadget instanceof StyledElementViewPart) {
                        StyledElementViewPart tableCellVP =
                            (StyledElementViewPart) cellImpl.gadget;
                        Element cellElement = tableCellVP.getElementView().getElement();
                        elementSet.put(cellElement, cellElement);
                    }
                }
            }
        }

        // When the set is empty, toArray returns the zero-length NO_ELEMENTS array itself.
        Element element[] = elementSet.values().toArray(NO_ELEMENTS);
        if (element.length > 1) {
            Arrays.sort(element);
        }
        return element;
    }
}
