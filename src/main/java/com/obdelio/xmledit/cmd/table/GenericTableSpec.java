/*
 * Holds the element names that make up a table body, its row groups, rows and cells, plus the
 * attributes, if any, that hold row and column spans; it is usually built by parse from a
 * multi-line system property of key=value lines. Row group and row names carry parallel Role
 * arrays. A span attribute may store the span itself or, when marked with '+', the span minus one;
 * getRowSpan, setRowSpan and the column pair convert in both directions. Element names are matched
 * by reference with ==. parse reports failure by returning null and setting the static
 * lastParseError, which is shared by all calls.
 */
package com.obdelio.xmledit.cmd.table;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

public class GenericTableSpec
{
    /**
     * Parses the <i>system</i> property holding the table specification.
     */
    public static GenericTableSpec parse(String propertyName)
    {
        // Reset first, so that a successful parse leaves it null.
        lastParseError = null;

        String value = System.getProperty(propertyName);
        // The trimmed text is kept in value for the split below.
        if (value == null || (value = value.trim()).length() == 0) {
            lastParseError = "system property '" + propertyName + "' not specified";
            return null;
        }

        Name[] tableBodyNames = null;
        Name[] rowGroupNames = null;
        Role[] rowGroupRoles = null;
        Name[] rowNames = null;
        Role[] rowRoles = null;
        Name[] cellNames = null;
        Name rowSpanName = null;
        boolean rowSpanIsDelta = false;
        Name columnSpanName = null;
        boolean columnSpanIsDelta = false;

        // One-element arrays used as out-parameters: parseNames stores the roles in roles[0] and
        // parseSpanName stores the delta flag in isDelta[0].
        Role[][] roles = new Role[1][];
        boolean[] isDelta = new boolean[1];

        String[] lines = StringUtil.split(value, '\n');

        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i].trim();

