/*
 * Wraps a column element as a component of its parent table and keeps the range of columns it
 * covers, which is set once when the object is built and read back through the getters.
 */
package com.obdelio.xmleditext.xhtml.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.table.TableComponent;

//----------------------------------------------------------------------
// Col
//----------------------------------------------------------------------

class Col extends TableComponent {
    protected int start;
    /**
     * Count of columns this element covers, beginning at start.
     */
    protected int span;

    public Col(TableComponent parent, Element c, int start, int span) {
        super(parent, c);

        this.start = start;
        this.span = span;
    }

    public int getStart() { return start; }
    public int getSpan() { return span; }
}

// end Col
//----------------------------------------------------------------------
