package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
   A particular type of Container.

   It is designed to present a table of labeled content. Each field
   has up to three sides, each made of a sequence of children:

   <pre>
   left-left-left   middle-middle-middle   right-right-right
   </pre>

   <p>Children are added and removed by field, using
   addField/insertField/removeField.

   <p>If the left, middle and right columns, separated by a column
   gap, fit in the available width (or if wrapRows is false), each
   field is presented on a single row.

   <p>Otherwise, if the middle and right columns fit, the left side of
   each field is presented on a row by itself and the middle and right
   sides share the next row. If they do not fit either, each side is
   presented on a row by itself.

   <p>The following style properties are used: style.font,
   style.lineHeight and, for children, verticalAlign, marginLeft and
   marginRight.
*/
public class Form extends TextLineContainerBox {

    /**
       A set of contents grouped in a Field.

       For the sake of simplicity, it depends upon Form. It is not
       a self-standing class like Cell or Table.
    */
    public static final class Field {
        // Key used to identify this Field.
	private Object id;
	/**
	 * Each side is an inclusive range of child indices, or -1/-1 when the side is empty. Indices
	 * are stored as short, so a form holding more than 32767 children would wrap them.
	 */
	private short leftLast = -1, leftFirst = -1;
	private short middleLast = -1, middleFirst = -1;
	private short rightLast = -1, rightFirst = -1;

	/**
	   Constructs a new Field.
	*/
	public Field(Object id) {
	    this.id = id;
	}

	public Object getId() {
	    return id;
	}

	public int getLeftFirst() {
	    return leftFirst;
	}

	public int getLeftLast() {
	    return leftLast;
	}

	public int getMiddleFirst() {
	    return middleFirst;
	}

	public int getMiddleLast() {
	    return middleLast;
	}

	public int getRightFirst() {
	    return rightFirst;
	}

	public int getRightLast() {
	    return rightLast;
	}
    }

    /**
     * Fields are kept in child order: the sides of fields[i] always come before those of fields[i
     * + 1], and each field's sides are contiguous and ordered left, middle, right.
     */
    protected Field[] fields = new Field[0];
    protected boolean wrapRows = true;

    /**
     * Inclusive range of child indices laid out on one row.
     */
    private static final class Row {
	public int first = -1, last = -1;
    }

    private static final class RowList {
	public int size = 0;
	public Row[] list = new Row[0];

	public void appendRow(int first, int last) {
	    // Grows to at least 5 slots, then doubles, and fills the new slots with Row objects so
	    // that appendRow can reuse them without allocating.
	    if (size + 1 > list.length) {
		int n = Math.max(5, 2 * list.length);
		Row[] list2 = new Row[n];

		if (size > 0) {
		    System.arraycopy(list, 0, list2, 0, size);
		}

		for (int i = size; i < n; ++i) {
		    list2[i] = new Row();
		}

		list = list2;
	    }

	    Row row = list[size++];
	    row.first = first;
	    row.last = last;
	}

	public void removeAll() {
	    // Trims the list back to 20 Rows so that one very tall form does not keep a large array
	    // alive. The first 20 Row objects are kept and refilled.
	    if (size > CAPACITY_LIMIT) {
		Row[] list2 = new Row[CAPACITY_LIMIT];
		// The 20 first rows are to be reused as is.
		System.arraycopy(list, 0, list2, 0, CAPACITY_LIMIT);
		list = list2;
	    }

	    size = 0;
	}

	private final static int CAPACITY_LIMIT = 20;
    }

    public Form() {
    }

    public Form(Style style) {
	super(style);
    }

    public void setWrapRows(boolean wrapRows) {
	this.wrapRows = wrapRows;
    }

    public boolean getWrapRows() {
	return wrapRows;
    }

    /**
       Not supported: always throws a RuntimeException.
       Use addField/insertField instead.
     */
    public void insertChild(int index, Gadget child) {
	// Children must only change through the field methods, since any direct insertion would shift
	// the index ranges recorded in the fields.
	throw new RuntimeException("use insertField");
    }

    /**
       Not supported: always throws a RuntimeException.
       Use removeField instead.
    */
    public void removeChild(int index) {
	throw new RuntimeException("use removeField");
    }

    public void replaceChild(int index, Gadget newChild) {
	throw new RuntimeException("use removeField and insertField");
    }

