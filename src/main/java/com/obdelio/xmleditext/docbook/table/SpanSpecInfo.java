/*
 * Records what a "spanspec" element declares: its name, the ColSpecInfo entries for its first and
 * last columns, and its raw align, rowsep and colsep values. RowGroupInfo fills these through
 * addSpanSpec and counts one only when both column names resolve and the end column is not before
 * the start; cells naming the span then take their column range from it.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;

//////////////////////////////////////////////////////////////////////////
// Utility class.

/**
 *  Information associated with a "spanspec" element.
 */
final class SpanSpecInfo
{
    public Element element;
    public String name;
    public ColSpecInfo startColSpec;
    public ColSpecInfo endColSpec;
    public String align;
    public String rowSep;
    public String colSep;

    /**
     * RowGroupInfo.clear calls this so a reused instance keeps no references from an earlier row
     * group.
     */
    public void clear()
    {
        this.element = null;
        this.name = null;
        this.startColSpec = null;
        this.endColSpec = null;
        this.align = null;
        this.rowSep = null;
        this.colSep = null;
    }

    /**
     * startColSpec and endColSpec must both be set, since their names are read without a null
     * check; align, rowsep and colsep appear only when non-null.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("<spanspec");
        sb.append(" spanname=");
        sb.append(XMLText.quoteXML(this.name));
        sb.append(" namest=");
        sb.append(XMLText.quoteXML(this.startColSpec.name));
        sb.append(" nameend=");
        sb.append(XMLText.quoteXML(this.endColSpec.name));

        if (this.align != null) {
            sb.append(" align=");
            sb.append(XMLText.quoteXML(this.align));
        }
        if (this.rowSep != null) {
            sb.append(" rowsep=");
            sb.append(XMLText.quoteXML(this.rowSep));
        }
        if (this.colSep != null) {
            sb.append(" colsep=");
            sb.append(XMLText.quoteXML(this.colSep));
        }

        sb.append(" />");
        return sb.toString();
    }
}
