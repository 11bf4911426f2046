/*
 * Holds one spanspec as RowGroupInfo reads it: the element, its trimmed name, the resolved start
 * and end colspecs, and raw align, rowsep and colsep values, reused after clear().
 */
package com.obdelio.xmleditapp.docbook;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xmlutil.XMLUtil;

final class SpanSpecInfo {
    public Element element;
    public String name;
    public ColSpecInfo startColSpec;
    public ColSpecInfo endColSpec;
    public String align;
    public String rowSep;
    public String colSep;

    public SpanSpecInfo() {
	element = null;
	name = null;
	startColSpec = null;
	endColSpec = null;
	align = null;
	rowSep = null;
	colSep = null;
    }

    public void clear() {
	element = null;
	name = null;
	startColSpec = null;
	endColSpec = null;
	align = null;
	rowSep = null;
	colSep = null;
    }

    /**
     * Rebuilds a spanspec tag from the stored values, quoting each one, with the optional
     * attributes only when set. Both colspecs must be set, since their names are read directly.
     */
    public String toString() {
	StringBuffer buf = new StringBuffer();

	buf.append("<spanspec");
	buf.append(" spanname=");
	buf.append(XMLUtil.quoteXML(name));
	buf.append(" namest=");
	buf.append(XMLUtil.quoteXML(startColSpec.name));
	buf.append(" nameend=");
	buf.append(XMLUtil.quoteXML(endColSpec.name));

	if (align != null) {
	    buf.append(" align=");
	    buf.append(XMLUtil.quoteXML(align));
	}

	if (rowSep != null) {
	    buf.append(" rowsep=");
	    buf.append(XMLUtil.quoteXML(rowSep));
	}

	if (colSep != null) {
	    buf.append(" colsep=");
	    buf.append(XMLUtil.quoteXML(colSep));
	}

	buf.append(" />");

	return buf.toString();
    }
}
