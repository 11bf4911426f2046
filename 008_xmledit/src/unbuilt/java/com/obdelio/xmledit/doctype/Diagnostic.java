package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.doc.Element;

/**
 * A diagnostic related to a Document.
 *
 * @see DocumentType#checkDocument
 */
public interface Diagnostic
{
    /**
     * No severity defined.
     */
    public final static int SEVERITY_NONE = 0;

    /**
     * Severity for a warning related to semantic aspects.
     */
    public final static int SEVERITY_SEMANTIC_WARNING = 1;

    /**
     * Severity for an error related to semantic aspects.
     */
    public final static int SEVERITY_SEMANTIC_ERROR = 2;

    /**
     * Severity for an error related to an invalid reference.
     */
    public final static int SEVERITY_INVALID_REFERENCE = 3;

    /**
     * Severity for an error related to an invalid data.
     */
    public final static int SEVERITY_INVALID_DATA = 4;

    /**
     * Severity for an error related to an invalid content model
     * structure or content.
     */
    public final static int SEVERITY_INVALID_STRUCTURE = 5;

    /**
     * Get the Element which has been reported as being invalid
     * by this Diagnostic.
     *
     * @return an Element.
     */
    public Element getDiagnosedElement();

    /**
     * Get the human-readable diagnostic message.
     *
     * @return a diagnostic message.
     */
    public String getDiagnosticMessage();

    /**
     * Get the severity level.
     *
     * @return a severity level (see SEVERITY_* constants).
     */
    public int getDiagnosticSeverity();
}