    private void doInsertChild(int index, Gadget child) {
	super.insertChild(index, child);
    }

    private void doRemoveChild(int index) {
	super.removeChild(index);
    }

    public void addField(Object id,
	Gadget[] left, Gadget[] middle, Gadget[] right)
    {
	doInsertField(fields.length, id, left, middle, right);
    }

    public void insertField(int index, Object id,
	Gadget[] left, Gadget[] middle, Gadget[] right)
    {
	doInsertField(index, id, left, middle, right);
    }

    protected void doInsertField(int index, Object id,
	Object[] left, Object[] middle, Object[] right)
    {
	// With no following field, or one with no sides, the new children go at the end.
	int pos = children.length;

	if (index < fields.length) {
	    // Insert in front of existing Field.
	    Field field = fields[index];

	    if (field.leftFirst >= 0) {
		pos = field.leftFirst;
	    } else if (field.middleFirst >= 0) {
		pos = field.middleFirst;
	    } else if (field.rightFirst >= 0) {
		pos = field.rightFirst;
	    }
	}

	Field newField = new Field(id);
	// pos advances by one per inserted child, so pos - first is the number inserted.
	final int first = pos; // to compute inserted count

	if (left != null && left.length > 0) {
	    newField.leftFirst = (short) pos;

	    for (int i = 0; i < left.length; ++i) {
		doInsertChild(pos++, (Gadget) left[i]);
	    }

	    newField.leftLast = (short) (pos - 1);
	}

	if (middle != null && middle.length > 0) {
	    newField.middleFirst = (short) pos;

	    for (int i = 0; i < middle.length; ++i) {
		doInsertChild(pos++, (Gadget) middle[i]);
	    }

	    newField.middleLast = (short) (pos - 1);
	}

	if (right != null && right.length > 0) {
	    newField.rightFirst = (short) pos;

	    for (int i = 0; i < right.length; ++i) {
		doInsertChild(pos++, (Gadget) right[i]);
	    }

	    newField.rightLast = (short) (pos - 1);
	}

	int n = pos - first;

	// When every side is null or empty, no Field is recorded, and the id cannot be found later.
	if (n == 0) {
	    return;
	}

	// Update fields list.

	Field[] newFields = new Field[fields.length + 1];

	if (index > 0) {
	    System.arraycopy(fields, 0, newFields, 0, index);
	}

	int remaining = fields.length - index;
	if (remaining > 0) {
	    System.arraycopy(fields, index, newFields, index + 1, remaining);

	    // Since children beyond index have been shifted,
	    // update corresponding positions.
	    for (int i = index + 1; i < newFields.length; ++i) {
		Field field = newFields[i];

		if (field.leftFirst >= 0) {
		    field.leftFirst += n;
		    field.leftLast += n;
		}
		if (field.middleFirst >= 0) {
		    field.middleFirst += n;
		    field.middleLast += n;
		}
		if (field.rightFirst >= 0) {
		    field.rightFirst += n;
		    field.rightLast += n;
		}
	    }
	}

	newFields[index] = newField;
	fields = newFields;
    }

    public boolean removeField(Object id) {
	int index = indexOfField(id);
	if (index < 0) {
	    return false;
	}

	removeField(index);
	return true;
    }

    /**
     * Children are removed from the highest index down, right then middle then left, so each
     * removal leaves the lower indices still valid.
     */
    public void removeField(int index) {
	Field field = fields[index];

	int last = -1, first = -1;

	if (field.rightLast >= 0) {
	    last = field.rightLast;
	    first = field.rightFirst;

	    for (int i = field.rightLast; i >= field.rightFirst; --i) {
		doRemoveChild(i);
	    }
	}

	if (field.middleLast >= 0) {
	    if (last < 0) {
		last = field.middleLast;
	    }

	    first = field.middleFirst;

	    for (int i = field.middleLast; i >= field.middleFirst; --i) {
		doRemoveChild(i);
	    }
	}

	if (field.leftLast >= 0) {
	    if (last < 0) {
		last = field.leftLast;
	    }

	    first = field.leftFirst;

	    for (int i = field.leftLast; i >= field.leftFirst; --i) {
		doRemoveChild(i);
	    }
	}

	// Because the sides are contiguous, last is the highest index removed and first the lowest.
	// For a field with left 2..3 and right 4..6, n = 6 - 2 + 1 = 5.
	int n = last - first + 1;

	// n is never 0 here, because doInsertField records no field without children.
	if (n == 0) {
	    return;
	}

	// Update fields list

	Field[] newFields = new Field[fields.length - 1];

	if (index > 0) {
	    System.arraycopy(fields, 0, newFields, 0, index);
	}

	int remaining = fields.length - (index + 1);
	if (remaining > 0) {
	    System.arraycopy(fields, index + 1, newFields, index, remaining);

	    // Since children beyond index have been shifted,
	    // update corresponding positions.
	    for (int i = index; i < newFields.length; ++i) {
		Field field2 = newFields[i];

		if (field2.leftFirst >= 0) {
		    field2.leftFirst -= n;
		    field2.leftLast -= n;
		}
		if (field2.middleFirst >= 0) {
		    field2.middleFirst -= n;
		    field2.middleLast -= n;
		}
		if (field2.rightFirst >= 0) {
		    field2.rightFirst -= n;
		    field2.rightLast -= n;
		}
	    }
	}

	fields = newFields;
    }

