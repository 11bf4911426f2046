/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

/**
 * A processing instruction, in the document or in the DTD.
 */
public final class ProcessingInstructionEvent
{
    private final String name;
    private final String instruction;

    ProcessingInstructionEvent(String name, String instruction)
    {
        this.name = name;
        this.instruction = instruction;
    }

    /**
     * Returns the target.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the data after the target and its following blanks.
     */
    public String getInstruction()
    {
        return instruction;
    }
}
