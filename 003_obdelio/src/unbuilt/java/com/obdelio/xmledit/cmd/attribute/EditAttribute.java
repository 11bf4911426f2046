/*
 * Shared base for attribute commands. doPrepare parses the command arguments into the protected
 * fields, picks the element to edit and loads it into the view's element editor.
 * selectAttributeValue asks the user for a value when none was given. Subclasses call doPrepare
 * from prepare and read autoValue, attributeName and attributeValue later, so those fields carry
 * state from preparation into execution.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.PromptDialog;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

public abstract class EditAttribute extends RecordableCommand {
	/**
	 * When true, the plain text prompt is used even if a type-specific dialog is available.
	 */
	protected boolean simplePrompt;

	protected enum AutoValue { NONE, EMPTY, DUMMY, ID };
	/*
    This specifies how to get the value of the attribute.

    If NONE, the value of the attribute will be prompted for.

	If EMPTY, the value of the attribute will be assumed to be "".
	     */
	protected AutoValue autoValue;

	protected Name attributeName;
	/*
    If not null, the value of the attribute has been explicitly specified
    as an argument of this command.
	     */
	protected String attributeValue;

	protected ElementEditor doPrepare(DocumentView view, 
		String arguments) {

		// Every field is reset first, so nothing from an earlier run remains when preparation
		// fails part way.
		simplePrompt = false;
		autoValue = AutoValue.NONE;
		attributeName = null;
		attributeValue = null;

		MarkManager markManager = view.getMarkManager();
		if (markManager == null) {
			return null;
		}

		if (arguments == null) {
			return null;
		}
		// The accepted order is: optional [implicitElement], optional one of [empty], [dummy] or
		// [id], optional [simplePrompt] or [normalDialog], the attribute name, then an optional
		// value. For example, "[empty] title" gives autoValue EMPTY and name title with no value,
		// while "[id] id x" is rejected below because it has both an auto value and an explicit
		// one.
		String args[] = StringUtil.splitArguments(arguments);
		if (args.length < 1 || args.length > 5) {
			return null;
		}

		int k = 0;
		boolean implicitElement = false;

		if ("[implicitElement]".equals(args[k])) {
			implicitElement = true;
			++k;
		}
		if (k == args.length) {
			return null;
		}

		if ("[empty]".equals(args[k])) {
			autoValue = AutoValue.EMPTY;

			++k;
		} else if ("[dummy]".equals(args[k])) {
			autoValue = AutoValue.DUMMY;

			++k;
		} else if ("[id]".equals(args[k])) {
			autoValue = AutoValue.ID;

			++k;
		}
		if (k == args.length) {
			return null;
		}

		if ("[simplePrompt]".equals(args[k])) {
			simplePrompt = true;

			++k;
		} else if ("[normalDialog]".equals(args[k])) {
			simplePrompt = false;

			++k;
		}
		if (k == args.length) {
			return null;
		}

		attributeName = Name.fromString(args[k]);
		++k;

		if (attributeName == null) {
			return null;
		}

		if (k == args.length - 1) { // attribute value
			attributeValue = args[k];
		} else if (k != args.length) { // trailing garbage
			return null;
		}

		if ((attributeValue != null) && (autoValue != AutoValue.NONE)) {
			return null;
		}

		Node editedNode = null;
		NodeMark selMark = markManager.getSelected();

		// A node selection is used only when it is a single mark; a second selected mark rejects
		// the command.
		if (selMark != null) {
			if (markManager.getSelected2() != null) {
				return null;
			}

			editedNode = selMark.getNode();
		} else {
			/*
        Without a node selection, use the parent element of the caret
        only if there is no text selection and implicitElement is specified.
			 */

			TextLocation dot = markManager.getDot();
			if (dot == null) {
				return null;
			}

			TextLocation mark = markManager.getMark();
			// The caret counts only if mark and dot coincide, that is, when no text range is
			// selected.
			if ((mark != null) && ((mark.getTextNode() != dot.getTextNode()) ||
					(mark.getOffset() != dot.getOffset()))) {
				return null;
			}

			if (!implicitElement) {
				return null;
			}

			editedNode = dot.getTextNode().getParentElement();
		}

		if (editedNode == null || editedNode.getType() != Node.Type.ELEMENT) {
			return null;
		}

		ElementEditor editor = view.getElementEditor();
		editor.editElement((Element) editedNode);

		return editor;
	}

	protected String
	selectAttributeValue(DocumentView view, boolean add) {
		Element editedElem = view.getElementEditor().getEditedElement();

		DataType attrType = DocumentTypeUtil.
			getAttributeDataType(editedElem, attributeName);

		String attrValue = DocumentTypeUtil.
			getElementAttribute(editedElem, attributeName, null);

		java.awt.Container parentComp = view.getPanel();

		// Unless simplePrompt is set, a known data type that SetAttribute can handle gets its
		// specialised dialog, prefilled with the current value.
		if (!simplePrompt) {
			if (attrType != null &&
					SetAttribute.canSet(editedElem, attributeName, attrType)) {
				return SetAttribute.set(editedElem, attributeName,
					attrValue, attrType, parentComp);
			}
		}

		String formattedName = attributeName.format(true, editedElem);

		String title;
		// add only chooses between the add and the set dialog title.
		if (add) {
			title = Msg.msg("AA.title", formattedName);
		} else {
			title = Msg.msg("PA.title", formattedName);
		}

		String message = Msg.msg("PA.message", formattedName);

		PromptDialog dlg = new PromptDialog(parentComp);
		return dlg.getValue(title, message, attrValue,
			editedElem.getBaseURL(), true);
	}
}
