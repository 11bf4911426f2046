/*
 * Immutable notification from an AttributeEditor about one attribute of an element. It carries its
 * Type, the edited element, the attribute name, the old and new values and the usingForm flag. The
 * editor passed to the constructor becomes the event source, and getAttributeEditor casts it back.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

import java.util.EventObject;

public class AttributeEditorEvent extends EventObject {
    //////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// Public /////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    // --------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------

    public AttributeEditorEvent(AttributeEditor editor,
	    Type type,
	    Element editedElement, Name attributeName,
	    String attributeOldValue,
            String attributeNewValue,
	    boolean usingForm) {
	super(editor);

	this.type = type;
	this.editedElement = editedElement;
	this.attributeName = attributeName;
	this.attributeOldValue = attributeOldValue;
	this.attributeNewValue = attributeNewValue;
	this.usingForm = usingForm;
    }

    public AttributeEditor getAttributeEditor() {
	return (AttributeEditor) this.source;
    }

    // --------------------------------------------------------------------
    // Variables and types
    // --------------------------------------------------------------------

    public static enum Type {
        /**
         * Lists the four outcomes an event can report.
         */
        CANCELED,
        CHANGED,
        REMOVED,
        FORCED_REMOVAL
    }

    /**
     * All fields are public and final, set once in the constructor and readable directly by
     * listeners.
     */
    public final Type type;
    public final Element editedElement;
    public final Name attributeName;
    public final String attributeOldValue;
    public final String attributeNewValue;
    public final boolean usingForm;
}
