/*
 * Lays out child gadgets as a form of fields, each field owning up to three consecutive runs of
 * children (left, middle and right cells), recorded in Field as inclusive child-index ranges.
 * Children enter and leave only through field insertion and removal. These shift the ranges of
 * later fields, so each field's children stay contiguous and in field order. Layout first sizes
 * every child to about a third of the width. horizontalLayout then places cells into aligned
 * columns and builds the rows, wrapping cells onto extra rows when wrapRows is on and the columns
 * are too wide. verticalLayout stacks those rows and aligns each child vertically within its row.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class Form extends TextLineContainerBox
{
    /**
     * Inclusive child-index ranges of one field's left, middle and right cells, with -1 at both
     * ends of a cell that has no children; they are stored as short, only Form writes them, and it
     * shifts them whenever an earlier field is inserted or removed.
     */
    public final static class Field
    {
        private Object id;

        private short leftFirst;
        private short leftLast;
        private short middleFirst;
        private short middleLast;
        private short rightFirst;
        private short rightLast;

        public Field(Object id)
        {
            this.id = id;

            this.leftFirst = -1;
            this.leftLast = -1;

            this.middleFirst = -1;
            this.middleLast = -1;

            this.rightFirst = -1;
            this.rightLast = -1;
        }

        public Object getId()
        {
            return id;
        }

        public int getLeftFirst()
        {
            return leftFirst;
        }

        public int getLeftLast()
        {
            return leftLast;
        }

        public int getMiddleFirst()
        {
            return middleFirst;
        }

        public int getMiddleLast()
        {
            return middleLast;
        }

        public int getRightFirst()
        {
            return rightFirst;
        }

        public int getRightLast()
        {
            return rightLast;
        }
    }

    /**
     * Fields in display order; the array is replaced, not resized, on each insert or remove, and
     * every entry owns at least one child because empty fields are never added.
     */
    protected Field[] fields = new Field[0];
    /**
     * When true, horizontalLayout may split a field over several rows if its three columns
     * together exceed the available width.
     */
    protected boolean wrapRows = true;

    public Form()
    {
        super();
    }

    public Form(Style style)
    {
        super(style);
    }

    public void setWrapRows(boolean wrapRows)
    {
        this.wrapRows = wrapRows;
    }

    public boolean getWrapRows()
    {
        return wrapRows;
    }

    /**
     * Direct child edits are refused because they would leave the Field ranges pointing at the
     * wrong children; doInsertChild and doRemoveChild reach the inherited versions instead.
     */
    @Override
    public void insertChild(int index, Gadget child)
    {
        throw new RuntimeException("use insertField");
    }

    @Override
    public void removeChild(int index)
    {
        throw new RuntimeException("use removeField");
    }

    @Override
    public void replaceChild(int index, Gadget newChild)
    {
        throw new RuntimeException("use removeField and insertField");
    }

    private void doInsertChild(int index, Gadget child)
    {
        super.insertChild(index, child);
    }

    private void doRemoveChild(int index)
    {
        super.removeChild(index);
    }

    /**
     * Appends after all existing fields; see doInsertField for where the children go.
     */
    public void addField(Object id, Gadget[] left, Gadget[] middle,
                         Gadget[] right)
    {
        doInsertField(fields.length, id, left, middle, right);
    }

    /**
     * index must lie between 0 and getFieldCount(); the new field takes that position and the
     * field already there moves after it.
     */
    public void insertField(int index, Object id, Gadget[] left,
                            Gadget[] middle, Gadget[] right)
    {
        doInsertField(index, id, left, middle, right);
    }

    /**
     * Arrays may be null or empty, and each element is cast to Gadget. Children go in before the
     * first child of the field now at index, or at the end, as the left run, then middle, then
     * right. Example: with fields A (children 0-1) and B (2-3), inserting at 1 with one left and
     * one right gadget gives cIndex 2, the new field gets left 2-2 and right 3-3, and B shifts to
     * 4-5.
     */
    protected void doInsertField(int index, Object id, Object[] left,
                                 Object[] middle, Object[] right)
    {
        int cIndex = children.length;

        // Recorded fields always own a child, so one of these branches finds where the next field
        // starts.
        if (index < fields.length) {
            Field next = fields[index];

            // Insert the new children before those of the next field.
            if (next.leftFirst >= 0) {
                cIndex = next.leftFirst;
            }
            else if (next.middleFirst >= 0) {
                cIndex = next.middleFirst;
            }
            else if (next.rightFirst >= 0) {
                cIndex = next.rightFirst;
            }
        }

        Field field = new Field(id);
        int cnt = cIndex;

        if ((left != null) && (left.length > 0)) {
            field.leftFirst = (short) cnt;

            for (int i = 0; i < left.length; ++i) {
                doInsertChild(cnt++, (Gadget) left[i]);
            }

            field.leftLast = (short) (cnt-1);
        }

        if ((middle != null) && (middle.length > 0)) {
            field.middleFirst = (short) cnt;

            for (int i = 0; i < middle.length; ++i) {
                doInsertChild(cnt++, (Gadget) middle[i]);
            }

            field.middleLast = (short) (cnt-1);
        }

        if ((right != null) && (right.length > 0)) {
            field.rightFirst = (short) cnt;

            for (int i = 0; i < right.length; ++i) {
                doInsertChild(cnt++, (Gadget) right[i]);
            }

            field.rightLast = (short) (cnt-1);
        }

        // cnt ends one past the last inserted child, so the difference is the number of children
        // added.
        int childrenAdded = cnt - cIndex;

        // A field with no gadgets leaves the form unchanged, so a later getField with its id
        // returns null.
        if (childrenAdded == 0) {
            // Empty fields are not recorded.
            return;
        }

        Field[] tmp = new Field[fields.length + 1];
        if (index > 0) {
            System.arraycopy(fields, 0, tmp, 0, index);
        }

        // n counts the fields that now follow the new one; each of their children moved up by
        // childrenAdded places.
        int n = fields.length - index;
        if (n > 0) {
            System.arraycopy(fields, index, tmp, index+1, n);

            // Adjust indexes of updated children.
            for (int i = index+1; i < tmp.length; ++i) {
                Field next = tmp[i];

                if (next.leftFirst >= 0) {
                    next.leftFirst += childrenAdded;
                    next.leftLast += childrenAdded;
                }

                if (next.middleFirst >= 0) {
                    next.middleFirst += childrenAdded;
                    next.middleLast += childrenAdded;
                }

                if (next.rightFirst >= 0) {
                    next.rightFirst += childrenAdded;
                    next.rightLast += childrenAdded;
                }
            }
        }

        tmp[index] = field;
        fields = tmp;
    }

    /**
     * Finds the id by identity, as indexOfField does; returns false and changes nothing when no
     * field has it.
     */
    public boolean removeField(Object id)
    {
        int index = indexOfField(id);
        if (index < 0) {
            return false;
        }

        removeField(index);
        return true;
    }

    /**
     * Children are removed from the highest index down, right cell first, so indices still to be
     * removed are not shifted by earlier removals; cIndex ends as the field's last child and cnt
     * as its first. Example: with fields A (0-1), B (2-4) and C (5), removing B removes 4, 3 and
     * 2, childrenRemoved is 3, and C becomes 2-2.
     */
    public void removeField(int index)
    {
        Field field = fields[index];
        int cIndex = -1;
        int cnt = -1;

        if (field.rightLast >= 0) {
            cIndex = field.rightLast;
            cnt = field.rightFirst;

            for (int i = field.rightLast; i >= field.rightFirst; --i) {
                doRemoveChild(i);
            }
        }

        if (field.middleLast >= 0) {
            if (cIndex < 0) {
                cIndex = field.middleLast;
            }
            cnt = field.middleFirst;

            for (int i = field.middleLast; i >= field.middleFirst; --i) {
                doRemoveChild(i);
            }
        }

        if (field.leftLast >= 0) {
            if (cIndex < 0) {
                cIndex = field.leftLast;
            }
            cnt = field.leftFirst;

            for (int i = field.leftLast; i >= field.leftFirst; --i) {
                doRemoveChild(i);
            }
        }

        int childrenRemoved = cIndex - cnt + 1;

        if (childrenRemoved == 0) {
            return;
        }

        Field[] tmp = new Field[fields.length - 1];
        if (index > 0) {
            System.arraycopy(fields, 0, tmp, 0, index);
        }

        // k is the first field after the removed one; those fields drop to position k-1 onwards
        // and their ranges move down.
        int k = index+1;
        int n = fields.length - k;
        if (n > 0) {
            System.arraycopy(fields, k, tmp, k-1, n);

            // Adjust indexes of updated children.
            for (int i = index; i < tmp.length; ++i) {
                Field next = tmp[i];

                if (next.leftFirst >= 0) {
                    next.leftFirst -= childrenRemoved;
                    next.leftLast -= childrenRemoved;
                }

                if (next.middleFirst >= 0) {
                    next.middleFirst -= childrenRemoved;
                    next.middleLast -= childrenRemoved;
                }

                if (next.rightFirst >= 0) {
                    next.rightFirst -= childrenRemoved;
                    next.rightLast -= childrenRemoved;
                }
            }
        }

        fields = tmp;
    }

    /**
     * Returns the live array, not a copy; an insert or remove replaces it, but the Field objects
     * it holds are shifted in place.
     */
    public Field[] getFields()
    {
        return fields;
    }

    public int getFieldCount()
    {
        return fields.length;
    }

    public Field getField(Object id)
    {
        int index = indexOfField(id);
        return index < 0 ? null : fields[index];
    }

    /**
     * Compares ids with ==, not equals, so an equal but distinct id is not found; if two fields
     * share an id, the earlier one wins.
     */
    public int indexOfField(Object id)
    {
        int n = fields.length;
        for (int i = 0; i < n; ++i) {
            if (fields[i].id == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0 to getFieldCount()-1.
     */
    public Field getField(int index)
    {
        return fields[index];
    }

    // Other public methods ----------------------------------------------------

    public boolean hasField(Object id)
    {
        int pos = indexOfField(id);
        return pos >= 0 ? true : false;
    }

    // Geometry management -----------------------------------------------------

    @Override
    protected void layoutContent(int availableWidth, int availableHeight,
                                 boolean layoutChildren)
    {
        // Children are laid out first, when asked, because horizontalLayout reads their widths and
        // verticalLayout their heights.
        if (layoutChildren) {
            layoutChildren(availableWidth);
        }

        FontMetrics m = getFontMetrics(style.font);

        // The width of a space separates adjacent non-empty columns.
        int colXGap = m.charWidth(' ');

        // rowYGap is the line pitch, font height times lineHeight rounded; rowYGap2 is what
        // remains after ascent and descent and is added between rows. Example: height 15,
        // lineHeight 1.2, ascent 12 and descent 3 give rowYGap 18 and rowYGap2 3.
        int rowYGap = (int) (0.5 + m.getHeight() * style.lineHeight);
        int ascent =  m.getAscent();
        int descent = m.getDescent();
        int rowYGap2 = rowYGap - (ascent + descent);

        // A fresh list for each layout; horizontalLayout fills it and verticalLayout reads its
        // first size entries.
        RowList rows = new RowList();

        horizontalLayout(availableWidth, colXGap, rows);
        verticalLayout(rows.list, rows.size, rowYGap2, ascent, descent);
    }

    /**
     * Every child must implement Styled, and a width of 0 or less is passed on unchanged. Example:
     * cBoxW 300 gives 100 per child, and with margins 10 and 5 the child is laid out at 85.
     */
    private void layoutChildren(int cBoxW)
    {
        if (cBoxW > 0) {
            // Each child gets a third of the available width.
            cBoxW /= 3;
            if (cBoxW <= 0)
                cBoxW = 1;
        }

        for (Gadget next : children) {
            int width = cBoxW;
            if (width > 0) {
                Style s = ((Styled) next).getStyle();

                // Left and right margins.
                if (s.marginLeft > 0) {
                    width -= s.marginLeft;
                }
                if (s.marginRight > 0) {
                    width -= s.marginRight;
                }

                if (width <= 0) {
                    width = 1;
                }
            }

            next.layout(width, -1, true);
        }
    }

    /**
     * Inclusive range of child indices drawn on one row; a row can span several cells because a
     * field's cells hold consecutive children.
     */
    private static final class Row
    {
        public int first;
        public int last;

        public Row()
        {
            first = -1;
            last = -1;
        }
    }

    /**
     * Growable list that reuses its Row objects; capacity starts at 5 and doubles (5, 10, 20,
     * ...), and each new slot is filled with a Row at once, so appendRow only overwrites.
     */
    private static final class RowList
    {
        public int size;
        public Row[] list;

        public RowList()
        {
            size = 0;
            list = new Row[0];
        }

        public void appendRow(int first, int last)
        {
            if (size + 1 > list.length) {
                int cap = Math.max(5, 2 * list.length);

                Row[] tmp = new Row[cap];
                if (size > 0) {
                    System.arraycopy(list, 0, tmp, 0, size);
                }
                for (int i = size; i < cap; ++i) {
                    tmp[i] = new Row();
                }
                list = tmp;
            }

            Row row = list[size++];
            row.first = first;
            row.last = last;
        }

        private static final int CAPACITY_LIMIT = 20;

        /**
         * Clears the list; when more than CAPACITY_LIMIT rows were used, only the first
         * CAPACITY_LIMIT Row objects are kept for reuse.
         */
        public void removeAll()
        {
            if (size > CAPACITY_LIMIT) {
                // Reduce capacity.
                Row[] tmp = new Row[CAPACITY_LIMIT];
                System.arraycopy(list, 0, tmp, 0, CAPACITY_LIMIT);
                list = tmp;
            }

            size = 0;
        }
    }

    /**
     * Sets each child's x within the form and the form's width, and appends rows in field order.
     * Column widths are the widest left, middle and right cells over all fields, and colXGap goes
     * only between two non-empty columns. Example: gap 5 and columns 80, 120 and 40 give width
     * 250. With cBoxW 200 and wrapping on, middle plus right is 165, so each field takes two rows
     * and width is 165. With cBoxW 150, each cell gets its own row and width is 120.
     */
    private void horizontalLayout(int cBoxW, int colXGap, RowList rows)
    {
        int leftCellW = 0, middleCellW = 0, rightCellW = 0;

        // First, lay out each row horizontally; determine maximum width for
        // each of its left, middle and right cells.

        for (int i = 0; i < fields.length; ++i) {
            Field field = fields[i];

            if (field.leftFirst >= 0) {
                int fieldW = horizontalCellLayout(field.leftFirst,
                                                  field.leftLast);

                if (fieldW > leftCellW) {
                    leftCellW = fieldW;
                }
            }

            if (field.middleFirst >= 0) {
                int fieldW = horizontalCellLayout(field.middleFirst,
                                                  field.middleLast);

                if (fieldW > middleCellW) {
                    middleCellW = fieldW;
                }
            }

            if (field.rightFirst >= 0) {
                int fieldW = horizontalCellLayout(field.rightFirst,
                                                  field.rightLast);

                if (fieldW > rightCellW) {
                    rightCellW = fieldW;
                }
            }
        }

        if (cBoxW <= 0) {
            // No width constraint.
            cBoxW = Integer.MAX_VALUE;
        }

        int leftPadW = (leftCellW > 0) && (middleCellW > 0) ? colXGap : 0;
        int rightPadW = (middleCellW > 0) && (rightCellW > 0) ? colXGap : 0;
        width = leftCellW + leftPadW + middleCellW + rightPadW + rightCellW;

        if (wrapRows && (width > cBoxW)) {
            if (middleCellW + rightPadW + rightCellW <= cBoxW) {
                // Middle cells and right cells fit together on a row placed
                // below the left cell.

                width = middleCellW + rightPadW + rightCellW;
                if (leftCellW > width) {
                    width = leftCellW;
                }

                // Each field gives one row for its left cell and one covering middle and right;
                // right cells move by middleCellW plus the gap even when the field has no middle
                // cell, which keeps the right column aligned.
                for (Field field : fields) {
                    // Leftmost line.
                    if (field.leftFirst >= 0) {
                        rows.appendRow(field.leftFirst, field.leftLast);
                    }

                    // Rightmost line(s).
                    int first = -1;
                    int last = -1;

                    if (field.middleFirst >= 0) {
                        first = field.middleFirst;
                        last = field.middleLast;
                    }

                    if (field.rightFirst >= 0) {
                        if (first < 0) {
                            first = field.rightFirst;
                        }
                        last = field.rightLast;
                    }

                    if (first >= 0) {
                        rows.appendRow(first, last);
                    }

                    if (field.rightFirst >= 0) {
                        // Adjust position of right cells.
                        int dx = middleCellW + rightPadW;
                        for (int i = field.rightFirst; i <= field.rightLast; ++i) {
                            Gadget next = children[i];
                            next.x += dx;
                        }
                    }
                }
            }
            else {
                // Middle cells and right cells do not fit: one row per cell.

                width = leftCellW;
                if (middleCellW > width) {
                    width = middleCellW;
                }
                if (rightCellW > width) {
                    width = rightCellW;
                }

                // No x shifts here: every cell starts at the left edge of the form.
                for (Field field : fields) {
                    if (field.leftFirst >= 0) {
                        rows.appendRow(field.leftFirst, field.leftLast);
                    }

                    if (field.middleFirst >= 0) {
                        rows.appendRow(field.middleFirst, field.middleLast);
                    }

                    if (field.rightFirst >= 0) {
                        rows.appendRow(field.rightFirst, field.rightLast);
                    }
                }
            }
        }
        else {
            for (Field field : fields) {
                // All three cells on a single row. Adjust position of each
                // cell separately.

                int first = -1;
                int last = -1;

                // first and last run from the first non-empty cell to the last, which covers the
                // field's children as one contiguous range.
                if (field.leftFirst >= 0) {
                    first = field.leftFirst;
                    last = field.leftLast;
                }

                if (field.middleFirst >= 0) {
                    if (first < 0) {
                        first = field.middleFirst;
                    }
                    last = field.middleLast;
                }

                if (field.rightFirst >= 0) {
                    if (first < 0) {
                        first = field.rightFirst;
                    }
                    last = field.rightLast;
                }

                if (first >= 0) {
                    rows.appendRow(first, last);
                }

                if (field.middleFirst >= 0) {
                    // Adjust position of middle cells.
                    int dx = leftCellW + leftPadW;
                    for (int i = field.middleFirst; i <= field.middleLast; ++i) {
                        Gadget next = children[i];
                        next.x += dx;
                    }
                }

                if (field.rightFirst >= 0) {
                    // Adjust position of right cells.
                    int dx = leftCellW + leftPadW + middleCellW + rightPadW;
                    for (int i = field.rightFirst; i <= field.rightLast; ++i) {
                        Gadget next = children[i];
                        next.x += dx;
                    }
                }
            }
        }

        // A form whose cells all have zero width still gets width 1.
        if (width == 0) {
            width = 1;
        }
    }

    /**
     * Places a cell's children left to right from x 0 and returns the cell's width. Between
     * neighbours it uses the larger of the previous right margin and the next left margin, with
     * negatives counting as 0; the outer margins of the first and last child are not added.
     * Example: widths 30 and 20, with right margin 4 then left margin 6, give x 0 and 36 and width
     * 56.
     */
    private int horizontalCellLayout(int first, int last)
    {
        int fieldW = 0;
        int savedMR = 0;

        for (int i = first; i <= last; ++i) {
            Gadget child = children[i];
            Style s = ((Styled) child).getStyle();

            // Left and right margins.
            int margin = s.marginLeft;
            if (margin < 0) {
                margin = 0;
            }
            int mline = margin;

            margin = s.marginRight;
            if (margin < 0) {
                margin = 0;
            }

            if (i > first) {
                fieldW += (mline > savedMR ? mline : savedMR);
            }

            child.x = fieldW;
            fieldW += child.width;

            savedMR = margin;
        }

        return fieldW;
    }

    /**
     * Stacks rows from y 0, separated by rowYGap2, and sets each child's y, the form's height and
     * the inherited firstBaseLine and lastBaseLine. For each row, a first pass puts aligned
     * children relative to a baseline at 0 (negative is above it) and finds the highest top and
     * lowest bottom among them; children with any other verticalAlign only count towards
     * maxHeight. A second pass converts positions to form coordinates.
     */
    private void verticalLayout(Row[] rows, int nrow, int rowYGap2,
                                int ascent, int descent)
    {
        height = 0;

        // With no rows this loop is skipped, leaving firstBaseLine and lastBaseLine as they were.
        for (int r = 0; r < nrow; ++r) {
            int first = rows[r].first;
            int last = rows[r].last;

            // On first pass compute maxAscend and maxDescend.
            int maxAscend = Integer.MAX_VALUE;
            int maxDescend = Integer.MIN_VALUE;

            // Height of the tallest unaligned gadget.
            int maxHeight = 0;

            int i;
            for (i = first; i <= last; ++i) {
                Gadget child = children[i];
                Style s = ((Styled) child).getStyle();

                boolean unaligned;
                switch (s.verticalAlign) {
                  // A TextLines child with a first baseline puts it on the row baseline; any other
                  // child sits with its bottom on the baseline.
                  case BASELINE:
                    int baseLine = 0;
                    if ((child instanceof TextLines)
                        && ((baseLine = ((TextLines) child).getFirstBaseLine())
                             >= 0))
                    {
                         child.y = -baseLine;
                    }
                    else {
                        child.y = -child.height;
                    }

                    unaligned = false;
                    break;

                  case MIDDLE:
                    // Centres the child on the point (ascent - descent)/2 above the baseline.
                    child.y = -(ascent - descent)/2 - child.height/2;
                    unaligned = false;
                    break;

                  case TOP:
                    child.y = -ascent;
                    unaligned = false;
                    break;

                  case BOTTOM:
                    child.y = descent - child.height;
                    unaligned = false;
                    break;

                  case SUPER:
                  case SUB:
                    // SUPER raises the child's baseline by the descent and SUB lowers it by the
                    // same amount.
                    int offset = s.verticalAlign == Style.VerticalAlign.SUPER ?
                                 -descent : descent;

                    int firstBaseLine;
                    if ((child instanceof TextLines)
                        && ((firstBaseLine =
                             ((TextLines) child).getFirstBaseLine()) >= 0))
                    {
                        child.y = offset - firstBaseLine;
                    }
                    else {
                        child.y = offset - child.height;
                    }

                    unaligned = false;
                    break;

                  default:
                    unaligned = true;
                    break;
                }

                if (unaligned) {
                    if (child.height > maxHeight) {
                        maxHeight = child.height;
                    }
                }
                else {
                    if (child.y < maxAscend) {
                        maxAscend = child.y;
                    }

                    if (child.y + child.height > maxDescend) {
                        maxDescend = child.y + child.height;
                    }
                }
            }

            if (maxAscend == Integer.MAX_VALUE) {
                // There are only unaligned gadgets in this line. Make this
                // line only as high as the highest gadget.
                maxAscend = -maxHeight;
                maxDescend = 0;
            }

            // Example: a BASELINE text child with first baseline 12 and height 15 spans -12 to 3,
            // and an unaligned child is 25 high; maxAscend becomes -12 - 5 = -17, the row is 25
            // high, and the text child lands 5 below the row top.
            if (maxHeight > (maxDescend - maxAscend)) {
                // Center the aligned gadgets within the height of the
                // tallest unaligned gadget.

                maxAscend -= (maxHeight - (maxDescend - maxAscend))/2;
            }
            else {
                maxHeight = maxDescend - maxAscend;
            }

            if (r > 0) {
                height += rowYGap2;
            }

            // Second pass: adjust the y position of all gadgets, including
            // unaligned ones.

            for (i = first; i <= last; ++i) {
                Gadget child = children[i];
                Style s = ((Styled) child).getStyle();

                switch (s.verticalAlign) {
                  case TOP:
                    // TOP and BOTTOM children are pinned to the row's top and bottom edges here,
                    // not to their first-pass baseline positions.
                    child.y = height;
                    break;

                  case BOTTOM:
                    child.y = height + maxHeight - child.height;
                    break;

                  default:
                    // Converts a baseline-relative y into form coordinates, taking maxAscend as
                    // the row's top.
                    child.y = height + (child.y - maxAscend);
                    break;
                }
            }

            if (r == 0) {
               // firstBaseLine is the height (excluding rowYGap2) from the
               // top of the first line to the baseline of the first line.

               firstBaseLine = -maxAscend;
            }
            if (r == nrow - 1) {
               // Similarly for lastBaseLine wrt the last line.

               lastBaseLine = height - maxAscend;
            }

            height += maxHeight;
        }

        // Never report a zero height.
        if (height == 0) {
            height = 1;
        }
    }

    /**
     * Mirrors the width rule in layoutChildren: a third of the content width, less positive
     * margins, at least 1. Height is set to -1, and a width of 0 or less is left as it is.
     */
    @Override
    public void getSizeConstraints(Gadget child, Dimension prefW)
    {
        getContentSizeConstraints(this, style, prefW);

        prefW.height = -1;
        int width = prefW.width;

        if (width > 0) {
            // Width available to each child: a third of the content width.

            width /= 3;

            Style s = ((Styled) child).getStyle();

            // Left and right margins.
            if (s.marginLeft > 0) {
                width -= s.marginLeft;
            }
            if (s.marginRight > 0) {
                width -= s.marginRight;
            }

            if (width <= 0) {
                width = 1;
            }
            prefW.width = width;
        }
    }

    /**
     * With no children the form is 1 high and as wide as the available width, or 1 wide when no
     * width is given.
     */
    @Override
    protected void layoutEmptyContent(int cBoxW, int contentH)
    {
        // An empty Form still gets a non-zero size.
        this.width = 1;
        this.height = 1;

        if ((cBoxW > 0) && (this.width < cBoxW)) {
            this.width = cBoxW;
        }
    }

    /**
     * Overrides Gadget.paintEmptyContent to paint nothing.
     */
    @Override
    protected void paintEmptyContent(Graphics g)
    {}
}
