package com.obdelio.xmleditapp.tableedit;

import com.obdelio.xmledit.doc.Element;

/**
 * Models a row group in a table body.
 */
public class RowGroup extends TableComponent
{
    protected Row[] rows;

    /**
     * peerElement may be null when there is no row group element.
     */
    public RowGroup(TableBody tableBody, Element peerElement)
    {
        // A null peer marks the group built when the table has no row-group elements.
        super(tableBody, peerElement);
    }

    /**
     * Initializes rows. May be called only once.
     */
    public void initRows(Row[] rows)
    {
        // rows stays null until this call, and the lookup methods below handle that state.
        if( this.rows != null )
        {
            throw new IllegalStateException();
        }

        this.rows = rows;
    }

    public TableBody getTableBody()
    {
        return (TableBody) parentComponent;
    }

    /**
     * Returns the row group element or, if there is none, the table body
     * element.
     */
    public Element getRowGroupElement()
    {
        // For the implicit group, the table body element is returned instead.
        return (peerElement != null)? peerElement
                                    : parentComponent.getPeerElement();
    }

    public Row[] getRows()
    {
        return rows;
    }

    /**
     * Returns the index of this row group's first row, or -1.
     */
    public int getFirstRowIndex()
    {
        // Uses the first and last array entries, so rows must be kept in ascending index order.
        return (rows == null || rows.length == 0)? -1 : rows[0].getIndex();
    }

    /**
     * Returns the index of this row group's last row, or -1.
     */
    public int getLastRowIndex()
    {
        return (rows == null || rows.length == 0)? -1 : rows[rows.length -1].getIndex();
    }

    /**
     * Returns the Row of this group having the specified index,
     * or null if there is none.
     */
    public Row getRowAt(int rowIndex)
    {
        if( rows != null )
        {
            for(int i = 0; i < rows.length; ++i)
            {
                if( rows[i].getIndex() == rowIndex )
                {
                    return rows[i];
                }
            }
        }

        return null;
    }

    /**
     * Returns the row following said row, inside the same row group.
     * May return null.
     */
    public Row getFollowingRow(Row baseRow)
    {
        Row followingRow = null;

        if( rows != null )
        {
            for(int i = 0; i < rows.length; ++i)
            {
                // Matched by identity. Null is returned for the group's last row or a row not in
                // this group; the next group is never consulted.
                if( rows[i] == baseRow )
                {
                    if( (i+1) < rows.length )
                    {
                        followingRow = rows[i+1];
                    }

                    break;
                }
            }
        }

        return followingRow;
    }
}
