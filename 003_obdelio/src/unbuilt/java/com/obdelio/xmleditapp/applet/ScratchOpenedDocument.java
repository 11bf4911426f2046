/*
 * Opened document whose createSavedDocument returns null for every URL, so no SavedDocument is
 * ever created for it.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.SavedDocument;

import java.net.URL;

public class ScratchOpenedDocument extends OpenedDocument {
    public ScratchOpenedDocument(App app) {
        super(app);
    }
    
    @Override
    protected SavedDocument createSavedDocument(URL documentURL) {
        return null;
    }
}
