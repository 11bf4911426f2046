package com.obdelio.xmleditapp.kit;

import java.net.URL;

public interface SaveDocumentService
{
    public static final String PART_ID = "saveAction";

    /**
     * Save document rooted at doc to a given URL.
     * @param doc opened document.
     * @param url URL where to save opened document. Null means first save.
     * @return true on success, false if save failed or was cancelled.
     */
    public boolean saveDocument(OpenedDocument doc, URL url);
}
