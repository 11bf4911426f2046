/*
 * Callbacks a Document calls for each event kind, passing the listener's position among with-data
 * listeners, or -1 for the others.
 */
package com.obdelio.xmledit.doc;

public interface DocumentListener
{
    public void	batchEditingStarted(BatchEditingEvent e, int listenerIndex);

    public void	batchEditingCompleted(BatchEditingEvent e, int listenerIndex);

    public void elementStructureChanged(ElementStructureEvent e,
					int listenerIndex);

    public void elementAttributeChanged(ElementAttributeEvent e,
					int listenerIndex);

    public void processingInstructionChanged(ProcessingInstructionEvent e,
					     int listenerIndex);

    public void textChanged(TextEvent e, int listenerIndex);

    // --------------------------------------------------------------------

    public void	customEventHappened(DocumentEvent e, int listenerIndex);
}
