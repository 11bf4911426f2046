package com.obdelio.xmledit.cmd.table;

import com.obdelio.xml.doc.Element;

/**
 * Base class encapsulating the row-groups of a table, e.g. its optional
 * head, body and foot.
 */
public class RowGroup extends TableComponent
{
    protected Row[] rows;

    /**
     * Constructs a RowGroup.
     *
     * @param parentTableBody TableBody to which this RowGroup belongs.
     *
     * @param peerElement the document element (rowgroup element)
     * "invisibly" mapped by this visual element. May be null. If null,
     * the peer element of the parent TableBody is used instead.
     *
     * <p>{@link #initRows initRows()} completes the initialization
     * of this RowGroup.
     */
    public RowGroup(TableBody parentTableBody, Element peerElement) {
	super(parentTableBody, peerElement);
    }

    /**
     * Completes the initialization of this RowGroup.
     *
     * @param rows the rows of this row-group.
     *
     * @exception IllegalStateException if the row-group rows have
     * already been initialized.
     */
    public void initRows(Row[] rows) {
	// Rows can be set once only.
	if (this.rows != null) {
	    throw new IllegalStateException();
	}

	this.rows = rows;
    }

    /**
     * Returns the TableBody to which this row-group belongs (the
     * value of property "parentComponent").
     */
    public TableBody getTableBody() {
	return (TableBody) parentComponent;
    }

    /**
     * Returns the document element "invisibly" mapped by this
     * row-group. Returns the value of property "peerElement", if not
     * null; otherwise returns the document element "invisibly" mapped
     * by property "parentComponent".
     *
     * @see #getPeerElement getPeerElement()
     */
    public Element getRowGroupElement() {
        Element element = peerElement;
        if (element == null) {
	    // Implicit row group: the table element itself holds the rows.
	    element = parentComponent.getPeerElement();
        }

        return element;
    }

    /**
     * Returns the row-group rows.
     */
    public Row[] getRows() {
	return rows;
    }

    /**
     * Returns the index of the first row.
     *
     * @return row index; -1 if the row-group has no rows.
     *
     * @see #getRows getRows()
     */
    public int getFirstRowIndex() {
	if (rows == null || rows.length == 0) {
	    return -1;
	} else {
	    // Relies on rows being in index order within the group.
	    return rows[0].getIndex();
	}
    }

    /**
     * Returns the index of the last row.
     *
     * @return row index; -1 if the row-group has no rows.
     *
     * @see #getRows getRows()
     */
    public int getLastRowIndex() {
	if (rows == null || rows.length == 0) {
	    return -1;
	} else {
	    return rows[rows.length - 1].getIndex();
	}
    }

    /**
     * Returns the row at the specified index.
     * 
     * @param rowIndex row index starting from 0.
     *
     * @return the row; null if no row was found (e.g. empty row-group) at
     * <tt>rowIndex</tt>.
     *
     * @see #getRows getRows()
     */
    public Row getRowAt(int rowIndex) {
	if (rows != null) {
	    for (int i = 0; i < rows.length; ++i) {
		// Linear search by row index; rows whose cells are missing report -1 and never match a
		// valid index.
		if (rows[i].getIndex() == rowIndex) {
		    return rows[i];
		}
	    }
	}

	return null;
    }

    /**
     * Returns the row following the specified row... or null.
     *
     * @param followedRow row followed by the desired row.
     *
     * @return the row following <tt>followedRow</tt>; null if
     * <tt>followedRow</tt> is the last row in this row-group or if
     * <tt>followedRow</tt> does not belong to this row-group.
     *
     * @see #getRows getRows()
     */
    public Row getFollowingRow(Row followedRow) {
        Row following = null;

        if (rows != null) {
            for (int i = 0; i < rows.length; ++i) {
                // Matched by identity, not equality.
                if (rows[i] == followedRow) {
                    if (i + 1 < rows.length) {
                        following = rows[i + 1];
                    }

                    break;
                }
            }
        }

        return following;
    }
}
