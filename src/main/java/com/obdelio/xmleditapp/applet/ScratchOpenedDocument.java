/*
 * Editor1App opens every document through this class, and createSavedDocument returns null
 * whatever URL it is given.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.SavedDocument;

import java.net.URL;

/**
 * OpenedDocument which creates no saved document.
 */
public class ScratchOpenedDocument extends OpenedDocument 
{
    public ScratchOpenedDocument(App app)
    {
        super(app);
    }

    protected SavedDocument createSavedDocument(URL url)
    {
        return null;
    }
}
