package com.obdelio.xmleditapp.cmd.link;

import com.obdelio.xml.doc.Document;

import java.io.IOException;
import java.net.URL;

/**
 * A host assigned to a LinkScheme.
 */
public interface LinkSchemeHost
{
    /**
     * Loads specified Document.
     *
     * @exception IOException if an I/O error occurs.
     */
    Document loadDocument(URL url) throws IOException;

    /**
     * A lengthy operation involving a linked document is in progress.
     */
    void beginLengthyOperation();

    /**
     * A lengthy operation involving a linked document has completed.
     */
    void endLengthyOperation();
}
