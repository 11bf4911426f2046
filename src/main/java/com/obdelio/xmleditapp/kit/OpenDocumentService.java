package com.obdelio.xmleditapp.kit;

import java.net.URL;

public interface OpenDocumentService
{
    public static final String PART_ID = "openAction";

    /**
     * Open a document in a new window.
     * @param url the document's URL.
     * @param modal whether a successful or cancelled opening must be reported
     * with an Alert (modal dialog).
     * @return true on success, false otherwise.
     */
    public boolean openDocument(URL url, boolean modal);
}
