package com.obdelio.xml.doc;

/**
 * Receives notifications when a Document changes. Each method receives an
 * appropriately typed DocumentEvent. A Document may have several
 * DocumentListeners.
 */
public interface DocumentListener
{
    //
    // Editing sequence.
    //

    /**
     * Invoked when an edit sequence starts.
     *
     * @param event EDIT_STARTED event.
     * @param listener index of this DocumentListener in the listeners
     * array, or -1.
     */
    public void editStarted(EditEvent event, int listener);

    /**
     * Invoked when an edit sequence completes.
     *
     * @param event EDIT_COMPLETED event.
     * @param listener index of this DocumentListener in the listeners
     * array, or -1.
     */
    public void editCompleted(EditEvent event, int listener);

    //
    // Document changes.
    //

    /**
     * Invoked when an inclusion is updated.
     */
    public void inclusionUpdated(InclusionUpdatedEvent event, int listener);

    /**
     * Invoked when a child is added, replaced or removed.
     */
    public void treeChanged(TreeEvent event, int listener);

    /**
     * Invoked when an attribute is added, changed or removed.
     */
    public void attributeChanged(AttributeEvent event, int listener);

    /**
     * Invoked when an element is renamed.
     */
    public void elementNameChanged(ElementNameEvent event, int listener);

    /**
     * Invoked when the target of a processing instruction changes.
     */
    public void processingInstructionChanged(ProcessingInstructionEvent event, 
	int listener);

    /**
     * Invoked when text is inserted, replaced or deleted.
     */
    public void textChanged(TextEvent event, int listener);

    /**
     * Invoked for all other events.
     */
    public void eventHappened(DocumentEvent event, int listener);
}