    public Field[] getFields() {
	return fields;
    }

    public int getFieldCount() {
	return fields.length;
    }

    public Field getField(Object id) {
	int index = indexOfField(id);
	return (index < 0) ? null : fields[index];
    }

    public int indexOfField(Object id) {
	for (int i = 0; i < fields.length; ++i) {
	    // Ids are compared by identity (==), not equals(), so a caller must pass the same object
	    // it added.
	    if (fields[i].id == id) {
		return i;
	    }
	}

	return -1;
    }

    public Field getField(int index) {
	return fields[index];
    }

    public boolean hasField(Object id) {
	// The ternary returns the comparison result unchanged.
	return (indexOfField(id) >= 0) ? true : false;
    }

    protected void layoutContent(int availableWidth, int availableHeight,
	boolean fixChildren)
    {
	if (fixChildren) {
	    layoutChildren(availableWidth);
	}

	FontMetrics fm = getFontMetrics(style.font);
	// The gap between columns is the width of one space in the form's font.
	final int COLUMN_GAP = fm.charWidth(' ');
	final int LINE_SPACING =
	    (int) (0.5 + (fm.getHeight() * style.lineHeight));
	final int DESCENT = fm.getDescent();
	final int ASCENT = fm.getAscent();

	RowList rows = new RowList();
	horizontalLayout(availableWidth, COLUMN_GAP, rows);
	// Passes lineSpacing as the extra space between rows: the scaled line height minus the font's
	// own ascent plus descent.
	verticalLayout(rows.list, rows.size, LINE_SPACING - (ASCENT + DESCENT),
	    ASCENT, DESCENT);
    }

    private void layoutChildren(int availableWidth) {
	/* Heuristic: each child is laid out as if it had a third of
	   the available width (minus its horizontal margins) at its
	   disposal. If availableWidth <= 0 then there's nothing to
	   compute.
	*/
	if (availableWidth > 0) {
	    // Suppose we want to fill a third of the remaining space.
	    availableWidth /= 3;
	    // For example, an availableWidth of 2 gives 0 after /3 and is raised to 1.
	    if (availableWidth <= 0) {
		// Not much room for things to present nicely.
		// All children will be truncated.
		availableWidth = 1;
	    }
	}

	for (int i = 0; i < children.length; ++i) {
	    Gadget child = children[i];
	    int childAvailableWidth = availableWidth;

	    // A width of 0 or less means unconstrained and is passed through as is.
	    if (childAvailableWidth > 0) {
		Style childStyle = ((Styled) child).getStyle();

		if (childStyle.marginLeft > 0) {
		    childAvailableWidth -= childStyle.marginLeft;
		}
		if (childStyle.marginRight > 0) {
		    childAvailableWidth -= childStyle.marginRight;
		}

		if (childAvailableWidth <= 0) {
		    // Not much room for things to present nicely.
		    // Truncate the child.
		    childAvailableWidth = 1;
		}
	    }

	    child.layout(childAvailableWidth, -1, true);
	}
    }

