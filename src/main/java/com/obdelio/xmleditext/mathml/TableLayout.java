/*
 * Computes where each cell gadget of an Mtable goes, and the table's size, baseline, axis and rule
 * segments. The constructor captures the element, font metrics and axis offset. layout() reads
 * each cell's width and height, so cells must be sized first; it then writes cell.x and cell.y and
 * fills the public fields. getRows groups the cells into rows, cellAttribute resolves each cell's
 * alignment, item stretches short attribute lists, and toPixels turns spacings into pixels.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactoryUtil;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.FontMetrics;
import java.util.ArrayList;

/**
 * Lays out the children of an {@link Mtable}: the gadgets of its cells, in
 * document order, grouped into rows by the table row (mtr, mlabeledtr)
 * containing them. Follows the attributes of mtable (align, rowalign,
 * columnalign, rowspacing, columnspacing, rowlines, columnlines, frame,
 * framespacing) and the rowalign and columnalign of rows and cells.
 */
final class TableLayout implements Constants
{
    /**
     * Outer size in pixels, including the frame spacing on both sides; baseLine and axis are
     * measured down from the top edge.
     */
    public int width;
    public int height;
    public int baseLine;
    public int axis;
    /** Rules: {mode, x0, y0, x1, y1}, mode 1 dashed, 2 solid; null if none. */
    public int[][] horizontalLines;
    /**
     * Same five-int records as horizontalLines, with x0 equal to x1; null when there are none.
     */
    public int[][] verticalLines;

    private final Mtable table;
    private final Element element;
    private final FontMetrics fm;
    /**
     * Distance from the math axis up to the baseline: layout sets axis to baseLine minus this
     * value, and getAscent adds it to an axis position.
     */
    private final int axisOffset;

    public TableLayout(Mtable table)
    {
        this.table = table;
        this.element = table.getElement();
        Style style = table.getStyle();
        this.fm = table.getFontMetrics(style.fontSpec.font);
        this.axisOffset = MathUtil.getAxisOffset(style.fontSpec.font, table);
    }

