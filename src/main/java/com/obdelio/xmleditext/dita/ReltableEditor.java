/*
 * Adds one rule to generic table editing for relationship tables. Row insert, cut, copy and paste
 * are refused when the cell lies in a header row. The generic checks run first, then
 * isHeadRowSelected walks up from the cell to the first ancestor that the table spec gives a row
 * role.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.table.GenericTableEditor;
import com.obdelio.xmledit.cmd.table.GenericTableSpec;
import com.obdelio.xmledit.cmd.table.Role;

/**
 * Manages editing of a relationship table.
 *
 */
public class ReltableEditor extends GenericTableEditor
{
	public ReltableEditor(GenericTableSpec tableSpec)
	{
		super(tableSpec);
	}

	public boolean canInsertRow(boolean before, Element cellElem)
	{
		if (!super.canInsertRow(before, cellElem)) {
			return false;
		}

		if (isHeadRowSelected(cellElem)) {
			return false;
		}

		return true;
	}

	public boolean canCutRow(Element cellElem)
	{
		if (!super.canCutRow(cellElem)) {
			return false;
		}

		if (isHeadRowSelected(cellElem)) {
			return false;
		}

		return true;
	}

	public boolean canCopyRow(Element cellElem)
	{
		if (!super.canCopyRow(cellElem)) {
			return false;
		}

		if (isHeadRowSelected(cellElem)) {
			return false;
		}

		return true;
	}

	public boolean canPasteRow(boolean before, Element cellElem, String text)
	{
		if (!super.canPasteRow(before, cellElem, text)) {
			return false;
		}

		if (isHeadRowSelected(cellElem)) {
			return false;
		}

		return true;
	}

	/**
	 * The nearest element with a non-null row role decides the result. A null cell, or a chain
	 * with no role, yields false.
	 */
	private boolean isHeadRowSelected(Element cellElem)
	{
		Element e = cellElem;

		while (e != null) {
			Role role = tableSpec.getRowRole(e);
			if (role != null) {
				return role == Role.HEADER;
			}

			e = e.getParentElement();
		}

		// Impossible.
		return false;
	}
}
