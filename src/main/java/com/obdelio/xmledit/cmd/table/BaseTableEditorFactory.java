package com.obdelio.xmledit.cmd.table;

import com.obdelio.xml.doc.Element;

/**
 * Base class for concrete implementations of {@link TableEditorFactory
 * TableEditorFactory}.
 *
 * <p>Given an element, {@link #findTableBodyElement} looks for the
 * enclosing table element. If one is found, the single TableEditor
 * passed to the constructor is attached to it and returned.
 *
 * @see GenericTableEditorFactory
 * @see GenericTableEditor
 */
public abstract class BaseTableEditorFactory implements TableEditorFactory {
    /**
     * The TableEditor to be returned by {@link #getTableEditor
     * getTableEditor()}.
     */
    protected TableEditor tableEditor;

    /**
     * This TableEditorFactory will return the specified
     * <tt>tableEditor</tt>, or null if the element looked from is not
     * inside a table.
     *
     * @param tableEditor the TableEditor to be returned by {@link
     * #getTableEditor getTableEditor()}.
     */
    protected BaseTableEditorFactory(TableEditor tableEditor) {
        this.tableEditor = tableEditor;
    }

    /**
     * Returns this BaseTableEditorFactory's TableEditor or null, if
     * <tt>element</tt> is not inside a table.
     */
    public TableEditor getTableEditor(Element element) {
        // The element is re-attached on every call, so callers of earlier calls see the latest
        // table, not the one they asked about.
        Element tableBodyElement = findTableBodyElement(element);
        if (tableBodyElement == null) {
            return null;
        }

        // The same TableEditor instance is shared by every call; no new editor is created per
        // table.
        tableEditor.setTableBodyElement(tableBodyElement);
        return tableEditor;
    }

    /**
     * Should return the root <tt><i>table</i></tt> Element corresponding
     * to <tt>element</tt> or null, if <tt>element</tt> is not inside
     * a table.
     */
    protected abstract Element findTableBodyElement(Element element);
}
