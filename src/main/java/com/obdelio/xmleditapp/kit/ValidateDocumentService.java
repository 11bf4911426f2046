package com.obdelio.xmleditapp.kit;

import com.obdelio.xml.validate.Diagnostic;

/**
 * Part-ID: checkValidityAction.
 */
public interface ValidateDocumentService
{
    /**
     * Must match the part ID under which CheckValidityAction is registered, since callers look the
     * service up by this ID.
     */
    public static final String PART_ID = "checkValidityAction";

    /**
     * Validates the specified document.
     *
     * @param document may be null in which case the active opened
     * document (if any) is used.
     */
    Diagnostic[] validateDocument(OpenedDocument document);
}
