/*
 * Runs the editor inside an applet and shows at most one document editor at a time, placed in the
 * centre of editorPane. The init methods store settings and must be called before initialize;
 * createGUI then installs an input-blocking glass pane and builds the layout from a GUI
 * specification, doInitialize2a applies saved layout preferences, and doInitialize2 finally runs
 * the auto-run command. Opening a document or adding an editor first closes the current editor,
 * disposing it and its document, and then builds a new DnDEditor. getEditors and
 * getOpenedDocuments therefore return arrays of length zero or one.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.guiutil.Tab;
import com.obdelio.xmledit.guiutil.TabbedSplitPane;
import com.obdelio.xmledit.util.Preferences;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.DnDEditor;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.gui.GUISpec;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class XMLEditor extends App
{
//-------------------------------------------------------------------------
// Variables
//-------------------------------------------------------------------------

    protected JApplet applet;

    /**
     * Trimmed location of the GUI specification; null when unset or blank, in which case the
     * bundled default specification is used.
     */
    protected String guiSpecLocation;

    protected Properties preferenceProperties;

    /**
     * Run once, at the end of doInitialize2, after the superclass has finished its own second
     * initialization step.
     */
    protected Runnable autoRun;

    /**
     * Container whose BorderLayout centre holds the single active editor; it is created anew each
     * time loadGUI runs.
     */
    protected JPanel editorPane;

    /**
     * Filled by GUISpec.layout; it holds the left and right tab panes, which ensurePartIsVisible
     * searches, and it reads and writes the layout preferences.
     */
    protected GUISpec.LayoutInfo guiLayoutInfo;

    /**
     * The only editor, or null when no document is open.
     */
    protected Editor activeEditor;

    // Reusable single-element arrays returned by getEditors and
    // getOpenedDocuments.
    protected Editor[] singleEditor = new Editor[1];
    /**
     * These arrays are shared and overwritten on each call, so a caller holding an earlier result
     * sees its element change.
     */
    protected OpenedDocument[] singleOpenedDocument = new OpenedDocument[1];

    /**
     * Shared empty results returned when there is no active editor, so no new array is allocated.
     */
    protected static final Editor[] NO_EDITORS = new Editor[0];
    protected static final OpenedDocument[] NO_OPENED_DOCUMENTS =
        new OpenedDocument[0];

//-------------------------------------------------------------------------
// Construction
//-------------------------------------------------------------------------

    public XMLEditor(JApplet applet)
    {
        this.applet = applet;
    }

    public JApplet getApplet()
    {
        return applet;
    }

//-------------------------------------------------------------------------
// Initializing
//-------------------------------------------------------------------------

    /**
     * Initializes the GUI specification location. If this method is never
     * called, the bundled resource /gui/applet/default.xxe_gui is used.
     * <p>The specified location is resolved against the applet code base
     * using the {@link com.obdelio.xmledit.xmlutil.XMLCatalogs
     * XML Catalogs} mechanism.
     * <p>Must be called before {@link #initialize() initialize}. 
     */
    public void initGUISpecLocation(String location)
    {
        // initialized is inherited from App; once initialize has run, any further change is
        // rejected.
        if (initialized)
            throw new IllegalStateException();

        // A blank value is normalized to null, so "   " behaves exactly like never calling this
        // method and the default specification is used.
        if (location != null) {
            location = location.trim();
            if (location.length() == 0)
                location = null;
        }
        this.guiSpecLocation = location;
    }

    /**
     * Returns the location specified thru
     * {@link #initGUISpecLocation initGUISpecLocation}. 
     */
    public String getGUISpecLocation()
    {
        return guiSpecLocation;
    }

    /**
     * Initializes the list of preference property/value pairs.
     * <p>Must be called before {@link #initialize() initialize}. 
     */
    public void initPreferenceProperties(Properties properties)
    {
        if (initialized)
            throw new IllegalStateException();

        preferenceProperties = properties;
    }

    /**
     * Returns the properties specified thru
     * {@link #initPreferenceProperties initPreferenceProperties}. 
     */
    public Properties getPreferenceProperties()
    {
        return preferenceProperties;
    }

    /**
     * Initializes the auto-run command.
     * <p>Must be called before {@link #initialize() initialize}. 
     */
    public void initAutoRun(Runnable run)
    {
        if (initialized)
            throw new IllegalStateException();

        autoRun = run;
    }

    /**
     * Returns the auto-run command specified thru
     * {@link #initAutoRun initAutoRun}. 
     */
    public Runnable getAutoRun()
    {
        return autoRun;
    }

