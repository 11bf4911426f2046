package com.obdelio.xmleditapp.tableedit;

import com.obdelio.xmledit.doc.Element;

/**
 * Factory of table editors for table-like elements described by
 * a {@link GenericTableSpec GenericTableSpec}.
 */
public class GenericTableEditorFactory extends BaseTableEditorFactory
{
    protected GenericTableSpec tableSpec;

    public GenericTableEditorFactory(GenericTableSpec tableSpec)
    {
        super(new GenericTableEditor(tableSpec));
        this.tableSpec = tableSpec;
    }

    /**
     * For subclasses providing their own TableEditor.
     * Field <code>tableSpec</code> is left unset.
     */
    protected GenericTableEditorFactory(TableEditor tableEditor)
    {
        // tableSpec stays null here, and the inherited findTableBodyElement dereferences it. A
        // subclass using this constructor must override that method or set tableSpec.
        super(tableEditor);
    }

    /** Returns this factory's table description. */
    public GenericTableSpec getTableSpec()
    {
        return tableSpec;
    }

    protected Element findTableBodyElement(Element element)
    {
        Element e = element;
        // The nearest enclosing table body wins, so with nested tables the innermost one is
        // edited.
        while( e != null )
        {
            if( tableSpec.isTableBody(e) )
            {
                return e;
            }

            e = e.getParentElement();
        }

        return null;
    }
}
