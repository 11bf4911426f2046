/*
 * Generic table editor factory that hands rows to a SimpleTableEditor and stores the same table
 * spec in the inherited tableSpec field.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.xmledit.cmd.table.GenericTableEditorFactory;
import com.obdelio.xmledit.cmd.table.GenericTableSpec;

public class SimpleTableEditorFactory extends GenericTableEditorFactory
{
    public SimpleTableEditorFactory(GenericTableSpec tableSpec)
    {
        super(new SimpleTableEditor(tableSpec));
        super.tableSpec = tableSpec;
    }
}
