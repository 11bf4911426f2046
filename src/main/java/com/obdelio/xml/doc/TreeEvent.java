package com.obdelio.xml.doc;

/**
 * Event describing the addition, replacement or removal of a child of a
 * Tree (an Element or a Document).
 */
public class TreeEvent extends DocumentEvent
{
    /**
     * beforeChild is the node the change happened in front of: refChild for additions, or the old
     * next sibling for removals and replacements. It is null at the end of the list.
     */
    private Node beforeChild;
    /**
     * oldChild is null for CHILD_ADDED, and newChild is null for CHILD_REMOVED, as Tree sends
     * them.
     */
    private Node oldChild;
    private Node newChild;

    /**
     * Fields stay null until initialize is called. initialize overwrites every field, so one
     * object can be filled again.
     */
    public TreeEvent()
    {}

    public TreeEvent(Object source, Type type,
                     Node beforeChild, Node oldChild, Node newChild)
    {
        initialize(source, type, beforeChild, oldChild, newChild);
    }

    public void initialize(Object source, Type type,
                           Node beforeChild, Node oldChild, Node newChild)
    {
        super.initialize(source, type);

        this.beforeChild = beforeChild;
        this.oldChild = oldChild;
        this.newChild = newChild;
    }

    /**
     * Returns the Tree whose children have changed.
     */
    public Tree getTreeSource()
    {
        // Throws ClassCastException when the source is not a Tree.
        return (Tree) source;
    }

    /**
     * Returns the Element whose children have changed, or null when the
     * source of this event is the Document.
     */
    public Element getElementSource()
    {
        // A Document source gives null here, while getTreeSource still returns it.
        return (source instanceof Element) ? (Element) source : null;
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

    /**
     * Null children print as "null".
     */
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getName());
        buffer.append("[source=");
        buffer.append(source);
        buffer.append(",type=");
        buffer.append(type);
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
