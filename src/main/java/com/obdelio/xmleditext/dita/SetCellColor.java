/*
 * Table-format command limited to background color, stored as a bgcolor(color) token inside the
 * outputclass attribute of DITA stentry and entry cells. checkNodeSelection and
 * checkImplicitElement collect the target cells into tableCells and report property set 2048 when
 * cells were found. initTableFormat takes its initial color from the first collected cell.
 * applyTableFormat then rewrites the token in each cell whose color differs, keeping the other
 * outputclass tokens and grouping all changes in one beginEdit/endEdit pair.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.table.FormatTable;
import com.obdelio.xmleditapp.cmd.table.TableFormat;
import com.obdelio.xmleditapp.cmd.table.TableFormatEditor;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

/**
 * A command to customize the background color of table cells (stentry and
 * entry).
 *
 */
public final class SetCellColor extends FormatTable
{
	private static final Name STENTRY_ELEM = Name.get(Namespace.NONE, "stentry");
	private static final Name ENTRY_ELEM = Name.get(Namespace.NONE, "entry");

	private static final Name[] CELL_ELEMENT_NAMES = {
		STENTRY_ELEM,
		ENTRY_ELEM };

	private static final Name[] TABLE_ELEMENT_NAMES = {
		Name.get(Namespace.NONE, "simpletable"),
		Name.get(Namespace.NONE, "sthead"),
		Name.get(Namespace.NONE, "strow"),
		STENTRY_ELEM,
		Name.get(Namespace.NONE, "tgroup"),
		Name.get(Namespace.NONE, "thead"),
		Name.get(Namespace.NONE, "tbody"),
		Name.get(Namespace.NONE, "row"),
		ENTRY_ELEM };

	private static final Name OUTPUTCLASS_ATTR =
		Name.get(Namespace.NONE, "outputclass");

	public SetCellColor()
	{
	}

	protected int checkNodeSelection(DocumentView view, Element nodeElem,
		Element tableElem, List<Element> tableCells)
	{
		// Only a selected table-structure element can yield cells; anything else gives 0.
		if (ArrayUtil.find(TABLE_ELEMENT_NAMES, nodeElem.getName()) >= 0) {
			if (addSelectedElements(nodeElem, tableElem, tableCells,
			                        TABLE_ELEMENT_NAMES)) {
				return 2048;
			}
		}

		return 0;
	}

	protected int checkImplicitElement(DocumentView view, Element implicitElem,
		List<Element> tableCells)
	{
		implicitElem = addImplicitCellElement(implicitElem, tableCells,
			CELL_ELEMENT_NAMES);
		return (implicitElem != null) ? 2048 : 0;
	}

	protected void initTableFormat(DocumentView view, List<Element> tableCells,
		TableFormat format)
	{
		assert (format.propertySet & 0x800) != 0;

		format.backgroundColor = null;

		// Only the first cell's color seeds the dialog, even when the selected cells differ.
		Color bgcolor = bgcolor(tableCells.get(0), /*rest*/null);
		if (bgcolor != null) {
			format.backgroundColor = bgcolor;
		}
	}

	// Returns the color of the bgcolor(color) token of outputclass, if any.
	// If rest is not null, sets rest[0] to the value of outputclass without
	// bgcolor(...), or to null if nothing remains.
	private static Color bgcolor(Element elem, String[] rest)
	{
		if (rest != null) {
			rest[0] = null;
		}

		String outputclass = elem.getAttribute(OUTPUTCLASS_ATTR);
		if (outputclass != null) {
			if (rest != null) {
				rest[0] = outputclass;
			}

			int start = outputclass.indexOf("bgcolor(");
			if (start >= 0) {
				int colorEnd = outputclass.indexOf(')', start + 8);	// len(bgcolor(") == 8
				if (colorEnd >= 0) {
					Color bgcolor =
						StyleValue.parseColor(outputclass.substring(start + 8,
						                                            colorEnd));

					if (rest != null) {
						StringBuilder sb = new StringBuilder(outputclass);
						sb.delete(start, colorEnd + 1);

						rest[0] = sb.toString();
						rest[0] = XMLText.collapseWhiteSpace(rest[0]);
						if (rest[0].length() == 0) {
							rest[0] = null;
						}
					}

					return bgcolor;
				}
			}
		}

		return null;
	}

	protected TableFormatEditor createTableFormatEditor(Component dialogAnchor,
		String dialogTitle, int propertySet)
	{
		TableFormatEditor dialog = new TableFormatEditor(dialogAnchor,
			dialogTitle, propertySet);
		dialog.setHelpId("topic_toolbar__DITATableFormatEditor");
		return dialog;
	}

	protected boolean applyTableFormat(DocumentView view,
		List<Element> tableCells, TableFormat format)
	{
		assert (format.propertySet & 0x800) != 0;

		boolean changed = false;
		Document doc = view.getDocument();

		Color color = format.backgroundColor;
		// The token written back has the form bgcolor(hex) using AWTUtil's hex form. It stays null
		// when the color is being removed.
		String value =
			(color == null) ? null : "bgcolor(" + AWTUtil.toHexString(color) + ")";

		// Reused for every cell; each bgcolor call overwrites rest[0].
		String[] rest = new String[1];

		for (Element cell : tableCells) {
			Color old = bgcolor(cell, rest);

			// Cells already showing the requested color are left untouched. With a null color,
			// rest[0] is outputclass minus the token, so the token is removed, and the attribute
			// is dropped when nothing else remains.
			if (!ObjectUtil.equals(old, color)) {
				if (color != null) {
					if (rest[0] == null) {
						rest[0] = value;
					} else {
						rest[0] += " " + value;
					}
				}

				// beginEdit runs only at the first real change, and endEdit below only if it ran,
				// so no edit is opened when nothing changes.
				if (!changed) {
					changed = true;
					doc.beginEdit();
				}

				if (rest[0] == null) {
					cell.removeAttribute(OUTPUTCLASS_ATTR);
				} else {
					cell.putAttribute(OUTPUTCLASS_ATTR, rest[0]);
				}
			}
		}

		if (changed) {
			doc.endEdit();
		}

		return changed;
	}
}
