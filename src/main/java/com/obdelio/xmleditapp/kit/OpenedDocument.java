package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.PropertySet;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ElementNameEvent;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.PropertyEvent;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xmledit.cmd.RecordMacroEvent;
import com.obdelio.xmledit.cmd.edit.OverwriteModeEvent;
import com.obdelio.xmledit.cmd.spell.SpellCheckOptions;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.ContextChangeEvent;
import com.obdelio.xmledit.edit.ContextChangeListener;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.PendingChangesEvent;
import com.obdelio.xmledit.edit.PrefixesChangedEvent;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.edit.UndoManagerEvent;
import com.obdelio.xmledit.edit.UndoManagerListener;
import com.obdelio.xmleditapp.cmd.autospell.AutoSpellCheckerControl;
import com.obdelio.xmleditapp.cmd.autospell.AutoSpellCheckerEvent;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.cmd.spreadsheet.FormulaFunctions;
import com.obdelio.xmleditapp.config.AttributeEditorInfo;
import com.obdelio.xmleditapp.config.AttributeVisibilityInfo;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.CssInfo;
import com.obdelio.xmleditapp.config.DocumentResourcesInfo;
import com.obdelio.xmleditapp.config.ElementTemplateInfo;
import com.obdelio.xmleditapp.config.ImageToolkitInfo;
import com.obdelio.xmleditapp.config.InclusionSchemeInfo;
import com.obdelio.xmleditapp.config.LinkSchemeInfo;
import com.obdelio.xmleditapp.config.LinkTypeInfo;
import com.obdelio.xmleditapp.config.ParameterGroupInfo;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.config.SpellCheckOptionsInfo;
import com.obdelio.xmleditapp.config.SpreadsheetFunctionsInfo;
import com.obdelio.xmleditapp.config.ValidateHookInfo;
import com.obdelio.xmleditapp.linktype.LinkType;
import com.obdelio.xmleditapp.validatehook.Reason;
import com.obdelio.xmleditapp.validatehook.ValidateHook;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.Drives;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import org.xml.sax.InputSource;

/**
 * Represents a currently opened document.
 * Sends notifications to the objects that make up an application.
 */
