package com.obdelio.xmleditapp.kit;

import java.net.URL;

public interface OpenDocumentService
{
    public static final String PART_ID = "openAction";

    /**
     * Open a document in a new window.
     * @param url the document's URL.
     * @param readOnly whether the document is opened read-only.
     * @return true on success, false otherwise.
     */
    public boolean openDocument(URL url, boolean readOnly);
}
