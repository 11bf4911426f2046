/*
 * Wraps a ReltableEditor for the given spec in a generic editor factory and also stores the spec
 * on the factory.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.xmledit.cmd.table.GenericTableEditorFactory;
import com.obdelio.xmledit.cmd.table.GenericTableSpec;

public class ReltableEditorFactory extends GenericTableEditorFactory
{
	public ReltableEditorFactory(GenericTableSpec tableSpec)
	{
		super(new ReltableEditor(tableSpec));
		super.tableSpec = tableSpec;
	}
}
