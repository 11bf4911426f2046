/*
 * Supplies a TableEditor for an element; TableEditCommand treats null as unsupported.
 */
package com.obdelio.xmledit.cmd.table;

import com.obdelio.xml.doc.Element;

public interface TableEditorFactory
{
	public TableEditor getTableEditor(Element selectedElement);
}
