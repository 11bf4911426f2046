/*
 * Sets or toggles whether a node subtree is editable, in two steps. prepareCommand picks the
 * target tree and the wanted flag and reports whether the change is allowed; executeCommand then
 * applies it. The target comes from the node selection, or, for an [implicitDocument] or
 * [implicitElement] prefix, from the document or the dot's parent. The flag comes from the buttons
 * string's ending: toggle, false or true. The two fields carry state between the calls, so
 * executeCommand needs a successful prepareCommand first.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Tree;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

public class SetEditable implements Command
{
	private boolean editable = false;

	/**
	 * Filled by prepareCommand and set back to null at the end of executeCommand.
	 */
	private Tree target = null; // [Element|Document]

	public boolean prepareCommand(Gadget gadget, String buttons,
		int x, int y)
	{
		this.target = null;

		DocumentView view = (DocumentView) gadget;
		MarkManager manager = view.getMarkManager();
		if (manager == null)
			return false;

		if (buttons == null)
			return false; // Should never happen...

		NodeMark selected = manager.getSelected();

		if (selected != null)
		{
			Node firstNode1 = selected.getNode();
			NodeMark selected2 = manager.getSelected2();
			Node firstNode2;

			if (selected2 != null)
				firstNode2 = selected2.getNode();
			else
				// selected2 == null. Selection consists of a single node.
				firstNode2 = firstNode1;

			// When one node is selected, or both ends are on the same node, an element is its own
			// target and any other node acts through its parent.
			if (firstNode1 == firstNode2)
			{
				if (firstNode1 instanceof Element)
					target = (Element) firstNode1;
				else
					target = firstNode1.getParent();
			}
			else
				// Selection consists of several nodes. Select their parent.
				target = firstNode1.getParent();
		}
		else if (buttons.startsWith("[implicitDocument]"))
		{
			target = view.getDocument();
		}
		else
		{
			TextLocation dot = manager.getDot();
			if (dot == null)
				return false; // Should never happen...

			TextLocation mark = manager.getMark();
			// A mark that differs from the dot means a text range is selected, and this command
			// refuses it.
			if (mark != null &&
				(mark.getTextNode() != dot.getTextNode() ||
				 mark.getOffset() != dot.getOffset()))
			{
				// Not applicable to a non-empty text selection.
				return false;
			}

			// Without a node selection, only [implicitElement]... applies
			// to the parent of the text node containing the dot.
			//
			if (buttons.startsWith("[implicitElement]"))
				target = dot.getTextNode().getParent();
			else
				return false;
		}

		//-------------------------------------------------------------

		if (buttons.endsWith("toggle"))
		{
			editable = !target.isEditable();
		}
		else if (buttons.endsWith("false"))
		{
			editable = false;
		}
		else if (buttons.endsWith("true"))
		{
			editable = true;
		}
		else
		{
			// Unknown value.
			return false;
		}

		//-------------------------------------------------------------

		boolean parentEditable;

		if (target.getParent() == null)
			// No parent: nothing prevents the target from being editable.
			parentEditable = true;
		else
			parentEditable = target.getParent().isEditable();

		// Making a tree editable is allowed only under an editable parent or at the top. Making it
		// read-only is always allowed, so true under a read-only parent returns false.
		if (editable)
			return parentEditable ? true : false;
		else
			return true;
	}

	public Object executeCommand(Gadget gadget, String buttons,
		int x, int y)
	{
		DocumentView view = (DocumentView) gadget;

		// The read-only flag is cleared first and set again only for false, so the target ends in
		// the wanted state whatever it held before. The view is then rebuilt from the target, or
		// from the root element for a whole document.
		this.target.unsetReadOnly();
		if (!this.editable)
			this.target.setReadOnly(true);

		if (this.target instanceof Document)
			view.rebuildView(((Document) this.target).getRootElement());
		else
			view.rebuildView(this.target);

		view.getElementEditor().setEditedElement(null);

		view.getMarkManager().notifyContextChangeListeners();

		this.target = null;

		return null;
	}
}
