package com.obdelio.xml.doc;

public class ElementStructureEvent extends DocumentEvent
{
    // A Node has been inserted, removed or replaced (NON-standard).
    public static final int FIRST = 10;       // smallest integer for structure events
    /**
     * Ids 10 to 19 are reserved for structure events, and only the first three are used.
     */
    public static final int LAST = 19;        // largest integer for structure events

    // Some of the Node's children have changed
    public static final int CHILD_ADDED = FIRST+0; // A new Node has been added to a Node
    public static final int CHILD_REPLACED = FIRST+1; // A Node had a child replaced
    public static final int CHILD_REMOVED = FIRST+2; // A Node had a child removed

    /**
     * beforeChild is the node the change happened in front of: refChild for additions, or the old
     * next sibling for removals and replacements. It is null at the end of the list.
     */
    private Node beforeChild;
    /**
     * oldChild is null for CHILD_ADDED, and newChild is null for CHILD_REMOVED, as Element sends
     * them.
     */
    private Node oldChild;
    private Node newChild;

    public ElementStructureEvent()
    {}

    public ElementStructureEvent(Object source, int id,
                                 Node beforeChild, Node oldChild, Node newChild)
    {
        initialize(source, id, beforeChild, oldChild, newChild);
    }

    public void initialize(Object source, int id,
                           Node beforeChild, Node oldChild, Node newChild)
    {
        super.initialize(source, id);

        this.beforeChild = beforeChild;
        this.oldChild = oldChild;
        this.newChild = newChild;
    }

    /**
     * This cast is valid only when the source is an Element, as it is for events sent by Element.
     */
    public Element getElementSource()
    {
        return (Element) source;
    }

    public Node getBeforeChild()
    {
        return beforeChild;
    }

    public Node getOldChild()
    {
        return oldChild;
    }

    public Node getNewChild()
    {
        return newChild;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getName());
        buffer.append("[source=");
        buffer.append(source);
        buffer.append(",id=");
        switch (id)
        {
        case CHILD_ADDED:
            buffer.append("CHILD_ADDED");
            break;

        case CHILD_REPLACED:
            buffer.append("CHILD_REPLACED");
            break;

        case CHILD_REMOVED:
            buffer.append("CHILD_REMOVED");
            break;

        default:
            buffer.append(id);
            break;
        }
        buffer.append(",beforeChild=");
        buffer.append(beforeChild);
        buffer.append(",oldChild=");
        buffer.append(oldChild);
        buffer.append(",newChild=");
        buffer.append(newChild);
        buffer.append(']');
        return buffer.toString();
    }
}
