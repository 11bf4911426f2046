/*
 * Represents one document open in the editor application: it loads the document from a URL, binds
 * a configuration to it, and tracks its save state, its save location and its validation
 * diagnostics. The three loaders (newFromTemplate, openAsTemplate, open) each call load and then
 * setDocument, which applies the configuration, installs the mark, undo and command-history
 * properties, and registers this object as a listener. Edit callbacks set needSave, and every
 * change of that flag, of diagnostics, of context or of undo state is reported back to App. Save,
 * save as, save copy and check use a SavedDocument helper and notify DocumentHooks: the
 * configuration's own hook first, then each application-wide hook. A failing hook is printed to
 * standard error and does not stop the operation.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.dialog.DiagnosticsUtil;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.doc.BatchEditingEvent;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.doc.DocumentListener;
import com.obdelio.xmledit.doc.ElementAttributeEvent;
import com.obdelio.xmledit.doc.ElementStructureEvent;
import com.obdelio.xmledit.doc.InclusionStatus;
import com.obdelio.xmledit.doc.ProcessingInstructionEvent;
import com.obdelio.xmledit.doc.TextEvent;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.edit.CommandHistoryImpl;
import com.obdelio.xmledit.edit.ContextChangeEvent;
import com.obdelio.xmledit.edit.ContextChangeListener;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.edit.UndoManagerEvent;
import com.obdelio.xmledit.edit.UndoManagerListener;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.CssInfo;
import com.obdelio.xmleditapp.config.DocumentHookInfo;
import com.obdelio.xmleditapp.config.DocumentResourcesInfo;
import com.obdelio.xmleditapp.config.ElementTemplateInfo;
import com.obdelio.xmleditapp.config.ImageToolkitInfo;
import com.obdelio.xmleditapp.config.NewElementContentInfo;
import com.obdelio.xmleditapp.config.ParameterGroupInfo;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.config.SpreadsheetFunctionsInfo;
import com.obdelio.xmleditapp.dochook.DocumentHook;
import com.obdelio.xmleditapp.spreadsheet.FormulaFunctions;
import com.obdelio.xmleditapp.spreadsheet.SpreadsheetHelper;
import com.obdelio.xmleditapp.structformat.StructuredFormat;
import com.obdelio.xmleditapp.structformat.StructuredFormatException;
import com.obdelio.xmleditapp.structformat.StructuredFormats;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.border.EmptyBorder;

/**
 * Represent an opened document. Keep track of the document's location, type
 * and configuration, needSave flag and diagnostics.
 */
