/*
 * Holds the element names and span attributes that describe a table, built either directly or by
 * parse from a system property. parse reads the property line by line with keys table, rowGroup,
 * row, cell, rowSpan and columnSpan; on failure it returns null and leaves a message in the static
 * lastParseError, which getLastParseError returns. The is* tests compare an element's Name by
 * reference against the configured lists, while the span getters and setters convert between a
 * span count and the attribute value, shifting by one in delta mode.
 */
package com.obdelio.xmleditapp.tableedit;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;

/**
 * A generic table specification.
 *
 * A generic table specification says which element names represent
 * a table body, a row group, a row and a cell, and which attributes
 * give the row and column spans of a cell.
 */
public class GenericTableSpec
{
    protected Name[] tableBodyNames;

    /**
     * Never null after the public constructor, which turns null into an empty array; empty means
     * the table has no row groups.
     */
    protected Name[] rowGroupNames;

    protected Name[] rowNames;

    protected Name[] cellNames;

    /**
     * Null means cells never span rows: getRowSpan returns 1 and setRowSpan does nothing.
     */
    protected Name rowSpanName;

    /**
     * When true, the attribute stores the span minus one, so "rowspan+1" with value 2 means three
     * rows.
     */
    protected boolean rowSpanIsDelta;

    protected Name columnSpanName;

    protected boolean columnSpanIsDelta;

    /**
     * Static, so it is shared by every call to parse; a later parse overwrites the message of an
     * earlier one.
     */
    protected static String lastParseError;

    /**
     * Parses the value of the specified system property.
     * Returns null and sets the last parse error on failure.
     */
    public static GenericTableSpec parse(String property)
    {
        // Reset first so that a successful parse leaves it null.
        lastParseError = null;

        String data = System.getProperty(property);
        if( data == null || (data=data.trim()).length() == 0 )
        {
            lastParseError = "system property '" + property + "' not specified";
            return null;
        }

        Name[] tableBodyNames = null;
        Name[] rowGroupNames = null;
        Name[] rowNames = null;
        Name[] cellNames = null;
        Name rowSpanName = null;
        boolean rowSpanIsDelta = false;
        Name columnSpanName = null;
        boolean columnSpanIsDelta = false;

        // A one-element array lets parseSpanName hand back the delta flag along with the Name; it
        // is reused for both span keys, so it is read right after each call.
        boolean[] deltaCell = new boolean[1];

        String[] lines = StringUtil.split(data, '\n');

        for(int i = 0; i < lines.length; ++i)
        {
            // Trimming also removes a trailing carriage return left by splitting on '\n'.
            String line = lines[i].trim();
            if( line.length() == 0 || line.startsWith("#") )
            {
                continue;
            }

            // A key given twice keeps the value of its last line. An invalid table, row or cell
            // value leaves null and is reported below as missing or invalid.
            if( line.startsWith("table=") )
            {
                tableBodyNames = parseNames(line.substring(6));
            }
            else if( line.startsWith("rowGroup=") )
            {
                // rowGroup is checked right away, because its null later means "omitted" rather
                // than "invalid".
                rowGroupNames = parseNames(line.substring(9));
                if( rowGroupNames == null )
                {
                    lastParseError = "invalid 'rowGroup' field";
                    return null;
                }
            }
            else if( line.startsWith("row=") )
            {
                rowNames = parseNames(line.substring(4));
            }
            else if( line.startsWith("cell=") )
            {
                cellNames = parseNames(line.substring(5));
            }
            else if( line.startsWith("rowSpan=") )
            {
                rowSpanName = parseSpanName(line.substring(8), deltaCell);
                if( rowSpanName == null )
                {
                    lastParseError = "invalid 'rowSpan' field";
                    return null;
                }

                rowSpanIsDelta = deltaCell[0];
            }
            else if( line.startsWith("columnSpan=") )
            {
                columnSpanName = parseSpanName(line.substring(11), deltaCell);
                if( columnSpanName == null )
                {
                    lastParseError = "invalid 'columnSpan' field";
                    return null;
                }

                columnSpanIsDelta = deltaCell[0];
            }
            else
            {
                // Any non-comment line whose key is unknown rejects the whole specification.
                lastParseError = "syntax error in line '" + line + "'";
                return null;
            }
        }

        // table, row and cell are required; rowGroup, rowSpan and columnSpan are optional.
        if( tableBodyNames == null )
        {
            lastParseError = "missing or invalid 'table' field";
            return null;
        }

        if( rowNames == null )
        {
            lastParseError = "missing or invalid 'row' field";
            return null;
        }

        if( cellNames == null )
        {
            lastParseError = "missing or invalid 'cell' field";
            return null;
        }

        return new GenericTableSpec(tableBodyNames, rowGroupNames,
                                    rowNames, cellNames,
                                    rowSpanName, rowSpanIsDelta,
                                    columnSpanName, columnSpanIsDelta);
    }

    private final static Name[] parseNames(String input)
    {
        // An empty list, or any single item that Name.fromString rejects, makes the whole field
        // invalid.
        String[] items = StringUtil.split(input.trim());
        if( items.length == 0 )
        {
            return null;
        }

        Name[] names = new Name[items.length];
        for(int i = 0; i < items.length; ++i)
        {
            names[i] = Name.fromString(items[i]);
            if( names[i] == null )
            {
                return null;
            }
        }

        return names;
    }

