package com.obdelio.xmleditapp.kit;

import java.net.URL;

/**
 Action used to open documents.
 */
public interface OpenDocumentAction
{
    /**
     Identifies the OpenDocumentAction itself.
     */
    public static final String PART_ID = "openAction";

    /**
     Opens a document.
     @return whether action was successful.
     */
    public boolean openDocument(URL target, boolean readOnly);
}
