/*
 * Declares how an opened document is closed, with a silent flag and a boolean result.
 */
package com.obdelio.xmleditapp.kit;

public interface CloseDocumentService
{
    public static final String PART_ID = "closeAction";

    boolean
    closeDocument( OpenedDocument doc, boolean silent );
}