    private final static Name parseSpanName(String input, boolean[] deltaCell)
    {
        // The last '+' marks delta mode; a '+' at position 0 is not taken as a marker. Text after
        // it is discarded, so "rowspan+1" and "rowspan+5" both give the name rowspan with delta
        // set.
        int index = input.lastIndexOf('+');
        if( index > 0 )
        {
            input = input.substring(0, index);

            // attributeName+1 means: cell spans "value of attributeName" + 1.
            deltaCell[0] = true;
        }
        else
        {
            deltaCell[0] = false;
        }

        // Null when the remaining text is not a valid name, which parse reports as an invalid span
        // field.
        return Name.fromString(input.trim());
    }

    /**
     * Returns the reason why a GenericTableSpec could not be created
     * by parse. Null if this creation succeeded.
     */
    public static String getLastParseError()
    {
        return lastParseError;
    }

    public GenericTableSpec(
        Name[] tableBodyNames, Name[] rowGroupNames, Name[] rowNames,
        Name[] cellNames, Name rowSpanName, boolean rowSpanIsDelta,
        Name columnSpanName, boolean columnSpanIsDelta)
    {
        this.tableBodyNames = tableBodyNames;

        // Replacing null with an empty array lets hasRowGroups and containsName work without null
        // checks.
        if( rowGroupNames == null )
        {
            rowGroupNames = new Name[0];
        }
        this.rowGroupNames = rowGroupNames;

        this.rowNames = rowNames;
        this.cellNames = cellNames;

        this.rowSpanName = rowSpanName;
        this.rowSpanIsDelta = rowSpanIsDelta;

        this.columnSpanName = columnSpanName;
        this.columnSpanIsDelta = columnSpanIsDelta;
    }

    /**
     * Leaves every field null for subclasses that fill them in themselves.
     */
    protected GenericTableSpec()
    {}

    public Name[] getTableBodyNames()
    {
        return tableBodyNames;
    }

    public Name[] getRowGroupNames()
    {
        return rowGroupNames;
    }

    public Name[] getRowNames()
    {
        return rowNames;
    }

    public Name[] getCellNames()
    {
        return cellNames;
    }

    public Name getRowSpanName()
    {
        return rowSpanName;
    }

    public boolean getRowSpanIsDelta()
    {
        return rowSpanIsDelta;
    }

    public Name getColumnSpanName()
    {
        return columnSpanName;
    }

    public boolean getColumnSpanIsDelta()
    {
        return columnSpanIsDelta;
    }

    public boolean isTableBody(Element element)
    {
        return containsName(tableBodyNames, element.getName());
    }

    private final static boolean containsName(Name[] names, Name n)
    {
        for(int i = 0; i < names.length; ++i)
        {
            // Compares by reference, so a match needs the element's Name to be the same object as
            // the configured one.
            if( names[i] == n )
            {
                return true;
            }
        }

        return false;
    }

    public boolean hasRowGroups()
    {
        return rowGroupNames.length > 0;
    }

    public boolean isRowGroup(Element element)
    {
        return containsName(rowGroupNames, element.getName());
    }

    public boolean isRow(Element element)
    {
        return containsName(rowNames, element.getName());
    }

    public boolean isCell(Element element)
    {
        return containsName(cellNames, element.getName());
    }

    public boolean hasRowSpan()
    {
        return rowSpanName != null;
    }

    public void setRowSpan(Element cellElement, int rowSpan)
    {
        if( rowSpanName == null )
        {
            return;
        }

        // A span of 1 or less is written as no attribute, which getRowSpan reads back as 1.
        if( rowSpan <= 1 )
        {
            cellElement.removeAttribute(rowSpanName);
        }
        else
        {
            // Example: rowSpan 3 is stored as "2" in delta mode and as "3" otherwise.
            int value = rowSpan;
            if( rowSpanIsDelta )
            {
                --value; // rowSpan +1
            }

            cellElement.putAttribute(rowSpanName, Integer.toString(value));
        }
    }

    public int getRowSpan(Element cellElement)
    {
        if( rowSpanName == null )
        {
            return 1;
        }

        // In delta mode an attribute value of 2 gives 3, matching setRowSpan, which stores span
        // minus one.
        if( rowSpanIsDelta )
        {
            // rowSpan +1
            return 1 + cellElement.getIntAttribute(rowSpanName, 0, Integer.MAX_VALUE, 0);
        }
        else
        {
            // Without delta the attribute value is the span itself, so "3" gives 3.
            return cellElement.getIntAttribute(rowSpanName, 1, Integer.MAX_VALUE, 1);
        }
    }

    public boolean hasColumnSpan()
    {
        return columnSpanName != null;
    }

    public void setColumnSpan(Element cellElement, int columnSpan)
    {
        if( columnSpanName == null )
        {
            return;
        }

        // Same rule as setRowSpan: 1 or less removes the attribute; columnSpan 4 becomes "3" in
        // delta mode and "4" otherwise.
        if( columnSpan <= 1 )
        {
            cellElement.removeAttribute(columnSpanName);
        }
        else
        {
            int value = columnSpan;
            if( columnSpanIsDelta )
            {
                --value; // columnSpan +1
            }

            cellElement.putAttribute(columnSpanName, Integer.toString(value));
        }
    }

    public int getColumnSpan(Element cellElement)
    {
        if( columnSpanName == null )
        {
            return 1;
        }

        // Mirrors getRowSpan: in delta mode the stored value plus one, so "1" gives a span of 2.
        if( columnSpanIsDelta )
        {
            // columnSpan +1
            return 1 + cellElement.getIntAttribute(columnSpanName, 0, Integer.MAX_VALUE, 0);
        }
        else
        {
            return cellElement.getIntAttribute(columnSpanName, 1, Integer.MAX_VALUE, 1);
        }
    }
}
