/*
 * Declares a single operation that opens the document at a URL.
 */
package com.obdelio.xmleditapp.kit;

import java.net.URL;

public interface EditDocumentService
{
    public OpenedDocument editDocument(URL url, boolean confirm, 
				       boolean readOnly, Object master);
}