            // Comments and empty lines are ignored.
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }

            if (line.startsWith("table=")) {
                // A bad table, row or cell list is not rejected here; it leaves the field null,
                // and the checks after the loop report it. A later line with the same key
                // overwrites an earlier one.
                tableBodyNames = parseNames(line.substring(6), null);
            } else if (line.startsWith("rowGroup=")) {
                // A bad rowGroup list, by contrast, fails at once.
                rowGroupNames = parseNames(line.substring(9), roles);

                if (rowGroupNames != null) {
                    rowGroupRoles = roles[0];
                } else {
                    lastParseError = "invalid 'rowGroup' field";
                    return null;
                }
            } else if (line.startsWith("row=")) {
                rowNames = parseNames(line.substring(4), roles);

                if (rowNames != null) {
                    // Roles are taken only on success, and parseNames always fills roles[0] when
                    // it returns names, so rowRoles is set whenever rowNames is.
                    rowRoles = roles[0];
                }
            } else if (line.startsWith("cell=")) {
                cellNames = parseNames(line.substring(5), null);
            } else if (line.startsWith("rowSpan=")) {
                rowSpanName = parseSpanName(line.substring(8), isDelta);

                if (rowSpanName != null) {
                    rowSpanIsDelta = isDelta[0];
                } else {
                    lastParseError = "invalid 'rowSpan' field";
                    return null;
                }
            } else if (line.startsWith("columnSpan=")) {
                columnSpanName = parseSpanName(line.substring(11), isDelta);

                if (columnSpanName != null) {
                    columnSpanIsDelta = isDelta[0];
                } else {
                    lastParseError = "invalid 'columnSpan' field";
                    return null;
                }
            } else {
                // Any line whose key is not recognised is fatal.
                lastParseError = "syntax error in line '" + line + "'";
                return null;
            }
        }

        // Row groups and both spans are optional; only these three lists are required.
        if (tableBodyNames == null) {
            lastParseError = "missing or invalid 'table' field";
            return null;
        }
        if (rowNames == null) {
            lastParseError = "missing or invalid 'row' field";
            return null;
        }
        if (cellNames == null) {
            lastParseError = "missing or invalid 'cell' field";
            return null;
        }

        // Null row group arrays are replaced with empty ones by the constructor.
        return new GenericTableSpec(
            tableBodyNames, rowGroupNames, rowGroupRoles,
            rowNames, rowRoles, cellNames,
            rowSpanName, rowSpanIsDelta, columnSpanName, columnSpanIsDelta);
    }

    /**
     * If not null, <code>roles[0]</code> receives the role of each returned
     * name, given by an optional ":header", ":footer" or ":body" suffix.
     */
    private static final Name[] parseNames(String s, Role[][] roles)
    {
        // Each token becomes one name; an empty list returns null, which parse treats as invalid
        // or missing.
        s = s.trim();
        String[] tmps = StringUtil.split(s);
        int tmpCount = tmps.length;
        if (tmpCount == 0) {
            return null;
        }

        Name[] names = new Name[tmpCount];
        Role[] roleOut = null;

        if (roles != null) {
            roleOut = new Role[tmpCount];
            roles[0] = roleOut;
        }

        for (int i = 0; i < tmpCount; ++i) {
            String tmp = tmps[i];

            if (roleOut != null) {
                String tmp2;
				// The role suffix is searched for only after the last '}', so a colon inside the
				// braced part is not mistaken for one. For example, "{ns}thead:header" tests
				// "thead:header", gives HEADER, and leaves "{ns}thead". A '}' at index 0 or at the
				// very end is ignored, and the whole token is tested.
				int j = tmp.lastIndexOf('}');
				if (j > 0 && j < (tmp.length() - 1)) {
                    tmp2 = tmp.substring(j + 1);
                } else {
                    tmp2 = tmp;
                }

                int discard = 0;

                if (tmp2.endsWith(":header")) {
                    discard = 7;
                    roleOut[i] = Role.HEADER;
                } else if (tmp2.endsWith(":footer")) {
                    discard = 7;
                    roleOut[i] = Role.FOOTER;
                } else if (tmp2.endsWith(":body")) {
                    discard = 5;
                    roleOut[i] = Role.BODY;
                } else {
                    // A name without a suffix is a body row or group.
                    roleOut[i] = Role.BODY;
                }

                if (discard > 0) {
                    tmp = tmp.substring(0, tmp.length() - discard);
                }
            }

            names[i] = Name.fromString(tmp);

            // One unparsable token rejects the whole list.
            if (names[i] == null) {
                return null;
            }
        }

        return names;
    }

    /**
     * A '+' anywhere after the first character marks the delta form: "span+" gives the name "span"
     * with isDelta[0] true. The result is null when the name cannot be parsed, and parse then
     * reports an invalid field.
     */
    private static final Name parseSpanName(String s, boolean[] isDelta)
    {
        int i = s.lastIndexOf('+');
        if (i > 0) {
            s = s.substring(0, i);
            isDelta[0] = true;
        } else {
            isDelta[0] = false;
        }

        return Name.fromString(s.trim());
    }

    /**
     * Set by parse and read by getLastParseError.
     */
    protected static String lastParseError;

    /**
     * Returns the error tracked during last parse call or null if
     * last parse call succeeded.
     */
    public static String getLastParseError()
    {
        return lastParseError;
    }

    ////////////////////////////////////////////////////////////////////////

    protected Name[] tableBodyNames;
    /**
     * rowGroupNames and rowGroupRoles are parallel arrays, as are rowNames and rowRoles; the role
     * at index i belongs to the name at index i.
     */
    protected Name[] rowGroupNames;
    protected Role[] rowGroupRoles;
    protected Name[] rowNames;
    protected Role[] rowRoles;
    protected Name[] cellNames;
    /**
     * A null span name means the spec has no such span; the IsDelta flag means the attribute
     * stores the span minus one.
     */
    protected Name rowSpanName;
    protected boolean rowSpanIsDelta;
    protected Name columnSpanName;
    protected boolean columnSpanIsDelta;

    public GenericTableSpec(
        Name[] tableBodyNames,
        Name[] rowGroupNames, Role[] rowGroupRoles,
        Name[] rowNames, Role[] rowRoles,
        Name[] cellNames,
        Name rowSpanName, boolean rowSpanIsDelta,
        Name columnSpanName, boolean columnSpanIsDelta)
    {
        this.tableBodyNames = tableBodyNames;
        // Empty arrays let hasRowGroups and indexOfName work without null checks.
        this.rowGroupNames = (rowGroupNames != null) ? rowGroupNames : new Name[0];
        this.rowGroupRoles = (rowGroupRoles != null) ? rowGroupRoles : new Role[0];

        this.rowNames = rowNames;
        this.rowRoles = rowRoles;

        this.cellNames = cellNames;

        this.rowSpanName = rowSpanName;
        this.rowSpanIsDelta = rowSpanIsDelta;

        this.columnSpanName = columnSpanName;
        this.columnSpanIsDelta = columnSpanIsDelta;
    }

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

    public Role[] getRowGroupRoles()
    {
        return rowGroupRoles;
    }

    public Name[] getRowNames()
    {
        return rowNames;
    }

    public Role[] getRowRoles()
    {
        return rowRoles;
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

    public boolean isTableBody(Element elem)
    {
        return indexOfName(tableBodyNames, elem.getName()) >= 0;
    }

    /**
     * Compares by reference with ==, not equals, and returns the first matching index or -1.
     */
    protected static final int indexOfName(Name[] names, Name name)
    {
        for (int i = 0, count = names.length; i < count; ++i) {
            if (names[i] == name) {
                return i;
            }
        }

        return -1;
    }

    public boolean hasRowGroups()
    {
        return rowGroupNames.length > 0;
    }

    public boolean isRowGroup(Element elem)
    {
        return indexOfName(rowGroupNames, elem.getName()) >= 0;
    }

    /**
     * Returns null for an element that is not a row group, otherwise the role at the same index as
     * its name.
     */
    public Role getRowGroupRole(Element elem)
    {
        int i = indexOfName(rowGroupNames, elem.getName());
        if (i < 0) {
            return null;
        }

        return rowGroupRoles[i];
    }

    public boolean isRow(Element elem)
    {
        return indexOfName(rowNames, elem.getName()) >= 0;
    }

    public Role getRowRole(Element elem)
    {
        int i = indexOfName(rowNames, elem.getName());
        if (i < 0) {
            return null;
        }

        return rowRoles[i];
    }

    public boolean isCell(Element elem)
    {
        return indexOfName(cellNames, elem.getName()) >= 0;
    }

    public boolean hasRowSpan()
    {
        return rowSpanName != null;
    }

    /**
     * A span of 3 is written as "2" in delta form and as "3" otherwise. A span of 1 or less
     * removes the attribute, which getRowSpan reads back as 1. Does nothing when the spec has no
     * row span attribute.
     */
    public void setRowSpan(Element cellElem, int rowSpan)
    {
        if (rowSpanName == null) {
            return;
        }

        if (rowSpan <= 1) {
            cellElem.removeAttribute(rowSpanName);
        } else {
            int v = rowSpan;
            if (rowSpanIsDelta) {
                --v;
            }

            cellElem.putAttribute(rowSpanName, Integer.toString(v));
        }
    }

    /**
     * Returns 1 when the spec has no row span attribute. In delta form the value is read with a
     * lower bound of 0 and one is added, so a stored 2 gives 3; otherwise it is read directly with
     * a lower bound of 1, which matches what setRowSpan writes.
     */
    public int getRowSpan(Element cellElem)
    {
        if (rowSpanName == null) {
            return 1;
        } else if (rowSpanIsDelta) {
            int v = cellElem.getIntAttribute(rowSpanName, 0, Integer.MAX_VALUE, 0);
            return v + 1;
        } else {
            return cellElem.getIntAttribute(rowSpanName, 1, Integer.MAX_VALUE, 1);
        }
    }

    public boolean hasColumnSpan()
    {
        return columnSpanName != null;
    }

    /**
     * Same conversion as setRowSpan, applied to the column span attribute.
     */
    public void setColumnSpan(Element cellElem, int colSpan)
    {
        if (columnSpanName == null) {
            return;
        }

        if (colSpan <= 1) {
            cellElem.removeAttribute(columnSpanName);
        } else {
            int v = colSpan;
            if (columnSpanIsDelta) {
                --v;
            }

            cellElem.putAttribute(columnSpanName, Integer.toString(v));
        }
    }

    /**
     * Same conversion as getRowSpan, applied to the column span attribute.
     */
    public int getColumnSpan(Element cellElem)
    {
        if (columnSpanName == null) {
            return 1;
        } else if (columnSpanIsDelta) {
            int v = cellElem.getIntAttribute(columnSpanName, 0, Integer.MAX_VALUE, 0);
            return v + 1;
        } else {
            return cellElem.getIntAttribute(columnSpanName, 1, Integer.MAX_VALUE, 1);
        }
    }
}
