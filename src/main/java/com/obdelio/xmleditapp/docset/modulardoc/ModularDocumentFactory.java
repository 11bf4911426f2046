/*
 * Creates a ModularDocument for each master document it is given and passes along the style sheet
 * URL most recently set; documents created earlier keep the URL they were built with.
 */
package com.obdelio.xmleditapp.docset.modulardoc;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.docset.DocumentSetFactory;

import java.awt.Component;
import java.net.URL;

public final class ModularDocumentFactory 
    implements DocumentSetFactory
{
    private URL styleSheetURL;
    
    /**
     * Sets the style sheet URL for use with all newly created
     * ModularDocuments. 
     */
    public void setStyleSheetURL(URL styleSheetURL)
    {
        this.styleSheetURL = styleSheetURL;
    }
    
    public URL getStyleSheetURL()
    {
        return styleSheetURL;
    }

    public DocumentSet createDocumentSet(Document masterDoc, Component dialogParent)
    {
        return new ModularDocument(masterDoc, styleSheetURL);
    }
}