    /**
     * Each column is as wide as the widest cell in it across all fields. Child x positions are set
     * relative to their cell, then shifted by the offsets of the preceding columns.
     */
    private void horizontalLayout(int availableWidth, int columnGap,
	RowList rows)
    {
	int leftW = 0, middleW = 0, rightW = 0;

	for (int i = 0; i < fields.length; ++i) {
	    Field field = fields[i];

	    if (field.leftFirst >= 0) {
		int w = horizontalCellLayout(field.leftFirst, field.leftLast);
		if (w > leftW) {
		    leftW = w;
		}
	    }
	    if (field.middleFirst >= 0) {
		int w = horizontalCellLayout(field.middleFirst, field.middleLast);
		if (w > middleW) {
		    middleW = w;
		}
	    }
	    if (field.rightFirst >= 0) {
		int w = horizontalCellLayout(field.rightFirst, field.rightLast);
		if (w > rightW) {
		    rightW = w;
		}
	    }
	}

	// An unknown width never forces wrapping.
	if (availableWidth <= 0) {
	    availableWidth = Integer.MAX_VALUE;
	}

	// All fields columns separated by 1 column gap.
	int leftG = (leftW > 0 && middleW > 0) ? columnGap : 0;
	// A gap only separates two non-empty columns. For example, an empty middle column gives no
	// gaps around it.
	int middleG = (middleW > 0 && rightW > 0) ? columnGap : 0;

	if (wrapRows &&
	    leftW + leftG + middleW + middleG + rightW > availableWidth) {
	    if (middleW + middleG + rightW <= availableWidth) {
		// Left is set on a row by itself.
		// Middle and right share the next row.

		width = middleW + middleG + rightW;
		if (leftW > width) {
		    width = leftW;
		}

		for (int i = 0; i < fields.length; ++i) {
		    Field field = fields[i];

		    if (field.leftFirst >= 0) {
			rows.appendRow(field.leftFirst, field.leftLast);
		    }

		    short first = -1, last = -1;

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
			// Middle stays at x offset 0 because it starts the second row.
			int dx = middleW + middleG;
			for (int j = field.rightFirst; j <= field.rightLast; ++j) {
			    children[j].x += dx;
			}
		    }
		}
	    } else {
		// Everything is organized on multiple rows.

		width = leftW;
		if (middleW > width) {
		    width = middleW;
		}
		if (rightW > width) {
		    width = rightW;
		}

		for (int i = 0; i < fields.length; ++i) {
		    Field field = fields[i];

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
	} else {
	    // Everything is organized on a single row.

	    width = leftW + leftG + middleW + middleG + rightW;

	    for (int i = 0; i < fields.length; ++i) {
		Field field = fields[i];

		short first = -1, last = -1;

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
		    int dx = leftW + leftG;
		    for (int j = field.middleFirst; j <= field.middleLast; ++j) {
			children[j].x += dx;
		    }
		}

		if (field.rightFirst >= 0) {
		    int dx = leftW + leftG + middleW + middleG;
		    for (int j = field.rightFirst; j <= field.rightLast; ++j) {
			children[j].x += dx;
		    }
		}
	    }
	}

	// Keeps the size non-zero even when every column is empty.
	if (width == 0) {
	    width = 1;
	}
    }

    /**
     * Lays out children first..last from x = 0. Adjacent margins collapse: the gap between two
     * children is the larger of the right margin of one and the left margin of the next. Returns
     * the cell width.
     */
    private int horizontalCellLayout(int first, int last) {
	int x = 0;
	int previousMarginRight = 0;

	for (int i = first; i <= last; ++i) {
	    Gadget child = children[i];
	    Style childStyle = ((Styled) child).getStyle();

	    int marginLeft = childStyle.marginLeft;
	    if (marginLeft < 0) marginLeft = 0;
	    int marginRight = childStyle.marginRight;
	    if (marginRight < 0) marginRight = 0;

	    if (i > first) {
		x += (marginLeft > previousMarginRight)
		    ? marginLeft : previousMarginRight;
	    }

	    child.x = x;
	    x += child.width;

	    previousMarginRight = marginRight;
	}

	return x;
    }

