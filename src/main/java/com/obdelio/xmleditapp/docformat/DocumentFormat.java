package com.obdelio.xmleditapp.docformat;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Document;

import java.io.OutputStream;
import java.net.URL;

/**
 * Interface which must be implemented by an object which can be used 
 * as a custom document loader/saver.
 */
public interface DocumentFormat
{
    public void setPreferences(Preferences prefs);

    public Preferences getPreferences();

    public String getName();

    public String getDescription();

    public PreferencesSheet getPreferencesSheet();

    public boolean supportsFormat(String format);

    /**
     * Called with a null format by DocumentFormats.loadDocument only when this format claimed the
     * URL's base name through supportsFormat.
     */
    public Document loadDocument(URL url) throws Exception;

    /**
     * The document must carry the source URL and namespace prefix map properties, or
     * DocumentFormats.loadDocument throws.
     */
    public void saveDocument(Document doc, OutputStream os) throws Exception;
}
