package com.obdelio.xmleditapp.structformat;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Preferences;
import com.obdelio.guiutil.PreferencesSheet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Loads/saves XMLedit documents to/from diverse other formats.
 */
public interface StructuredFormat
{
    /**
     * Specifies the {@link Preferences} used when loading a XMLedit
     * {@link Document} from or saving a XMLedit Document to some other format.
     */
    public void setPreferences(Preferences preferences);

    /**
     * Returns the name of this structured format (a short name).
     */
    public String getName();

    /**
     * Returns the MIME type handled by this structured format.
     */
    public String getMimeType();

    /**
     * Returns the list of file extensions usually used for files containing
     * data in this structured format.
     */
    public String[] getFileNameExtensions();

    /**
     * The description of this structured format (a longer name).
     */
    public String getDescription();

    /**
     * The preferences sheet used to configure this structured format.
     */
    public PreferencesSheet getPreferencesSheet();

    /**
     * Loads an XMLedit {@link Document} from some other format.
     *
     * @param isIn the stream containing the other format document.
     * @param base base URL associated with input.
     * @param docTypeName the name of the document type that must be
     *   associated with the resulting XMLedit Document.
     * @exception IOException failed to read the other format document.
     * @exception StructuredFormatException failed to analyze the other
     *   format document.
     */
    public Document loadDocument(
        InputStream isIn, URL base, String docTypeName)
        throws IOException, StructuredFormatException;

    /**
     * Saves an XMLedit {@link Document} to some other format.
     *
     * @param doc Document to save.
     * @param osOut OutputStream onto which doc's transformation is written.
     * @param base base URL associated with output.
     * @param encoding name of the resulting other format document character
     *   encoding.
     * @exception IOException failed to write the other format document.
     * @exception StructuredFormatException failed to process the other
     *   format document.
     */
    public void saveDocument(
        Document doc, OutputStream osOut, URL base, String encoding)
        throws IOException, StructuredFormatException;

    /**
     * Returns the default encoding used by saveDocument().
     */
    public String getDefaultEncoding();
}
