package com.obdelio.xmledit.edit;

/**
 * <p>
The interface implemented by any class who wants to be notified of
each document context change through its attached {@link MarkManager
MarkManager} object.
</p>

 */
public interface ContextChangeListener
{
    /**
     * Called when the document context changes.
     *
     * @param contextChangeEvent a ContextChangeEvent object
     *      giving the event source and whether the change was
     *      forced.
     */
    public void contextChanged(ContextChangeEvent contextChangeEvent);
}
