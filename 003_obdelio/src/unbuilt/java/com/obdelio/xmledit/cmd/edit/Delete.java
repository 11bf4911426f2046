/*
 * Decides whether, and then how, to remove one of three targets: the node range from the SELECTED
 * to the SELECTED2 mark, the text between the mark and the dot, or the element or text node
 * holding the dot when param names it. prepare makes that choice and asks the element or text
 * editor whether removal is possible. doExecute repeats the same choice between beginMark and
 * endMark, so it assumes prepare has already passed, for example that a dot exists. It then
 * removes the target, clears the marks it used and labels the undo step. The cut and delete hooks
 * at the end let a subclass change how removal is done.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.view.DocumentView;

public class Delete extends RecordableCommand {
	/**
	 * When true, doExecute puts the returned content onto the XMLClipboard, and the undo step is
	 * labelled as a cut instead of a delete.
	 */
	private final boolean cut;

	/**
	 * Creates a new Delete command.
	 */
	public Delete() {
		this(false);
	}

	/**
	 * Creates a new Delete command which, when <code>cut</code> is true,
	 * also copies what it removes to the clipboard.
	 */
	protected Delete(boolean cut) {
		this.cut = cut;
	}

	public boolean prepare(DocumentView view,
			String param, int firstArg, int secondArg) {
		MarkManager mgr = view.getMarkManager();
		if (mgr == null)
			return false;

		// ------------------------------------------------------------

		ElementEditor editor = view.getElementEditor();

		NodeMark selected = mgr.getSelected();
		// Node selection branch: the removal is done by the parent element's editor, so a node
		// with no parent element, such as the root, is refused.
		if (selected != null) {
			Element parent = selected.getNode().getParentElement();
			if (parent == null)
				return false;

			NodeMark selected2 = mgr.getSelected2();
			// Without SELECTED2 the range is the single selected node, because first and last are
			// then the same node.
			if (selected2 == null)
				selected2 = selected;

			// canEditElement and canDelete take no element argument, so the editor must be pointed
			// at the parent first.
			editor.editElement(parent);

			Node first = selected.getNode();
			Node last = selected2.getNode();

			// A "force" prefix also accepts a range that Node.canReplace allows, even when
			// canDelete would refuse it.
			if (isForce(param)) {
				if (editor.canEditElement() && Node.canReplace(first, last))
					return true;
			}

			if (editor.canDelete(first, last))
				return true;
		} else {
			// Without a text selection, param may ask to delete the
			// element containing the dot ("[implicitElement]") or the text
			// node containing the dot ("[implicitNode]"). A "force" prefix
			// also accepts a replaceable node.

			TextLocation begin = mgr.getDot();
			TextLocation end = mgr.getMark();

			if (begin != null) { // has focus
				// A text range exists only when mark and dot differ in node or offset; a mark at
				// the very same spot is just a caret.
				if (end != null &&
				    (end.getTextNode() != begin.getTextNode() ||
				     end.getOffset() != begin.getOffset())) {
					// dot may < or = to mark
					TextEditor textEditor = view.getTextEditor();
					// The mark is passed as the first location and the dot as the second, in
					// whichever document order they fall.
					if (textEditor.canDelete(end, begin))
						return true;
				} else {
					Node node = null;
					if (isImplicitElement(param))
						node = begin.getTextNode().getParentElement();
					else if (isImplicitNode(param))
						node = begin.getTextNode();

					if (node != null) {
						Element parent = node.getParentElement();
						if (parent == null)
							return false;

						editor.editElement(parent);

						if (isForce(param)) {
							if (editor.canEditElement() &&
							    Node.canReplace(node, node))
								return true;
						}

						if (editor.canDelete(node, node))
							return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * For example, "force[implicitElement]" satisfies both this test and isImplicitElement, since
	 * one checks the prefix and the other the suffix.
	 */
	private static final boolean isForce(String param) {
		return (param != null && param.startsWith("force"));
	}

	private static final boolean isImplicitNode(String param) {
		return (param != null && param.endsWith("[implicitNode]"));
	}

	private static final boolean isImplicitElement(String param) {
		return (param != null && param.endsWith("[implicitElement]"));
	}

	protected Object doExecute(DocumentView view,
			String param, int firstArg, int secondArg) {
		ElementEditor editor = view.getElementEditor();
		String cut = null;

		MarkManager mgr = view.getMarkManager();
		// Every mark change below falls between beginMark and the endMark call at the end of this
		// method.
		mgr.beginMark();

		NodeMark selected = mgr.getSelected();
		if (selected != null) {
			NodeMark selected2 = mgr.getSelected2();
			if (selected2 == null)
				selected2 = selected;

			// ------------------------------------------------------------

			if (this.cut) {
				cut = cut(editor, selected.getNode(), selected2.getNode());
			} else {
				delete(editor, selected.getNode(), selected2.getNode());
			}

			// The selection marks pointed at the removed nodes, so they are dropped.
			mgr.remove("SELECTED");
			mgr.remove("SELECTED2");
		} else {
			TextLocation begin = mgr.getDot();
			TextLocation end = mgr.getMark();

			// ------------------------------------------------------------

			if (end != null &&
			    (end.getTextNode() != begin.getTextNode() ||
			     end.getOffset() != begin.getOffset())) {
				// The same mark-then-dot order as in prepare.
				if (this.cut)
					cut = cut(view.getTextEditor(), end, begin);
				else
					delete(view.getTextEditor(), end, begin);
			} else if (isImplicitElement(param)) {
				// remove the element even though it is not selected.
				Element elem = begin.getTextNode().getParentElement();
				cut = cut(editor, elem, elem);
			} else if (isImplicitNode(param)) {
				// remove the text node even though it is not selected.
				TextNode text = begin.getTextNode();
				cut = cut(editor, text, text);
			}

			mgr.remove("MARK");
		}

		view.describeUndo(this.cut ? Msg.msg("D.cut") : Msg.msg("D.delete"));

		// The cut helpers return the removed content, which reaches the clipboard only for a
		// cutting command.
		if (this.cut)
			XMLClipboard.getInstance().set(cut);

		mgr.endMark();

		return null;
	}

	/**
	 * Overridable hook; the default passes straight through to the element editor.
	 */
	protected String cut(ElementEditor editor, Node first, Node last) {
		return editor.cut(first, last);
	}

	protected String cut(TextEditor editor,
			TextLocation begin, TextLocation end) {
		return editor.cut(begin, end);
	}

	protected void delete(ElementEditor editor, Node first, Node last) {
		editor.delete(first, last);
	}

	protected void delete(TextEditor editor,
			TextLocation begin, TextLocation end) {
		editor.delete(begin, end);
	}
}
