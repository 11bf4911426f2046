/*
 * Removes an attribute from the element being edited, using the inherited attributeName,
 * attributeValue and autoValue fields after doPrepare succeeds.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Removes an attribute.
 */
public class RemoveAttribute extends EditAttribute {
    public RemoveAttribute() {}

    public boolean prepare(DocumentView docView, String param,
				  int x, int y) {
	ElementEditor elementEditor = doPrepare(docView, param);
	if (elementEditor == null) {
	    return false;
	}

	// Removal applies only when no value and no automatic value are given; otherwise the command
	// is unavailable.
	if (attributeValue == null && autoValue == AutoValue.NONE) {
	    return elementEditor.canRemoveAttribute(attributeName);
	} else {
	    return false;
	}
    }

    protected Object doExecute(DocumentView docView, String param,
				 int x, int y) {
	ElementEditor elementEditor = docView.getElementEditor();

	Element element = elementEditor.getEditedElement();
        // The undo label is built before the attribute is removed, from the name formatted against
        // the edited element.
        String label = Msg.msg("RA.title",
			       attributeName.format(true, element));

	elementEditor.removeAttribute(attributeName);
	docView.describeUndo(label);
	docView.notifyContextChangeListeners();

        return null;
    }
}
