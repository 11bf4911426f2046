package com.obdelio.xmleditapp.structformat;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Preferences;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A document format which can be loaded or saved in addition to XML.
 */
public interface StructuredFormat {
    /**
     * Configures the StructuredFormat with the specified preferences.
     *
     * @param preferences the preferences to use
     */
    void setPreferences(Preferences preferences);

    /**
     * Returns the name of the StructuredFormat, e.g., "PDF".
     */
    String getName();

    /**
     * Returns the MIME type associated with the StructuredFormat.
     */
    String getMimeType();

    /**
     * Returns the filename extensions associated with the StructuredFormat.
     */
    String[] getFileNameExtensions();

    /**
     * Returns a one-line description of the StructuredFormat.
     */
    String getDescription();

    /**
     * Returns true if the StructuredFormat has options.
     *
     * @see #editOptions
     */
    boolean hasOptions();

    /**
     * Edits the options of the StructuredFormat.
     *
     * @see #hasOptions
     */
    void editOptions(Frame parent);

    /**
     * Reads a document from an InputStream and builds the
     * corresponding Document object.
     *
     * @param inputStream the InputStream to read from
     * @param location the location of the document
     *
     * @return the resulting in-memory Document
     */
    Document loadDocument(
        InputStream inputStream, URL location, String systemId)
        throws IOException, StructuredFormatException;

    /**
     * Saves a Document to an OutputStream.
     *
     * @param doc the Document to save
     * @param outputStream the OutputStream to which the Document is saved
     * @param location the location of the Document
     */
    void saveDocument(
        Document doc, OutputStream outputStream, URL location, String systemId)
        throws IOException, StructuredFormatException;
}
