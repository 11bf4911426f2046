/*
 * Contract for closing one opened document, optionally while closing the application.
 */
package com.obdelio.xmleditapp.kit;

public interface CloseDocumentAction
{
    static final String PART_ID = "closeAction";

    boolean closeDocument(OpenedDocument doc, boolean closeApp);
}
