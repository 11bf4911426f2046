/*
 * Writes a document to a file or a stream, either through the structured format's own saver when
 * one is set or as XML with save options. Those options are merged from the configuration and the
 * user's preferences. saveDocument wraps doSaveDocument and turns any exception into an error
 * dialog and a false result. The file overload opens the stream, derives the file's URL and always
 * closes the stream. The stream overload chooses the saver and flushes. getSaveOptions builds the
 * options option by option, and getEncoding reports the encoding a save would use.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xmledit.doc.CharRange;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.edit.SaveOptions;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.Preferences;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.SaveOptionsInfo;
import com.obdelio.xmleditapp.structformat.StructuredFormat;
import com.obdelio.xmleditapp.structformat.StructuredFormatException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class SaveDocument
{
    //Instance creation
    //--------------------------------------------------------------------------

    public SaveDocument(App app, 
                        StructuredFormat structuredFormat,
                        Configuration configuration)
    {
        // structuredFormat may be null, which selects XML saving in doSaveDocument, getSaveOptions
        // and getEncoding; configuration may also be null, in which case every save option comes
        // from the preferences.
        this.app = app;
        this.structuredFormat = structuredFormat;
        this.configuration = configuration;
    }

    //Accessing components
    //--------------------------------------------------------------------------

    public App getApp()
    {
        return app;
    }

    public StructuredFormat getStructuredFormat()
    {
        return structuredFormat;
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    //Content
    //--------------------------------------------------------------------------

    public boolean saveDocument(Document doc, File saveFile)
    {
        // reason stays null only when the save completes; any exception, runtime ones included, is
        // turned into a message string instead of being rethrown.
        String reason = null;

        try {
            doSaveDocument(doc, saveFile);
        } catch (Exception e) {
            reason = MiscUtil.reason(e);
        }

        if (reason != null) {
            // The caller learns only false; the file and the reason reach the user through the
            // dialog.
            Alert.showError(app.getDialogParent(),
                            Msg.msg("cannotSaveDocument",
                            saveFile, reason));
            return false;
        }

        return true;
    }

    public void doSaveDocument(Document doc, File saveFile)
        throws IOException, StructuredFormatException
    {
        // Constructing the stream creates the file or truncates an existing one before anything is
        // written.
        FileOutputStream os = new FileOutputStream(saveFile);
        // The URL form of the file is handed only to a structured format's saver; the XML branch
        // does not use it.
        URL saveURL = FileUtil.fileToURL(saveFile);

        try {
            doSaveDocument(doc, os, saveURL);
        } finally {
            // Closing in finally releases the file even when saving throws; the exception still
            // reaches the caller.
            os.close();
        }
    }

    public void doSaveDocument(Document doc, OutputStream os, URL saveURL)
	throws IOException, StructuredFormatException
    {
        // With no structured format the document is written as XML using options tuned for this
        // document; otherwise the format's saver gets the stream, the URL and null as its last
        // argument.
        if (structuredFormat == null) {
            DocumentUtil.saveDocument(doc, os, getSaveOptions(doc));
        } else {
            structuredFormat.saveDocument(doc, os, saveURL, null);
        }
        // The stream is flushed but not closed, so a caller that passes its own stream still owns
        // it.
        os.flush();
    }

    // SaveOptions 
    //--------------------------------------------------------------------------

    public SaveOptions getSaveOptions(Document docForWhiteSpacePreservingElems)
	//NOTE: docForWhiteSpacePreservingElems can be null.
    {
        // Returns null whenever a structured format is set, so callers must test for it;
        // getEncoding only calls this in the null branch.
        if (structuredFormat == null) {
            SaveOptionsInfo info = null;
            // flags stays 0 when there is no configuration or no "saveOptions" entry, which sends
            // every option to the preferences.
            int flags = 0;

            if (configuration != null) {
                info = (SaveOptionsInfo)
                    configuration.get("saveOptions");
                if (info != null) {
                    flags = info.getOptions();
                }
            }

            Preferences prefs = app.getPreferences();

            // The bits of flags tell which options the configuration
            // specifies; the others come from the preferences.
            boolean useConfiguration = info != null &&
                !prefs.getBoolean("overrideConfiguration",
                                  false);
                
            // These three settings are fixed and apply whatever the configuration or preferences
            // say.
            SaveOptions options = new SaveOptions();
            options.preserveInclusions = true;
            options.usePreferredPrefixes = true;
            options.useDefaultNamespace = true;

            // Each option is taken from the configuration only if its bit is set and
            // "overrideConfiguration" is off; e.g. flags 0x05 takes encoding and maxLineLength
            // from info and everything else from prefs, while an override of true ignores all
            // bits.
            if (useConfiguration &&
                (flags & 0x01) != 0) {
                options.xmlEncoding = info.getEncoding();
            } else {
                options.xmlEncoding = prefs.getString("encoding", "UTF-8");
            }

            if (useConfiguration &&
                (flags & 0x02) != 0) {
                options.indent = info.getIndent();
            } else {
                options.indent = prefs.getInt("indent", -1, 16, 2);
            }

            if (useConfiguration &&
                (flags & 0x04) != 0) {
                options.maxLineLength = info.getMaxLineLength();
            } else {
                options.maxLineLength = prefs.getInt("maxLineLength", 40,
                                                     Integer.MAX_VALUE, 78);
            }
               
            if (useConfiguration && 
                (flags & 0x08) != 0) {
                options.addOpenLines = info.isAddingOpenLines();
            } else {
                options.addOpenLines =
                    prefs.getBoolean("addOpenLines", 
                                     true);
            }

            if (useConfiguration &&
                (flags & 0x20) != 0) {
                options.saveCharsAsEntityRefs = info.getSaveCharsAsEntityRefs();
            } else {
                options.saveCharsAsEntityRefs =
                    prefs.getBoolean("saveCharsAsEntityRefs", 
                                     true);
            }

            if (useConfiguration &&
                (flags & 0x40) != 0) {
                // A stored preference string is parsed with CharRange.parseRanges; without one the
                // field is set to null.
                options.charsSavedAsEntityRefs =
                    info.getCharsSavedAsEntityRefs();
            } else {
                String ranges = prefs.getString(
                                    "charsSavedAsEntityRefs", null);
                if (ranges != null) {
                    options.charsSavedAsEntityRefs =
                        CharRange.parseRanges(ranges);
                } else {
                    options.charsSavedAsEntityRefs = null;
                }
            }

            if (useConfiguration &&
                (flags & 0x80) != 0) {
                options.favorInteroperability = info.getFavorInteroperability();
            } else {
                options.favorInteroperability =
                    prefs.getBoolean("favorInteroperability",
                                     true);
            }

            // cdataSectionElements has no preference fallback, so without bit 0x10 it keeps
            // whatever value SaveOptions starts with.
            if (useConfiguration &&
                (flags & 0x10) != 0) {
                options.cdataSectionElements = info.getCdataSectionElements();
            }

            // Skipped when no document is given, as in getEncoding, so the indent then stays as
            // chosen above.
            if (docForWhiteSpacePreservingElems != null) {
                DocumentType docType =
                    (DocumentType)docForWhiteSpacePreservingElems.
                    getProperty("DOCUMENT_TYPE");
                if (!DocumentTypeUtil.isConstrainedDocumentType(docType) &&
                    prefs.getBoolean("dontIndentUnconstrainedDocs",
                                     false)) {
                    // Overrides the indent chosen above, from configuration or preferences alike,
                    // for documents whose type is not constrained when the preference asks for it.
                    options.indent = -1;
                }
            }

            return options;
        }

        return null;
    }

    public String getEncoding()
    {
        if (structuredFormat == null) {
            // Builds the full option set just to read its encoding; the result reflects the
            // current configuration and preferences.
            return getSaveOptions(null).xmlEncoding;
        } else {
            return structuredFormat.getDefaultEncoding();
        }
    }

    //Instance variables
    //--------------------------------------------------------------------------

    protected App app;
    /**
     * Null here means documents are saved as XML.
     */
    protected StructuredFormat structuredFormat;
    protected Configuration configuration;
}
