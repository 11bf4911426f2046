/*
 * Saves an XML document to its URL by first writing it to a local temporary file and then
 * uploading that file with Upload.upload; the temporary file is deleted after the upload, whether
 * or not it worked. One of the initialize methods must run before update(), because they set
 * documentURL. initialize(URL) also performs the first save to the new URL, and puts the old
 * source URL property back if that save fails. The save settings come from getSaveOptions, which
 * merges user preferences with the configuration's save options using a bit mask of the settings
 * the configuration claims. firstUpdate stays true until an update succeeds.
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
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.SaveOptionsInfo;

import java.io.File;
import java.net.URL;

/**
 * A document which is saved to its location by uploading a temporary copy.
 */

public abstract class SavedDocument
{
    protected SavedDocument(App app, Document document,
                            Configuration configuration)
    {
        this.app = app;
        this.document = document;
        this.configuration = configuration;
    }

    /**
     * Uses the configuration's MIME type when there is one. Falls back to "application/xml" when
     * there is no configuration or it declares no type.
     */
    protected String getContentType()
    {
        String contentType = null;

        if (configuration != null)
            contentType = configuration.getMIMEType();

        if (contentType == null)
            contentType = "application/xml";

        return contentType;
    }

    // This document was created hereunder or opened. Its sourceURL
    // property registers it to its proper location.
    // @return true if success, false if cancelled by user.
    public boolean initialize()
    {
        // The save target is the document's existing source URL. A document without one is
        // rejected with an exception instead of returning false.
        documentURL = document.getSourceURL();

        if (documentURL == null)
            throw new IllegalArgumentException("document has no sourceURL property");

        firstUpdate = true;
        return true;
    }

    // This document was created hereunder, i.e. was not loaded from
    // an existing URL. We use sourceURL to save it although it is not
    // really its "source URL", but its "save URL".
    // @return true if success, false if cancelled by user.
    public boolean initialize(URL documentURL)
    {
        URL sourceURL = document.getSourceURL();

        if (sourceURL == null) // Should never happen.
            throw new IllegalArgumentException("document has no sourceURL property");

        // The source URL is captured before prepareSaveAs, so that a failed save below can put the
        // original property value back.
        SaveDocument.prepareSaveAs(document, documentURL);

        if (!saveDocument(document, documentURL, getContentType()))
        {
            // Rollback: restore sourceURL.
            document.putProperty(Constants.SOURCE_URL_PROPERTY, sourceURL);
            return false;
        }

        // Assigned only after a successful save, so a failed or cancelled save-as leaves
        // documentURL unchanged.
        this.documentURL = documentURL;

        firstUpdate = true;

        return true;
    }

    // @return true if the document is locked, false if not.
    public boolean isLocked()
    {
        return false;
    }

    public void dispose()
    {
    }

    // Save the document to this.documentURL overwriting the
    // previously saved version if any.
    // @return true if success, false if cancelled by user.
    public boolean update()
    {
        // firstUpdate is cleared only on success, so a failed first save still counts as never
        // saved.
        boolean success = saveDocument(document, documentURL, getContentType());
        if (success)
            firstUpdate = false;
        return success;
    }

    private boolean saveDocument(Document document, URL url,
                                 String contentType)
    {
        // Null means the temporary save failed and the error has already been shown to the user.
        File tmp = saveDocumentToTempFile(document, url);
        if (tmp == null)
            return false;

        URL source = FileUtil.fileToURL(tmp);
        URL target = url;
        // The pair holds the temporary file's URL followed by the destination. The two false flags
        // ask Upload for no forced private mode and no compression.
        URL[] sourceURLs = {source, target};

        String[] contentTypes = null;
        if (contentType != null)
            contentTypes = new String[] {contentType};

        boolean status = Upload.upload(app, sourceURLs, contentTypes,
                                       false, false);

        // The temporary copy is removed whatever the upload status was.
        tmp.delete();
        return status;
    }

    // Save the document to a temporary file.
    // @return a non-null object if success, null if not (in this latter
    // case, an error message was displayed to the user).
    private File saveDocumentToTempFile(Document document, URL url)
    {
        // File.createTempFile rejects prefixes shorter than three characters, so a missing or
        // shorter base name is replaced by "xxe".
        String prefix = URLUtil.getBaseName(url);
        if (prefix == null || prefix.length()  < 3)
            prefix = "xxe";

        File file = null;
        String error = null;

        try
        {
            // A null suffix makes File.createTempFile use ".tmp". Saving goes through
            // getSaveOptions, so the temporary copy uses the merged preference and configuration
            // settings.
            file = File.createTempFile(prefix, null).getCanonicalFile();
            SaveDocument.save(document, file, getSaveOptions());
        }
        catch (Exception e)
        {
            // Any failure, while creating the file or while saving, is turned into a message. A
            // partly written temporary file is deleted below.
            error = ThrowableUtil.reason(e);
        }

        if (error != null)
        {
            Alert.showError(app.getDialogParent(),
                            Msg.msg("cannotSaveDocument",
                                    URLUtil.toLabel(url),
                                    error));
            if (file != null)
                file.delete();
            return null;
        }
        else
            return file;
    }

    protected SaveOptions getSaveOptions()
    {
        // Instance form using the application's preferences and this document's configuration,
        // which may be null.
        return getSaveOptions(app.getPreferences(), configuration);
    }