//-------------------------------------------------------------------------
// GUI creation
//-------------------------------------------------------------------------

    protected Preferences loadPreferences()
    {
        // Starts from empty preferences and copies every supplied property into them; with no
        // properties, the preferences stay empty.
        Preferences prefs = new Preferences();

        if (preferenceProperties != null)
            prefs.putAll(preferenceProperties);

        return prefs;
    }

    /**
     * The glass pane is prepared before the GUI is loaded, so it already carries the wait cursor
     * and the event listeners whenever waitCursor shows it.
     */
    protected void createGUI(HashMap errors)
    {
        initGlassPane();
        loadGUI(getGUISpecURL(), errors);
    }

    /**
     * Gives the glass pane a wait cursor and no-op listeners; while waitCursor(true) keeps it
     * visible, the pane takes mouse, motion and key events so they do not reach the components
     * beneath it.
     */
    protected void initGlassPane()
    {
        Component gp = applet.getGlassPane();

        gp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        gp.addMouseListener(new MouseAdapter() {});
        gp.addMouseMotionListener(new MouseMotionAdapter() {});
        gp.addKeyListener(new KeyAdapter() {});
    }

    protected URL getGUISpecURL()
    {
        // Looks up the bundled default specification; its directory is also registered as the
        // target for "xxe-gui:" URIs, so specifications can refer to bundled resources.
        URL resource = XMLEditor.class.getResource(
            "/gui/applet/default.xxe_gui");

        if (resource != null) {
            String external = resource.toExternalForm();
            // Removes the 22 characters of "applet/default.xxe_gui", so
            // "jar:...!/gui/applet/default.xxe_gui" becomes the base "jar:...!/gui/".
            String base = external.substring(0, external.length() - 22);

            // URIs starting with 'xxe-gui:' are rewritten relative to the
            // gui/ resource directory.
            XMLCatalogs.addRewriteURIEntry("xxe-gui:", base);
        }

        URL location = null;

        // A location that cannot be resolved against the code base is ignored, and the bundled
        // resource is used instead; the result is null only when neither is available.
        if (guiSpecLocation != null) {
            try {
                location = XMLCatalogs.resolveURI(guiSpecLocation,
                    applet.getCodeBase());
            } catch (MalformedURLException e) {
            }
        }

        if (location == null)
            location = resource;

        return location;
    }

    /**
     * Problems are collected into errors rather than thrown; a specification that fails to load,
     * or a null URL, leaves an empty GUISpec, so layout still produces a working editorPane.
     */
    protected void loadGUI(URL specURL, HashMap errors)
    {
        GUISpec spec = new GUISpec();
        GUISpec.Error[] specErrors;

        if (specURL != null) {
            specErrors = spec.load(specURL);

            if (specErrors.length > 0) {
                // Fall back to an empty GUI specification.
                addGUIErrors(specErrors, errors);
                spec = new GUISpec();
            }
        }

        editorPane = new JPanel(new BorderLayout());
        guiLayoutInfo = new GUISpec.LayoutInfo();

        specErrors = spec.layout(applet, editorPane, this, guiLayoutInfo);
        if (specErrors.length > 0)
            addGUIErrors(specErrors, errors);
    }

    /**
     * Files each specification error under its systemId, with a message that includes its
     * location.
     */
    protected static final void addGUIErrors(GUISpec.Error[] errors,
                                             HashMap app_errors)
    {
        for (int i = 0; i < errors.length; ++i) {
            GUISpec.Error error = errors[i];
            App.addError(app_errors, error.systemId,
                         error.getMessageWithLocation());
        }
    }

    /**
     * Layout preferences are applied before the superclass continues, so the saved tab layout is
     * in place when the rest of initialization runs.
     */
    protected void doInitialize2a(HashMap errors, HashMap warnings)
    {
        guiLayoutInfo.applyLayoutPreferences(preferences);

        super.doInitialize2a(errors, warnings);
    }

    /**
     * The auto-run command runs last, after the superclass has completed initialization.
     */
    protected void doInitialize2(HashMap errors, HashMap warnings)
    {
        super.doInitialize2(errors, warnings);

        if (autoRun != null)
            autoRun.run();
    }