public class OpenedDocument extends PropertySet
    implements DocumentListener, ContextChangeListener, UndoManagerListener
{
    /**
     * Name of OpenedDocument property that is used to give a name to a
     * OpenedDocument. See {@link #setName setName} and {@link #getName
     * getName}.
     */
    public static final String NAME_PROPERTY = "NAME";

    /**
     * Name of OpenedDocument property that is used to give a given
     * OpenedDocument a short label. If this property is not found, {@link
     * URLUtil#toShortLabel URLUtil.toShortLabel} is used. See {@link
     * #setShortLabel setShortLabel} and {@link #getShortLabel
     * getShortLabel}.
     */
    public static final String SHORT_LABEL_PROPERTY = "SHORT_LABEL";

    /**
     * Name of OpenedDocument property that is used to give a given
     * OpenedDocument a label. If this property is not found, {@link
     * URLUtil#toLabel URLUtil.toLabel} is used. See {@link #setLabel
     * <b>setLabel</b>} and {@link #getLabel <b>getLabel</b>}.
     */
    public static final String LABEL_PROPERTY = "LABEL";

    /**
     * Property key under which the SourceEditor attached to this document is stored.
     * getSourceEditor reads it, and close uninstalls that editor.
     */
    public static final String SOURCE_EDITOR_PROPERTY = "SOURCE_EDITOR";

    protected App app;

    /**
     * The XML document that is edited, or null if this OpenedDocument has not
     * been initialized or if it has been disposed of.
     */
    protected Document document;

    /**
     * Where the XML document comes from or will be saved to. If no such
     * location is known, a suitable "untitled" URL is created.
     */
    protected URL location;

    protected Configuration configuration;

    protected enum NeedSave {
        NO,
        YES,
        FORCE
    };

    /**
     * NO, YES or FORCE, as described above editStarted. It is null until a document is set.
     */
    protected NeedSave needSave;
    /**
     * Undo-manager state recorded at the last save. Returning to it while needSave is YES clears
     * the modified flag.
     */
    protected int savedDocState;
    /**
     * Counts completed modifications. An edit sequence counts once, however many change events it
     * fires.
     */
    protected int modificationCount;
    protected long lastModified;
    protected SavedDocument savedDoc;
    protected long lastSaved;
    protected Diagnostic[] diagnostics;

    protected boolean editSequence;
    protected boolean edited;

    /**
     * Configuration property marking a configuration which has already been
     * used by a document. Used for performing some configuration
     * registrations only once.
     */
    protected static final String USED_CONFIG_PROPERTY =
        "com.obdelio.xmleditapp.kit.OpenedDocument.used";


    public OpenedDocument(App app)
    {
        this.app = app;

        // -1 means not modified yet or timestamp unknown. Save checks and callers rely on that
        // value.
        lastModified = -1;
        lastSaved = -1;
    }

    public App getApp()
    {
        return app;
    }

    public Document getDocument()
    {
        return document;
    }

    public URL getLocation()
    {
        return location;
    }

    /**
     * Sets the name of this OpenedDocuent. See {@link #NAME_PROPERTY
     * NAME_PROPERTY}.
     * 
     * @param name a name. May be null, in which case the name of this
     *     OpenedDocument reverts to its default value
     */
    public void setName(String name)
    {
        if (name == null)
            removeProperty(NAME_PROPERTY);
        else
            putProperty(NAME_PROPERTY, name);
    }

    /**
     * Returns the name of this OpenedDocuent: the {@link #NAME_PROPERTY
     * NAME_PROPERTY} if set, otherwise the base name of its location.
     */
    public String getName()
    {
        String name = (String) getProperty(NAME_PROPERTY);
        if (name != null)
            return name;

        if (location == null)
            return null;

        // Prefer the file name over the full URL.

        String baseName = URLUtil.getBaseName(location);
        if (baseName != null && baseName.length() != 0)
            return baseName;

        return Msg.msg("untitled");
    }

    /**
     * Sets the short label of this OpenedDocuent. See
     * {@link #SHORT_LABEL_PROPERTY SHORT_LABEL_PROPERTY}.
     * 
     * @param shortLabel a short label. May be null, in which case the short
     *     label of this OpenedDocument reverts to its default value
     */
    public void setShortLabel(String shortLabel)
    {
        if (shortLabel == null)
            removeProperty(SHORT_LABEL_PROPERTY);
        else
            putProperty(SHORT_LABEL_PROPERTY, shortLabel);
    }

    /**
     * Returns the short label of this OpenedDocuent. If this is not set,
     * returns the result of {@link URLUtil#toShortLabel toShortLabel}({@link
     * #getLocation location}, 40). See {@link #SHORT_LABEL_PROPERTY
     * SHORT_LABEL_PROPERTY}.
     */
    public String getShortLabel()
    {
        String shortLabel = (String) getProperty(SHORT_LABEL_PROPERTY);
        if (shortLabel != null)
            return shortLabel;

        if (location == null)
            return null;

        return URLUtil.toShortLabel(location, 40);
    }

    /**
     * Sets the label of this OpenedDocuent. See {@link #LABEL_PROPERTY
     * LABEL_PROPERTY}.
     * 
     * @param label a label. May be null, in which case the label of this
     *     OpenedDocument reverts to its default value
     */
    public void setLabel(String label)
    {
        if (label == null)
            removeProperty(LABEL_PROPERTY);
        else
            putProperty(LABEL_PROPERTY, label);
    }

    /**
     * Returns the label of this OpenedDocuent. If this is not set, returns
     * the result of {@link URLUtil#toLabel toLabel}({@link #getLocation
     * location}). See {@link #LABEL_PROPERTY LABEL_PROPERTY}.
     */
    public String getLabel()
    {
        String label = (String) getProperty(LABEL_PROPERTY);
        if (label != null)
            return label;

        if (location == null)
            return null;

        return URLUtil.toLabel(location);
    }

    /**
     * Returns the label returned by {@link #getLabel <b>getLabel</b>}.
     */
    public String toString()
    {
        return getLabel();
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    // -----------------------------------------------------------------------

    /**
     * Returns {@link Constants#STYLE_SHEET_INFO_PROPERTY
     * Constants.STYLE_SHEET_INFO_PROPERTY} property of the XML document that
     * is edited.
     */
    public StyleSheetInfo[] getStyleSheetInfo()
    {
        if (document == null)
            return null;

        return (StyleSheetInfo[])
            document.getProperty(Constants.STYLE_SHEET_INFO_PROPERTY);
    }

    /**
     * Returns true if Constants.PREFERS_NO_CSS_PROPERTY property of the XML
     * document that is edited is set to {@link Boolean#TRUE Boolean.TRUE},
     * false otherwise.
     */
    public boolean prefersNoCSS()
    {
        if (document == null)
            return false;

        return
            (document.getProperty(Constants.PREFERS_NO_CSS_PROPERTY) ==
             Boolean.TRUE);
    }

    // -----------------------------------------------------------------------

    public int getModificationCount()
    {
        return modificationCount;
    }
    
    /**
     * Returns date and time, as returned by
     * {@link System#currentTimeMillis System.currentTimeMillis}, the
     * document was last modified. Returns -1 if the document was not
     * modified.
     */
    public long lastModified()
    {
        return lastModified;
    }

    /**
     * Returns the last-modified time of the saved file, as returned by
     * {@link java.io.File#lastModified File.lastModified()}. Returns -1 if
     * this is not known.
     */
    public long lastSaved()
    {
        return lastSaved;
    }

    public boolean isSaveNeeded()
    {
        return (needSave != NeedSave.NO);
    }

    public boolean isSaveAsNeeded()
    {
        return (savedDoc == null);
    }

    public boolean isLocked()
    {
        return (savedDoc != null && savedDoc.isLocked());
    }

    /**
     * True if document is read-only (its
     * com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY property is set to
     * {@link Boolean#TRUE Boolean.TRUE}).
     */
    public boolean isReadOnly()
    {
        // Unlike the other accessors, this one does not check document for null, so it must not be
        // called before setDocument or after dispose.
        return
            (document.getProperty(com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY) ==
             Boolean.TRUE);
    }

    public SourceEditor getSourceEditor()
    {
        return (SourceEditor) getProperty(SOURCE_EDITOR_PROPERTY);
    }

    // ----------------------------------------------------------------------

    public boolean creating(URL source)
    {
        boolean proceed = true;

        OpenedDocumentHook[] hooks = app.getOpenedDocumentHooks();

        // If a hook throws, proceed keeps its last value, so an exception counts as approval
        // rather than a veto. On a veto, every hook up to and including the vetoing one receives
        // documentCreated(VETOED), and later hooks are never asked.
        for (int i = 0, imax = hooks.length; i < imax; ++i) {
            try {
                proceed = hooks[i].creatingDocument(this, source);
            } catch (Throwable t) {
                reportHookError(hooks[i], t);
            }

            // If one of the hooks has vetoed this request, then this
            // "cancellation" is notified to all previously invoked hooks.

            if (!proceed) {
                // The bound is j <= i, so the vetoing hook itself is also notified.
                for (int j = 0; j <= i; ++j) {
                    try {
                        hooks[j].documentCreated(this, HookStatus.VETOED);
                    } catch (Throwable t) {
                        reportHookError(hooks[j], t);
                    }
                }

                break;
            }
        }

        return proceed;
    }

    protected static final void reportHookError(Object hook, Throwable t)
    {
        String kind;
        if (hook instanceof ValidateHook)
            kind = "validateHook";
        else
            kind = "openedDocumentHook";

        System.err.println("Error in " + kind + " " +
            hook.getClass().getName() + ": " + ThrowableUtil.reason(t));
        System.err.println("----------------------------------------");
        t.printStackTrace();
        System.err.println("----------------------------------------");
    }

    /**
     * Creates a new document from a template.
     */
    public boolean newFromTemplate(URL template)
    {
        return newFromTemplate(template, null, false);
    }

    /**
     * Creates a new document from a template, optionally copying this
     * template to a new location.
     *
     * @param template the template
     * @param dest where the template has to be copied. Maybe be null
     * @param copyNow whether to copy the template to <em>dest</em> even when
     *     this is not otherwise required
     */
    public boolean newFromTemplate(URL template, URL dest, boolean copyNow)
    {
        Drives.clearCaches();

        boolean copied = false;

        // A zip template must always be copied, since it is a packaged template rather than an XML
        // file. Copying also happens when the preference asks for it, or when the caller asks and
        // gives a destination.
        if ("zip".equalsIgnoreCase(URLUtil.getExtension(template)) ||
            app.getPreferences().getBoolean("copyDocumentTemplate", false) ||
            (copyNow && dest != null)) {

            dest = copyTemplate(template, dest);
            // Null means the user canceled the file chooser or the copy failed. Hooks are told
            // FAILED in both cases.
            if (dest == null) {
                return created(HookStatus.FAILED);
            }

            template = dest;
            copied = true;
        }

        // Only a copied template gets a SavedDocument, pointing at the copy. An uncopied template
        // stays untitled, so the template itself is never saved over.
        if (copied) {
            savedDoc = createSavedDocument(dest);
            if (savedDoc != null) {
                // If the SavedDocument refuses the location, the document stays untitled and will
                // require Save As.
                if (!savedDoc.opening(dest)) {
                    savedDoc = null;
                }
            }
        } else {
            // This OpenedDocument is untitled.
            savedDoc = null;
        }

        AppDocumentLoader loader = app.getDocumentLoader();
        Document doc = loader.load(template);
        if (doc == null) {
            // Releases whatever SavedDocument was prepared, because no document will own it.
            disposeSavedDoc();
            return created(HookStatus.FAILED);
        }

        // The template URL is passed as the untitled hint and dest as the location. When nothing
        // was copied, dest is null, so an untitled URL is made from the template's extension. A
        // non-null untitled argument makes setDocument notify created rather than opened.
        setDocument(doc, template, dest, loader.getDetectedConfiguration());

        // A freshly created document does not need to be saved.

        needSave = NeedSave.NO;
        // Zero is taken as the initial undo-manager state, so undoing back to it clears YES.
        savedDocState = 0;
        updateLastSaved();
        return true;
    }

    protected void disposeSavedDoc()
    {
        if (savedDoc != null) {
            savedDoc.dispose();
            savedDoc = null;
        }
    }

    /**
     * Creates a new document from an InputSource. If <tt>untitled</tt> is
     * null, the source URL of the loaded document is used instead.
     */
    public boolean newFromTemplate(InputSource source, URL untitled)
    {
        Drives.clearCaches();

        AppDocumentLoader loader = app.getDocumentLoader();
        Document doc = loader.load(source);
        if (doc == null) {
            return created(HookStatus.FAILED);
        }

        Configuration config = loader.getDetectedConfiguration();

        URL loc;
        if (untitled != null) {
            loc = untitled;
        } else {
            loc = doc.getSourceURL();
            if (loc == null) {
                return created(HookStatus.FAILED);
            }
        }

        // The untitled argument passed here is the caller's value, so a null value makes
        // setDocument notify hooks through opened, not created.
        setDocument(doc, loc, untitled, config);
        needSave = NeedSave.NO;
        savedDocState = 0;
        // A document loaded from an InputSource never has a SavedDocument, so it can only be saved
        // with Save As.
        savedDoc = null;
        lastSaved = -1;
        return true;
    }

    /**
     * Calls {@link OpenedDocumentHook#documentCreated documentCreated} for
     * all installed hooks.
     */
    protected boolean created(HookStatus status)
    {
        OpenedDocumentHook[] hooks = app.getOpenedDocumentHooks();

        for (int i = 0, imax = hooks.length; i < imax; ++i) {
            try {
                hooks[i].documentCreated(this, status);
            } catch (Throwable t) {
                reportHookError(hooks[i], t);
            }
        }

        return (status == HookStatus.SUCCESS);
    }

    // ----------------------------------------------------------------------

    /**
     * Copies a template to a new location.
     *
     * @param template the template. Note that its extension could be .zip
     * @param dest where the template must be copied. If this is null, the
     *     user is asked for a location
     * @return the copy or null if the user canceled or the copy failed
     */
    protected URL copyTemplate(URL template, URL dest)
    {
        AppFileChooser chooser = app.getFileChooser();

        boolean zip =
            "zip".equalsIgnoreCase(URLUtil.getExtension(template));

        if (dest == null) {
            URL destHint;
            if (zip) {
                // Ensures that the extension of the suggested name is xml,
                // instead of zip.

                destHint = URLUtil.setExtension(template, "xml");
            } else {
                destHint = template;
            }

            dest = chooser.selectSaveURL(app, untitledURL(destHint),
                AppFileChooser.extensionOrXML(destHint));
            if (dest == null)
                return null;
        }

        if (!CopyTemplate.copy(app, template, zip, dest))
            return null;

        AppFileChooser.addLastOpenedURL(app, dest);

        return dest;
    }

    // ----------------------------------------------------------------------

    /**
     * Calls {@link OpenedDocumentHook#openingDocument openingDocument} for
     * all installed hooks.
     */
    public boolean opening(URL source, boolean readOnly)
    {
        boolean proceed = true;

        OpenedDocumentHook[] hooks = app.getOpenedDocumentHooks();

        for (int i = 0, imax = hooks.length; i < imax; ++i) {
            try {
                proceed = hooks[i].openingDocument(this, source, readOnly);
            } catch (Throwable t) {
                reportHookError(hooks[i], t);
            }

            // If one of the hooks has vetoed this request, then this
            // "cancellation" is notified to all previously invoked hooks.

            if (!proceed) {
                for (int j = 0; j <= i; ++j) {
                    try {
                        hooks[j].documentOpened(this, HookStatus.VETOED);
                    } catch (Throwable t) {
                        reportHookError(hooks[j], t);
                    }
                }

                break;
            }
        }

        return proceed;
    }

    /**
     * Opens a document.
     *
     * @param readOnly if true, the document is opened read-only, that is,
     *     its com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY property is
     *     set to true.
     */
    public boolean open(URL source, boolean readOnly)
    {
        Drives.clearCaches();

        // A location that cannot be saved to is quietly downgraded to read-only rather than
        // failing the open.
        if (!readOnly) {
            savedDoc = createSavedDocument(source);
            // The exists array is filled in by SavedDocument.opening and is not read again here.
            boolean[] exists = new boolean[2];
            if (savedDoc != null) {
                if (!savedDoc.opening(source, exists)) {
                    // Cannot be saved, hence opened read-only.
                    savedDoc = null;
                    readOnly = true;
                }
            }
        } else {
            // This OpenedDocument is read-only.

            savedDoc = null;
        }

        AppDocumentLoader loader = app.getDocumentLoader();
        Document doc = loader.load(source);
        if (doc == null) {
            disposeSavedDoc();
            return opened(HookStatus.FAILED);
        }

        // A non-null location means setDocument uses source as-is and notifies hooks through
        // opened.
        setDocument(doc, null, source, loader.getDetectedConfiguration());

        // Read-only is set after setDocument, because setDocument installs the document and its
        // listeners first.
        if (readOnly) {
            doc.putProperty(com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY,
                            Boolean.TRUE);
        }

        // A freshly opened document does not need to be saved.

        needSave = NeedSave.NO;
        savedDocState = 0;

        // Records the file's timestamp as the baseline for later concurrent-modification checks.
        updateLastSaved();
        return true;
    }

    /**
     * Opens a document from an InputSource. The loaded document must have a
     * source URL. Such document cannot be saved, only saved as.
     */
    public boolean open(InputSource source, boolean readOnly)
    {
        Drives.clearCaches();

        AppDocumentLoader loader = app.getDocumentLoader();
        Document doc = loader.load(source);
        if (doc != null) {
            URL loc = doc.getSourceURL();
            if (loc != null) {
                setDocument(doc, null, loc, loader.getDetectedConfiguration());

                if (readOnly) {
                    doc.putProperty(
                        com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY,
                        Boolean.TRUE);
                }

                needSave = NeedSave.NO;
                savedDocState = 0;

                // An InputSource document has no SavedDocument, so lastSaved is set to -1 and no
                // timestamp check is made.
                savedDoc = null;

                lastSaved = -1;
                return true;
            }
        }

        return opened(HookStatus.FAILED);
    }

    /**
     * Calls {@link OpenedDocumentHook#documentOpened documentOpened} for all
     * installed hooks.
     */
    protected boolean opened(HookStatus status)
    {
        OpenedDocumentHook[] hooks = app.getOpenedDocumentHooks();

        for (int i = 0, imax = hooks.length; i < imax; ++i) {
            try {
                hooks[i].documentOpened(this, status);
            } catch (Throwable t) {
                reportHookError(hooks[i], t);
            }
        }

        return (status == HookStatus.SUCCESS);
    }

    /**
     * Returns a SavedDocument suitable for the protocol of specified
     * location: a FileSavedDocument for "file", a LockSavedDocument for
     * other registered protocols. Returns null, after informing the user,
     * if saving is not supported for this protocol.
     */
    protected SavedDocument createSavedDocument(URL loc)
    {
        SavedDocument saved = null;

        // "file" URLs get a FileSavedDocument. Other protocols need a registered drive factory. An
        // unknown protocol yields null after an info alert, and callers treat null as read-only or
        // untitled.
        String protocol = loc.getProtocol();
        if ("file".equals(protocol)) {
            saved = new FileSavedDocument(this);
        } else {
            if (!DriveFactories.isRegisteredProtocol(protocol)) {
                Alert.showInfo(app.getHostComponent(), 
                               Msg.msg("saveNotSupported",
                                       URLUtil.toLabel(loc)));
            } else {
                saved = new LockSavedDocument(this);
            }
        }

        return saved;
    }

    protected void updateLastSaved()
    {
        // Reset first so that a document with no SavedDocument, or a location that is not a local
        // file, reports -1 (unknown).
        lastSaved = -1;

        if (savedDoc != null) {
            File file = URLUtil.urlToFile(location);
            if (file != null)
                lastSaved = file.lastModified();
        }
    }

    // ----------------------------------------------------------------------

    protected void setDocument(Document doc, URL untitled, URL location,
                               Configuration config)
    {
        // Revision or serial-number support is added before the document is stored or any listener
        // is attached.
        autoDiffSupport(doc);

        document = doc;

        if (location != null)
            this.location = location;
        else
            this.location = untitledURL(untitled);

        // The document's SOURCE_URL property is kept equal to the resolved location, including the
        // untitled case.
        document.putProperty(com.obdelio.xml.doc.Constants.SOURCE_URL_PROPERTY,
                             this.location);

        boolean first = false;

        if (config != null) {
            // A lazy configuration is realized before any of its entries are read below.
            if (config instanceof LazyConfig)
                ((LazyConfig) config).realize(app);

            // Let use of document define "first use".

            if (!config.hasProperty(USED_CONFIG_PROPERTY)) {
                first = true;
                config.putProperty(USED_CONFIG_PROPERTY, Boolean.TRUE);
            }
        }

        configuration = config;

        // -------------------------------------------------------------------

        Preferences prefs = app.getPreferences();

        // Style sheets must be resolved even when there is no configuration, because document PIs
        // may supply them.
        setStyleSheetInfo(doc, prefs, configuration);

        // -------------------------------------------------------------------

        boolean isAutoSpellCheck = false;

        if (configuration != null) {
            document.putProperty(
                com.obdelio.xml.doc.Constants.CONFIGURATION_NAME_PROPERTY,
                configuration.getName());

            PropertyInfo property = (PropertyInfo)
                configuration.get("property");

            // Set system properties the first time a document with this
            // configuration is opened.
            if (property != null && first)
                property.setSystemProperties();

            CommandInfo command = (CommandInfo) configuration.get("command");

            // The commands defined by a configuration are registered only
            // once.
            if (command != null && first) {
                ArrayList<String> failures = new ArrayList<String>();
                command.registerCommands(failures);
                // Command registration failures are collected and shown to the user in one error
                // dialog, and loading continues.
                if (failures.size() > 0) {
                    String[] messages = new String[failures.size()];
                    failures.toArray(messages);

                    Alert.showError(app.getHostComponent(),
                        Msg.msg("cannotRegisterCommands"), messages);
                }
            }

            ElementTemplateInfo template = (ElementTemplateInfo)
                configuration.get("elementTemplate");

            if (template != null) {
                document.putProperty(Constants.ELEMENT_TEMPLATES_PROPERTY,
                                     template.getElementTemplates());
            }

            LinkSchemeInfo linkScheme = (LinkSchemeInfo)
                configuration.get("linkScheme");

            if (linkScheme != null) {
                linkScheme.attachLinkContext(document, new AppLinkSchemeHost(app));
            }

            DocumentResourcesInfo resources = (DocumentResourcesInfo)
                configuration.get("documentResources");

            if (resources != null) {
                document.putProperty(
                    com.obdelio.xml.doc.Constants.DOCUMENT_RESOURCES_PROPERTY,
                    resources.getResourceSelectors());
            }

            ParameterGroupInfo group = (ParameterGroupInfo)
                configuration.get("parameterGroup");

            if (group != null && first)
                group.registerGroups();

            AttributeVisibilityInfo attributeVisibility =
                (AttributeVisibilityInfo)
                    configuration.get("attributeVisibility");

            if (attributeVisibility != null) {
                attributeVisibility.setAttributeVisibility(doc,
                    configuration.getName() +
                    ".attributeVisibility");
            }

            AttributeEditorInfo attributeEditor = (AttributeEditorInfo)
                configuration.get("attributeEditor");

            if (attributeEditor != null && first) {
                attributeEditor.registerExtensions(configuration.getName());
            }

            ImageToolkitInfo toolkit = (ImageToolkitInfo)
                configuration.get("imageToolkit");

            if (toolkit != null && first)
                toolkit.registerToolkits();

            ValidateHookInfo validateHook = (ValidateHookInfo)
                configuration.get("validateHook");

            if (validateHook != null) {
                ValidateHook[] hooks = validateHook.getValidateHooks();
                if (hooks.length > 0) {
                    document.putProperty(
                        com.obdelio.xmleditapp.validatehook.Constants.VALIDATE_HOOKS_PROPERTY,
                        hooks);
                }
            }

            InclusionSchemeInfo inclusionScheme = (InclusionSchemeInfo)
                configuration.get("inclusionScheme");

            if (inclusionScheme != null) {
                XInclusionScheme[] schemes =
                    inclusionScheme.getXInclusionSchemes();

                if (schemes != null && schemes.length > 0) {
                    document.putProperty(
                        com.obdelio.xml.doc.Constants.XINCLUSION_SCHEMES_PROPERTY,
                        schemes);
                }
            }

            SpellCheckOptionsInfo spellCheckOptions = (SpellCheckOptionsInfo)
                configuration.get("spellCheckOptions");

            if (spellCheckOptions != null) {
                SpellCheckOptions options =
                    spellCheckOptions.getSpellCheckOptions();

                document.putProperty(SpellCheckOptions.SPELL_CHECK_OPTIONS_PROPERTY,
                                     options);
                // Remembers the configuration's auto-spell default. It is applied only after the
                // undo manager and the listeners are installed.
                isAutoSpellCheck = options.useAutomaticSpellChecker;
            }

            LinkTypeInfo linkType = (LinkTypeInfo)
                configuration.get("linkType");

            if (linkType != null) {
                LinkType[] types = linkType.getLinkTypes();
                if (types.length > 0) {
                    document.putProperty(
                        com.obdelio.xmleditapp.linktype.Constants.LINK_TYPES_PROPERTY,
                        types);
                }
            }

            SpreadsheetFunctionsInfo spreadsheetFunctions = (SpreadsheetFunctionsInfo)
                configuration.get("spreadsheetFunctions");

            if (spreadsheetFunctions != null) {
                FormulaFunctions functions = spreadsheetFunctions.getFormulaFunctions();
                if (functions != null) {
                    document.putProperty(
                        com.obdelio.xmleditapp.cmd.spreadsheet.Constants.FORMULA_FUNCTIONS_PROPERTY,
                        functions);
                }

                String[] errors = spreadsheetFunctions.getFormulaFunctionsErrors();
                if (errors.length > 0 && first) {
                    Alert.showError(app.getHostComponent(),
                        Msg.msg("cannotLoadSpreadsheetFunctions"), errors);
                }
            }
        }

        // -------------------------------------------------------------------

        if (untitled != null)
            created(HookStatus.SUCCESS);
        else
            opened(HookStatus.SUCCESS);

        document.addDocumentListener(this, false);

        MarkManager markManager = new MarkManager(doc);
        doc.putProperty(Constants.MARK_MANAGER_PROPERTY, markManager);
        markManager.addContextChangeListener(this);

        // -------------------------------------------------------------------

        int maxUndo = prefs.getInt("maxUndo", 1, 100, 20);
        UndoManager undoManager = new UndoManager(doc, maxUndo);
        doc.putProperty(Constants.UNDO_MANAGER_PROPERTY, undoManager);
        undoManager.addUndoManagerListener(this);

        CommandHistory commandHistory = new CommandHistory();
        doc.putProperty(Constants.COMMAND_HISTORY_PROPERTY, commandHistory);

        // -------------------------------------------------------------------
        // Start auto-spell-check.

        String autoSpellCheck = prefs.getString("autoSpellCheck", "seeConfig");
        // "always" forces auto spell checking on. "seeConfig" follows the configuration's option.
        // Any other value leaves it off.
        if ("always".equals(autoSpellCheck) ||
            ("seeConfig".equals(autoSpellCheck) && isAutoSpellCheck)) {

            AutoSpellCheckerControl.setActive(document, true);
        }

        // -------------------------------------------------------------------
        // Report the registered processing instruction targets used by the
        // document to the hooks and inform the user about read-only
        // inclusions.

        Inclusion[] readOnlyInclusion = new Inclusion[1];
        HashSet<String> registeredPITargets = new HashSet<String>();
        // Only the first inclusion is kept, so the user sees at most one read-only-inclusion
        // dialog per document.
        scanDocument(document, readOnlyInclusion, registeredPITargets);

        // Hooks receive the scanned-PI event only when at least one registered target occurs.
        if (registeredPITargets.size() > 0) {
            DocumentEvent event =
                new DocumentScannedEvent(this, registeredPITargets);

            notifyOpenedDocumentHook2(event);
        }

        if (readOnlyInclusion[0] != null) {
            infoAboutReadOnlyInclusions(readOnlyInclusion[0]);
        }
    }

    protected void autoDiffSupport(Document doc)
    {
        String auto = app.getPreferences().getString("autoDiffSupport", "false");
        if ("revisions".equals(auto))
            DiffSupport.doAddRevisions(doc);
        else if ("true".equals(auto))
            DiffSupport.doAddSerialNumbers(doc);
    }

    /**
     * Returns an "untitled" URL, having the extension of <tt>source</tt> (or
     * ".xml"), not used by another opened document if possible, and located
     * in the directory of the last opened URL (or file, depending on the
     * "useURLChooser" preference) or else in the home directory.
     */
    protected URL untitledURL(URL source)
    {
        String untitledName = Msg.msg("untitled");

        String extension = ".xml";
        if (source != null) {
            String ext = URLUtil.getExtension(source);
            if (ext != null && ext.length() > 0)
                extension = "." + ext;
        }

        String baseName = untitledName + extension;

        OpenedDocument[] openedDocuments = app.getOpenedDocuments();

        String candidate = baseName;
        // Tries "untitled.ext", then "untitled2.ext" up to "untitled11.ext". If all are taken, the
        // unsuffixed name is kept even though it clashes.
        for (int i = 0; i < 10; ++i) { // arbitrary limit
            boolean tryAgain = false;
            for (int j = 0; j < openedDocuments.length; ++j) {
                // Only base names are compared, so an untitled name is considered taken even when
                // the other document lives in another directory.
                if (candidate.equals(URLUtil.getBaseName(openedDocuments[j].getLocation()))) {
                    tryAgain = true;
                    break;
                }
            }

            if (!tryAgain) {
                baseName = candidate;
                break;
            }

            candidate = untitledName + Integer.toString(2 + i) + extension;
        }

        URL result = null;

        URL last;
        if (app.getPreferences().getBoolean("useURLChooser", false))
            last = AppFileChooser.getLastOpenedURL(app);
        else
            last = AppFileChooser.getLastOpenedFileURL(app);

        if (last != null) {
            try {
                // A malformed URL built from the last opened location leaves result null, and the
                // home directory is used instead.
                result = new URL(URLUtil.getParent(last),
                                 URIComponent.quotePath(baseName));
            } catch (MalformedURLException e) {
            }
        }
        
        if (result == null) {
            File dir = SystemUtil.homeDir(); // May differ from user.home.

            File file = new File(dir, baseName);

            result = FileUtil.fileToURL(file);
        }

        return result;
    }

    protected static void setStyleSheetInfo(Document doc, Preferences prefs,
                                            Configuration config)
    {
        StyleSheetInfo[] infos = null;
        int count = 0;
        boolean found = false;

        // The document's style-sheet PIs win over the configuration's css entry only if at least
        // one of them is a screen (or media-less) text/css sheet. Otherwise the configuration's
        // list replaces them entirely.
        if (!prefs.getBoolean("ignoreStyleSheetPI", false)) {
            infos = StyleSheetInfo.loadStyleSheetPI(doc);
            if (infos != null) {
                count = infos.length;
                for (int i = 0; i < count; ++i) {
                    StyleSheetInfo info = infos[i];

                    // Style sheet PIs are used only if at least one of them
                    // is a CSS style sheet for the screen.

                    if ("text/css".equals(info.type) &&
                        (info.media == null || info.media.equals("screen"))) {
                        found = true;
                        break;
                    }
                }
            }
        }

        if (!found) {
            if (config != null) {
                CssInfo css = (CssInfo) config.get("css");
                if (css != null) {
                    infos = css.getStyleSheetInfo();
                    count = infos.length;
                }
            }
        }

        // With no candidates at all, the STYLE_SHEET_INFO property is left untouched rather than
        // removed.
        if (count == 0) {
            return;
        }

        // ---

        StyleSheetInfo[] tmp = new StyleSheetInfo[count];

        int j = 0;
        int firstStyleSheet = -1;
        boolean preferNoCSS = false;

        for (int i = 0; i < count; ++i) {
            StyleSheetInfo info = infos[i];

            // The configuration's list is filtered by the same screen CSS test as the PIs. Sheets
            // titled "-" are dropped; a non-alternate one sets the no-CSS preference.
            if ("text/css".equals(info.type) &&
                (info.media == null || info.media.equals("screen"))) {

                // A non-alternate style sheet titled "-" sets a flag
                // preferring no CSS.

                if ("-".equals(info.title)) {
                    if (!info.alternate)
                        preferNoCSS = true;
                } else {
                    if (!info.alternate && firstStyleSheet < 0)
                        firstStyleSheet = j;

                    tmp[j++] = info;
                }
            }
        }

        StyleSheetInfo[] real;

        // Reuses tmp when nothing was filtered. Otherwise it is trimmed to the j kept sheets.
        if (j == count) {
            real = tmp;
        } else {
            real = new StyleSheetInfo[j];
            System.arraycopy(tmp, 0, real, 0, j);
        }

        // When every kept sheet is alternate, the first one stays the default.
        if (firstStyleSheet < 0)
            firstStyleSheet = 0;

        if (firstStyleSheet != 0) {
            StyleSheetInfo info = tmp[firstStyleSheet];

            // Swaps the first non-alternate screen CSS sheet into slot 0 so it is the default.
            // tmp[firstStyleSheet] is read instead of real[firstStyleSheet] because when real is
            // tmp the slot is overwritten on this line. Example: with kept sheets [altA, main,
            // altB], firstStyleSheet is 1 and real becomes [main, altA, altB].
            real[firstStyleSheet] = real[0];
            real[0] = info;
        }

        // If every sheet was filtered out, the property is removed and the no-CSS flag is not set.
        if (real.length > 0) {
            doc.putProperty(Constants.STYLE_SHEET_INFO_PROPERTY, real);
            if (preferNoCSS)
                doc.putProperty(Constants.PREFERS_NO_CSS_PROPERTY, Boolean.TRUE);
        } else {
            doc.removeProperty(Constants.STYLE_SHEET_INFO_PROPERTY);
        }
    }

    /**
     * Scans specified tree looking for nodes belonging to an
     * {@link Inclusion Inclusion}. Sets <tt>readOnlyInclusion[0]</tt> to the
     * first inclusion found, if <tt>readOnlyInclusion[0]</tt> is not already
     * set. After scanning, <tt>readOnlyInclusion[0]</tt> may still be null.
     *
     * <p>Also adds the targets of the registered processing instructions
     * found to <tt>registeredPITargets</tt> and makes "xxe-remark"
     * processing instructions read-only.
     */
    protected static final void scanDocument(Tree tree,
                                             Inclusion[] readOnlyInclusion,
                                             Set<String> registeredPITargets)
    {
        for (Node node = tree.getFirstChild(), next = null; 
             node != null;
             node = next) {

            // The next sibling is captured before the node is examined, so skipping over an
            // inclusion can advance it past several nodes.
            next = node.getNextSibling();

            Inclusion inclusion = node.getInclusion();
            if (inclusion != null) {
                // Skip the other nodes of the same inclusion.
                while (next != null && next.getInclusion() == inclusion) {
                    next = next.getNextSibling();
                }

                if (readOnlyInclusion[0] == null) {
                    readOnlyInclusion[0] = inclusion;
                }

                continue;
            }

            switch (node.getType()) {
            case ELEMENT:
                scanDocument((Element) node, readOnlyInclusion,
                             registeredPITargets);
                break;

            case PROCESSING_INSTRUCTION: {
                ProcessingInstruction pi = (ProcessingInstruction) node;
                String target = pi.getTarget();

                // "xxe-remark" PIs are made read-only wherever they occur outside inclusions.
                if ("xxe-remark".equals(target)) {
                    pi.putProperty(
                        com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY,
                        Boolean.TRUE);
                }

                if (ProcessingInstruction.isRegisteredTarget(target)) {
                    registeredPITargets.add(target);
                }

                break;
            }

            default:
                break;
            }
        }
    }

    /**
     * Calls {@link OpenedDocumentHook2#documentEvent(OpenedDocument,
     * DocumentEvent) documentEvent} for all installed OpenedDocumentHook2
     * hooks.
     */
    protected void notifyOpenedDocumentHook2(DocumentEvent event)
    {
        OpenedDocumentHook[] hooks = app.getOpenedDocumentHooks();

        for (int i = 0, imax = hooks.length; i < imax; ++i) {
            if (hooks[i] instanceof OpenedDocumentHook2) {
                try {
                    ((OpenedDocumentHook2) hooks[i]).documentEvent(this, event);
                } catch (Throwable t) {
                    reportHookError(hooks[i], t);
                }
            }
        }
    }

    /**
     * Conditionnally shows a dialog box informing a user that the nodes
     * belonging to a given <tt>inclusion</tt> cannot be directly edited.
     */
    protected void infoAboutReadOnlyInclusions(Inclusion inclusion)
    {
        Preferences prefs = app.getPreferences();
        if (!prefs.getBoolean("infoAboutReadOnlyInclusions", true))
            return;
        
        Object[] message = {
            Msg.msg("aboutReadOnlyInclusions",
                    URLUtil.toShortLabel(location, 40), inclusion),

            createToggle("infoAboutReadOnlyInclusions")
        };

        JOptionPane.showMessageDialog(
            DialogUtil.getDialogAnchor(app.getHostComponent()),
            message,
            Alert.INFO_LABEL,
            JOptionPane.INFORMATION_MESSAGE,
            new IconResource(Alert.class, "information.png"));
    }

    protected JCheckBox createToggle(final String preference)
    {
        final JCheckBox toggle = new JCheckBox(
            DialogUtil.buttonLabel(Msg.msg("doNotShowThisDialogAgain")));
        toggle.setBorder(BorderFactory.createEmptyBorder(20,1,1,1));

        toggle.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent event)
                {
                    // The preference stores the inverse of the checkbox. Ticking "do not show
                    // again" writes false, and infoAboutReadOnlyInclusions then returns early.
                    app.getPreferences().putBoolean(
                        preference, !toggle.isSelected());
                }
            });

        return toggle;
    }

    // ----------------------------------------------------------------------

    /**
     * Calls {@link OpenedDocumentHook#savingDocument savingDocument} for all
     * installed hooks.
     */
    public boolean saving()
    {
        // Pending edits, for example in open editors, are committed before hooks inspect the
        // document for saving.
        SendDocumentEvent.commitChanges(document);

        boolean proceed = true;

        OpenedDocumentHook[] hooks = app.getOpenedDocumentHooks();

        for (int i = 0, imax = hooks.length; i < imax; ++i) {
            try {
                proceed = hooks[i].savingDocument(this);
            } catch (Throwable t) {
                reportHookError(hooks[i], t);
            }

            // If one of the hooks has vetoed this request, then this
            // "cancellation" is notified to all previously invoked hooks.

            if (!proceed) {
                for (int j = 0; j <= i; ++j) {
                    try {
                        hooks[j].documentSaved(this, HookStatus.VETOED);
                    } catch (Throwable t) {
                        reportHookError(hooks[j], t);
                    }
                }

                break;
            }
        }

        return proceed;
    }

    /**
     * Saves the document with the default options.
     */
    public boolean save()
    {
        return save(true);
    }

    /**
     * Saves the document.
     *
     * @param interactive if true, a user is asked to confirm that document
     *     must be saved, if it has been modified by someone else since it
     *     was last saved.
     */
    public boolean save(boolean interactive)
    {
        Drives.clearCaches();

        if (savedDoc == null) {
            Alert.showInfo(app.getHostComponent(),
                           Msg.msg("needSaveAs", getLabel()));
            return saved(HookStatus.CANCELED);
        }

        // The concurrent-modification check happens before writing. A refusal is reported to hooks
        // as FAILED, not CANCELED.
        if (!checkConcurrentModification(interactive))
            return saved(HookStatus.FAILED);

        if (savedDoc.save(interactive)) {
            unsetSaveNeeded();
            return saved(HookStatus.SUCCESS);
        } else {
            return saved(HookStatus.FAILED);
        }
    }

    /**
     * Declares that the document is saved.
     */
    public void unsetSaveNeeded()
    {
        setNeedSave(NeedSave.NO);
        // The current undo state becomes the saved state, so later undo back to it clears YES.
        updateSavedDocState();
        updateLastSaved();
    }

    /**
     * Calls {@link OpenedDocumentHook#documentSaved documentSaved} for all
     * installed hooks.
     */
    protected boolean saved(HookStatus status)
    {
        OpenedDocumentHook[] hooks = app.getOpenedDocumentHooks();

        for (int i = 0, imax = hooks.length; i < imax; ++i) {
            try {
                hooks[i].documentSaved(this, status);
            } catch (Throwable t) {
                reportHookError(hooks[i], t);
            }
        }

        return (status == HookStatus.SUCCESS);
    }

    /**
     * Verifies, before writing document, that the corresponding file has not
     * been modified since it was last saved. In this case asks the user to
     * confirm that the document must be saved (if interactive) or warns the
     * user and returns false.
     */
    protected boolean checkConcurrentModification(boolean interactive)
    {
        boolean modified = false;

        // Without a known timestamp (-1) or with a zero one, no concurrent-modification check is
        // possible and saving proceeds.
        if (lastSaved <= 0) {
            return true;
        }

        File target = URLUtil.urlToFile(location);
        // A non-file location has no timestamp to compare, so it is never reported as modified.
        if (target != null)
            modified = (target.lastModified() > lastSaved);

        if (!modified)
            return true;

        String message =
            Msg.msg("confirmSaveDespiteConcurrentModification",
                    getLabel());

        if (interactive) {
            return Alert.confirm(app.getHostComponent(), message);
        } else {
            app.showWarning(message);
            return false;
        }
    }

    // ----------------------------------------------------------------------

    /**
     * Calls {@link OpenedDocumentHook#savingDocumentAs savingDocumentAs} for
     * all installed hooks.
     */
    public boolean savingAs(URL target)
    {
        // Save As to the same location as an existing save target is treated as a plain save, with
        // savingDocument hooks instead of savingDocumentAs.
        if (savedDoc != null && location.equals(target))
            return saving();

        SendDocumentEvent.commitChanges(document);

        boolean proceed = true;

        OpenedDocumentHook[] hooks = app.getOpenedDocumentHooks();

        for (int i = 0, imax = hooks.length; i < imax; ++i) {
            try {
                proceed = hooks[i].savingDocumentAs(this, target);
            } catch (Throwable t) {
                reportHookError(hooks[i], t);
            }

            // If one of the hooks has vetoed this request, then this
            // "cancellation" is notified to all previously invoked hooks.

            if (!proceed) {
                for (int j = 0; j <= i; ++j) {
                    try {
                        hooks[j].documentSavedAs(this, HookStatus.VETOED);
                    } catch (Throwable t) {
                        reportHookError(hooks[j], t);
                    }
                }

                break;
            }
        }

        return proceed;
    }

    /**
     * Saves the document to another location.
     */
    public boolean saveAs(URL target)
    {
        if (savedDoc != null && location.equals(target))
            return save();

        Drives.clearCaches();

        SavedDocument newOne = createSavedDocument(target);
        // State changes only after a successful write. On failure, location and savedDoc keep
        // their old values.
        if (newOne != null && newOne.saveAs(document, target)) {
            location = target;

            // The old SavedDocument is released only after the new location was written
            // successfully.
            disposeSavedDoc();
            savedDoc = newOne;

            // Undo history is cleared so savedDocState and undo states refer to the new file only.
            resetUndoManager();
            unsetSaveNeeded();

            // A document opened read-only becomes editable once it is saved to a new location.
            document.removeProperty(
                com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY);
            return savedAs(HookStatus.SUCCESS);
        } else {
            return savedAs(HookStatus.FAILED);
        }
    }

    /**
     * Calls {@link OpenedDocumentHook#documentSavedAs documentSavedAs} for
     * all installed hooks.
     */
    protected boolean savedAs(HookStatus status)
    {
        OpenedDocumentHook[] hooks = app.getOpenedDocumentHooks();

        for (int i = 0, imax = hooks.length; i < imax; ++i) {
            try {
                hooks[i].documentSavedAs(this, status);
            } catch (Throwable t) {
                reportHookError(hooks[i], t);
            }
        }

        return (status == HookStatus.SUCCESS);
    }

    // ----------------------------------------------------------------------

    /**
     * Sets last computed document validity information.
     */
    public void setDiagnostics(Diagnostic[] diagnostics)
    {
        // An empty array is stored as null, so "no diagnostics" has a single form. More than one
        // diagnostic is sorted, so getDiagnostics always returns the sorted order.
        if (diagnostics != null) {
            if (diagnostics.length == 0)
                diagnostics = null;
            else if (diagnostics.length > 1)
                Arrays.sort(diagnostics, DiagnosticImpl.compareDiagnostics);
        }

        this.diagnostics = diagnostics;
        app.validityStateChanged(this);
    }

    /**
     * Returns last computed document validity information, sorted using
     * DiagnosticImpl.compareDiagnostics. Returns null if there is none.
     */
    public Diagnostic[] getDiagnostics()
    {
        return diagnostics;
    }

    /**
     * Returns the most severe level of diagnostics currently associated with
     * this document. Returns Severity.NONE if there are no diagnostics.
     */
    public Diagnostic.Severity getDiagnosticSeverity()
    {
        if (diagnostics == null)
            return Diagnostic.Severity.NONE;

        return DiagnosticUtil.getDiagnosticSeverity(diagnostics);
    }

    public boolean canCheckValidity()
    {
        return DiagnosticUtil.canCheckDocument(document);
    }

    /**
     * Checks validity of document and records the resulting diagnostics
     * using {@link #setDiagnostics setDiagnostics}.
     *
     * @param reason passed to the validate hooks
     * @param resultURL passed to the validate hooks
     * @return the diagnostics or null if the document is valid or if the
     *     check was vetoed
     */
    public Diagnostic[] checkValidity(Reason reason, URL resultURL)
    {
        app.showStatus(Msg.msg("checkingDocument", getLabel()), false);

        // A veto skips validation entirely and leaves the previous diagnostics in place.
        if (!checkingValidity(reason, resultURL)) {
            app.showStatus("");
            return null;
        }

        Preferences prefs = app.getPreferences();
        // By default duplicate-ID diagnostics are filtered.
        boolean unique = prefs.getBoolean("filterDuplicateIDs", true);

        Diagnostic[] diagnostics = DiagnosticUtil.checkDocument(document, unique);
        // Hooks may replace the diagnostics. What they return is what is recorded and shown.
        Diagnostic[] result = validityChecked(HookStatus.SUCCESS, diagnostics);

        setDiagnostics(result);
        if (result == null || result.length == 0) {
            app.showStatus(Msg.msg("documentChecked", getLabel()), true);
            return null;
        } else {
            app.showStatus(Msg.msg("documentNotChecked", getLabel()), true);
            return result;
        }
    }

    /**
     * Calls {@link OpenedDocumentHook#checkingDocument checkingDocument} for
     * all installed hooks and, unless vetoed, {@link
     * ValidateHook#checkingDocument checkingDocument} for all installed
     * validate hooks.
     */
    protected boolean checkingValidity(Reason reason, URL resultURL)
    {
        SendDocumentEvent.commitChanges(document);

        boolean proceed = true;

        OpenedDocumentHook[] openedHooks = app.getOpenedDocumentHooks();

        for (int i = 0, imax = openedHooks.length; i < imax; ++i) {
            try {
                proceed = openedHooks[i].checkingDocument(this);
            } catch (Throwable t) {
                reportHookError(openedHooks[i], t);
            }

            // If one of the hooks has vetoed this request, then this
            // "cancellation" is notified to all previously invoked hooks.

            if (!proceed) {
                for (int j = 0; j <= i; ++j) {
                    try {
                        openedHooks[j].documentChecked(this, HookStatus.VETOED, null);
                    } catch (Throwable t) {
                        reportHookError(openedHooks[j], t);
                    }
                }

                break;
            }
        }

        // Validate hooks are consulted only when no OpenedDocumentHook vetoed. They cannot veto
        // themselves, because their return value is not used.
        if (proceed) {
            ValidateHook[] validateHooks = (ValidateHook[])
                document.getProperty(com.obdelio.xmleditapp.validatehook.Constants.VALIDATE_HOOKS_PROPERTY);

            if (validateHooks != null) {
                for (int i = 0; i < validateHooks.length; ++i) {
                    try {
                        validateHooks[i].checkingDocument(document, reason, resultURL);
                    } catch (Throwable t) {
                        reportHookError(validateHooks[i], t);
                    }
                }
            }
        }

        return proceed;
    }

    /**
     * Calls {@link OpenedDocumentHook#documentChecked documentChecked} for
     * all installed hooks and {@link ValidateHook#documentChecked
     * documentChecked} for all installed validate hooks
     */
    protected Diagnostic[] validityChecked(HookStatus status, Diagnostic[] result)
    {
        OpenedDocumentHook[] openedHooks = app.getOpenedDocumentHooks();

        for (int i = 0, imax = openedHooks.length; i < imax; ++i) {
            try {
                // Each hook receives the previous hook's result, so the hooks form a chain of
                // filters. A hook that throws leaves the result unchanged for the next one.
                result = openedHooks[i].documentChecked(this, status, result);
            } catch (Throwable t) {
                reportHookError(openedHooks[i], t);
            }
        }

        ValidateHook[] validateHooks = (ValidateHook[])
            document.getProperty(com.obdelio.xmleditapp.validatehook.Constants.VALIDATE_HOOKS_PROPERTY);

        if (validateHooks != null) {
            for (int i = 0; i < validateHooks.length; ++i) {
                try {
                    // The boolean passed is true whenever the check did not succeed.
                    result = validateHooks[i].documentChecked(document,
                                                              status != HookStatus.SUCCESS,
                                                              result);
                } catch (Throwable t) {
                    reportHookError(validateHooks[i], t);
                }
            }
        }

        return result;
    }

    // ----------------------------------------------------------------------

    /**
     * Calls {@link OpenedDocumentHook#closingDocument closingDocument} for
     * all installed hooks.
     */
    public boolean closing()
    {
        boolean proceed = true;

        OpenedDocumentHook[] hooks = app.getOpenedDocumentHooks();

        for (int i = 0, imax = hooks.length; i < imax; ++i) {
            try {
                proceed = hooks[i].closingDocument(this);
            } catch (Throwable t) {
                reportHookError(hooks[i], t);
            }

            // If one of the hooks has vetoed this closure request, then
            // this "cancellation" is notified to all previously invoked
            // hooks.

            if (!proceed) {
                for (int j = 0; j <= i; ++j) {
                    try {
                        hooks[j].documentClosed(this, HookStatus.VETOED);
                    } catch (Throwable t) {
                        reportHookError(hooks[j], t);
                    }
                }

                break;
            }
        }

        return proceed;
    }

    public void close()
    {
        // The source editor is uninstalled while this OpenedDocument is still registered with the
        // app.
        SourceEditor sourceEditor = getSourceEditor();
        if (sourceEditor != null) {
            // Uninstall the SourceEditor associated to this OpenedDocument
            // before removing it.

            sourceEditor.editorUninstalled(this);
        }

        Drives.clearCaches();

        app.removeOpenedDocument(this);
    }

    public void dispose()
    {
        Drives.clearCaches();

        disposeSavedDoc();

        // Document listeners are told of the close before the document reference is dropped.
        SendDocumentEvent.closingDocument(document);

        document = null;

        location = null;
        configuration = null;

        needSave = NeedSave.NO;
        savedDocState = 0;
        modificationCount = 0;
        lastModified = -1;
        lastSaved = -1;
        diagnostics = null;

        // Fields are reset so a disposed instance reports an unmodified, location-less state.
        // Hooks are notified last, after that reset.
        edited = editSequence = false;

        OpenedDocumentHook[] hooks = app.getOpenedDocumentHooks();

        for (int i = 0, imax = hooks.length; i < imax; ++i) {
            try {
                hooks[i].documentDisposed(this);
            } catch (Throwable t) {
                reportHookError(hooks[i], t);
            }
        }
    }

    /**
     * Calls {@link OpenedDocumentHook#documentClosed documentClosed} for all
     * installed hooks.
     */
    public boolean closed(HookStatus status)
    {
        OpenedDocumentHook[] hooks = app.getOpenedDocumentHooks();

        for (int i = 0, imax = hooks.length; i < imax; ++i) {
            try {
                hooks[i].documentClosed(this, status);
            } catch (Throwable t) {
                reportHookError(hooks[i], t);
            }
        }

        return (status == HookStatus.SUCCESS);
    }

    // ----------------------------------------------------------------------

    /*
     * NO: no need to save.
     * YES: document modified. Reverts to NO when the document is saved or
     *     undone/redone back to the saved state.
     * FORCE: must be saved, even when undone back to the saved state.
     */

    public void editStarted(EditEvent event, int listener)
    {
        editSequence = true;
        edited = false;
    }

    public void editCompleted(EditEvent event, int listener)
    {
        editSequence = false;

        // A sequence that fired no change event leaves the counters and the save state unchanged.
        if (edited) {
            edited = false;

            modificationCount++;
            lastModified = System.currentTimeMillis();

            // Never downgrades FORCE to YES. Only NO is promoted.
            if (needSave == NeedSave.NO)
                setNeedSave(NeedSave.YES);
        }
    }

    protected void setNeedSave(NeedSave state)
    {
        needSave = state;
        app.saveStateChanged(this);
    }

    public void textChanged(TextEvent event, int listener)
    {
        // Inside an edit sequence, changes are only flagged. editCompleted then counts the whole
        // sequence as one modification instead of one per low-level event. The same rule holds in
        // the other change handlers below.
        if (editSequence) {
            edited = true;
        } else {
            modificationCount++;
            lastModified = System.currentTimeMillis();

            if (needSave == NeedSave.NO)
                setNeedSave(NeedSave.YES);
        }
    }

    public void attributeChanged(AttributeEvent event, int listener)
    {
        if (editSequence) {
            edited = true;
        } else {
            modificationCount++;
            lastModified = System.currentTimeMillis();

            if (needSave == NeedSave.NO)
                setNeedSave(NeedSave.YES);
        }
    }

    public void inclusionUpdated(InclusionUpdatedEvent event, int listener)
    {
        // Nothing to do.
    }

    public void treeChanged(TreeEvent event, int listener)
    {
        if (editSequence) {
            edited = true;
        } else {
            modificationCount++;
            lastModified = System.currentTimeMillis();

            if (needSave == NeedSave.NO)
                setNeedSave(NeedSave.YES);
        }
    }

    public void elementNameChanged(ElementNameEvent event, int listener)
    {
        if (editSequence) {
            edited = true;
        } else {
            modificationCount++;
            lastModified = System.currentTimeMillis();

            if (needSave == NeedSave.NO)
                setNeedSave(NeedSave.YES);
        }
    }

    public void processingInstructionChanged(ProcessingInstructionEvent event,
                                             int listener)
    {
        if (editSequence) {
            edited = true;
        } else {
            modificationCount++;
            lastModified = System.currentTimeMillis();

            if (needSave == NeedSave.NO)
                setNeedSave(NeedSave.YES);
        }
    }

    public void eventHappened(DocumentEvent event, int listener)
    {
        // Every event, whether handled here or not, is still forwarded to OpenedDocumentHook2
        // hooks at the end of the method.
        if (event instanceof PendingChangesEvent) {
            // Pending changes are not undoable, hence FORCE.

            if (needSave == NeedSave.NO)
                setNeedSave(NeedSave.FORCE);
        } else if (event instanceof OverwriteModeEvent) {
            // Only the edit action named after the command is refreshed, and only when this
            // document is active.
            updateEditActions("overwriteMode");
        } else if (event instanceof RecordMacroEvent) {
            updateEditActions("recordMacro");
        } else if (event instanceof AutoSpellCheckerEvent) {
            updateEditActions("autoSpellChecker");
        } else if (event instanceof PrefixesChangedEvent) {
            // A prefix change counts as a modification but moves needSave to FORCE, not YES, so an
            // undo back to the saved state does not clear it.
            modificationCount++;
            lastModified = System.currentTimeMillis();

            app.namespacePrefixesChanged(this);

            if (needSave == NeedSave.NO)
                setNeedSave(NeedSave.FORCE);
        } else if (event instanceof PropertyEvent) {
            PropertyEvent pe = (PropertyEvent) event;

            // Identity comparison of the property name relies on the constant being the same
            // String instance. Only a change of the document's own read-only flag that alters the
            // value is reported. Changes on other nodes, such as read-only processing
            // instructions, are ignored.
            if (pe.getName() == com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY &&
                pe.getNodeSource() == document &&
                pe.getOldValue() != pe.getNewValue()) {

                app.readOnlyStateChanged(this);
            }
        }

        notifyOpenedDocumentHook2(event);
    }

    public void updateEditActions(String command)
    {
        // Actions reflect the active document only, so events from background documents do not
        // touch them.
        if (this == app.getActiveOpenedDocument()) {
            AppPart[] parts = app.getParts();

            for (int i = 0, imax = parts.length; i < imax; ++i) {
                AppPart part = parts[i];

                if (part instanceof EditAction) {
                    EditAction editAction = (EditAction) part;

                    if (editAction.getCommandName().equals(command))
                        editAction.updateEnabled();
                }
            }
        }
    }

    public void contextChanged(ContextChangeEvent event)
    {
        app.editingContextChanged(this);
    }

    public void undoManagerChange(UndoManagerEvent event)
    {
        app.undoStateChanged(this);

        // Only YES can fall back to NO. FORCE stays because its change cannot be undone, and NO
        // has nothing to revert. Comparing with savedDocState lets undoing or redoing back to the
        // saved state clear the modified flag.
        if (needSave == NeedSave.YES &&
            event.getUndoManager().getDocumentState() == savedDocState) {
            setNeedSave(NeedSave.NO);
        }
    }

    private void updateSavedDocState()
    {
        UndoManager undoManager = (UndoManager)
            document.getProperty(Constants.UNDO_MANAGER_PROPERTY);

        if (undoManager != null)
            savedDocState = undoManager.getDocumentState();
    }

    private void resetUndoManager()
    {
        UndoManager undoManager = (UndoManager)
            document.getProperty(Constants.UNDO_MANAGER_PROPERTY);

        if (undoManager != null)
            undoManager.reset();
    }
}
