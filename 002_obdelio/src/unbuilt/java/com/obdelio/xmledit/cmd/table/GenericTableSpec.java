package com.obdelio.xmledit.cmd.table;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

/**
 * Class encapsulating a "generic" table specification, i.e. a
 * specification which can be parsed from a system property value and
 * which gives the names of the table, row-group, row and cell elements
 * and of the row-span and column-span attributes.
 *
 * @see #parse
 * @see GenericTableEditorFactory
 */
public class GenericTableSpec
{
    protected Name[] tableBodyNames;
    protected Name[] rowGroupNames;
    protected Name[] rowNames;
    protected Name[] cellNames;
    protected Name rowSpanName;
    protected boolean rowSpanIsDelta;
    protected Name columnSpanName;
    protected boolean columnSpanIsDelta;

    protected static String lastParseError;

    /**
     * Parses a generic table specification from a system property
     * value.
     *
     * <p>The value of system property <i>name</i> is defined as follows:
     *<ol>
     *<li>Lines starting with a '#' initial character, empty lines and useless
     * white space are ignored.</li>
     *<li>The remaining lines
     *<pre>
     *table=element_table
     *rowGroup=element_tableHead [element_tableBody] [element_tableFoot]
     *row=element_tr
     *cell=element_td element_th
     *rowSpan=@rowspan[+1]
     *columnSpan=@colspan[+1]
     *</pre>
     *
     * <p>where
     *<code>
     * <p>
     *<i>element_table</i> is the fully-qualified name of the <em>table</em> element<br>
     *<i>element_*</i> specify optional row-group (head, body or foot), row and cell elements<br>
     *<i>@rowSpan</i> specifies the row-span attribute of element <em>cell</em><br>
     *<i>@columnSpan</i> specifies the column-span attribute of element <em>cell</em><br>
     *</code>
     *<p><i>element_*</i> fields may consist of a list of several space-separated
     * names. table, row and cell are mandatory, rowGroup, rowSpan and columnSpan
     * may or may not exist.
     *
     * <p>In case of a <i>span</i> field, the presence of a plus character means that
     * we have a delta value (0-based, instead of 1-based).
     *</ol>
     *
     * <p>For example:
     *<pre>
     *table=tbl:TABLE
     *cell=tbl:TH tbl:TD
     *row=tbl:TR
     *</pre>
     *
     * @param name the name of a system property whose value specifies
     * a generic table specification.
     *
     * @return the specification; null if a syntax error was found.
     */
    public static GenericTableSpec parse(String name) {
	// Reset first so a later success does not keep an earlier error message.
	lastParseError = null;

	String value = System.getProperty(name);

	// A value of only white space counts as not specified.
	if (value == null || (value = value.trim()).length() == 0) {
	    lastParseError = "system property '" + name + "' not specified";
	    return null;
	}

	//--
	Name[] tableBodyNames = null;
	Name[] rowGroupNames = null;
	Name[] rowNames = null;
	Name[] cellNames = null;
	Name rowSpanName = null;
	boolean rowSpanIsDelta = false;
	Name columnSpanName = null;
	boolean columnSpanIsDelta = false;

	//--
	boolean[] delta = new boolean[1];

	String[] lines = StringUtil.split(value, '\n');

	for (int i = 0; i < lines.length; ++i) {
	    String line = lines[i].trim();

	    if (line.length() == 0 || line.startsWith("#")) {
		continue;
	    }

	    // Later duplicate lines replace earlier ones. "rowGroup=" is tested before "row=" here
	    // only by order; "row=" cannot match "rowGroup=" anyway.
	    if (line.startsWith("table=")) {
		// An invalid table, row or cell value leaves null and is reported after the loop as
		// missing or invalid.
		tableBodyNames = parseNames(line.substring("table=".length()));
	    } else if (line.startsWith("rowGroup=")) {
		rowGroupNames = parseNames(line.substring("rowGroup=".length()));
		if (rowGroupNames == null) {
		    lastParseError = "invalid 'rowGroup' field";
		    return null;
		}
	    } else if (line.startsWith("row=")) {
		rowNames = parseNames(line.substring("row=".length()));
	    } else if (line.startsWith("cell=")) {
		cellNames = parseNames(line.substring("cell=".length()));
	    } else if (line.startsWith("rowSpan=")) {
		rowSpanName = parseSpanName(line.substring("rowSpan=".length()), delta);
		if (rowSpanName == null) {
		    lastParseError = "invalid 'rowSpan' field";
		    return null;
		}
		rowSpanIsDelta = delta[0];
	    } else if (line.startsWith("columnSpan=")) {
		columnSpanName = parseSpanName(line.substring("columnSpan=".length()), delta);
		if (columnSpanName == null) {
		    lastParseError = "invalid 'columnSpan' field";
		    return null;
		}
		columnSpanIsDelta = delta[0];
	    } else {
		lastParseError = "syntax error in line '" + line + "'";
		return null;
	    }
	}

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

	GenericTableSpec tableSpec =
	    new GenericTableSpec(
		tableBodyNames, rowGroupNames, rowNames, cellNames,
		rowSpanName, rowSpanIsDelta, columnSpanName, columnSpanIsDelta
	    );

	return tableSpec;
    }

    // Returns null to signal an empty or invalid list of names.
    private static final Name[] parseNames(String string) {
	// Tokens are separated by white space.
	String[] tokens = StringUtil.split(string.trim());
	int numTokens = tokens.length;
	if (numTokens == 0) {
	    return null;
	}

	Name[] names = new Name[numTokens];
	for (int j = 0; j < numTokens; ++j) {
	    names[j] = Name.fromString(tokens[j]);

	    // One bad name rejects the whole field.
	    if (names[j] == null) {
		return null;
	    }
	}

	return names;
    }

