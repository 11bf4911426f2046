package com.obdelio.xmleditapp.kit;

import java.net.URL;

/**
 Action used to create new documents.
 */
public interface NewDocumentAction
{
    /**
     Identifies the NewDocumentAction itself.
     */
    public static final String PART_ID = "newAction";

    /**
     Creates a new document.
     @return whether action was successful.
     */
    public boolean newDocument(String partId, String argument,
                               URL context, boolean inputDocument);

    /**
     Creates a new document from a template.
     @return whether action was successful.
     */
    public boolean newDocument(URL template, URL context, boolean inputDocument);
}
