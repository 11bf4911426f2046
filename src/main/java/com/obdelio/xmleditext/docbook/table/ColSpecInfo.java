/*
 * Mutable record of one colspec's attribute values. It can be reused through clear and printed
 * back as a colspec tag.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;

final class ColSpecInfo {
    public Element element;
    public int number; // Relative to 0.
    public String name; // May be null.
    public String align; // May be null.
    public String width; // May be null.
    public String rowSep; // May be null.
    public String colSep; // May be null.

    public void clear() {
	element = null;
	number = 0;
	name = null;
	align = null;
	width = null;
	rowSep = null;
	colSep = null;
    }

    /**
     * number is 0-based but colnum is written 1-based, so number 2 gives colnum="3". Null fields
     * are omitted, and quoteXML supplies the quotes around every other value.
     */
    public String toString() {
	StringBuilder builder = new StringBuilder();
	builder.append("<colspec");

	builder.append(" colnum=\"");
	builder.append(1 + number);
	builder.append('"');

	if (name != null) {
	    builder.append(" colname=");
	    builder.append(XMLText.quoteXML(name));
	}

	if (align != null) {
	    builder.append(" align=");
	    builder.append(XMLText.quoteXML(align));
	}

	if (width != null) {
	    builder.append(" colwidth=");
	    builder.append(XMLText.quoteXML(width));
	}

	if (rowSep != null) {
	    builder.append(" rowsep=");
	    builder.append(XMLText.quoteXML(rowSep));
	}

	if (colSep != null) {
	    builder.append(" colsep=");
	    builder.append(XMLText.quoteXML(colSep));
	}

	builder.append(" />");
	return builder.toString();
    }
}
