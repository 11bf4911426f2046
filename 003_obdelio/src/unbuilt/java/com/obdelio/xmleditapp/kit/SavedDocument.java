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
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.SaveOptionsInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;

/**
 * Manages the saved form of an opened document.
 */
public abstract class SavedDocument
{
    /**
     * Owning opened document; its application, document and configuration are always read through
     * it.
     */
    public final OpenedDocument openedDoc;

    // These fields change when e.g. the doc is saved as.

    protected URL saveURL;

    // Set to true by opening or saveAs, reset to false
    // after doc is successfully saved.
    protected boolean firstSave;

    protected SavedDocument(OpenedDocument openedDoc)
    {
        this.openedDoc = openedDoc;
    }

    public App getApp()
    {
        return openedDoc.getApp();
    }
    
    public Document getDocument()
    {
        return openedDoc.getDocument();
    }

    public String getContentType()
    {
        String type = null;

        Configuration config = getConfiguration();
        if (config != null) {
            type = config.getMIMEType();
        }

        if (type == null) {
            type = "application/xml";
        }

        return type;
    }

    public Configuration getConfiguration()
    {
        return openedDoc.getConfiguration();
    }

    /**
     * Called when opening a document.
     *
     * @return false If the file cannot be opened.
     */
    public boolean opening(URL url)
    {
        return opening(url, new boolean[2]);
    }

    /**
     * docFlags[0] is filled as "exists" and docFlags[1] as "read-only" by getDocFlags; the array
     * must have at least two elements and is left filled for the caller.
     */
    public boolean opening(URL url, boolean[] docFlags)
    {
        getDocFlags(url, docFlags);

        // A missing document returns false without a message, so the caller decides how to report
        // it; saveURL and firstSave stay unchanged.
        if (docFlags[0]) {
            // document exists. 

            if (docFlags[1]) {
                // but is read-only

                Alert.showInfo(getApp().getDialogParent(), 
                               Msg.msg("readOnlyFile", URLUtil.toLabel(url)));
                return false;
            }

            this.saveURL = url;
            this.firstSave = true;

            return true;
        }

        return false;
    }
    
    /**
     * Must set docFlags[0] to whether url exists and docFlags[1] to whether it is read-only.
     */
    protected abstract void getDocFlags(URL url, boolean[] docFlags);

    /**
     * Saves a document to a newly assigned saveURL.
     *
     * @param url The new saveURL.
     *
     * @return false If the document cannot be saved to url.
     */
    public boolean saveAs(Document doc, URL url)
    {
        return saveAs(doc, url, new boolean[2]);
    }

    /**
     * The document must already have a source URL: it is restored as SOURCE_URL_PROPERTY when the
     * save fails, because prepareSaveAs may have changed it.
     */
    public boolean saveAs(Document doc, URL url, boolean[] docFlags)
    {
        URL oldURL = doc.getSourceURL();
        if (oldURL == null) {
            throw new IllegalArgumentException(
                "doc has no sourceURL property");
        }

        getDocFlags(url, docFlags);
        // Only the read-only flag is checked here; a target that does not exist yet is allowed.
        if (docFlags[1]) {
            Alert.showError(getApp().getDialogParent(), 
                            Msg.msg("readOnlyFile", URLUtil.toLabel(url)));
            return false;
        }

        // The undo entry is labelled with the title of the "saveAsAction" dialog, and only when
        // prepareSaveAs reports that it changed the document.
        if (SaveDocument.prepareSaveAs(doc, url)) {
            String name = null;

            AppAction action = getApp().getAction("saveAsAction");
            if (action != null) {
                name = action.getDialogTitle();
            }

            if (name != null) {
                UndoManager.describeUndo(doc, name);
            }
        }

        String type = getContentType();

        // The progress dialog is always requested for a save-as, whatever the caller wants for
        // plain saves.
        if (! saveDocument(doc, url, type, true)) {
            doc.putProperty(Constants.SOURCE_URL_PROPERTY, oldURL);
            return false;
        }

        // saveURL changes only after the upload succeeded, so a failed save-as leaves the previous
        // target in place.
        this.saveURL = url;
        this.firstSave = true;

        return true;
    }

    public boolean isLocked()
    {
        return false;
    }

    public void dispose()
    {
    }

    /*-----------------------------------------------------------------------
     | Save.
     +----------------------------------------------------------------------*/

