/*
 * Writes an opened document to a save URL in two steps. First it serializes the document into a
 * temporary local file, using save options built from the configuration and the user preferences.
 * It then uploads that file to the save URL and deletes it. opening and saveAs use the subclass's
 * getDocFlags to decide whether a URL may become the save target, and record it in saveURL and
 * firstSave; save later reuses that URL. Errors appear in an alert when the call is interactive
 * and go through the application's error display otherwise.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.save.CharRange;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.SaveOptionsInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;

/**
 * Saves an OpenedDocument to its save URL.
 */
public abstract class SavedDocument
{
    /**
     * The document being saved; the document, configuration and application accessors all delegate
     * to it.
     */
    public final OpenedDocument openedDoc;

    /**
     * Target used by save; it is set only when opening or saveAs succeeds, so save writes to
     * whatever URL the last successful one of them stored.
     */
    protected URL saveURL;
    /**
     * Set to true whenever opening or saveAs stores a new target, and cleared by the next
     * successful save.
     */
    protected boolean firstSave;

    // Constructors _______________________________________________________

    protected SavedDocument(OpenedDocument openedDoc)
    {
        this.openedDoc = openedDoc;
    }

    // Public _____________________________________________________________

    public App getApp()
    {
        return openedDoc.getApp();
    }
    
    public Document getDocument()
    {
        return openedDoc.getDocument();
    }

    public Configuration getConfiguration()
    {
        return openedDoc.getConfiguration();
    }

    /**
     * Falls back to application/xml when there is no configuration or the configuration declares
     * no MIME type.
     */
    public String getContentType()
    {
        String contentType = null;

        Configuration configuration = getConfiguration();
        if (configuration != null) {
            contentType = configuration.getMIMEType();
        }

        if (contentType == null) {
            contentType = "application/xml";
        }

        return contentType;
    }

    public boolean opening(URL saveURL)
    {
        return opening(saveURL, new boolean[2]);
    }
    
