/*
 * Keeps a list of fields, each owning up to three contiguous runs of children (left, middle and
 * right), stored back to back in the inherited children array, and lays them out as aligned
 * columns. Children enter and leave only through the field methods. These keep each Field's first
 * and last indices in step with the children array by shifting the ranges of all later fields by
 * the number of children added or removed. Layout runs in three steps: every child is sized to a
 * third of the width, horizontalLayout measures each run and groups children into rows, and
 * verticalLayout stacks those rows, aligning children around a shared baseline.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A vertical arrangement of fields where each field consists of an
 * optional left part, an optional middle part and an optional right part.
 */
public class Form extends TextLineContainerBox
{
    /**
     * Records where one field's parts sit in the Form's children array; each part is an inclusive
     * first..last range, and -1 at both ends marks an absent part.
     */
    public final static class Field
    {
        /**
         * Matched with == by indexOfField, so lookups need the very same object, not an equal one.
         */
        private Object id;
        /**
         * Indices are narrowed to short when stored, so they can only track children up to index
         * 32767.
         */
        private short leftFirst;
        private short leftLast;
        private short middleFirst;
        private short middleLast;
        private short rightFirst;
        private short rightLast;

        public Field(Object id)
        {
            // Starts with every part absent; doInsertField fills in the range of each part it
            // actually inserts.
            leftLast = leftFirst = middleLast = middleFirst = 
                rightLast = rightFirst = -1;
            this.id = id;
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
     * Fields in display order; the children of each field come after those of every earlier field,
     * which lets insertion and removal shift later ranges by a single count.
     */
    protected Field[] fields = new Field[0];
    protected boolean wrapRows = true;

    public Form()
    {}

    public Form(Style style)
    {
        super(style);
    }

    /**
     * Controls the horizontal arrangement of the left, middle and right
     * part of each field when these parts would be wider than the width
     * allocated to this Form.
     *
     * When wrapRows is true and the parts do not fit in the allocated
     * width, the parts of each field are spread over several rows.
     * When wrapRows is false, the parts of each field always stay on
     * a single row.
     */
    public void setWrapRows(boolean wrapRows)
    {
        this.wrapRows = wrapRows;
    }

    public boolean getWrapRows()
    {
        return wrapRows;
    }

    /**
     * Throws a RuntimeException.
     */
    public void insertChild(int position, Gadget child)
    {
        // Blocked so that no child can enter or leave the children array without the Field ranges
        // being updated to match.
        throw new RuntimeException("use insertField");
    }

    /**
     * Throws a RuntimeException.
     */
    public void removeChild(int position)
    {
        throw new RuntimeException("use removeField");
    }

    /**
     * Throws a RuntimeException.
     */
    public void replaceChild(int position, Gadget child)
    {
        throw new RuntimeException("use removeField and insertField");
    }

    /**
     * These two helpers reach the inherited behaviour that the public overrides block; only the
     * field methods call them.
     */
    private void doInsertChild(int position, Gadget child)
    {
        super.insertChild(position, child);
    }

    private void doRemoveChild(int position)
    {
        super.removeChild(position);
    }

    /**
     * Appends after the last field; addField and insertField both hand their arrays unchanged to
     * doInsertField.
     */
    public void addField(Object id, 
        Gadget[] leftChild, Gadget[] middleChild, Gadget[] rightChild)
    {
        doInsertField(fields.length, id, leftChild, middleChild, rightChild);
    }

    public void insertField(int position, Object id, 
        Gadget[] leftChild, Gadget[] middleChild, Gadget[] rightChild)
    {
        doInsertField(position, id, leftChild, middleChild, rightChild);
    }

    /**
     * Takes Object arrays and casts each element to Gadget; a null or empty array leaves that part
     * absent.
     */
    protected void doInsertField(int position, Object id, 
        Object[] leftChild, Object[] middleChild, Object[] rightChild)
    {
        // The new children go just before the first child of the field now at position, or at the
        // end when appending; e.g. if fields[position] starts at child 6, the new children take
        // indices 6 onward.
        int where = children.length;

        if(position < fields.length) {
            Field f = fields[position];

            if(f.leftFirst >= 0)
                where = f.leftFirst;
            else if(f.middleFirst >= 0)
                where = f.middleFirst;
            else if(f.rightFirst >= 0)
                where = f.rightFirst;
        }

        Field f = new Field(id);
        int inserted = 0;

        int k = 0;
        int i = where;

        // Parts are inserted left, then middle, then right, with i advancing after each child, so
        // the three runs end up contiguous and in that order.
        if(leftChild != null && leftChild.length > 0) {
            f.leftFirst = (short) i;

            for(k = 0; k < leftChild.length; ++k) {
                doInsertChild(i, (Gadget) leftChild[k]);
                ++i;
            }

            f.leftLast = (short) (i - 1);
        }

        if(middleChild != null && middleChild.length > 0) {
            f.middleFirst = (short) i;

            for(k = 0; k < middleChild.length; ++k) {
                doInsertChild(i, (Gadget) middleChild[k]);
                ++i;
            }

            f.middleLast = (short) (i - 1);
        }

        if(rightChild != null && rightChild.length > 0) {
            f.rightFirst = (short) i;

            for(k = 0; k < rightChild.length; ++k) {
                doInsertChild(i, (Gadget) rightChild[k]);
                ++i;
            }

            f.rightLast = (short) (i - 1);
        }

        // inserted counts every new child; a field with no children at all is not added.
        inserted = i - where; 
        if(inserted == 0)
            return;

        // Copies into a one-larger array: fields before position keep their slot, and those at or
        // after position move up by one.
        Field[] array = new Field[fields.length + 1];

        if(position > 0)
            System.arraycopy(fields, 0, array, 0, position);

        int n = (fields.length - position);
        if(n > 0) {
            System.arraycopy(fields, position, array, position + 1, n);

            // Every later field's children have moved up by inserted places; e.g. inserting 3
            // children before a field whose left range was 6..7 makes it 9..10.
            for(k = position + 1; k < array.length; ++k) {
                Field next = array[k];

                if(next.leftFirst >= 0) {
                    next.leftFirst += inserted;
                    next.leftLast += inserted;
                }

                if(next.middleFirst >= 0) {
                    next.middleFirst += inserted;
                    next.middleLast += inserted;
                }

                if(next.rightFirst >= 0) {
                    next.rightFirst += inserted;
                    next.rightLast += inserted;
                }
            }
        }

        array[position] = f;

        fields = array;
    }

    /**
     * Returns false when no field has this id; otherwise removes the first field holding it.
     */
    public boolean removeField(Object id)
    {
        int position = indexOfField(id);
        if(position < 0)
            return false;

        removeField(position);
        return true;
    }

    /**
     * Removes the field's children and then the field itself, shifting the ranges of later fields
     * down; position must be a valid index or the array access throws.
     */
    public void removeField(int position)
    {
        Field f = fields[position];

        // where ends as the field's last child index and count as its first, so removed below is
        // the number of children the field owned.
        short where = -1;
        short count = -1;

        // Parts are removed right to left, each from its last child backwards, so the indices of
        // children not yet removed stay valid.
        if(f.rightLast >= 0) {
            where = f.rightLast;
            count = f.rightFirst;

            for(int i = f.rightLast; i >= f.rightFirst; --i)
                doRemoveChild(i);
        }

        if(f.middleLast >= 0) {
            if(where < 0)
                where = f.middleLast;

            count = f.middleFirst;

            for(int i = f.middleLast; i >= f.middleFirst; --i)
                doRemoveChild(i);
        }

        if(f.leftLast >= 0) {
            if(where < 0)
                where = f.leftLast;

            count = f.leftFirst;

            for(int i = f.leftLast; i >= f.leftFirst; --i)
                doRemoveChild(i);
        }

        // E.g. left 4..5 and right 6..8 give where 8 and count 4, so removed is 5.
        int removed = where - count + 1;
        if(removed == 0)
            return;

        Field[] array = new Field[fields.length - 1];

        if(position > 0)
            System.arraycopy(fields, 0, array, 0, position);

        int n = (fields.length - (position + 1));
        if(n > 0) {
            System.arraycopy(fields, position + 1, array, position, n);

            // Fields that followed the removed one now sit removed places lower in the children
            // array.
            for(int i = position; i < array.length; ++i) {
                f = array[i];

                if(f.leftFirst >= 0) {
                    f.leftFirst -= removed;
                    f.leftLast -= removed;
                }

                if(f.middleFirst >= 0) {
                    f.middleFirst -= removed;
                    f.middleLast -= removed;
                }

                if(f.rightFirst >= 0) {
                    f.rightFirst -= removed;
                    f.rightLast -= removed;
                }
            }
        }

        fields = array;
    }

    /**
     * Returns the internal array itself; later inserts and removes replace it with a new array
     * rather than changing it.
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
        int position = indexOfField(id);
        return (position < 0)? null : fields[position];
    }

    public int indexOfField(Object id)
    {
        for(int i = 0, count = fields.length; i < count; ++i) {
            // Ids are compared with ==, not equals, and the first match wins if an id repeats.
            if(fields[i].id == id)
                return i;
        }

        return -1;
    }

    public Field getField(int position)
    {
        return fields[position];
    }

    public boolean hasField(Object id)
    {
        return (indexOfField(id) >= 0);
    }

    /**
     * Positions this Form's children.
     */
    protected void layoutContent(int availableWidth, int availableHeight,
        boolean fromScratch)
    {
        // Children are laid out again only when fromScratch; otherwise their current sizes are
        // reused and only their positions are recomputed.
        if(fromScratch)
            layoutChildren(availableWidth);

        FontMetrics fm = getFontMetrics(style.fontSpec.font);

        int space = fm.charWidth(' ');
        // Rounded to nearest: a font height of 15 with style.lineHeight 1.2 gives 18, and with
        // ascent 12 and descent 3 the leading of 3 becomes the gap between rows.
        int lineHeight = (int) (0.5 + fm.getHeight() * style.lineHeight);
        int ascent = fm.getAscent();
        int descent = fm.getDescent();
        int leading = lineHeight - (ascent + descent);

        // A fresh row list for each layout; horizontalLayout fills it and verticalLayout reads
        // only its first size entries.
        RowList rows = new RowList();

        horizontalLayout(availableWidth, space, rows);
        // Rows must be built by horizontalLayout before verticalLayout can position them.
        verticalLayout(rows.list, rows.size, leading, ascent, descent);
    }

    private void layoutChildren(int availableWidth)
    {
        //There are at most three columns. Use one third of availableWidth
        //as max width for each child.
        if(availableWidth > 0) {
            // E.g. 300 gives each child 100, and a width of 1 or 2 still yields 1; a non-positive
            // width means unconstrained and is passed on unchanged.
            availableWidth /= 3;
            if(availableWidth <= 0)
                availableWidth = 1;
        }

        // Each child's share is then reduced by its positive margins, e.g. 100 with margins 5 and
        // 10 gives 85, never below 1; height -1 leaves it unconstrained. This matches the rule in
        // getSizeConstraints.
        for(Gadget child : children) {
            int availW = availableWidth;

            if(availW > 0) {
                Style st = ((Styled) child).getStyle();

                if(st.marginLeft > 0)
                    availW -= st.marginLeft;

                if(st.marginRight > 0)
                    availW -= st.marginRight;

                if(availW <= 0)
                    availW = 1;
            }

            child.layout(availW, -1, true);
        }
    }

    /**
     * One row of the vertical layout: an inclusive range of child indices placed side by side.
     */
    private static final class Row // static!
    {
        public int first = -1;
        public int last = -1;

        public Row()
        {}
    }

    /**
     * Growable array of reusable Row objects; size counts the rows in use, while list may hold
     * spare preallocated rows.
     */
    private static final class RowList // static!
    {
        public int size = 0;
        public Row[] list = new Row[0];

        private static final int CAPACITY_LIMIT = 20;

        public RowList()
        {}

        public void appendRow(int first, int last)
        {
            if(size + 1 > list.length) {
                //Always grow by 100%.
                int len = Math.max(5, 2 * list.length);
                // Starting from empty this gives 5 slots, then 10, then 20; new slots are filled
                // with Row objects so appendRow overwrites them instead of allocating.
                Row[] a = new Row[len];

                if(size > 0)
                    System.arraycopy(list, 0, a, 0, size);
                
                for(int i = size; i < len; ++i)
                    a[i] = new Row();

                list = a;
            }

            Row row = list[size++];
            row.first = first;
            row.last = last;
        }

        /**
         * Empties the list and, when more than CAPACITY_LIMIT rows were in use, keeps only the
         * first CAPACITY_LIMIT slots.
         */
        public void removeAll()
        {
            if(size > CAPACITY_LIMIT) {
                Row[] a = new Row[CAPACITY_LIMIT];
                System.arraycopy(list, 0, a, 0, CAPACITY_LIMIT);
                list = a;
            }

            size = 0;
        }
    }

    /**
     * Sets width, each child's x and the rows. Each column width is the widest left, middle or
     * right run over all fields, so runs line up as columns.
     */
    private void horizontalLayout(int availableWidth, int space, RowList rows)
    {
        int leftWidth = 0;
        int middleWidth = 0;
        int rightWidth = 0;

        // horizontalCellLayout rewrites every child's x starting from 0, so the offsets added
        // further down never accumulate across layouts.
        for(int i = 0; i < fields.length; ++i) {
            Field field = fields[i];

            if(field.leftFirst >= 0) {
                int w = horizontalCellLayout(field.leftFirst, field.leftLast);
                if(w > leftWidth)
                    leftWidth = w;
            }

            if(field.middleFirst >= 0) {
                int w = horizontalCellLayout(field.middleFirst, field.middleLast);
                if(w > middleWidth)
                    middleWidth = w;
            }

            if(field.rightFirst >= 0) {
                int w = horizontalCellLayout(field.rightFirst, field.rightLast);
                if(w > rightWidth)
                    rightWidth = w;
            }
        }

        // A non-positive width means no limit, so no wrapping can happen.
        if(availableWidth <= 0)
            availableWidth = Integer.MAX_VALUE;

        // A one-space gap separates two columns only when both hold content in some field.
        int sep1 = ((leftWidth > 0 && middleWidth > 0)? space : 0);
        int sep2 = ((middleWidth > 0 && rightWidth > 0)? space : 0);

        // E.g. space 4 and columns 50, 100 and 30 with 150 available: 50+4+100+4+30 = 188 does not
        // fit, but 100+4+30 = 134 does, so the next branch is taken and width becomes 134.
        if(wrapRows && ((leftWidth + sep1) + (middleWidth + sep2) + rightWidth > availableWidth)) {
            if((middleWidth + sep2) + rightWidth <= availableWidth) {
                //left part on its own row, middle and right parts on the
                //next row
                width = (middleWidth + sep2) + rightWidth;

                if(leftWidth > width)
                    width = leftWidth;

                for(int i = 0; i < fields.length; ++i) {
                    Field field = fields[i];

                    if(field.leftFirst >= 0)
                        rows.appendRow(field.leftFirst, field.leftLast);

                    // Middle and right are adjacent in children, so one range from the first
                    // present part to the last covers both.
                    short first = -1;
                    short last = -1;

                    if(field.middleFirst >= 0) {
                        first = field.middleFirst;
                        last = field.middleLast;
                    }

                    if(field.rightFirst >= 0) {
                        if(first < 0)
                            first = field.rightFirst;

                        last = field.rightLast;
                    }

                    if(first >= 0)
                        rows.appendRow(first, last);

                    //move right after middle
                    if(field.rightFirst >= 0) {
                        Gadget[] array = children;
                        // Right runs start after the middle column plus its gap, e.g. x += 104 in
                        // the example above, even in fields with no middle part.
                        int dx = middleWidth + sep2;
                        for(int j = field.rightFirst; j <= field.rightLast; ++j)
                            array[j].x += dx;
                    }
                }
            } else {
                //each list of cells is on its own row(s)
                width = leftWidth;
                if(middleWidth > width)
                    width = middleWidth;
                if(rightWidth > width)
                    width = rightWidth;

                // Width is the widest single column, and each present part of each field gets a
                // row of its own.
                for(int i = 0; i < fields.length; ++i) {
                    Field field = fields[i];

                    if(field.leftFirst >= 0)
                        rows.appendRow(field.leftFirst, field.leftLast);
                    if(field.middleFirst >= 0)
                        rows.appendRow(field.middleFirst, field.middleLast);
                    if(field.rightFirst >= 0)
                        rows.appendRow(field.rightFirst, field.rightLast);
                }
            }
        } else {
            //each field is on a single row
            width = leftWidth + sep1 + middleWidth + sep2 + rightWidth;

            // Width is the sum of all columns and gaps, 188 in the example; middle children then
            // shift by 54 and right children by 158.
            for(int i = 0; i < fields.length; ++i) {
                Field field = fields[i];

                // first..last spans every present part of the field, since the parts are
                // contiguous in children.
                short first = -1;
                short last = -1;

                if(field.leftFirst >= 0) {
                    first = field.leftFirst;
                    last = field.leftLast;
                }

                if(field.middleFirst >= 0) {
                    if(first < 0)
                        first = field.middleFirst;

                    last = field.middleLast;
                }

                if(field.rightFirst >= 0) {
                    if(first < 0)
                        first = field.rightFirst;

                    last = field.rightLast;
                }

                if(first >= 0)
                    rows.appendRow(first, last);

                //move middle and right to the right
                Gadget[] array = children;
                int dx;
                int j;

                if(field.middleFirst >= 0) {
                    dx = (leftWidth + sep1);
                    for(j = field.middleFirst; j <= field.middleLast; ++j)
                        array[j].x += dx;
                }

                if(field.rightFirst >= 0) {
                    dx = (leftWidth + sep1) + (middleWidth + sep2);
                    for(j = field.rightFirst; j <= field.rightLast; ++j)
                        array[j].x += dx;
                }
            }
        }

        //When there is no field...
        if(width == 0)
            width = 1;
    }

    /**
     * Return the required width of all cells in the range
     * children[first..last].
     *
     * Side effects: cells x positions.
     * Note: Always respect the left and right margins of cells.
     */
    private int horizontalCellLayout(int first, int last)
    {
        // The first child sits at x 0, and neither its left margin nor the last child's right
        // margin adds to the returned width.
        int width = 0;
        int sep = 0;

        int marginRight = 0; //dummy value for first's marginLeft

        for(int i = first; i <= last; ++i) {
            Gadget child = children[i];
            Style st = ((Styled) child).getStyle();

            int marginLeft = st.marginLeft;
            if(marginLeft < 0)
                marginLeft = 0; //ignore margin when < 0

            int currMarginRight = st.marginRight;
            if(currMarginRight < 0)
                currMarginRight = 0; //ignore margin when < 0

            // Adjacent margins collapse: a 40-wide child with marginRight 6 followed by a 20-wide
            // one with marginLeft 10 puts the second at x 50 and makes the run 70 wide.
            if(i > first) {
                //The x movement to apply to child must be the max
                //of its marginLeft and marginRight.
                sep = (marginLeft > marginRight)? marginLeft : marginRight;
                width += sep;
            }
            child.x = width;
            width += child.width;

            marginRight = currMarginRight;
        }

        return width;
    }

    /**
     * Sets each child's y plus height, firstBaseLine and lastBaseLine; sep is the leading placed
     * between consecutive rows.
     */
    private void verticalLayout(Row[] rows, int rowCount, int sep,
        int ascent, int descent)
    {
        height = 0;

        for(int r = 0; r < rowCount; ++r) {
            int lineFirst = rows[r].first;
            int lineLast = rows[r].last;

            // First pass: y is relative to a baseline at 0, negative above it, while top and
            // bottom track the extent of the aligned children.
            int top = Integer.MAX_VALUE;
            int bottom = Integer.MIN_VALUE;
            int other = 0;

            for(int i = lineFirst; i <= lineLast; ++i) {
                Gadget child = children[i];
                Style st = ((Styled) child).getStyle();
                boolean random = false;
                int baseLine;

                switch(st.verticalAlign) {
                case SUPER:
                case SUB:
                    {
                        // SUPER raises the baseline by descent and SUB lowers it by descent; a
                        // TextLines child with a first baseline aligns that, and any other child
                        // aligns its bottom.
                        int y = ((st.verticalAlign == Style.VerticalAlign.SUPER)? -descent : descent);
                        if(child instanceof TextLines &&
                                (baseLine = ((TextLines) child).getFirstBaseLine()) >= 0)
                            child.y = y - baseLine;
                        else
                            child.y = y - child.height;
                    }
                    break;

                case TOP: //with respect to top
                    child.y = -ascent;
                    break;
                case BOTTOM: //with respect to bottom
                    child.y = descent - child.height;
                    break;
                case MIDDLE: //with respect to middle
                    // Centres the child on the midpoint between ascent and descent; e.g. ascent 12
                    // and descent 3 put the centre at -4.
                    child.y = -(ascent - descent)/2 - child.height/2;
                    break;
                case BASELINE:
                    if(child instanceof TextLines && 
                            (baseLine = ((TextLines) child).getFirstBaseLine()) >= 0)
                        child.y = -baseLine;
                    else
                        child.y = -child.height;
                    break;
                // Any other alignment only feeds its height into other and leaves top and bottom
                // alone.
                default:
                    random = true;
                    break;
                }

                if(random) {
                    if(child.height > other)
                        other = child.height;
                } else {
                    if(child.y < top)
                        top = child.y;
                    if(child.y + child.height > bottom)
                        bottom = child.y + child.height;
                }
            }

            if(top == Integer.MAX_VALUE) {
                //All children in the line have random vAlign.
                top = -other;
                bottom = 0;
            }

            // Row height is the larger of the aligned extent and the tallest other child; e.g. an
            // extent of -10..4 with other 20 moves top to -13, centring the extent in a 20-high
            // row.
            if(other > bottom - top) {
                //y - top of each aligned child must be ajusted since
                //the line is now higher. So spread this additionnal
                //height equally before and after the line.

                top -= (other - (bottom - top))/2;
            } else
                other = bottom - top;

            if(r > 0)
                height += sep;

            for(int i = lineFirst; i <= lineLast; ++i) {
                Gadget child = children[i];
                Style st = ((Styled) child).getStyle();

                // Second pass: TOP and BOTTOM children snap to the row's top or bottom edge, and
                // the rest keep their offset from top, moved down to the row's start at height.
                switch(st.verticalAlign) {
                case TOP:
                    child.y = height;
                    break;
                case BOTTOM:
                    child.y = height + other - child.height;
                    break;
                default:
                    child.y = height + (child.y - top);
                    break;
                }
            }

            // Baselines are measured from the Form's content top; the row's baseline lies -top
            // below where the row starts.
            if(r == 0)
                firstBaseLine = -top;
            if(r == rowCount - 1)
                lastBaseLine = height - top;

            // After the loop, height is the sum of all row heights plus sep between each pair of
            // rows.
            height += other;
        }

        //When there is no row...
        if(height == 0)
            height = 1;
    }

    /*
     * Each child is constrained to a third of the content width, minus
     * its margins; height is unconstrained.
     */
    public void getSizeConstraints(Gadget child, Dimension size)
    {
        // Height -1 leaves children unconstrained vertically.
        Box.getContentSizeConstraints(this, style, size);
        size.height = -1;

        //Assume worst case of three columns per row.
        if(size.width > 0) {
            // Same third-of-width-minus-margins rule as layoutChildren, with a minimum of 1; e.g.
            // content width 300 and margins 5 and 10 give 85.
            size.width /= 3;

            Style st = ((Styled) child).getStyle();

            if(st.marginLeft > 0)
                size.width -= st.marginLeft;
            if(st.marginRight > 0)
                size.width -= st.marginRight;

            if(size.width <= 0)
                size.width = 1;
        }
    }

    protected void layoutEmptyContent(int availableWidth, int availableHeight)
    {
        // An empty Form is 1 by 1, widened to the available width when that is positive.
        width = height = 1;

        if(availableWidth > 0 && width < availableWidth)
            width = availableWidth;
    }

    /**
     * Nothing is drawn for an empty Form.
     */
    protected void paintEmptyContent(Graphics g)
    {}
}
