package com.obdelio.xmleditext.mathml.pane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the components of a container in a grid of equal cells, row by
 * row, as many per row as the column count. A cell is as large as the
 * largest preferred size of the components, and at least the minimum cell
 * size given to the constructor. The column count can follow the width
 * available (see {@link #setPreferredColumnCount}).
 */
/*package*/ final class GridFlowLayout implements LayoutManager
{
    private int columnCount;
    private final int minCellWidth;
    private final int minCellHeight;
    private final int hgap;
    private final int vgap;

    private int lastCellWidth;
    private int lastCellHeight;

    public GridFlowLayout(int columnCount, int minCellWidth, int minCellHeight,
                          int hgap, int vgap)
    {
        // At least one column, so the modulo and division by columnCount in layoutContainer never
        // divide by zero, even for a count of 0 or less.
        this.columnCount = Math.max(1, columnCount);
        this.minCellWidth = minCellWidth;
        this.minCellHeight = minCellHeight;
        this.hgap = hgap;
        this.vgap = vgap;
    }

    public int getHgap()
    {
        return hgap;
    }

    public int getVgap()
    {
        return vgap;
    }

    /**
     * The width of the cells of the last layout.
     */
    public int getLastComputedCellWidth()
    {
        return lastCellWidth;
    }

    public int getLastComputedCellHeight()
    {
        return lastCellHeight;
    }

    /**
     * Sets the column count to the number of cells which fit in
     * <code>width</code> (at least one), and invalidates
     * <code>parent</code> if it changes.
     */
    public void setPreferredColumnCount(Container parent, int width)
    {
        Insets insets = parent.getInsets();
        Dimension cell = cellSize(parent);
        // Adding one hgap lets n cells with n - 1 gaps fit exactly. Example: width 200, insets 4
        // and 4, cell 16, hgap 4 gives (192 + 4) / 20 = 9 columns, which take 9*16 + 8*4 = 176
        // pixels.
        int count = (width - insets.left - insets.right + hgap) / (cell.width + hgap);
        if (count < 1) {
            count = 1;
        }

        // The parent is invalidated only on a real change, so repeated calls with the same width
        // cause no new layout.
        if (count != columnCount) {
            columnCount = count;
            parent.invalidate();
        }
    }

    private Dimension cellSize(Container parent)
    {
        // Starts from the minimum, so with no visible component the cell keeps the minimum size.
        // Hidden components affect neither size nor position.
        Dimension cell = new Dimension(minCellWidth, minCellHeight);
        for (Component component : parent.getComponents()) {
            if (component.isVisible()) {
                Dimension size = component.getPreferredSize();
                cell.width = Math.max(cell.width, size.width);
                cell.height = Math.max(cell.height, size.height);
            }
        }
        return cell;
    }

    private int visibleCount(Container parent)
    {
        int count = 0;
        for (Component component : parent.getComponents()) {
            if (component.isVisible()) {
                ++count;
            }
        }
        return count;
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        Insets insets = parent.getInsets();
        Dimension cell = cellSize(parent);
        int count = visibleCount(parent);
        // Never more columns than visible components, and at least one. With no visible component
        // this gives zero rows and a height of the insets alone. Example: 7 components in 3
        // columns give 3 rows.
        int columns = Math.max(1, Math.min(columnCount, count));
        int rows = (count + columns - 1) / columns;

        return new Dimension(
            insets.left + insets.right + columns * cell.width + (columns - 1) * hgap,
            insets.top + insets.bottom + 
                rows * cell.height + Math.max(0, rows - 1) * vgap);
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent)
    {
        Insets insets = parent.getInsets();
        Dimension cell = cellSize(parent);
        // Read by the button pane's scroll increments. Both stay 0 until the first layout.
        lastCellWidth = cell.width;
        lastCellHeight = cell.height;

        int i = 0;
        for (Component component : parent.getComponents()) {
            if (component.isVisible()) {
                // Uses columnCount itself, not the reduced count of preferredLayoutSize. With
                // fewer components than columns, the positions are the same either way.
                int column = i % columnCount;
                int row = i / columnCount;
                // Every component gets exactly the cell size. Extra room in the container stays
                // empty at the right and bottom.
                component.setBounds(insets.left + column * (cell.width + hgap),
                                    insets.top + row * (cell.height + vgap),
                                    cell.width, cell.height);
                ++i;
            }
        }
    }

    public void addLayoutComponent(String name, Component component)
    {
    }

    public void removeLayoutComponent(Component component)
    {
    }
}