    public void layout()
    {
        Gadget[][] rows = getRows();
        int nrows = rows.length;
        // The column count is the length of the longest row, so shorter rows leave their last
        // columns empty.
        int ncols = 0;
        for (Gadget[] row : rows) {
            ncols = Math.max(ncols, row.length);
        }

        // Each attribute becomes a word list, where the last word repeats: with rowspacing "1ex
        // 2ex" and four rows, the gaps are 1ex, 2ex, 2ex.
        String[] rowAligns = list(element.getAttribute(ROWALIGN), "baseline");
        String[] columnAligns = list(element.getAttribute(COLUMNALIGN), "center");
        String[] rowSpacings = list(element.getAttribute(ROWSPACING), "1.0ex");
        String[] columnSpacings = list(element.getAttribute(COLUMNSPACING), "0.8em");
        String[] rowLines = list(element.getAttribute(ROWLINES), "none");
        String[] columnLines = list(element.getAttribute(COLUMNLINES), "none");
        // Only the first word of frame counts; with no frame, both frame spacings are zero.
        int frame = lineMode(list(element.getAttribute(FRAME), "none")[0]);
        String[] frameSpacings = list(element.getAttribute(FRAMESPACING), "0.4em 0.5ex");
        int frameH = (frame == 0) ? 0 : toPixels(frameSpacings[0]);
        // A single framespacing word also serves as the vertical spacing, because item repeats the
        // last entry.
        int frameV = (frame == 0) ? 0 : toPixels(item(frameSpacings, 1));

        // Cell alignment, column widths, row extents.

        String[][] valign = new String[nrows][];
        String[][] halign = new String[nrows][];
        int[] columnWidth = new int[ncols];
        int[] rowAscent = new int[nrows];
        int[] rowHeight = new int[nrows];

        for (int r = 0; r < nrows; ++r) {
            Gadget[] row = rows[r];
            // getRows never returns an empty row, so row[0] exists, and all cells of a grouped row
            // share one row element.
            Element rowElement = getRowElement(row[0]);
            valign[r] = new String[row.length];
            halign[r] = new String[row.length];

            int ascent = 0;
            int descent = 0;
            int cellHeight = 0;
            for (int c = 0; c < row.length; ++c) {
                Gadget cell = row[c];
                Element cellElement = getCellElement(cell, rowElement);

                // Precedence is the cell's own attribute, then the row's list indexed by column,
                // then the table's list.
                valign[r][c] = cellAttribute(cellElement, rowElement, ROWALIGN, c, 
                                             item(rowAligns, r));
                halign[r][c] = cellAttribute(cellElement, rowElement, COLUMNALIGN, c, 
                                             item(columnAligns, c));

                columnWidth[c] = Math.max(columnWidth[c], cell.width);
                // Baseline and axis cells share a row ascent. Other cells only raise the height:
                // ascents 10 and 6 with heights 14 and 20 give ascent 10, descent 14, row height
                // 24.
                if (isBaselineAligned(valign[r][c])) {
                    int a = getAscent(cell);
                    ascent = Math.max(ascent, a);
                    descent = Math.max(descent, cell.height - a);
                } else {
                    cellHeight = Math.max(cellHeight, cell.height);
                }
            }
            rowAscent[r] = ascent;
            rowHeight[r] = Math.max(ascent + descent, cellHeight);
        }

        // Place the cells.

        int[] columnX = new int[ncols];
        // Column c starts after the frame spacing, the earlier widths and gaps; gap c-1 is the one
        // before it. With frameH 5, widths 20 and 30 and spacing 8, columnX is 5 and 33 and width
        // is 68.
        int x = frameH;
        for (int c = 0; c < ncols; ++c) {
            if (c > 0) {
                x += toPixels(item(columnSpacings, c - 1));
            }
            columnX[c] = x;
            x += columnWidth[c];
        }
        width = x + frameH;

        int[] rowY = new int[nrows];
        int y = frameV;
        for (int r = 0; r < nrows; ++r) {
            if (r > 0) {
                y += toPixels(item(rowSpacings, r - 1));
            }
            rowY[r] = y;

            Gadget[] row = rows[r];
            for (int c = 0; c < row.length; ++c) {
                Gadget cell = row[c];

                String h = halign[r][c];
                // Any value other than left or right centers the cell, and the integer division
                // rounds toward the left.
                if ("left".equals(h)) {
                    cell.x = columnX[c];
                } else if ("right".equals(h)) {
                    cell.x = columnX[c] + columnWidth[c] - cell.width;
                } else {
                    cell.x = columnX[c] + (columnWidth[c] - cell.width)/2;
                }

                String v = valign[r][c];
                if (isBaselineAligned(v)) {
                    // getAscent treats axis and baseline alike, so the cell's ascent lands on the
                    // row's shared ascent line.
                    cell.y = y + rowAscent[r] - getAscent(cell);
                } else if ("top".equals(v)) {
                    cell.y = y;
                } else if ("bottom".equals(v)) {
                    cell.y = y + rowHeight[r] - cell.height;
                } else {
                    // center and any unknown value center the cell vertically within the row
                    // height.
                    cell.y = y + (rowHeight[r] - cell.height)/2;
                }
            }
            y += rowHeight[r];
        }
        height = y + frameV;

        // Vertical alignment of the table.

        String align = list(element.getAttribute(ALIGN), "axis")[0];
        // With no rows, top and bottom fall through to the axis case.
        if ("top".equals(align) && nrows > 0) {
            baseLine = rowY[0] + rowAscent[0];
        } else if ("bottom".equals(align) && nrows > 0) {
            baseLine = rowY[nrows - 1] + rowAscent[nrows - 1];
        } else if ("center".equals(align) || "baseline".equals(align)) {
            baseLine = height/2;
        } else {
            // axis: the middle of the table is on the math axis.
            baseLine = height/2 + axisOffset;
        }
        // Under the default axis alignment this puts the axis at height/2, the middle of the
        // table.
        axis = baseLine - axisOffset;

        // Rules.

        ArrayList<int[]> lines = new ArrayList<int[]>();
        for (int r = 0; r + 1 < nrows; ++r) {
            int mode = lineMode(item(rowLines, r));
            if (mode != 0) {
                // Each rule sits in the middle of the gap below row r: rowY 0, height 20 and a
                // next rowY of 30 give y 25.
                int ly = (rowY[r] + rowHeight[r] + rowY[r + 1]) / 2;
                // Row rules span the full width, across the frame spacing.
                lines.add(new int[] { mode, 0, ly, width - 1, ly });
            }
        }
        if (frame != 0) {
            // Frame edges are drawn on the outermost pixels, 0 and height-1.
            lines.add(new int[] { frame, 0, 0, width - 1, 0 });
            lines.add(new int[] { frame, 0, height - 1, width - 1, height - 1 });
        }
        horizontalLines = lines.isEmpty() ? null : lines.toArray(new int[lines.size()][]);

        lines.clear();
        // Entry c of columnlines is the rule between columns c and c+1.
        for (int c = 0; c + 1 < ncols; ++c) {
            int mode = lineMode(item(columnLines, c));
            if (mode != 0) {
                int lx = (columnX[c] + columnWidth[c] + columnX[c + 1]) / 2;
                lines.add(new int[] { mode, lx, 0, lx, height - 1 });
            }
        }
        if (frame != 0) {
            lines.add(new int[] { frame, 0, 0, 0, height - 1 });
            lines.add(new int[] { frame, width - 1, 0, width - 1, height - 1 });
        }
        verticalLines = lines.isEmpty() ? null : lines.toArray(new int[lines.size()][]);
    }

    // -----------------------------------------------------------------------

