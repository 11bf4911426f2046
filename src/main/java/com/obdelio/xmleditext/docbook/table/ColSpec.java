package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.table.TableComponent;

/**
 * A column specification of a CALS row group: its colspec element (null for a column without
 * one), its column name (null when it has none) and its 0-based column index.
 */
class ColSpec extends TableComponent
{
    protected String name;
    protected int index;

    /**
     * The name is stored as given, null included.
     */
    public ColSpec(TableComponent parentComponent, Element element,
                   String name, int index)
    {
        super(parentComponent, element);

        this.name = name;
        this.index = index;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Only the name held here changes; the colname attribute of the colspec element is left to
     * the caller.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * No setter changes the index, so it keeps its constructed value even after setName renames
     * the column.
     */
    public int getIndex()
    {
        return index;
    }
}