    /**
     * Saves a document's current content into saveURL. An existing 
     * file may be overwritten.
     *
     * @param progressOption true=>show progress monitor dialog, false=>report
     *   errors using App.showError.
     *
     * @return false If save fails.
     */
    public boolean save(boolean progressOption)
    {
        Document doc = getDocument();
        String type = getContentType();

        // firstSave is cleared only on success, so after a failure the next save still counts as a
        // first one.
        boolean result = saveDocument(doc, saveURL, type, progressOption);
        if (result) {
            this.firstSave = false;
        }

        return result;
    }

    /**
     * Save a document to url using Upload.upload.
     *
     * @param type MIME content type.
     * @param progressOption true=>show progress monitor dialog, false=>report
     *   errors using App.showError.
     *
     * @return false If save fails.
     */
    protected boolean saveDocument(Document doc, URL url,
                                   String type, boolean progressOption)
    {
        File tempFile = saveDocumentToTempFile(doc, url, progressOption);
        if (tempFile == null) {
            return false;
        }

        // Upload pairs: urls[0] is the source and urls[1] the target. Overwrite is requested as
        // false and times are not kept.
        URL[] urls = new URL[] {
            FileUtil.fileToURL(tempFile), url
        };

        String[] types = null;
        if (type != null) {
            types = new String[] {
                type
            };
        }

        boolean uploaded = Upload.upload(getApp(), urls, types, 
                                         false, false, progressOption);

        // The temp file is deleted whether the upload succeeded or not.
        tempFile.delete();
        return uploaded;
    }

    /**
     * Saves a document to a temp file whose name is based on url name.
     * Used when a document must be saved to a URL using Upload.upload.
     *
     * @param progressOption true=>show errors in a dialog, false=>report
     *   errors using App.showError.
     *
     * @return null If doc cannot be saved to a temp file. 
     */
    protected File saveDocumentToTempFile(Document doc, URL url,
                                          boolean progressOption)
    {
        String baseName = URLUtil.getBaseName(url);
        // File.createTempFile rejects prefixes shorter than 3 characters, hence the fallback
        // prefix.
        if (baseName == null || baseName.length() < 3) {
            baseName = "xxe";
        }

        File tempFile = null;
        String reason = null;
        try {
            // A null suffix makes File.createTempFile use ".tmp".
            tempFile = File.createTempFile(baseName, null).getCanonicalFile();

            saveDocumentWithOptions(doc, tempFile);
        } catch (Exception ex) {
            reason = ThrowableUtil.reason(ex);
        }

        // A failure while creating or writing the file deletes any partial temp file and is
        // reported here, so callers only see null.
        if (reason != null) {
            reportError(Msg.msg("cannotSaveDocument", 
                                URLUtil.toLabel(url), reason), progressOption);
            if (tempFile != null) {
                tempFile.delete();
            }
            return null;
        }

        return tempFile;
    }

    /**
     * When saving a doc, show an error message in a dialog or using
     * App.showError.
     * @param progressOption true=> dialog, false=> App.showError.
     */
    protected void reportError(String message, boolean progressOption)
    {
        if (progressOption) {
            Alert.showError(getApp().getDialogParent(), message);
        }
        else {
            getApp().showError(message);
        }
    }

    /*-----------------------------------------------------------------------
     | 
     +----------------------------------------------------------------------*/

    /**
     * Save doc to file using SaveDocument.save and the SaveOptions returned
     * by getSaveOptions.
     */
    protected void saveDocumentWithOptions(Document doc, File file) 
        throws IOException
    {
        // Edit sessions are ended only when beginSaveEditSessions reported that some existed;
        // finally keeps them paired even when saving throws.
        boolean hadEditSessions = DiffSupport.beginSaveEditSessions(doc);

        try {
            SaveDocument.save(doc, file, getSaveOptions());
        } finally {
            if (hadEditSessions) {
                DiffSupport.endSaveEditSessions(doc);
            }
        }
    }

    /**
     * Save doc to output using SaveDocument.save and the SaveOptions returned
     * by getSaveOptions.
     */
    protected void saveDocumentWithOptions(Document doc, OutputStream output) 
        throws IOException
    {
        boolean hadEditSessions = DiffSupport.beginSaveEditSessions(doc);

        try {
            SaveDocument.save(doc, output, getSaveOptions());
        } finally {
            if (hadEditSessions) {
                DiffSupport.endSaveEditSessions(doc);
            }
        }
    }

