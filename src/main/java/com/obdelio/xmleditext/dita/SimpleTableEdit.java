/*
 * Generic table editing command whose only change is to build its editors through a
 * SimpleTableEditorFactory, so that simpletable head rows follow their own rules.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.xmledit.cmd.table.GenericTableEdit;
import com.obdelio.xmledit.cmd.table.GenericTableSpec;
import com.obdelio.xmledit.cmd.table.TableEditorFactory;

/**
    Provides specialized support for DITA simpletables.

    @see SimpleTableEditorFactory
*/
public class SimpleTableEdit extends GenericTableEdit
{
    protected TableEditorFactory createTableEditorFactory(GenericTableSpec tableSpec)
    {
        return new SimpleTableEditorFactory(tableSpec);
    }
}
