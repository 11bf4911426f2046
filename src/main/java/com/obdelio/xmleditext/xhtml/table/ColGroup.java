/*
 * A column group that is itself a Col and holds its child Col entries; initCols may set them only
 * once, and a second call throws IllegalStateException.
 */
package com.obdelio.xmleditext.xhtml.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.table.TableBody;

class ColGroup extends Col {
    protected Col[] cols;

    public ColGroup(TableBody tableBody, Element e,
		    int column, int columnSpan)
    {
	super(tableBody, e, column, columnSpan);
    }

    public void initCols(Col[] cols) {
	if (this.cols != null) {
	    throw new IllegalStateException();
	}
	this.cols = cols;
    }

    public Col[] getCols() {
	return cols;
    }
}