    public boolean opening(URL saveURL, boolean[] docFlags)
    {
        // docFlags[0]: document can be saved, docFlags[1]: read-only.
        getDocFlags(saveURL, docFlags);

        // A URL that cannot be saved is refused without a message, and a read-only one is refused
        // with an informational alert. In both cases saveURL and firstSave keep their previous
        // values.
        if (docFlags[0]) {
            if (docFlags[1]) {
                Alert.showInfo(getApp().getHostComponent(), Msg.msg(
                        "readOnlyFile", URLUtil.toLabel(saveURL)));
                return false;
            } else {
                this.saveURL = saveURL;
                firstSave = true;
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Subclasses fill docFlags for saveURL: index 0 tells whether it can be saved, index 1 whether
     * it is read-only. Callers pass an array of at least two elements.
     */
    protected abstract void getDocFlags(URL saveURL, boolean[] docFlags);

    public boolean saveAs(Document doc, URL saveURL)
    {
        return saveAs(doc, saveURL, new boolean[2]);
    }
    
    public boolean saveAs(Document doc, URL saveURL, boolean[] docFlags)
    {
        // The current source URL is captured so it can be put back if the save below fails.
        URL sourceURL = doc.getSourceURL();
        if (sourceURL == null) {
            throw new IllegalArgumentException(
                "doc has no sourceURL property");
        }

        getDocFlags(saveURL, docFlags);

        // Unlike opening, only the read-only flag stops Save As here; docFlags[0] is filled but
        // not consulted.
        if (docFlags[1]) {
            Alert.showError(getApp().getHostComponent(), Msg.msg(
                    "readOnlyFile", URLUtil.toLabel(saveURL)));
            return false;
        }
        
        // Prepare.
        if (SaveDocument.prepareSaveAs(doc, saveURL)) {
            // When preparation reports true, the change is labelled for undo with the Save As
            // action's dialog title, provided both the action and its title exist.
            String dialogTitle = null;

            AppAction action = getApp().getAction("saveAsAction");
            if (action != null) {
                dialogTitle = action.getDialogTitle();
            }
            
            if (dialogTitle != null) {
                UndoManager.describeUndo(doc, dialogTitle);
            }
        }

        // Save.
        if (!saveDocument(doc, saveURL, getContentType(), true)) {
            // A failed save restores the captured source URL, so the document keeps pointing at
            // its previous location and saveURL is left unchanged.
            doc.putProperty(Constants.SOURCE_URL_PROPERTY, sourceURL);
            return false;
        }

        // Success.
        this.saveURL = saveURL;
        firstSave = true;
        return true;
    }

    public boolean isLocked()
    {
        return false;
    }

    /* The default implementation does nothing.
     */
    public void dispose()
    {
    }

    /**
     * Writes to the stored saveURL. firstSave is cleared only on success, so a failed first save
     * still counts as the first one.
     */
    public boolean save(boolean interactive)
    {
        boolean saved = saveDocument(getDocument(),
                                     saveURL, getContentType(), interactive);
        if (saved) {
            firstSave = false;
        }

        return saved;
    }

    protected boolean saveDocument(Document doc, URL saveURL,
                                   String contentType, boolean interactive)
    {
        // A null file means the error has already been reported to the user.
        File file = saveDocumentToTempFile(doc, saveURL, interactive);
        if (file == null) {
            return false;
        }
        
        boolean status;

        {
            // The upload receives the temporary file's URL followed by the destination URL; a
            // content-type array is passed only when a type is known.
            URL[] sourceURLs = new URL[] { FileUtil.fileToURL(file), saveURL };

            String[] contentTypes = null;
            if (contentType != null) {
                contentTypes = new String[] { contentType };
            }

            status = Upload.upload(getApp(), sourceURLs, contentTypes,
                                   false, false, interactive);
        }

        // The temporary file is removed whether or not the upload succeeded.
        file.delete();

        return status;
    }

    protected File saveDocumentToTempFile(Document doc, URL saveURL,
                                          boolean interactive)
    {
        // File.createTempFile rejects prefixes shorter than three characters, so a missing or
        // short base name is replaced; for example a base name of "ab" becomes the prefix xxe.
        String prefix = URLUtil.getBaseName(saveURL);
        if (prefix == null || prefix.length() < 3) {
            // minimum length of a temp file name prefix.
            prefix = "xxe";
        }

        File file = null;
        String error = null;

        try {
            // A null suffix makes createTempFile use ".tmp", and the canonical form of the path is
            // what gets written and uploaded.
            File tempFile = File.createTempFile(prefix, null);
            file = tempFile.getCanonicalFile();

            saveDocumentWithOptions(doc, file);
        } catch (Exception ex) {
            // Any failure, whether creating the file or serializing into it, becomes a reason
            // text. By then file may already exist, and it is deleted below.
            error = ThrowableUtil.reason(ex);
        }

        if (error != null) {
            error = Msg.msg("cannotSaveDocument", URLUtil.toLabel(saveURL),
                            error);

            reportError(error, interactive);
            if (file != null) {
                file.delete();
            }
            
            return null;
        } else {
            return file;
        }
    }

    /**
     * The interactive flag chooses between an alert on the host component and the application's
     * own error display.
     */
    protected void reportError(String error, boolean interactive)
    {
        if (interactive) {
            Alert.showError(getApp().getHostComponent(), error);
        } else {
            getApp().showError(error);
        }
    }

    protected void saveDocumentWithOptions(Document doc, File file)
        throws IOException
    {
        SaveDocument.save(doc, file, getSaveOptions());
    }

    protected void saveDocumentWithOptions(Document doc, OutputStream out)
        throws IOException
    {
        SaveDocument.save(doc, out, getSaveOptions());
    }

    protected void saveDocumentWithOptions(Document doc, Writer w)
        throws IOException
    {
        SaveDocument.save(doc, w, getSaveOptions());
    }

    /**
     * Options are rebuilt from the current preferences and configuration at every save, so changes
     * to either take effect on the next save.
     */
    protected SaveOptions getSaveOptions()
    {
        return getSaveOptions(getApp().getPreferences(), getConfiguration());
    }

    /**
     * Each setting comes from the configuration's saveOptions only when that object exists, the
     * overrideConfiguration preference is off and the matching bit is set in its options mask.
     * Otherwise the setting comes from the preferences or a fixed value. For example, a mask of
     * 0x05 takes encoding and maxLineLength from the configuration and indent from the
     * preferences.
     */
    public static SaveOptions getSaveOptions(Preferences pref,
                                             Configuration conf)
    {
        SaveOptionsInfo info = null;
        int flags = 0;

        if (conf != null) {
            info = (SaveOptionsInfo)conf.get("saveOptions");
            if (info != null) {
                flags = info.getOptions();
            }
        }
        
        boolean useInfo = (info != null &&
                           !pref.getBoolean("overrideConfiguration", false));

        SaveOptions options = new SaveOptions();
        
        // These three options are set to true regardless of configuration or preferences.
        options.useOriginalPrefixes = true;
        options.useDefaultNamespace = true;         
        options.preserveInclusions = true;

        if (useInfo && (flags & 1) != 0) {
            options.encoding = info.getEncoding();
        } else {
            options.encoding = pref.getString("encoding", "ORIGINAL_ENCODING");
        }
        if ("ORIGINAL_ENCODING".equals(options.encoding)) {
            options.encoding = "ORIGINAL_ENCODING";
        }

        if (useInfo && (flags & 2) != 0) {
            options.indent = info.getIndent();
        } else {
            options.indent = pref.getInt("indent", -1, 16, 2);
        }

        // A negative indent is kept as is; a non-negative one is passed through SaveOptions.INDENT
        // when dontIndentUnconstrainedDocs is set.
        if (options.indent >= 0) {
            if (pref.getBoolean("dontIndentUnconstrainedDocs", false)) {
                options.indent = SaveOptions.INDENT(options.indent);
            }
        }
        
        if (useInfo && (flags & 4) != 0) {
            options.maxLineLength = info.getMaxLineLength();
        } else {
            options.maxLineLength = pref.getInt("maxLineLength", 40, Integer.MAX_VALUE, 78);
        }
        
        if (useInfo && (flags & 8) != 0) {
            options.addOpenLines = info.isAddingOpenLines();
        } else {
            options.addOpenLines = pref.getBoolean("addOpenLines", true);
        }

        // favorInteroperability has no preference fallback: it is false unless the configuration
        // sets bit 0x80.
        if (useInfo && (flags & 0x80) != 0) {
            options.favorInteroperability = info.getFavorInteroperability();
        } else {
            options.favorInteroperability = false;
        }

        if (useInfo && (flags & 0x20) != 0) {
            options.saveCharsAsEntityRefs = info.getSaveCharsAsEntityRefs();
        } else {
            options.saveCharsAsEntityRefs =
                pref.getBoolean("saveCharsAsEntityRefs", true);
        }

        if (useInfo && (flags & 0x40) != 0) {
            options.charsSavedAsEntityRefs = info.getCharsSavedAsEntityRefs();
        } else {
            // The preference text is parsed into character ranges; when the preference is absent
            // the field is set to null.
            String s = pref.getString("charsSavedAsEntityRefs", null);
            if (s != null) {
                options.charsSavedAsEntityRefs = CharRange.parseRanges(s);
            } else {
                options.charsSavedAsEntityRefs = null;
            }
        }

        // cdataSectionElements and omitXMLDeclaration are assigned only from the configuration;
        // otherwise they keep whatever the new SaveOptions holds.
        if (useInfo && (flags & 0x10) != 0) {
            options.cdataSectionElements = info.getCdataSectionElements();
        }

        if (useInfo && (flags & 0x100) != 0) {
            options.omitXMLDeclaration = info.getOmitXMLDeclaration();
        }
        
        return options;
    }
}
