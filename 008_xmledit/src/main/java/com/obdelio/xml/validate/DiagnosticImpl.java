package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;

/**
 * Implementation of <tt>Diagnostic</tt> interface.
 */
final public class DiagnosticImpl implements Diagnostic
{
    /**
     * Create an instance of this class.
     *
     * @param element diagnosed element.
     * @param message diagnostic message.
     * @param severity diagnostic severity.
     */
    public DiagnosticImpl(
        Element element, String message, int severity)
    {
        // The values are stored as given, with no null check and no range check on severity.
        this.element = element;
        this.message = message;
        this.severity = severity;
    }

    //
    // Diagnostic
    //

    public Element getDiagnosedElement()
    {
        return element;
    }

    public String getDiagnosticMessage()
    {
        return message;
    }

    public int getDiagnosticSeverity()
    {
        return severity;
    }

    //

    private Element element;

    /**
     * The message stays null if the constructor was given null.
     */
    private String message;

    private int severity;
}