    /**
     * Save doc to writer using SaveDocument.save and the SaveOptions returned
     * by getSaveOptions.
     */
    protected void saveDocumentWithOptions(Document doc, Writer writer) 
        throws IOException
    {
        boolean hadEditSessions = DiffSupport.beginSaveEditSessions(doc);

        try {
            SaveDocument.save(doc, writer, getSaveOptions());
        } finally {
            if (hadEditSessions) {
                DiffSupport.endSaveEditSessions(doc);
            }
        }
    }

    /**
     * Creates a SaveOptions object using Preferences and document's 
     * configuration. 
     * 
     * @return non-null SaveOptions object.
     */
    protected SaveOptions getSaveOptions()
    {
        App app = getApp();

        return getSaveOptions(app.getPreferences(), getConfiguration());
    }

    /**
     * Creates a SaveOptions object using Preferences and 
     * doc's configuration. 
     * 
     * @return non-null SaveOptions object.
     */
    public static SaveOptions getSaveOptions(Preferences prefs, 
                                             Configuration config)
    {
        SaveOptionsInfo info = null;
        int flags = 0;

        if (config != null) {
            info = (SaveOptionsInfo) config.get("saveOptions");
            if (info != null) {
                flags = info.getOptions();
            }
        }

        boolean override = info != null &&
            prefs.getBoolean("overrideConfiguration", false) == false;

        SaveOptions options = new SaveOptions();

        // Prefixes, default namespace and inclusions are always preserved, whatever the
        // configuration or preferences say.
        options.useOriginalPrefixes = true;
        options.useDefaultNamespace = true;
        options.preserveInclusions = true;

        if (override && 
            (flags & 0x1) != 0) {
            options.encoding = info.getEncoding();
        } else {
            options.encoding = prefs.getString("encoding", "ORIGINAL_ENCODING");
        }
        // Makes a string equal to "ORIGINAL_ENCODING" refer to the literal constant, so identity
        // comparisons against that constant succeed.
        if ("ORIGINAL_ENCODING".equals(options.encoding)) {
            options.encoding = "ORIGINAL_ENCODING";
        }

        if (override && 
            (flags & 0x2) != 0) {
            options.indent = info.getIndent();
        } else {
            // Preference indent is clamped to the range -1..16 and defaults to 2. A value of -1
            // skips the INDENT wrapping below.
            options.indent = prefs.getInt("indent", -1, 16, 2);
        }
        if (options.indent >= 0) {
            if (prefs.getBoolean("dontIndentUnconstrainedDocs", false)) {
                options.indent = SaveOptions.INDENT(options.indent);
            }
        }

        if (override && 
            (flags & 0x4) != 0) {
            options.maxLineLength = info.getMaxLineLength();
        } else {
            final int _40 = 40;
            final int _inf = Integer.MAX_VALUE;
            // Line length is at least 40 and defaults to 78, with no practical upper limit.
            options.maxLineLength = prefs.getInt("maxLineLength", _40, _inf, 78);
        }

        if (override && 
            (flags & 0x8) != 0) {
            options.addOpenLines = info.isAddingOpenLines();
        } else {
            options.addOpenLines = prefs.getBoolean("addOpenLines", true);
        }

        if (override && 
            (flags & 0x80) != 0) {
            options.favorInteroperability = info.getFavorInteroperability();
        } else {
            // Without the configuration bit this option is always false; no preference controls
            // it.
            options.favorInteroperability = false;
        }

        if (override &&
            (flags & 0x20) != 0) {
            options.saveCharsAsEntityRefs = info.getSaveCharsAsEntityRefs();
        } else {
            options.saveCharsAsEntityRefs = 
                prefs.getBoolean("saveCharsAsEntityRefs", true);
        }

        if (override &&
            (flags & 0x40) != 0) {
            options.charsSavedAsEntityRefs = info.getCharsSavedAsEntityRefs();
        } else {
            // A null preference means no character ranges; otherwise the string is parsed by
            // CharRange.parseRanges.
            String s = prefs.getString("charsSavedAsEntityRefs", null);
            if (s != null) {
                options.charsSavedAsEntityRefs = CharRange.parseRanges(s);
            } else {
                options.charsSavedAsEntityRefs = null;
            }
        }

        // CDATA elements and the omitted XML declaration come only from the configuration;
        // otherwise SaveOptions keeps its defaults.
        if (override && 
            (flags & 0x10) != 0) {
            options.cdataSectionElements = info.getCdataSectionElements();
        }

        if (override && 
            (flags & 0x100) != 0) {
            options.omitXMLDeclaration = info.getOmitXMLDeclaration();
        }

        return options;
    }
}
