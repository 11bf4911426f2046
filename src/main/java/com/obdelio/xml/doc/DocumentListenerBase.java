/*
 * Gives empty bodies to nine DocumentListener callbacks, so a subclass overrides only the
 * notifications it needs and ignores the others.
 */
package com.obdelio.xml.doc;

public abstract class DocumentListenerBase implements DocumentListener {
    public DocumentListenerBase()
    {
    }

    public void editStarted(EditEvent e, int listenerIndex)
    {
    }

    public void editCompleted(EditEvent e, int listenerIndex)
    {
    }

    public void inclusionUpdated(InclusionUpdatedEvent e, int listenerIndex)
    {
    }

    public void treeChanged(TreeEvent e, int listenerIndex)
    {
    }

    public void attributeChanged(AttributeEvent e, int listenerIndex)
    {
    }

    public void elementNameChanged(ElementNameEvent e, int listenerIndex)
    {
    }

    public void processingInstructionChanged(ProcessingInstructionEvent e,
                                             int listenerIndex)
    {
    }

    public void textChanged(TextEvent e, int listenerIndex)
    {
    }

    /**
     * This one is empty as well, so a subclass that wants the generic events must override it,
     * because nothing here passes them on.
     */
    public void eventHappened(DocumentEvent e, int listenerIndex)
    {
    }
}
