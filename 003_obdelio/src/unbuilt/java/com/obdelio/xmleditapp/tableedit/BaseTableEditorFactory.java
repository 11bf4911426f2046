package com.obdelio.xmleditapp.tableedit;

import com.obdelio.xmledit.doc.Element;

/**
 * Base class for implementing some kind of table-like element support.
 */
public abstract class BaseTableEditorFactory
    implements TableEditorFactory
{
    /**
     * The TableEditor returned by getTableEditor if the element is inside
     * a table body.
     */
    protected TableEditor tableEditor;

    /**
     * Subclasses must call this constructor.
     *
     * @param tableEditor the TableEditor returned by getTableEditor.
     */
    protected BaseTableEditorFactory(TableEditor tableEditor)
    {
        this.tableEditor = tableEditor;
    }

    /**
     * Returns tableEditor, bound to the table body element containing
     * element, or null if element is not inside a table body.
     */    
    public TableEditor getTableEditor(Element element)
    {
        // Null means no enclosing table body, and the shared editor is then left bound to its
        // previous table.
        Element tableBodyElement = findTableBodyElement(element);

        if( tableBodyElement == null )
        {
            // Element does not belong to a table.
            return null;
        }

        // One shared tableEditor is rebound on every call, so an editor returned earlier now also
        // points at this table body.
        tableEditor.setTableBodyElement(tableBodyElement);
        return tableEditor;
    }
    
    /**
     * Finds the element representing the table body entity that includes
     * the specified element.
     */
    protected abstract Element findTableBodyElement(Element element);
}
