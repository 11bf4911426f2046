package com.obdelio.xmleditext.dita;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.docset.DocumentSetFactory;

import java.awt.Component;
import java.net.URL;

/**
 * Creates the document set ({@link TopicSet}) of a DITA map. Named by the DITA map
 * configuration (documentSetFactory element).
 */
public class TopicSetFactory
    implements DocumentSetFactory
{
    /**
     * The style sheet of the outlines (the tables of contents) of all the topic sets created
     * afterwards. May be null.
     */
    protected URL styleSheetURL;

    /**
     * Affects only topic sets created after this call; existing sets keep their own URL.
     */
    public void setStyleSheetURL(URL styleSheetURL)
    {
        this.styleSheetURL = styleSheetURL;
    }

    public URL getStyleSheetURL()
    {
        return styleSheetURL;
    }

    /**
     * Each call builds a new TopicSet from the map document and the owner component. It uses the
     * style sheet URL set at that moment, which may be null.
     */
    public DocumentSet createDocumentSet(Document mapDocument, Component owner)
        throws Exception
    {
        return new TopicSet(mapDocument, styleSheetURL, owner);
    }
}