    /**
     * For each setting, the preference value is used when overrideConfiguration is true or the
     * setting's priority bit is clear; otherwise the configuration's value is used. The bits are
     * 0x1 encoding, 0x2 indent, 0x4 maxLineLength, 0x8 addOpenLines, 0x80 favorInteroperability,
     * 0x20 saveCharsAsEntityRefs, 0x40 charsSavedAsEntityRefs, 0x10 cdataSectionElements and 0x100
     * omitXMLDeclaration. Example: priority 0x3 takes encoding and indent from the configuration
     * and everything else from preferences.
     */
    public static SaveOptions getSaveOptions(Preferences pref,
                                             Configuration configuration)
    {
        SaveOptionsInfo saveOptionsInfo = null;
        int priority = 0;

        if (configuration != null)
        {
            saveOptionsInfo = (SaveOptionsInfo) configuration.get("saveOptions");
            if (saveOptionsInfo != null)
                priority = saveOptionsInfo.getOptions();
        }

        // True when the configuration is null, when it has no "saveOptions" entry, or when the
        // user preference "overrideConfiguration" is set. In those cases the priority mask is
        // ignored.
        boolean overrideConfiguration =
            saveOptionsInfo == null ||
            pref.getBoolean("overrideConfiguration", false);

        SaveOptions saveOptions = new SaveOptions();

        // These three options are fixed and cannot be changed by either preferences or the
        // configuration.
        saveOptions.useOriginalPrefixes = true;
        saveOptions.useDefaultNamespace = true;

        saveOptions.preserveInclusions = true; // Always!

        // --------------------------------------------------------------------

        if (overrideConfiguration || (priority & 0x1) == 0)
            saveOptions.encoding = pref.getString("encoding", "ORIGINAL_ENCODING");
        else
            saveOptions.encoding = saveOptionsInfo.getEncoding();

        if ("ORIGINAL_ENCODING".equals(saveOptions.encoding))
            saveOptions.encoding = "ORIGINAL_ENCODING";

        // --------------------------------------------------------------------

        if (overrideConfiguration || (priority & 0x2) == 0)
        {
            saveOptions.indent = pref.getInt("indent", -1, 16, 2);
        }
        else
            saveOptions.indent = saveOptionsInfo.getIndent();

        // A negative indent skips the dontIndentUnconstrainedDocs adjustment entirely.
        if (saveOptions.indent >= 0)
        {
            if (pref.getBoolean("dontIndentUnconstrainedDocs", false))
                saveOptions.indent = SaveOptions.INDENT(saveOptions.indent);
        }

        // --------------------------------------------------------------------

        if (overrideConfiguration || (priority & 0x4) == 0)
        {
            // The preference read takes a lower bound of 40, no practical upper bound, and 78 when
            // the preference is unset.
            saveOptions.maxLineLength = pref.getInt("maxLineLength", 40, Integer.MAX_VALUE,
                                                    78);
        }
        else
            saveOptions.maxLineLength = saveOptionsInfo.getMaxLineLength();

        // --------------------------------------------------------------------

        if (overrideConfiguration || (priority & 0x8) == 0)
            saveOptions.addOpenLines = pref.getBoolean("addOpenLines", true);
        else
            saveOptions.addOpenLines = saveOptionsInfo.isAddingOpenLines();

        // --------------------------------------------------------------------

        if (overrideConfiguration || (priority & 0x80) == 0)
            saveOptions.favorInteroperability = pref.getBoolean("favorInteroperability", true);
        else
            saveOptions.favorInteroperability = saveOptionsInfo.getFavorInteroperability();

        // --------------------------------------------------------------------

        if (overrideConfiguration || (priority & 0x20) == 0)
            saveOptions.saveCharsAsEntityRefs = pref.getBoolean("saveCharsAsEntityRefs", true);
        else
            saveOptions.saveCharsAsEntityRefs = saveOptionsInfo.getSaveCharsAsEntityRefs();

        // --------------------------------------------------------------------

        if (overrideConfiguration || (priority & 0x40) == 0)
        {
            // Ranges are parsed from the preference string by CharRange.parseRanges. An unset
            // preference leaves the list null.
            String ranges = pref.getString("charsSavedAsEntityRefs", null);

            if (ranges != null)
                saveOptions.charsSavedAsEntityRefs = CharRange.parseRanges(ranges);
            else
                saveOptions.charsSavedAsEntityRefs = null;
        }
        else
            saveOptions.charsSavedAsEntityRefs = saveOptionsInfo.getCharsSavedAsEntityRefs();

        // --------------------------------------------------------------------

        // Only available from the configuration.
        if (!overrideConfiguration && (priority & 0x10) != 0)
            saveOptions.cdataSectionElements = saveOptionsInfo.getCdataSectionElements();

        // --------------------------------------------------------------------

        if (!overrideConfiguration && (priority & 0x100) != 0)
            saveOptions.omitXMLDeclaration = saveOptionsInfo.getOmitXMLDeclaration();

        // --------------------------------------------------------------------

        return saveOptions;
    }

    // -----------------------------------------------------------------------
    // Data members
    // -----------------------------------------------------------------------

    public final App app;
    /**
     * The document that is written to the temporary file and uploaded.
     */
    public final Document document;

    // May be null.
    public final Configuration configuration;

    /**
     * Upload target. It is null until one of the initialize methods succeeds.
     */
    protected URL documentURL;

    // True when document has never been saved yet.
    protected boolean firstUpdate;
}