    /**
     * First pass: places aligned children relative to a baseline at y = 0 and measures the row's
     * extent rY0..rY1. Children with unhandled align codes only contribute their height. Second
     * pass: moves everything down to the row's top in form coordinates.
     */
    private void verticalLayout(Row[] rows, int n, int lineSpacing,
	int ASCENT, int DESCENT)
    {
	height = 0;

	for (int i = 0; i < n; ++i) {
	    int firstBaseLine;
	    Gadget child;
	    Style childStyle;
	    int y;

	    int first = rows[i].first;
	    int last = rows[i].last;

	    int rY0 = Integer.MAX_VALUE;
	    int rY1 = Integer.MIN_VALUE;
	    // Tallest child aligned relative to the row edges,
	    // then height of the whole row.
	    int lineHeight = 0;

	    // Horizontal align: assuming everything is
	    // presented left to right.
	    // Vertical align, relative to the baseline.
	    for (int j = first; j <= last; ++j) {
		child = children[j];
		childStyle = ((Styled) child).getStyle();
		// Codes 3, 6 and any unlisted value are skipped here. Codes 3 and 6 are placed against the
		// row's top and bottom in the second pass.
		int notAligned = 0;

		switch (childStyle.verticalAlign) {
		case 0:
		    if (child instanceof TextLines &&
			(firstBaseLine =
			 ((TextLines) child).getFirstBaseLine()) >= 0)
		    {
			child.y = - firstBaseLine;
		    } else {
			child.y = - child.height;
		    }
		    break;

		case 1:
		case 2:
		    y = (childStyle.verticalAlign == 2)
			? - DESCENT : DESCENT;

		    if (child instanceof TextLines &&
			(firstBaseLine =
			 ((TextLines) child).getFirstBaseLine()) >= 0)
		    {
			child.y = y - firstBaseLine;
		    } else {
			child.y = y - child.height;
		    }
		    break;

		case 4:
		    child.y = - ASCENT;
		    break;

		case 5:
		    child.y = -(ASCENT - DESCENT) / 2 - child.height / 2;
		    break;

		case 7:
		    child.y = DESCENT - child.height;
		    break;

		default:
		    notAligned = 1;
		    break;
		}

		if (notAligned != 0) {
		    if (child.height > lineHeight) {
			lineHeight = child.height;
		    }
		} else {
		    // Update line boundary.

		    if (child.y < rY0) {
			rY0 = child.y;
		    }
		    if (child.y + child.height > rY1) {
			rY1 = child.y + child.height;
		    }
		}
	    }

	    // A row with no baseline-aligned children takes its baseline at the bottom of the row.
	    if (rY0 == Integer.MAX_VALUE) {
		rY0 = - lineHeight;
		rY1 = 0;
	    }

	    if (lineHeight > rY1 - rY0) {
		// Center the baseline-aligned children in the taller row.
		rY0 -= (lineHeight - (rY1 - rY0)) / 2;
	    } else {
		lineHeight = rY1 - rY0;
	    }

	    if (i > 0) {
		height += lineSpacing;
	    }

	    for (int j = first; j <= last; ++j) {
		child = children[j];
		childStyle = ((Styled) child).getStyle();
		switch (childStyle.verticalAlign) {
		case 3:
		    child.y = height;
		    break;

		case 6:
		    child.y = height + lineHeight - child.height;
		    break;

		default:
		    child.y = height + (child.y - rY0);
		    break;
		}
	    }

	    if (i == 0) {
		// The baselines are the y of the row's y = 0 line: -rY0 below the row's top.
		this.firstBaseLine = - rY0;
	    }
	    if (i == (n - 1)) {
		this.lastBaseLine = (height - rY0);
	    }

	    height += lineHeight;
	}

	if (height == 0) {
	    height = 1;
	}
    }

    /**
     * Must mirror the width heuristic of layoutChildren, so that a child sees the same constraint
     * here as during layout. The height is left unconstrained (-1).
     */
    public void getSizeConstraints(Gadget child, Dimension result) {
	Box.getContentSizeConstraints(this, style, result);

	result.height = -1;

	// Heuristic - see layoutChildren().
	if (result.width > 0) {
	    result.width /= 3;

	    Style childStyle = ((Styled) child).getStyle();

	    if (childStyle.marginLeft > 0) {
		result.width -= childStyle.marginLeft;
	    }
	    if (childStyle.marginRight > 0) {
		result.width -= childStyle.marginRight;
	    }

	    if (result.width <= 0) {
		// Not much room for things to present nicely.
		// Truncate the child.
		result.width = 1;
	    }
	}
    }

    /**
     * With no fields, the form fills the available width, 1 pixel high.
     */
    protected void layoutEmptyContent(int availableWidth, int availableHeight) {
	width = 1;
	height = 1;

	if (availableWidth > 0 && width < availableWidth) {
	    width = availableWidth;
	}
    }

    protected void paintEmptyContent(Graphics g) {
    }
}