    // string is something like @rowspan or @colspan, and may contain a plus
    // character at the end which signals that it's a delta value.
    // returns just the Name and hasDelta through a boolean[].
    private static final Name parseSpanName(String string, boolean[] delta) {
	int plusColonPos;
	// A '+' at position 0 is not taken as a delta marker; anything after the last '+' is dropped,
	// e.g. "@rowspan+1" gives "@rowspan" with delta true.
	if ((plusColonPos = string.lastIndexOf('+')) > 0) {
	    string = string.substring(0, plusColonPos);
	    delta[0] = true;
	} else {
	    delta[0] = false;
	}

	return Name.fromString(string.trim());
    }

    public static String getLastParseError() {
	return lastParseError;
    }

    public GenericTableSpec(
	    Name[] tableBodyNames, Name[] rowGroupNames, Name[] rowNames,
	    Name[] cellNames, Name rowSpanName, boolean rowSpanIsDelta,
	    Name columnSpanName, boolean columnSpanIsDelta) {
	this.tableBodyNames = tableBodyNames;

	// rowGroupNames may be null.
	if (rowGroupNames == null) {
	    // Empty array so hasRowGroups and containsName need no null check.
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

    protected GenericTableSpec() {
    }

    //---

    /**
     * Returns the value of the <tt>table</tt> field.
     *
     * @return the table element names.
     */
    public Name[] getTableBodyNames() {
	return tableBodyNames;
    }

    /**
     * Returns the value of the <tt>rowGroup</tt> field.
     *
     * @return the rowgroup names (<tt>element_thead</tt>,
     * <tt>element_tbody</tt> and <tt>element_tfoot</tt>). Not null but
     * may be of zero length.
     */
    public Name[] getRowGroupNames() {
	return rowGroupNames;
    }

    /**
     * Returns the value of the <tt>row</tt> field.
     *
     * @return the row names.
     */
    public Name[] getRowNames() {
	return rowNames;
    }

    /**
     * Returns the value of the <tt>cell</tt> field.
     *
     * @return the cell names.
     */
    public Name[] getCellNames() {
	return cellNames;
    }

    /**
     * Returns the value of the <tt>rowSpan</tt> field.
     *
     * @return the name of the cell attribute holding the row-span value.
     * May be null.
     */
    public Name getRowSpanName() {
	return rowSpanName;
    }

    /**
     * Returns true iff the attributes holding row-span values contain
     * a delta.
     *
     * @return delta flag.
     */
    public boolean getRowSpanIsDelta() {
	return rowSpanIsDelta;
    }

    /**
     * Returns the value of the <tt>columnSpan</tt> field.
     *
     * @return the name of the cell attribute holding the column-span
     * value. May be null.
     */
    public Name getColumnSpanName() {
	return columnSpanName;
    }
    
    /**
     * Returns true iff the attributes holding column-span values contain
     * a delta.
     *
     * @return delta flag.
     */
    public boolean getColumnSpanIsDelta() {
	return columnSpanIsDelta;
    }

    //---
    public boolean isTableBody(Element element) {
	return containsName(tableBodyNames, element.getName());
    }

    private static final boolean containsName(Name[] names, Name name) {
	for (int i = 0; i < names.length; ++i) {
	    // Identity comparison relies on Name instances being shared for equal names.
	    if (names[i] == name) {
		return true;
	    }
	}
	return false;
    }

    public boolean hasRowGroups() {
	return (rowGroupNames.length > 0);
    }

    public boolean isRowGroup(Element element) {
	return containsName(rowGroupNames, element.getName());
    }

    public boolean isRow(Element element) {
	return containsName(rowNames, element.getName());
    }

    public boolean isCell(Element element) {
	return containsName(cellNames, element.getName());
    }

    public boolean hasRowSpan() {
	return (rowSpanName != null);
    }

    public void setRowSpan(Element element, int rowSpan) {
	if (rowSpanName == null) {
	    return;
	}

	// A span of 1 or less is the default, so the attribute is removed rather than written.
	if (rowSpan <= 1) {
	    element.removeAttribute(rowSpanName);
	} else {
	    if (rowSpanIsDelta) {
		// Delta attributes store span minus one: a span of 3 is written as "2".
		--rowSpan;
	    }

	    element.putAttribute(rowSpanName, Integer.toString(rowSpan));
	}
    }
    
    public int getRowSpan(Element element) {
	if (rowSpanName == null) {
	    return 1;
	}

	if (rowSpanIsDelta) {
	    // Delta form: a missing attribute gives 1, and "2" gives 3.
	    return (1 + element.getIntAttribute(rowSpanName, 0, Integer.MAX_VALUE, 0));
	} else {
	    return (element.getIntAttribute(rowSpanName, 1, Integer.MAX_VALUE, 1));
	}
    }

    public boolean hasColumnSpan() {
	return (columnSpanName != null);
    }

    public void setColumnSpan(Element element, int columnSpan) {
	if (columnSpanName == null) {
	    return;
	}

	if (columnSpan <= 1) {
	    element.removeAttribute(columnSpanName);
	} else {
	    if (columnSpanIsDelta) {
		--columnSpan;
	    }

	    element.putAttribute(columnSpanName, Integer.toString(columnSpan));
	}
    }
    
    public int getColumnSpan(Element element) {
	if (columnSpanName == null) {
	    return 1;
	}

	if (columnSpanIsDelta) {
	    return (1 + element.getIntAttribute(columnSpanName, 0, Integer.MAX_VALUE, 0));
	} else {
	    return (element.getIntAttribute(columnSpanName, 1, Integer.MAX_VALUE, 1));
	}
    }
}