public class OpenedDocument implements
    DocumentListener, ContextChangeListener, UndoManagerListener
{
    /**
     * Owning application: provides the frame for dialogs, the preferences, the XML loader, the
     * configurations and the hooks, and receives every state-change notification.
     */
    private App app;

    /**
     * True once an edit is reported after a load or a successful save. Edits and saves change it
     * through setNeedSave so App is told, but the three loaders reset it directly without
     * notifying App.
     */
    private boolean needSave;

    /**
     * Null when there is nothing to report; setDiagnostics turns an empty array into null, so
     * getDiagnostics never returns a zero-length array.
     */
    private Diagnostic diagnostics[];

    // ------------------------------------------------------------------------
    // Public
    // ------------------------------------------------------------------------

    public OpenedDocument(App app)
    {
        // Document, url and the other state stay null until one of the loaders succeeds; getters
        // such as getDocument, getTitle or getStyleSheetInfo should only be used after that.
        this.app = app;
    }

    public Document getDocument()
    {
        return document;
    }

    public URL getURL()
    {
        return url;
    }

    public String getTitle()
    {
        // For new and template-based documents url is the "untitled" file URL built by
        // untitledURL, so the title follows it; after a successful saveAs it follows the new
        // location.
        return URLUtil.toLabel(url);
    }

    /**
     * Returns null when no screen CSS sheet was recorded; otherwise entry 0 is the default,
     * non-alternate sheet chosen by setStyleSheetInfo.
     */
    public StyleSheetInfo[] getStyleSheetInfo()
    {
        // Filled by setStyleSheetInfo() in setDocument().

        return (StyleSheetInfo[])
            document.getProperty("STYLE_SHEET_INFO");
    }

    public StructuredFormat getStructuredFormat()
    {
        return structuredFormat;
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    public boolean isSaveNeeded()
    {
        return needSave;
    }

    /**
     * Marks the document as needing to be saved.
     */
    public void setSaveNeeded()
    {
        // Guard avoids notifying App again while the flag is already set, the same pattern as the
        // listener callbacks.
        if (! needSave)
            setNeedSave(true);
    }

    public boolean isSaveAsNeeded()
    {
        // savedDoc is null for new and template-based documents, for schemes createSavedDocument
        // cannot handle, and when initialize fails on open.
        return (savedDoc == null);
    }

    public boolean newFromTemplate(URL url)  // mutation
    {
        // Hooks are told with isNew true before loading; if loading then fails they get no further
        // call and false is returned.
        creatingDocument(true, url);

        Object result[] = load(url);
        if (result == null)
            return false;

        Document doc = (Document) result[0];
        StructuredFormat format = (StructuredFormat) result[1];
        Configuration config = (Configuration) result[2];

        // isNew true makes setDocument swap the template URL for an "untitled" file URL and fire
        // documentCreated rather than documentOpened.
        setDocument(doc, true, url, format, config);
        needSave = false;
        // No save location yet, so isSaveAsNeeded returns true and save refuses until saveAs
        // succeeds.
        savedDoc = null;

        return true;
    }

    public boolean openAsTemplate(URL url)  // mutation
    {
        creatingDocument(false, url);

        Object result[] = load(url);
        if (result == null)
            return false;

        Document doc = (Document) result[0];
        StructuredFormat format = (StructuredFormat) result[1];
        Configuration config = (Configuration) result[2];

        // Default options for documentFromTemplate, replaced by the configuration's
        // newElementContent setting when one is present.
        int options = 29;

        if (config != null) {
            NewElementContentInfo newElementContent = (NewElementContentInfo)
                config.get("newElementContent");

            if (newElementContent != null) {
                options = newElementContent.getCreateInstanceOptions();
            }
        }

        doc = DocumentUtil.documentFromTemplate(doc, options);
        // The template URL is recorded as the location first, so configuration processing and the
        // documentCreated hooks in setDocument see it; setDocument then overwrites it with the
        // untitled URL.
        doc.putLocationInfo(url.toExternalForm(), false);

        setDocument(doc, true, url, format, config);
        needSave = false;
        savedDoc = null;

        return true;
    }

    public boolean open(URL url)  // mutation
    {
        // Application hooks are told before anything is read, so they run even when the load then
        // fails.
        openingDocument(url);

        Object result[] = load(url);
        if (result == null)
            return false;

        Document doc = (Document) result[0];
        StructuredFormat format = (StructuredFormat) result[1];
        Configuration config = (Configuration) result[2];

        // Returns false when the user cancels the loss-of-structure warning; in that case no field
        // has been changed yet.
        if (! checkInclusionStatus(doc))
            return false;

        setDocument(doc, false, url, format, config);
        needSave = false;

        // Must follow setDocument, because createSavedDocument reads the structuredFormat and
        // configuration fields that setDocument just set.
        savedDoc = createSavedDocument(document, url);

        if (savedDoc != null) {
            // Cannot be saved at this location: Save As will be needed.
            if (! savedDoc.initialize())
                savedDoc = null;
        }

        return true;
    }

    /**
     * Create the appropriate SavedDocument instance (which however remains
     * uninitialized).
     */
    private SavedDocument createSavedDocument(Document doc, URL url)
    {
        // Picks the helper class from the URL scheme. For a scheme it does not handle it shows an
        // info dialog explaining that saving is unavailable and returns null, and callers then
        // treat the document as having no save location.
        SavedDocument savedDoc = null;
        boolean notRestricted = false;
        boolean unknownProtocol = false;
        String scheme = url.getProtocol();

        if ("file".equals(scheme)) {
            savedDoc = new FileSavedDocument(app, doc, structuredFormat,
                                             configuration);
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            if ("Standard".equals("Standard")) {
                notRestricted = true;
            } else {
                savedDoc = new DAVSavedDocument(app, doc, structuredFormat,
                                                configuration);
            }
        } else if ("ftp".equals(scheme)) {
            if ("Standard".equals("Standard")) {
                notRestricted = true;
            } else {
                savedDoc = new FTPSavedDocument(app, doc, structuredFormat,
                                                configuration);
            }
        } else {
            unknownProtocol = true;
        }

        if (notRestricted || unknownProtocol) {
            String message = Msg.msg("saveNotSupported", URLUtil.toLabel(url));

            if (notRestricted) {
                // Extra paragraph only for the http, https and ftp branches, not for unknown
                // schemes.
                message += "\n\n" + Msg.msg("notRestrictedInProEdition");
            }

            CommonDialog.showInfo(app.getFrame(), message);
        }

        return savedDoc;
    }

    private boolean checkInclusionStatus(Document doc)
    {
        // Returns false only when the user picks Cancel in the loss-of-structure warning; the
        // read-only notice is informational and never blocks opening.
        AppPreferences prefs = app.getPreferences();
        boolean warn =
            prefs.getBoolean("warnAboutLossOfPhysicalStructure", true);
        boolean info =
            prefs.getBoolean("infoAboutReadOnlyInclusions", true);
        // With both notices turned off, the INCLUSION_STATUS property is not consumed and stays on
        // the document.
        if (! warn && ! info) {
            return true;
        }

        // Removing rather than reading makes the status a one-time report for this load.
        InclusionStatus status = (InclusionStatus)
            doc.removeProperty("INCLUSION_STATUS");
        if (status == null) {
            return true;
        }

        if (warn && status.notManaged != null) {
            Object message[] = new Object[] {
                Msg.msg("confirmLossOfPhysicalStructure",
                        URLUtil.toShortLabel(doc.getLocation(), 40),
                        status.notManaged),
                createToggle("warnAboutLossOfPhysicalStructure")
            };

            String editAnyway = DialogUtil.buttonLabel(Msg.msg("editAnyway"));
            String cancel = DialogUtil.buttonLabel(Msg.msg("cancel"));
            String options[] = new String[] {editAnyway, cancel};

            int n = JOptionPane.showOptionDialog(app.getFrame(), message,
                Msg.msg("confirm"), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, editAnyway);
            // NO_OPTION is index 1, the Cancel button. Closing the dialog returns CLOSED_OPTION
            // (-1), which falls through, so the document opens anyway.
            if (n == JOptionPane.NO_OPTION) {
                return false;
            }
        }

        if (info && status.managed != null) {
            Object message[] = new Object[] {
                Msg.msg("noticeReadOnlyInclusions",
                        URLUtil.toShortLabel(doc.getLocation(), 40),
                        status.managed),
                createToggle("infoAboutReadOnlyInclusions")
            };

            JOptionPane.showMessageDialog(app.getFrame(), message,
                Msg.msg("information"), JOptionPane.INFORMATION_MESSAGE);
        }

        return true;
    }

    private JCheckBox createToggle(final String pref)
    {
        // The preference stores the inverse of the checkbox: checking it writes false, so the
        // corresponding dialog is skipped next time.
        final JCheckBox toggle =
            new JCheckBox(DialogUtil.buttonLabel(Msg.msg("doNotShowThisDialogAgain")));
        // Top padding of 20 pixels separates the checkbox from the message above it.
        toggle.setBorder(new EmptyBorder(20, 1, 1, 1));

        toggle.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                AppPreferences prefs = app.getPreferences();
                prefs.putBoolean(pref, ! toggle.isSelected());
            }
        });

        return toggle;
    }

    private Object[] load(URL url)
    {
        // The decoded URL extension picks the loader. For example, a path ending in report.abc
        // yields abc; if a StructuredFormat is registered for it, that format parses the file and
        // config stays null, to be detected later in setDocument. Otherwise the XML loader
        // supplies both the document and its configuration.
        String extension = URIComponent.decode(URLUtil.getRawExtension(url));

        StructuredFormat format = null;
        // An empty extension skips the lookup and goes straight to the XML loader.
        if (extension.length() > 0) {
            format = StructuredFormats.getByExtension(extension);
        }

        Document doc = null;
        Configuration config = null;

        if (format != null) {
            try {
                doc = loadDocument(format, url);
            } catch (Exception e) {
                // Format load errors are shown here and turned into a null result, so callers only
                // test for null.
                CommonDialog.showError(app.getFrame(),
                    Msg.msg("cannotOpen", URLUtil.toLabel(url),
                            MiscUtil.reason(e)));
            }
        } else {
            Object result[] = app.getXMLLoader().load(url);

            if (result != null) {
                doc = (Document) result[0];
                config = (Configuration) result[1];
            }
        }

        if (doc == null)
            return null;
        
        // Positional result {Document, StructuredFormat or null, Configuration or null}, unpacked
        // by index in each of the three loaders.
        return new Object[] {doc, format, config};
    }

    private static final Document loadDocument(StructuredFormat format,
                                               URL url) 
        throws IOException, StructuredFormatException 
    {
        // Caching is disabled and if-modified-since is set to 0 so the current content is fetched;
        // allowUserInteraction lets the connection prompt the user, for example for credentials.
        URLConnection connection = url.openConnection();
        connection.setAllowUserInteraction(true);
        connection.setUseCaches(false);
        connection.setIfModifiedSince(0L);

        InputStream in = connection.getInputStream();

        try {
            return format.loadDocument(in, url, null);
        } finally {
            // The stream is closed whether or not parsing throws; the exception still propagates
            // to load, which reports it.
            in.close();
        }
    }

    private void setDocument(Document doc, boolean isNew,
			     URL url, StructuredFormat format, 
			     Configuration config)
    {
	this.document = doc;
	// For example, a template at .../report.xhtml gives a new document at the localized untitled
	// label plus .xhtml as a local file URL; an opened document keeps its real URL.
	this.url = isNew ? untitledURL(url) : url;
	this.structuredFormat = format;

	// Detection runs only when the loader supplied no configuration, and it uses the original URL
	// rather than the untitled one, together with the root element.
	if (config == null) {
	    String mimeType = (format == null) ? null : format.getMimeType();
	    config = DocumentTypeDetectorImpl.detectConfiguration(
		document.getRootElement(), url, mimeType, app.getConfigurations());
	    // mimeType == null for documents loaded as XML.
	}
	this.configuration = config;

        // Runs before the configuration entries below, so a css entry can supply sheets for a
        // document that declares none of its own.
        setStyleSheetInfo(document, configuration);

	if (configuration != null) {
            // Entries fetched with remove (property, command, parameterGroup, imageToolkit) are
            // applied once and dropped, so a later setDocument with the same Configuration object
            // does not apply them again. Entries fetched with get stay.
            PropertyInfo properties = (PropertyInfo)
		configuration.remove("property");
	    if (properties != null) {
		properties.setSystemProperties();
	    }

            CommandInfo commands = (CommandInfo)
		configuration.remove("command");
	    if (commands != null) {
		ArrayList errors = new ArrayList();
		commands.registerCommands(errors);

		// All registration errors are collected first and shown together in a single dialog.
		if (errors.size() > 0) {
		    String report[] = new String[errors.size()];
		    errors.toArray(report);

		    CommonDialog.showError(app.getFrame(),
                        Msg.msg("cannotRegisterCommands"), report);
		}
	    }

            // elementTemplate

            ElementTemplateInfo elementTemplate = (ElementTemplateInfo)
		configuration.get("elementTemplate");
	    if (elementTemplate != null) {
                document.putProperty("ELEMENT_TEMPLATES",
		    elementTemplate.getElementTemplates());
	    }

            // documentResources

            DocumentResourcesInfo documentResources = (DocumentResourcesInfo)
		configuration.get("documentResources");
	    if (documentResources != null) {
                document.putProperty("DOCUMENT_RESOURCES",
		    documentResources.getDocumentResources());
	    }

            // parameterGroup

            ParameterGroupInfo parameterGroups = (ParameterGroupInfo)
		configuration.remove("parameterGroup");
	    if (parameterGroups != null) {
		parameterGroups.registerGroups();
	    }

            // imageToolkit

            ImageToolkitInfo imageToolkits = (ImageToolkitInfo)
		configuration.remove("imageToolkit");
	    if (imageToolkits != null) {
		imageToolkits.registerToolkits();
	    }

            // spreadsheetFunctions

            SpreadsheetFunctionsInfo spreadsheetFunctions =
                (SpreadsheetFunctionsInfo)
		configuration.get("spreadsheetFunctions");
            if (spreadsheetFunctions != null) {
                FormulaFunctions f = spreadsheetFunctions.getFormulaFunctions();

                if (f != null) {
                    document.putProperty(
                        "com.obdelio.xmleditapp.spreadsheet.FORMULA_FUNCTIONS",
                        f);
                }

                // On errors the entry is removed from the configuration after the report, but any
                // FormulaFunctions returned above is still set on this document.
                String errors[] = spreadsheetFunctions.getFormulaFunctionsErrors();
                if (errors.length > 0) {
		    CommonDialog.showError(app.getFrame(),
                        Msg.msg("cannotLoadSpreadsheetFunctions"), errors);

                    configuration.remove("spreadsheetFunctions");
                }
            }
        }

        // Hooks run after the configuration is applied but before the listener and the mark and
        // undo managers are installed, so they cannot find MARK_MANAGER or UNDO_MANAGER yet.
        if (isNew) {
            documentCreated();
        } else {
            documentOpened();
        }

        // Replaces any location set earlier (the template URL in openAsTemplate) with this.url,
        // which is the untitled URL for new documents.
        document.putLocationInfo(this.url.toExternalForm(), false);
	// From here on, edits reach the DocumentListener callbacks and set needSave.
	document.addDocumentListener(this, false);

	// The mark manager and undo manager are stored as document properties and report to this
	// object, which forwards their changes to App.
	MarkManager markManager = new MarkManager(doc);

	document.putProperty("MARK_MANAGER", markManager);
	markManager.addContextChangeListener(this);

        AppPreferences prefs = app.getPreferences();
	// The undo depth comes from the maxUndo preference and is fixed when the UndoManager is
	// created.
	int maxUndo = prefs.getInt("maxUndo", 1, 100, 10);

	UndoManager undoManager = new UndoManager(doc, maxUndo);

	document.putProperty("UNDO_MANAGER", undoManager);
	undoManager.addUndoManagerListener(this);

        // Each loaded document gets its own command history.
        document.putProperty("COMMAND_HISTORY",
            new CommandHistoryImpl());

        // Documents containing xxe-formula processing instructions are
        // spreadsheets.
        String pis[] = (String[]) document.removeProperty(
            "XXE_PROCESSING_INSTRUCTIONS");

        // The processing-instruction list is removed, so it is consumed once. Spreadsheet mode is
        // turned on only when the list contains that exact name.
        if (pis != null && StringUtil.contains(pis, "xxe-formula")) {
            SpreadsheetHelper.setSpreadsheet(document, app.getFrame());
        }
    }

    // Returns the URL of a local file named "untitled", keeping the
    // extension of baseURL (".xml" when baseURL is null).

    private static final URL untitledURL(URL baseURL)
    {
        String arg = Msg.msg("untitled");

        if (baseURL == null) {
            arg += ".xml";
        } else {
            // An empty extension leaves the bare untitled label with no trailing dot.
            String extension = URIComponent.decode(URLUtil.getRawExtension(baseURL));
            if (extension.length() != 0)
                arg = arg + "." + extension;
        }

        return FileUtil.fileToURL(new File(arg));
    }

    private static void setStyleSheetInfo(Document document, 
					  Configuration configuration)
    {
        // Keeps the document's own list if it already has a screen CSS entry (type text/css with
        // media null or screen). Otherwise it falls back to the configuration's css list. It then
        // keeps only screen CSS entries and moves the first non-alternate one to index 0.
        StyleSheetInfo info[] = (StyleSheetInfo[]) 
	    document.getProperty("STYLE_SHEET_INFO");

	boolean hasCSS = false;

	if (info != null) {
	    for (int i = 0; i < info.length; ++i) {
		StyleSheetInfo current = info[i];

		if ("text/css".equals(current.type) &&
		    (current.media == null || 
		     current.media.equals("screen"))) {

		    hasCSS = true;
		    break;
		}
	    }
	}		

	// The configuration's sheets are used only when the document has no screen CSS of its own; a
	// document with only print or non-CSS sheets still falls back to them.
	if (! hasCSS && configuration != null) {
            CssInfo css = (CssInfo) 
		configuration.get("css");

	    if (css != null)
		info = css.getStyleSheetInfo();
	}

	// With nothing to filter, any existing STYLE_SHEET_INFO property is left untouched.
	if (info == null || info.length == 0)
	    return;

	StyleSheetInfo cssInfo[] = new StyleSheetInfo[info.length];
	int count = 0;
	int defaultIndex = -1;

	for (int i = 0; i < info.length; ++i) {
	    StyleSheetInfo current = info[i];

	    if ("text/css".equals(current.type) &&
		(current.media == null || 
		 current.media.equals("screen"))) {

		// Worked example: [A alternate, B print, C, D] filters to [A, C, D] with defaultIndex 1,
		// and the swap below gives [C, A, D].
		if (! current.alternate && defaultIndex < 0)
		    defaultIndex = count; 

		cssInfo[count++] = current;
	    }
	}

	// Trim array...

	if (count != cssInfo.length) {
	    StyleSheetInfo n[] = new StyleSheetInfo[count];

	    System.arraycopy(cssInfo, 0, n, 0, count);
	    cssInfo = n;
	}

	// If every kept sheet is alternate, the first one becomes the default.
	if (defaultIndex < 0)
	    defaultIndex = 0;

	if (defaultIndex != 0) {
	    StyleSheetInfo current = cssInfo[defaultIndex];
	    cssInfo[defaultIndex] = cssInfo[0];
	    cssInfo[0] = current;
	}

	// When filtering keeps nothing, the property is removed so getStyleSheetInfo returns null
	// rather than an empty array.
	if (cssInfo.length > 0) {
	    document.putProperty("STYLE_SHEET_INFO", cssInfo);
	} else {
	    document.removeProperty("STYLE_SHEET_INFO");
	}
    }

    public boolean save()  // mutation
    {
        // Without a save location the user is told to use Save As and false is returned; no hook
        // is called.
        if (savedDoc == null) {
            CommonDialog.showInfo(app.getFrame(), 
                Msg.msg("needSaveAs", URLUtil.toLabel(url)));
            return false;
        } else {
            // Changes are committed before the hooks and the write, the same order used by saveAs,
            // saveCopy and checkValidity.
            DocumentUtil.commitChanges(document);
            savingDocument();

            boolean ok = savedDoc.update();
            if (ok) {
                // The flag is cleared and hooks notified only on success; after a failed update
                // needSave stays true.
                setNeedSave(false);
                documentSaved();
            }

            return ok;
        }
    }

    public boolean saveAs(URL url)  // mutation
    {
        if (savedDoc != null && this.url.equals(url)) {
            // Same location: a plain save will do.
            return save();
        }

        // Built with the current document, format and configuration; for an unsupported scheme the
        // info dialog is shown and false returned before any hook runs.
        SavedDocument savedDoc = createSavedDocument(document, url);
        if (savedDoc == null)
            return false;

        DocumentUtil.commitChanges(document);
        savingDocumentAs(url);

        // url and savedDoc are replaced only when initialize(url) succeeds; on failure the
        // document stays bound to its previous location and helper.
        boolean ok = savedDoc.initialize(url);

        if (ok) {
            this.url = url;
            if (this.savedDoc != null)
                this.savedDoc.dispose();
            this.savedDoc = savedDoc;

            setNeedSave(false);
            documentSavedAs();
        }

        return ok;
    }

    public boolean saveCopy(URL url)
    {
        if (savedDoc != null && this.url.equals(url)) {
            // Same location: a plain save will do.
            return save();
        }

        DocumentUtil.commitChanges(document);
        // Only the copy loses the masked properties; the open document keeps all of its own.
        Document copy = (Document) document.copy();
        copy.removeProperties(2432);

        SavedDocument savedDoc =
            createSavedDocument(copy, url);
        if (savedDoc == null)
            return false;

        savingDocumentCopy(copy, url);
        boolean ok = savedDoc.initialize(url);

        if (ok) {
            documentCopySaved(copy);

            // The copy's helper is discarded at once: url, savedDoc and needSave of the open
            // document are not changed by saveCopy.
            savedDoc.dispose();
        }

        return ok;
    }

    public void setDiagnostics(Diagnostic diagnostics[]) // mutation
    {
        // Normalizes empty to null so callers need only a null test.
        if (diagnostics != null && diagnostics.length == 0) {
            diagnostics = null;
        }

        this.diagnostics = diagnostics;
        // App is notified on every call, even when the value does not change.
        app.validityStateChanged(this);
    }

    public Diagnostic[] getDiagnostics()
    {
        return diagnostics;
    }

    public int getDiagnosticSeverity()
    {
        // 0 when there are no diagnostics; otherwise DiagnosticsUtil computes it from the array.
        if (diagnostics == null) {
            return 0;
        } else {
            return DiagnosticsUtil.getDiagnosticSeverity(diagnostics);
        }
    }

    public boolean canCheckValidity()
    {
        return DiagnosticsUtil.canCheckDocument(document);
    }

    public Diagnostic[] checkValidity()  // mutation
    {
        app.showStatus(Msg.msg("checkingDocument", URLUtil.toLabel(url)), false);

        DocumentUtil.commitChanges(document);
        checkingDocument();

        Diagnostic diagnostics[] = DiagnosticsUtil.checkDocument(document);

        // Only the configuration's hook can replace the array; the application-wide hooks' return
        // values are ignored.
        diagnostics = documentChecked(diagnostics);

        setDiagnostics(diagnostics);

        // Returns null when the check found nothing, matching the null normalization in
        // setDiagnostics.
        if (diagnostics == null || diagnostics.length == 0) {
            app.showStatus(Msg.msg("documentChecked", URLUtil.toLabel(url)), 
                true);
            return null;
        } else {
            app.showStatus(Msg.msg("documentNotChecked",
                    URLUtil.toLabel(url)), true);
            return diagnostics;
        }
    }

    public void close()
    {
        // The helper is disposed before the closing hooks run.
        if (savedDoc != null)
            savedDoc.dispose();

        documentClosed();
    }

    public boolean canDiscardChanges()  // mutation
    {
        // Yes saves and allows discarding only if the save succeeds, so a document with no save
        // location (save returns false) cannot be discarded this way. No allows it; Cancel or
        // closing the dialog refuses it.
        int option = JOptionPane.showConfirmDialog(app.getFrame(), 
            Msg.msg("saveChanges", URLUtil.toLabel(url)),
            Msg.msg("confirm"), JOptionPane.YES_NO_CANCEL_OPTION);

        switch(option) {
        case JOptionPane.YES_OPTION:
            app.showStatus(Msg.msg("savingDocument", URLUtil.toLabel(url)), 
                false);

            if (save() == false) {
                // Clears the "saving" status left by the failed attempt.
                app.showStatus("", true);
                return false;
            }

            app.showStatus(Msg.msg("documentSaved", URLUtil.toLabel(url)), 
                true);
            return true;
        case JOptionPane.NO_OPTION:
            return true;
        default:  // JOptionPane.CANCEL_OPTION
            return false;
        }
    }

    // ------------------------------------------------------------------------
    // Callbacks to DocumentHooks.
    // ------------------------------------------------------------------------

    private void creatingDocument(boolean isNew, URL url)
    {
        // Only application-wide hooks are called: nothing is loaded yet, so there is no
        // configuration and no document hook.
        DocumentHook hooks[] = app.getDocumentHooks();

        for (int i = 0; i < hooks.length; ++i) {
            try {
                hooks[i].creatingDocument(isNew, url);
            } catch (Exception ignored) {
                reportDocHookError(hooks[i], ignored);
            }
        }
    }

    private void documentCreated()
    {
        // The configuration's hook runs before the application-wide hooks; each call has its own
        // try so one failing hook does not stop the rest.
        DocumentHook hook = getDocumentHook();

        try {
            if (hook != null)
                hook.documentCreated(document);
        } catch (Exception ignored) {
            // Only a non-null hook can throw inside this try, so reportDocHookError never receives
            // null here.
            reportDocHookError(hook, ignored);
        }

        DocumentHook hooks[] = app.getDocumentHooks();

        for  (int i = 0; i < hooks.length; ++i) {
            try {
                hooks[i].documentCreated(document);
            } catch (Exception ignored) {
                reportDocHookError(hooks[i], ignored);
            }
        }
    }

    // Hook specified by the configuration of the document.
    private DocumentHook getDocumentHook()
    {
        // Looked up again on every call from the configuration's documentHook entry; null when
        // there is no configuration or no such entry.
        if (configuration == null) {
            return null;
        }

        DocumentHookInfo documentHook = (DocumentHookInfo)
            configuration.get("documentHook");
        if (documentHook == null) {
            return null;
        }

        return documentHook.getDocumentHook();
    }

    /*
     * Note: never called for new or template documents.
     */
    private void openingDocument(URL url)
    {
        // Like creatingDocument, only application-wide hooks are called, because the configuration
        // is not known before loading.
        DocumentHook hooks[] = app.getDocumentHooks();

        for (int i = 0; i < hooks.length; ++i) {
            try {
                hooks[i].openingDocument(url);
            } catch (Exception ignored) {
                reportDocHookError(hooks[i], ignored);
            }
        }
    }

    /*
     * Note: never called for new or template documents.
     */
    private void documentOpened()
    {
        DocumentHook hook = getDocumentHook();

        try {
            if (hook != null)
                hook.documentOpened(document);
        } catch (Exception ignored) {
            reportDocHookError(hook, ignored);
        }

        DocumentHook hooks[] = app.getDocumentHooks();

        for  (int i = 0; i < hooks.length; ++i) {
            try {
                hooks[i].documentOpened(document);
            } catch (Exception ignored) {
                reportDocHookError(hooks[i], ignored);
            }
        }
    }

    private void checkingDocument()
    {
        // Called by checkValidity after changes are committed and before DiagnosticsUtil runs.
        DocumentHook hook = getDocumentHook();

        try {
            if (hook != null)
                hook.checkingDocument(document);
        } catch (Exception ignored) {
            reportDocHookError(hook, ignored);
        }

        DocumentHook hooks[] = app.getDocumentHooks();

        for  (int i = 0; i < hooks.length; ++i) {
            try {
                hooks[i].checkingDocument(document);
            } catch (Exception ignored) {
                reportDocHookError(hooks[i], ignored);
            }
        }
    }

    private Diagnostic[] documentChecked(Diagnostic diagnostics[])
    {
        DocumentHook hook = getDocumentHook();

        try {
            if (hook != null)
                diagnostics = hook.documentChecked(document, diagnostics);
        } catch (Exception ignored) {
            reportDocHookError(hook, ignored);
        }

        DocumentHook hooks[] = app.getDocumentHooks();

        for  (int i = 0; i < hooks.length; ++i) {
            try {
                // Return value discarded: these hooks see the diagnostics but cannot change them.
                hooks[i].documentChecked(document, diagnostics);
            } catch (Exception ignored) {
                reportDocHookError(hooks[i], ignored);
            }
        }

        return diagnostics;
    }
    
    private void savingDocument()
    {
        // Called by save after changes are committed and before savedDoc.update writes the
        // document.
        DocumentHook hook = getDocumentHook();

        try {
            if (hook != null)
                hook.savingDocument(document);
        } catch (Exception ignored) {
            reportDocHookError(hook, ignored);
        }

        DocumentHook hooks[] = app.getDocumentHooks();

        for  (int i = 0; i < hooks.length; ++i) {
            try {
                hooks[i].savingDocument(document);
            } catch (Exception ignored) {
                reportDocHookError(hooks[i], ignored);
            }
        }
    }

    private void documentSaved()
    {
        DocumentHook hook = getDocumentHook();

        try {
            if (hook != null)
                hook.documentSaved(document);
        } catch (Exception ignored) {
            reportDocHookError(hook, ignored);
        }

        DocumentHook hooks[] = app.getDocumentHooks();

        for  (int i = 0; i < hooks.length; ++i) {
            try {
                hooks[i].documentSaved(document);
            } catch (Exception ignored) {
                reportDocHookError(hooks[i], ignored);
            }
        }
    }

    private void savingDocumentAs(URL url)
    {
        DocumentHook hook = getDocumentHook();

        try {
            // Hooks receive the target URL while this.url still holds the old location.
            if (hook != null)
                hook.savingDocumentAs(document, url);
        } catch (Exception ignored) {
            reportDocHookError(hook, ignored);
        }

        DocumentHook hooks[] = app.getDocumentHooks();

        for  (int i = 0; i < hooks.length; ++i) {
            try {
                hooks[i].savingDocumentAs(document, url);
            } catch (Exception ignored) {
                reportDocHookError(hooks[i], ignored);
            }
        }
    }

    private void documentSavedAs()
    {
        // Runs after url and savedDoc have been switched to the new location.
        DocumentHook hook = getDocumentHook();

        try {
            if (hook != null)
                hook.documentSavedAs(document);
        } catch (Exception ignored) {
            reportDocHookError(hook, ignored);
        }

        DocumentHook hooks[] = app.getDocumentHooks();

        for  (int i = 0; i < hooks.length; ++i) {
            try {
                hooks[i].documentSavedAs(document);
            } catch (Exception ignored) {
                reportDocHookError(hooks[i], ignored);
            }
        }
    }

    private void savingDocumentCopy(Document copy, URL url)
    {
        DocumentHook hook = getDocumentHook();

        try {
            // Hooks receive both the open document and the copy that will be written.
            if (hook != null)
                hook.savingDocumentCopy(document, copy, url);
        } catch (Exception ignored) {
            reportDocHookError(hook, ignored);
        }

        DocumentHook hooks[] = app.getDocumentHooks();

        for  (int i = 0; i < hooks.length; ++i) {
            try {
                hooks[i].savingDocumentCopy(document, copy, url);
            } catch (Exception ignored) {
                reportDocHookError(hooks[i], ignored);
            }
        }
    }

    private void documentCopySaved(Document copy)
    {
        DocumentHook hook = getDocumentHook();

        try {
            if (hook != null)
                hook.documentCopySaved(document, copy);
        } catch (Exception ignored) {
            reportDocHookError(hook, ignored);
        }

        DocumentHook hooks[] = app.getDocumentHooks();

        for  (int i = 0; i < hooks.length; ++i) {
            try {
                hooks[i].documentCopySaved(document, copy);
            } catch (Exception ignored) {
                reportDocHookError(hooks[i], ignored);
            }
        }
    }

    private void documentClosed()
    {
        // Called by close after the save helper has been disposed.
        DocumentHook hook = getDocumentHook();

        try {
            if (hook != null)
                hook.documentClosed(document);
        } catch (Exception ignored) {
            reportDocHookError(hook, ignored);
        }

        DocumentHook hooks[] = app.getDocumentHooks();

        for  (int i = 0; i < hooks.length; ++i) {
            try {
                hooks[i].documentClosed(document);
            } catch (Exception ignored) {
                reportDocHookError(hooks[i], ignored);
            }
        }
    }

    private static final void reportDocHookError(DocumentHook hook,
						 Exception e)
    {
	// Hook failures are only printed (hook class, reason, stack trace) between separator lines;
	// they are neither shown to the user nor rethrown.
	System.err.println("Error in DocumentHook " + 
			   hook.getClass().getName() + ": " +
			   MiscUtil.reason(e));
	System.err.println("----------------------------------------");
	e.printStackTrace();
	System.err.println("----------------------------------------");
    }

    // ------------------------------------------------------------------------
    // Implementation of DocumentListener
    // ------------------------------------------------------------------------

    public void textChanged(TextEvent e, int eventInBatch)
    {
        // The first change after a load or save notifies App; later changes find the flag already
        // set and do nothing.
        if (! needSave)
            setNeedSave(true);
    }

    private void setNeedSave(boolean needSave)
    {
        // The only path that both sets the flag and tells App, used by edits and by successful
        // saves.
        this.needSave = needSave;
        app.saveStateChanged(this);
    }

    public void elementAttributeChanged(ElementAttributeEvent e,
        int eventInBatch)
    {
        if (! needSave)
            setNeedSave(true);
    }

    public void elementStructureChanged(ElementStructureEvent e,
        int eventInBatch)
    {
        if (! needSave)
            setNeedSave(true);
    }

    public void processingInstructionChanged(ProcessingInstructionEvent e,
        int eventInBatch)
    {
        if (! needSave)
            setNeedSave(true);
    }

    public void customEventHappened(DocumentEvent e, int eventInBatch)
    {
        // Event id 103 marks the document as modified like an edit; ids 105 to 108 only refresh
        // App's save state; any other id is ignored.
        switch (e.getId()) {
        case 103:
            if (! needSave)
                setNeedSave(true);
            break;
        case 105:
        case 106:
        case 107:
        case 108:
            // needSave is left unchanged; only the listeners are notified.
            app.saveStateChanged(this);
            break;
        }
    }         

    /**
     * Nothing to do; modification is tracked through the per-change callbacks.
     */
    public void batchEditingStarted(BatchEditingEvent e, int commandId)
    {
    }

    public void batchEditingCompleted(BatchEditingEvent e, int commandId)
    {
    }

    // ------------------------------------------------------------------------
    // Implementation of ContextChangeListener
    // ------------------------------------------------------------------------

    public void contextChanged(ContextChangeEvent e)
    {
        // Fired by the MarkManager registered in setDocument.
        app.editingContextChanged(this);
    }

    // ------------------------------------------------------------------------
    // Implementation of UndoManagerListener
    // ------------------------------------------------------------------------

    public void undoManagerChange(UndoManagerEvent e)
    {
        // Fired by the UndoManager registered in setDocument.
        app.undoStateChanged(this);
    }

    // ------------------------------------------------------------------------
    // Private
    // ------------------------------------------------------------------------

    private Document document;
    /**
     * Current location: the untitled file URL for new documents, the loaded URL otherwise, and the
     * new URL after a successful saveAs.
     */
    private URL url;
    /**
     * Null when the document was loaded by the XML loader.
     */
    private StructuredFormat structuredFormat;
    /**
     * May be null when neither the XML loader nor detection found one; setDocument removes its
     * one-time entries.
     */
    private Configuration configuration;

    private static final StyleSheetInfo NO_STYLE_SHEET_INFO[] = 
	new StyleSheetInfo[0];

    /**
     * Writes the document back to url; null means a save has to go through saveAs.
     */
    private SavedDocument savedDoc;
}
