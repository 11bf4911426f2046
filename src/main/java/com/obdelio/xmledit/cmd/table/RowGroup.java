package com.obdelio.xmledit.cmd.table;

import com.obdelio.xml.doc.Element;

/**
 * A group of rows of a table.
 *
 * @see com.obdelio.xmledit.cmd.table.TableEditor
 */
  public class RowGroup extends TableComponent {
    /**
     * Null until initRows, which may set it only once.
     */
    protected Row[] rows;

    public RowGroup(TableBody tableBody, Element rowGroupElem) {
        super(tableBody, rowGroupElem);
    }

    public void initRows(Row[] rows) {
        if (this.rows != null) {
            throw new IllegalStateException();
        }

        this.rows = rows;
    }

    public TableBody getTableBody() {
        return (TableBody) parentComponent;
    }

    public Element getRowGroupElement() {
        // A null peer marks the row group created when the table has no row-group element. The
        // table element then stands for it.
        Element elem = peerElement;
        if (elem == null) {
            elem = parentComponent.getPeerElement();
        }

        return elem;
    }

    public Row[] getRows() {
        return rows;
    }

    /**
     * Returns the index of first row in a virtual table hiding any presence
     * of &quot;row spans&quot; and/or &quot;column spans&quot;.
     */
    public int getFirstRowIndex() {
        if (rows == null || rows.length == 0) {
            return -1;
        }

        // -1 if there are no rows, or if the first row has no cells.
        return rows[0].getIndex();
    }

    /**
     * Returns the index of last row in a virtual table hiding any presence
     * of &quot;row spans&quot; and/or &quot;column spans&quot;.
     */
    public int getLastRowIndex() {
        if (rows == null || rows.length == 0) {
            return -1;
        }

        return rows[rows.length - 1].getIndex();
    }

    /**
     * Returns the row at index <i>index</i> in a virtual table hiding any
     * presence of &quot;row spans&quot; and/or &quot;column spans&quot;.
     */
    public Row getRowAt(int index) {
        if (rows != null) {
            for (Row row  : rows) {
                // Linear search on Row.getIndex. Returns null when no row of this group has that
                // index.
                if (row.getIndex() == index) {
                    return row;
                }
            }
        }

        return null;
    }

    /**
     * Returns the row following the supplied one.
     */
    public Row getFollowingRow(Row row) {
        // Null when the row is last or not in this group; rows are compared by identity.
        Row following = null;

        if (rows != null) {
            for (int i = 0; i < rows.length; ++i) {
                if (rows[i] == row) {
                    if ((i + 1) < rows.length) {
                        following = rows[i + 1];
                    }
                    break;
                }
            }
        }

        return following;
    }
}
