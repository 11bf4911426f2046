package com.obdelio.xml.validate;

/**
 * Specify that a processing instruction is a valid <code>Item</code>
 * of a <code>Structure</code>.
 */

public final class ProcessingInstructionItem
    implements Item
{
    /**
     * The class has no state, so this one shared instance is used for every processing instruction
     * item.
     */
    public static final ProcessingInstructionItem INSTANCE =
	new ProcessingInstructionItem();
}
