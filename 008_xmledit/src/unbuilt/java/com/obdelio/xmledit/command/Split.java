/*
 * Splits an element in two at the dot's position inside a text node. prepareCommand requires no
 * text range and no multi-node selection. It picks the element, either the selected one or, for
 * exactly [implicitElement], the dot's parent element, and asks the text editor whether the split
 * is possible. executeCommand then runs executeSplit with the stored element, text node and offset
 * and resets them.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

public class Split implements Command
{
	public Split()
	{
	}

	/**
	 * Filled by prepareCommand and reset by both methods; null and -1 mean nothing is prepared.
	 */
	private Element splitElement = null;
	private TextNode splitText = null;
	private int splitOffset = -1;

	public boolean prepareCommand(Gadget gadget, String buttons,
		int x, int y)
	{
		DocumentView view = (DocumentView) gadget;

		// Starts pessimistic...
		//
		this.splitElement = null;
		this.splitText = null;
		this.splitOffset = -1;

		MarkManager manager = view.getMarkManager();
		if (manager == null)
			return false;

		TextLocation mark = manager.getMark();
		if (mark != null)
			return false;

		if (manager.getSelected2() != null)
			return false;

		TextLocation dot = manager.getDot();
		if (dot == null)
			return false;

		this.splitText = dot.getTextNode();
		this.splitOffset = dot.getOffset();

		NodeMark selected = manager.getSelected();

		if (selected == null)
		{
			// Implicit element. Keep this element.
			//
			if (!"[implicitElement]".equals(buttons))
				return false;

			// With no node selection, the element that directly holds the dot's text node is the
			// one split.
			this.splitElement = splitText.getParentElement();
		}
		else
		{
			Node n = selected.getNode();
			if (n instanceof Element)
				this.splitElement = (Element) n;
			else
				return false;
		}

		return view.getTextEditor().canSplit(this.splitElement, this.splitText);
	}

	public Object executeCommand(Gadget gadget, String buttons,
		int x, int y)
	{
		executeSplit((DocumentView) gadget,
			this.splitElement,
			this.splitText, this.splitOffset);

		this.splitElement = null;
		this.splitText = null;
		this.splitOffset = -1;

		return null;
	}

	/**
	 * Performs the split as one batch of mark changes under a single undo label, drops the node
	 * selection and moves the dot into the new element returned by split.
	 */
	public static final void executeSplit(DocumentView docView,
		Element splitElement, TextNode splitText, int splitOffset)
	{
		MarkManager manager = docView.getMarkManager();
		manager.beginBatchMarking();

		// Split.

		Element newElement = docView.getTextEditor().split(
			splitElement, splitText, splitOffset);

		// Undo label.

		docView.describeUndo(splitLabel);

		// Selection

		manager.remove("SELECTED");
		docView.moveDotInto(newElement);

		manager.endBatchMarking();
	}

	private static final String splitLabel = Msg.msg("S.split");
}
