/*
 * Sets one attribute of the element being edited in a document view, as an undoable command.
 * prepare decides whether the command applies, using the editor from doPrepare and the
 * attributeName and attributeValue fields. doExecute takes the editor from the view again,
 * supplies a value if none was given, checks it and stores it, then labels the undo step and
 * notifies context listeners.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.Alert;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Changes the value of an attribute of the selected element.
 */
public class PutAttribute extends EditAttribute {
	public PutAttribute() {
	}

	/**
	 * The command is refused when doPrepare yields no editor, or when a given value equals the
	 * current one, since putting it would change nothing.
	 */
	public boolean prepare(DocumentView docView, String commandName,
			int info_1, int info_2) {
		ElementEditor editor = doPrepare(docView, commandName);
		if (editor == null) {
			return false;
		}

		if (attributeValue == null) {
			// The value of attributeName will be asked to user.
			// Unless the edited element has no such attribute.

			return (editor.isAttribute(attributeName) &&
					editor.canEditElement());
		} else {
			// Also check whether the new value would actually change
			// the element.

			String oldValue = editor.getAttribute(attributeName);
			if (attributeValue.equals(oldValue)) {
				// Useless.
				return false;
			}

			return editor.canPutAttribute(attributeName, attributeValue);
		}
	}

	protected Object doExecute(DocumentView docView, String commandName,
			int info_1, int info_2) {
		ElementEditor editor = docView.getElementEditor();
		Element element = editor.getEditedElement();

		String saveDescription = Msg.msg(
			"PA.title", attributeName.format(true, element));

		// Values filled in automatically below skip the canPutAttribute check; only a value chosen
		// by the user must pass it.
		boolean mustCheck = true;

		if (attributeValue == null) {
			switch (autoValue) {
			case EMPTY:
				attributeValue = "";
				mustCheck = false;
				break;
			case DUMMY:
				attributeValue = "???";
				mustCheck = false;
				break;
			case ID:
				attributeValue = DocumentTypeUtil.generateUniqueId();
				mustCheck = false;
				break;
			default:
				boolean foo = false;
				attributeValue = selectAttributeValue(docView, foo);
				if (attributeValue == null) {
					// User chose "Cancel".
					return null;
				}

				break;
			}
		}

		// A rejected value beeps and shows an error, leaving the element unchanged.
		if (mustCheck && !editor.canPutAttribute(attributeName, attributeValue)) {
			docView.getToolkit().beep();

			Alert.showError(
				docView.getPanel(),
				Msg.msg("PA.invalidValue",
						attributeValue,
						attributeName.format(true, element)));
			
			return null;
		}

		editor.putAttribute(attributeName, attributeValue);

		// The undo label uses the description built before the attribute was changed.
		docView.describeUndo(saveDescription);
		docView.notifyContextChangeListeners();

		return null;
	}
}
