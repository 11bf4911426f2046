package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.EventObject;

/**
 * An event that characterizes a change in a document edited via
 * {@link com.obdelio.xmledit.dialog.AttributeEditor AttributeEditor}.
 *
 */
public class AttributeEditorEvent extends EventObject {

    /**
     * Id as in {@link #getId getId} which indicates that
     * {@link AttributeEditor AttributeEditor} was canceled.
     */
    public static final int CANCELED = 0;

    /**
     * Id as in {@link #getId getId} which indicates that an attribute
     * of the edited element was changed.
     */
    public static final int CHANGED = 1;

    /**
     * Id as in {@link #getId getId} which indicates that an attribute
     * of the edited element was removed.
     */
    public static final int REMOVED = 2;

    /**
     * Id as in {@link #getId getId} which indicates that an invalid
     * attribute of the edited element was automatically removed.
     */
    public static final int FORCED_REMOVAL = 3;

    /**
     * This is one of CANCELED, CHANGED, REMOVED or FORCED_REMOVAL. The constructor does not check
     * it.
     */
    private int id;
    private Element element; // edited element
    private Name name; // affected attribute
    private String oldValue; // previous value of affected attribute
    private String newValue; // new value of affected attribute

    /**
     * Constructor for subclasses, etc.
     */
    public AttributeEditorEvent(AttributeEditor source, int id,
                                Element element, Name name,
                                String oldValue, String newValue) {
        // The source is always an AttributeEditor, which getAttributeEditor relies on when it
        // casts.
        super(source);
        this.id = id;
        this.element = element;
        this.name = name;
        this.oldValue = oldValue;
        // Nothing is checked here. The null values documented for CANCELED depend entirely on what
        // the caller passes.
        this.newValue = newValue;
    }

    /**
     * Return the {@link AttributeEditor AttributeEditor} which
     * triggered this event.
     */
    public AttributeEditor getAttributeEditor() {
        return (AttributeEditor) source;
    }

    /**
     * Return the id of this event.
     *
     * @return one of the AttributeEditorEvent.* constants.
     */
    public int getId() {
        return id;
    }

    /**
     * Return the edited element.
     *
     * @return null if id == CANCELED.
     */
    public Element getEditedElement() {
        return element;
    }

    /**
     * Return the name of the affected attribute.
     *
     * @return null if id == CANCELED.
     */
    public Name getAttributeName() {
        return name;
    }

    /**
     * Return the old value of the affected attribute.
     *
     * @return null if the old value is null or if id == CANCELED.
     */
    public String getAttributeOldValue() {
        return oldValue;
    }

    /**
     * Return the new value of the affected attribute.
     *
     * @return null if the new value is null or if id == CANCELED.
     */
    public String getAttributeNewValue() {
        return newValue;
    }
}
