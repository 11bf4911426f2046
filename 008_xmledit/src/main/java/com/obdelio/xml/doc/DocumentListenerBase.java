package com.obdelio.xml.doc;

/**
 * Listener with empty bodies, so subclasses override only the callbacks they need.
 */
public abstract class DocumentAdapter implements DocumentListener {
    public DocumentAdapter()
    {
    }

    public void textChanged(TextEvent e, int listenerIndex)
    {
    }

    public void elementAttributeChanged(ElementAttributeEvent e,
                                        int listenerIndex)
    {
    }

    public void elementStructureChanged(ElementStructureEvent e,
                                        int listenerIndex)
    {
    }

    public void processingInstructionChanged(ProcessingInstructionEvent e,
                                             int listenerIndex)
    {
    }

    public void batchEditingStarted(BatchEditingEvent e, int listenerIndex)
    {
    }

    public void batchEditingCompleted(BatchEditingEvent e, int listenerIndex)
    {
    }

    public void customEventHappened(DocumentEvent e, int listenerIndex)
    {
    }
}
