package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Removes an attribute.
 */
public class RemoveAttribute extends EditAttribute {
    public RemoveAttribute() {}

    public boolean prepareCommand(Gadget gadget, String param,
				  int button, int modifiers) {
        DocumentView doc = (DocumentView)gadget;
	// Returns null when the attribute or element editor cannot be determined, which disables the
	// command.
	ElementEditor elementEditor = doPrepareCommand(doc, param);
	if (elementEditor == null) {
	    return false;
	}

	// Only a bare attribute name qualifies; a parameter carrying a value or other option makes
	// this command inapplicable.
	if (attributeValue == null && otherValue == 0 ) {
	    return elementEditor.canRemoveAttribute(attributeName);
	} else {
	    return false;
	}
    }

    public Object executeCommand(Gadget gadget, String param,
				 int button, int modifiers) {
        DocumentView doc = (DocumentView)gadget;
	ElementEditor elementEditor = doc.getElementEditor();

	Element element = elementEditor.getEditedElement();
        // The label is built before removal because it formats the name against the still-edited
        // element.
        String label = Msg.msg("RA.title",
			       attributeName.format(true, element));

	elementEditor.removeAttribute(attributeName);
	// Describes the undoable edit just made by removeAttribute.
	doc.describeUndo(label);

        return null;
    }
}
