/*
 * Supplies the base factory with an HTMLTableEditor and finds the table for a context element by
 * walking up from it to the nearest table element, or null.
 */
package com.obdelio.xmleditext.xhtml.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.table.BaseTableEditorFactory;

public class HTMLTableEditorFactory extends BaseTableEditorFactory {
    public HTMLTableEditorFactory() {
	super(new HTMLTableEditor());
    }

    protected Element findTableBodyElement(Element contextElement) {
	Element e = contextElement;

	while (e != null) {
	    String localName = e.getLocalName();

	    if ("table".equals(localName)) {
		return e;
	    }

	    e = e.getParentElement();
	}
	
	return null;
    }
}
