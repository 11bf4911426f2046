/*
 * Holds the attributes read from one colspec element: its column position, name, alignment, width
 * and separators. clear() resets every field so an instance can be reused, and toString() writes
 * the fields back out as a colspec tag for debugging.
 */
package com.obdelio.xmleditapp.docbook;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xmlutil.XMLUtil;

final class ColSpecInfo
{
    public Element element;    // <colspec>
    public int number;  // 0-based
    public String name;
    public String align;
    public String width;
    public String rowSep;
    public String colSep;

    // -----------------------------------------------------------------------

    public void clear()
    {
	element = null;
	number = 0;
	name = null;
	align = null;
	width = null;
	rowSep = null;
	colSep = null;
    }

    // -----------------------------------------------------------------------
    // Debugging representation, in <colspec> markup form.
    // -----------------------------------------------------------------------

    public String toString()
    {
	StringBuffer buffer = new StringBuffer();
	buffer.append("<colspec");
	
	buffer.append(" colnum=\"");
	// number is 0-based but colnum is written 1-based, so number 2 prints as colnum="3"; this
	// integer gets its own quote characters.
	buffer.append(1 + number);
	buffer.append('"');
	
	// Each optional attribute is written only when its field is non-null, and its quoting is left
	// to XMLUtil.quoteXML, so a cleared instance prints only colnum.
	if (name != null) {
	    buffer.append(" colname=");
	    buffer.append(XMLUtil.quoteXML(name));
	}

	if (align != null) {
	    buffer.append(" align=");
	    buffer.append(XMLUtil.quoteXML(align));
	}
	
	if (width != null) {
	    buffer.append(" colwidth=");
	    buffer.append(XMLUtil.quoteXML(width));
	}

	if (rowSep != null) {
	    buffer.append(" rowsep=");
	    buffer.append(XMLUtil.quoteXML(rowSep));
	}

	if (colSep != null) {
	    buffer.append(" colsep=");
	    buffer.append(XMLUtil.quoteXML(colSep));
	}

	buffer.append(" />");

	return buffer.toString();
    }
}
