package com.obdelio.xml.doc;

/**
 * Event reporting that a ProcessingInstruction whose target is registered
 * (see {@link ProcessingInstruction#registerTarget}) has been inserted in a
 * Document or has been given such a target. Listeners receive it through
 * {@link DocumentListener#eventHappened}.
 */
public class PITargetEvent extends DocumentEvent
{
    /**
     * Leaves the event uninitialized so it can be filled in later through initialize.
     */
    public PITargetEvent()
    {
    }

    public PITargetEvent(ProcessingInstruction source)
    {
        initialize(source);
    }

    public void initialize(ProcessingInstruction source)
    {
        super.initialize(source, Type.PI_TARGET_DETECTED);
    }

    /**
     * Returns the detected ProcessingInstruction.
     */
    public ProcessingInstruction getProcessingInstructionSource()
    {
        // The cast holds after initialize, which accepts only a ProcessingInstruction as source.
        return (ProcessingInstruction) source;
    }
}
