package com.obdelio.xml.doc;

/**
 * Event describing the replacement of the nodes of an {@link Inclusion} by
 * new nodes, typically after the included document has been reloaded.
 *
 * @see Tree#updateInclusion
 */
public class InclusionUpdatedEvent extends DocumentEvent
{
    private Inclusion inclusion;
    private Node[] oldChildren;
    private Node[] newChildren;
    private Node beforeChild;

    /**
     * Leaves every field null until initialize is called; toString handles the null arrays.
     */
    public InclusionUpdatedEvent()
    {
    }

    public InclusionUpdatedEvent(Object source, Inclusion inclusion,
                                 Node[] oldChildren, Node[] newChildren)
    {
        initialize(source, inclusion, oldChildren, newChildren);
    }

    /**
     * Initializes this event.
     *
     * @param source the Tree whose children have been replaced.
     * @param inclusion the Inclusion of the new children, possibly null.
     * @param oldChildren the replaced children, in document order.
     * @param newChildren the new children, in document order.
     */
    public void initialize(Object source, Inclusion inclusion,
                           Node[] oldChildren, Node[] newChildren)
    {
        // Sets source and the INCLUSION_UPDATED type; source is typed Object, but getTreeSource
        // casts it to Tree.
        super.initialize(source, Type.INCLUSION_UPDATED);

        this.inclusion = inclusion;
        // Both arrays are stored by reference, not copied, so later changes to them show through
        // the getters.
        this.oldChildren = oldChildren;
        // newChildren must not be null, since its length is read below. When it is empty,
        // beforeChild is null, the same as when the new children end the Tree.
        this.newChildren = newChildren;
        // Recorded now because the siblings of the new children may change later.
        this.beforeChild = (newChildren.length == 0) ? 
            null : newChildren[newChildren.length-1].getNextSibling();
    }

    /**
     * Returns the Tree whose children have been replaced.
     */
    public Tree getTreeSource()
    {
        return (Tree) source;
    }

    /**
     * Returns the Element whose children have been replaced, or null when
     * the source of this event is the Document.
     */
    public Element getElementSource()
    {
        return (source instanceof Element) ? (Element) source : null;
    }

    /**
     * Returns the Inclusion of the new children, possibly null.
     */
    public Inclusion getInclusion()
    {
        return inclusion;
    }

    /**
     * Returns the replaced children, in document order.
     */
    public Node[] getOldChildren()
    {
        return oldChildren;
    }

    /**
     * Returns the new children, in document order.
     */
    public Node[] getNewChildren()
    {
        return newChildren;
    }

    /**
     * Returns the child which followed the new children when this event was
     * initialized, <code>null</code> if they were the last children.
     */
    public Node getBeforeChild()
    {
        return beforeChild;
    }

    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getName());
        buffer.append("[source=");
        buffer.append(source);
        buffer.append(",inclusion=");
        buffer.append(inclusion);
        buffer.append(",oldChildren=");
        // Only the counts are printed; a null array counts as 0.
        buffer.append(oldChildren == null ? 0 : oldChildren.length);
        buffer.append(",newChildren=");
        buffer.append(newChildren == null ? 0 : newChildren.length);
        buffer.append(']');
        return buffer.toString();
    }
}
