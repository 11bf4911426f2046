package com.obdelio.xml.doc;

/**
 * Base class of the events a {@link Document} sends to its
 * {@link DocumentListener}s. Events are reused: an event is filled by
 * <code>initialize</code> before each notification, so a listener which needs
 * to keep an event must keep a {@link #copy copy} of it.
 */
public class DocumentEvent implements Cloneable
{
    /**
     * The type of a DocumentEvent.
     */
    public static enum Type
    {
        /** Text inserted in a TextNode ({@link TextEvent}). */
        TEXT_INSERTED,
        /** Text replaced in a TextNode ({@link TextEvent}). */
        TEXT_REPLACED,
        /** Text deleted from a TextNode ({@link TextEvent}). */
        TEXT_DELETED,

        /** Child added to a Tree ({@link TreeEvent}). */
        CHILD_ADDED,
        /** Child of a Tree replaced ({@link TreeEvent}). */
        CHILD_REPLACED,
        /** Child removed from a Tree ({@link TreeEvent}). */
        CHILD_REMOVED,

        /** Nodes of an inclusion replaced ({@link InclusionUpdatedEvent}). */
        INCLUSION_UPDATED,

        /** Attribute added to an Element ({@link AttributeEvent}). */
        ATTRIBUTE_ADDED,
        /** Attribute of an Element changed ({@link AttributeEvent}). */
        ATTRIBUTE_CHANGED,
        /** Attribute removed from an Element ({@link AttributeEvent}). */
        ATTRIBUTE_REMOVED,

        /** Element renamed ({@link ElementNameEvent}). */
        ELEMENT_NAME_CHANGED,

        /**
         * Target of a processing instruction changed
         * ({@link ProcessingInstructionEvent}).
         */
        TARGET_CHANGED,

        /** Property of a Node changed ({@link PropertyEvent}). */
        PROPERTY_CHANGED,

        /**
         * Processing instruction having a registered target inserted or
         * retargeted ({@link PITargetEvent}).
         */
        PI_TARGET_DETECTED,

        /** Edit sequence started ({@link EditEvent}). */
        EDIT_STARTED,
        /** Edit sequence completed ({@link EditEvent}). */
        EDIT_COMPLETED,

        /**
         * Any other event; such events are told apart by their class.
         */
        DOCUMENT_EVENT
    }

    /**
     * The originator of this event.
     */
    protected Object source;

    /**
     * The type of this event.
     */
    protected Type type;

    /**
     * Creates an uninitialized DocumentEvent.
     */
    public DocumentEvent()
    {
    }

    /**
     * Creates an initialized DocumentEvent.
     *
     * @param source the originator of this event.
     * @param type the type of this event.
     */
    public DocumentEvent(Object source, Type type)
    {
        // Construction goes through the overridable initialize, so an override in a subclass runs
        // here, before that subclass's own field initializers.
        initialize(source, type);
    }

    /**
     * Initializes this DocumentEvent.
     *
     * @param source the originator of this event.
     * @param type the type of this event.
     */
    public void initialize(Object source, Type type)
    {
        // Both fields are overwritten on every reuse, so a listener holding this event, rather
        // than a copy, sees the values of the next notification.
        this.source = source;
        this.type = type;
    }

    /**
     * Returns the originator of this event.
     */
    public Object getSource()
    {
        return source;
    }

    /**
     * Returns the type of this event.
     */
    public Type getType()
    {
        return type;
    }

    /**
     * Returns a (shallow) copy of this event, which is not affected when this
     * event is initialized again.
     */
    public DocumentEvent copy()
    {
        try {
            // Object.clone returns an instance of the runtime class with all fields copied,
            // subclass fields included; the source object itself is shared, not cloned.
            return (DocumentEvent) clone();
        } catch (CloneNotSupportedException cannotHappen) {
            // This class implements Cloneable, so this branch is not reached; wrapping the
            // exception lets copy declare no checked exception.
            throw new RuntimeException(cannotHappen);
        }
    }

    /**
     * Produces the class name followed by source and type, for example
     * "com.obdelio.xml.doc.DocumentEvent[source=...,type=EDIT_STARTED]".
     */
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(getClass().getName());
        buf.append("[source=");
        buf.append(source);
        buf.append(",type=");
        buf.append(type);
        buf.append(']');
        return buf.toString();
    }
}