//-------------------------------------------------------------------------
// Document management
//-------------------------------------------------------------------------

    public void addOpenedDocument(OpenedDocument openedDocument)
    {
        // The old editor must be closed first, because openActiveEditor does nothing while an
        // editor is still active.
        closeActiveEditor();

        // Only the first style sheet is used; a null or empty array opens the document with no
        // style sheet.
        StyleSheetInfo[] styleSheets = openedDocument.getStyleSheetInfo();
        StyleSheetInfo styleSheet = 
            (styleSheets != null && styleSheets.length != 0) ? styleSheets[0] : 
            null;
        openActiveEditor(openedDocument, styleSheet);
    }

    /**
     * Tears down the active editor in a fixed order. removingEditor is called while the editor is
     * still attached; activeEditor is cleared before editorDeactivated, so listeners already see
     * no active editor. The editor is disposed, then its document is closed and disposed, and
     * finally every command is reset.
     */
    protected void closeActiveEditor()
    {
        if (activeEditor == null)
            return;

        final Editor editor = activeEditor;

        removingEditor(editor);
        editorPane.remove(editor);
        activeEditor = null;
        editorDeactivated(editor);
        activeEditorChanged();
        editorRemoved(editor);

        OpenedDocument openedDocument = editor.getOpenedDocument();

        editor.dispose();

        openedDocument.closed(2);
        openedDocument.dispose();

        Commands.resetAllCommands();
    }

    /**
     * Does nothing if an editor is already active. The new editor opens the document before it is
     * added and announced, so listeners receive an editor that already has its content.
     */
    protected void openActiveEditor(OpenedDocument openedDocument,
                                    StyleSheetInfo styleSheet)
    {
        if (activeEditor != null)
            return;

        final Editor newEditor = createEditor();
        newEditor.open(openedDocument, styleSheet);

        addingEditor(newEditor);
        editorPane.add(newEditor, BorderLayout.CENTER);
        activeEditor = newEditor;
        editorActivated(newEditor);
        activeEditorChanged();
        editorAdded(newEditor);

        // Focus is requested later on the event thread, after the editor has been added to the
        // component tree.
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    newEditor.getDocumentView().requestFocus();
                }
            });
    }

    /**
     * Only the active editor's own document is closed; any other document is ignored.
     */
    public void removeOpenedDocument(OpenedDocument openedDocument)
    {
        if (activeEditor == null)
            return;

        Editor theEditor = activeEditor;
        if (theEditor.getOpenedDocument() != openedDocument)
            return;

        closeActiveEditor();
    }

    /**
     * Returns the shared one-element array, overwritten with the current document.
     */
    public OpenedDocument[] getOpenedDocuments()
    {
        if (activeEditor == null)
            return NO_OPENED_DOCUMENTS;
        else {
            singleOpenedDocument[0] = activeEditor.getOpenedDocument();
            return singleOpenedDocument;
        }
    }

//-------------------------------------------------------------------------
// Editor management
//-------------------------------------------------------------------------

    public Editor createEditor()
    {
        return new DnDEditor(this);
    }

    /**
     * The given editor is not displayed itself. Its document and style sheet are reopened in a
     * newly created editor, replacing the current one, and data is not used.
     */
    public void addEditor(Editor editor, Object data)
    {
        if (editor == activeEditor)
            return;

        OpenedDocument openedDocument = editor.getOpenedDocument();
        StyleSheetInfo styleSheet = editor.getStyleSheetInfo();

        closeActiveEditor();
        openActiveEditor(openedDocument, styleSheet);
    }

    public void removeEditor(Editor editor)
    {
        if (editor != activeEditor)
            return;

        closeActiveEditor();
    }

    /**
     * Returns the shared one-element array, overwritten with the current editor.
     */
    public Editor[] getEditors()
    {
        if (activeEditor == null)
            return NO_EDITORS;
        else {
            singleEditor[0] = activeEditor;
            return singleEditor;
        }
    }

    public void setActiveEditor(Editor editor)
    {
        // Just ignore this call.
    }

    public Editor getActiveEditor()
    {
        return activeEditor;
    }

//-------------------------------------------------------------------------
// Helpers
//-------------------------------------------------------------------------

    public void ensurePartIsVisible(AppPart part)
    {
        // If this part is hidden inside a Tab, select this Tab.

        if (guiLayoutInfo.leftTabs != null)
            selectTab(guiLayoutInfo.leftTabs, part);

        if (guiLayoutInfo.rightTabs != null)
            selectTab(guiLayoutInfo.rightTabs, part);
    }

    /**
     * Scans the tabs in order and stops at the first tab whose component is part, selecting it by
     * index only if it is not already selected.
     */
    protected void selectTab(TabbedSplitPane tabbedPane, AppPart part)
    {
        Tab[] tabs = tabbedPane.getAllTabs();
        for (int i = 0; i < tabs.length; ++i) {
            Tab tab = (Tab) tabs[i];

            if (tab.getComponent() == part) {
                if (! tab.isSelected())
                    tabbedPane.selectTab(i);
                break;
            }
        }
    }

    public Component getDialogParent()
    {
        return applet;
    }

    /**
     * Showing the glass pane displays the wait cursor and blocks input; the visibility checks
     * avoid setting a state the pane already has.
     */
    public void waitCursor(boolean on)
    {
        Component gp = applet.getGlassPane();

        if (on) {
            if (! gp.isVisible())
                gp.setVisible(true);
        } else {
            if (gp.isVisible())
                gp.setVisible(false);
        }
    }

    /**
     * Uses the status window when one exists and otherwise the applet's status bar; a null status
     * is shown as an empty string.
     */
    protected void doShowStatus(String status)
    {
        if (statusWindow != null)
            statusWindow.showStatus((status != null) ? status : "");
        else
            applet.showStatus((status != null) ? status : "");
    }

//-------------------------------------------------------------------------
// Cleaning up
//-------------------------------------------------------------------------

    public void flushPreferences()
    {
        // The current tab layout is written into the preferences before the superclass flushes
        // them.
        guiLayoutInfo.saveLayoutPreferences(preferences);

        super.flushPreferences();
    }
}
