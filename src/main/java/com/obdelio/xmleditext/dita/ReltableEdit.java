/*
 * Generic table edit command that uses ReltableEditorFactory, so reltables get the header-row
 * restrictions of ReltableEditor.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.xmledit.cmd.table.GenericTableEdit;
import com.obdelio.xmledit.cmd.table.GenericTableSpec;
import com.obdelio.xmledit.cmd.table.TableEditorFactory;

/**
 * <p>An edit command for DITA reltables.
 *
 */
public class ReltableEdit extends GenericTableEdit
{
	public ReltableEdit()
	{
	}

	protected TableEditorFactory createTableEditorFactory(GenericTableSpec spec)
	{
		return new ReltableEditorFactory(spec);
	}
}
