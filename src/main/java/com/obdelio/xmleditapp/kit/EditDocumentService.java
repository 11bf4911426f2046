package com.obdelio.xmleditapp.kit;

import java.net.URL;

/**
 Service for interacting with end user: opens document.

 @see EditDocumentCmd
*/

public interface EditDocumentService
{
    /**
     Opens document. When 'url' contains an XPointer fragment identifier,
     then the corresponding fragment is selected.
    */
    public OpenedDocument editDocument(URL url, boolean confirm, boolean readOnly);
}
