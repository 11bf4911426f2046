/*
 * Adds one attribute to the element chosen by the shared preparation step. prepare parses the
 * arguments and checks the name, or the name and value, against the element editor. doExecute then
 * fills in a missing value, validates it and stores it as one undoable step. doExecute relies on
 * the fields and the edited element that prepare leaves behind, so prepare must run first.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.Alert;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.view.DocumentView;

public class AddAttribute extends EditAttribute {
	@Override
    public boolean prepare(DocumentView view, 
		String arguments, int position, int length) {

		ElementEditor editor = doPrepare(view, arguments);
		if (editor == null) {
			return false;
		}

		// Without an explicit value, only the name can be checked at this point.
		if (attributeValue == null) {
			return editor.canAddAttribute(attributeName);
		} else {
			return editor.canAddAttribute(attributeName, attributeValue);
		}
	}
	
	@Override
    protected Object doExecute(DocumentView view, 
		String arguments, int position, int length) {

		ElementEditor editor = view.getElementEditor();
		Element elem = editor.getEditedElement();

		String undoTitle = Msg.msg("AA.title", attributeName.format(true, elem));

		boolean check = true;
		boolean unique = true;

		if (attributeValue == null) {
			switch (autoValue) {
			case EMPTY:
				attributeValue = "";
				check = false;
				break;

			case DUMMY:
				attributeValue = "???";
				check = false;
				break;

			case ID:
				attributeValue = DocumentTypeUtil.generateUniqueId();
				check = false;
				break;

			default:
			case NONE:
				attributeValue = selectAttributeValue(view, unique);
				// A null result means the prompt was dismissed, so the element is left unchanged.
				if (attributeValue == null) {
					return null;
				}
				break;
			}
		}
		
		if (check && !editor.canAddAttribute(attributeName, attributeValue)) {
			java.awt.Toolkit toolkit = view.getToolkit();
			toolkit.beep();
			Alert.showError(view.getPanel(), Msg.msg("PA.invalidValue",
				attributeValue, attributeName.format(true, elem)));
			return null;
		}

		editor.putAttribute(attributeName, attributeValue);

		view.describeUndo(undoTitle);
		view.notifyContextChangeListeners();

		return null;
	}
}