    /**
     * Groups the children of the table by the child element of the table
     * containing them. A child not inside a row element is a row of its own.
     */
    private Gadget[][] getRows()
    {
        ArrayList<Gadget[]> rows = new ArrayList<Gadget[]>();
        ArrayList<Gadget> row = new ArrayList<Gadget>();
        Element rowElement = null;

        for (Gadget child : table.getChildren()) {
            Element e = getRowElement(child);
            // A new row starts when the child is outside any table child, under a different table
            // child than the current row, or under one that is not mtr or mlabeledtr. Cells a and
            // b in one mtr and c in the next give rows [a, b] and [c].
            if (row.isEmpty() || e == null || e != rowElement || !isRow(e)) {
                if (!row.isEmpty()) {
                    rows.add(row.toArray(new Gadget[row.size()]));
                    row.clear();
                }
                // Records which table child the row being built belongs to.
                rowElement = e;
            }
            row.add(child);
        }
        if (!row.isEmpty()) {
            rows.add(row.toArray(new Gadget[row.size()]));
        }

        return rows.toArray(new Gadget[rows.size()][]);
    }

    private static boolean isRow(Element e)
    {
        Name name = e.getName();
        return (name == MTR || name == MLABELEDTR);
    }

    private Element getRowElement(Gadget gadget)
    {
        // Gadgets that are not views of an element cannot belong to a row.
        if (!(gadget instanceof StyledElementViewPart)) {
            return null;
        }

        Element e = ((StyledElementViewPart) gadget).getStyledElementView().getElement();
        // A view of the mtable itself is not inside any row.
        if (e == element) {
            return null;
        }
        // Climbs to the ancestor that is a direct child of the table; this is null when the
        // element is not inside the table.
        while (e != null && e.getParentElement() != element) {
            e = e.getParentElement();
        }
        return e;
    }

    private static Element getCellElement(Gadget cell, Element rowElement)
    {
        // A cell element is found only when the cell's element sits directly under the row;
        // otherwise only the row and table lists apply.
        if (rowElement == null || !(cell instanceof StyledElementViewPart)) {
            return null;
        }
        Element e = ((StyledElementViewPart) cell).getStyledElementView().getElement();
        return (e.getParentElement() == rowElement) ? e : null;
    }

    /**
     * The value given to a cell by its own attribute, else by the list of
     * its row, else by the list of the table.
     */
    private static String cellAttribute(Element cell, Element row, Name name, 
                                        int column, String tableValue)
    {
        // A blank attribute counts as absent; a set value is returned trimmed.
        String value = (cell == null) ? null : cell.getAttribute(name);
        if (value != null && value.trim().length() > 0) {
            return value.trim();
        }
        // Row lists count only on mtr and mlabeledtr and are indexed by column, with the last word
        // repeating.
        value = (row == null || !isRow(row)) ? null : row.getAttribute(name);
        if (value != null && value.trim().length() > 0) {
            return item(list(value, null), column);
        }
        return tableValue;
    }

    private static boolean isBaselineAligned(String valign)
    {
        return "baseline".equals(valign) || "axis".equals(valign);
    }

    private int getAscent(Gadget cell)
    {
        // Uses the first text baseline when it lies inside the cell, else the cell's axis plus
        // axisOffset, else the middle: height 20 with axisOffset 4 gives ascent 14.
        if (cell instanceof MathTextLines) {
            int baseLine = ((MathTextLines) cell).getFirstBaseLine();
            if (baseLine >= 0 && baseLine <= cell.height) {
                return baseLine;
            }
            int cellAxis = ((MathTextLines) cell).getAxis();
            if (cellAxis >= 0 && cellAxis <= cell.height) {
                return cellAxis + axisOffset;
            }
        }
        return cell.height/2 + axisOffset;
    }

    private static String[] list(String value, String defaultValue)
    {
        // A null or blank value takes the default; callers pass a null default only with a
        // non-blank value.
        if (value == null || value.trim().length() == 0) {
            value = defaultValue;
        }
        return value.trim().split("\\s+");
    }

    /**
     * Item <code>index</code> of a list; the last one repeats.
     */
    private static String item(String[] list, int index)
    {
        // An index past the end selects the last word. The list is never empty, because split
        // always returns at least one element.
        return list[Math.min(index, list.length - 1)];
    }

    private static int lineMode(String s)
    {
        // Codes are 2 for solid and 1 for dashed; anything else, none included, is 0 and draws no
        // rule.
        if ("solid".equals(s)) {
            return 2;
        } else if ("dashed".equals(s)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Converts a spacing to pixels: a length, a named space, or 0.
     */
    private int toPixels(String s)
    {
        Length length;
        // A positive code is a named space. Anything else is parsed as a length, and unparsable or
        // percentage values give 0 pixels, since a percentage has no reference size here.
        byte code = MathUtil.namedSpaceCode(s);
        if (code > 0) {
            length = MathUtil.namedSpaceToLength(code, element);
        } else {
            length = MathUtil.parseLength(s, 0, Double.NaN, null);
            if (length == null || length.unit == StyleValue.Type.PERCENTAGE) {
                return 0;
            }
        }
        return StyledViewFactoryUtil.lengthToPixels(length.unit, length.value, fm);
    }
}
