/*
 * Keeps each opened document tagged with the document set it belongs to, stored as a Document
 * property under Constants.DOCUMENT_SET_PROPERTY, and colors its tab to match that set. Open,
 * save, save-as, close and app-change hooks react to document lifecycle events, and most defer
 * their work with SwingUtilities.invokeLater or a one-shot Timer before calling the public static
 * utilities. Those utilities load, update, reload or remove a set built by the configuration's
 * DocumentSetFactory, then scan every opened document to reassign membership, gathering affected
 * members in an InvalidMember list. revalidateMembers then walks that list to reinclude, rebuild
 * views or revalidate. Preferences hold a blacklist or whitelist of specification URLs that
 * decides whether a set is created automatically.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.RandomColor;
import com.obdelio.guiutil.Tab;
import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Console;
import com.obdelio.util.Log;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.PropertyEvent;
import com.obdelio.xml.load.DTDSpec;
import com.obdelio.xml.load.DocumentTypeDetector;
import com.obdelio.xml.load.DocumentTypeSpec;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.cmd.include.Reinclude;
import com.obdelio.xmledit.cmd.include.Uninclude;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.DocumentSetFactoryInfo;
import com.obdelio.xmleditapp.docset.Constants;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.docset.DocumentSetFactory;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppDocumentTypeDetector;
import com.obdelio.xmleditapp.kit.AppPartBase;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.HookStatus;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.OpenedDocumentHook2;
import com.obdelio.xmleditapp.validatehook.Reason;
import com.obdelio.xmleditapp.xkit.CloseableTab;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A plugin which takes care of handling the creation, update, and removal
 * of a document's document set.
 */
public final class
MasterDocumentManager extends AppPartBase
    implements OpenedDocumentHook2, AppDocumentTypeDetector.Listener
{
    /**
     * Set by openingDocument when the URL being opened is a member of a set already attached to an
     * opened specification. detectedDocumentType reads it while the document loads, and
     * documentOpened takes it and clears it.
     */
    private DocumentSet pendingDocSet;
    /**
     * URL that pendingDocSet was found for; detectedDocumentType compares it with the loading
     * document's source URL, so only the document from that URL receives the pending set.
     */
    private URL pendingDocURL;

    /**
     * Client property key on a DocumentSet holding the Color shared by the tabs of all its
     * documents; setDocumentSet picks a random color on first use and stores it here, so later
     * members reuse it.
     */
    private static final String TAB_COLOR_PROP_NAME = "OpenedDocTab.background";

    public MasterDocumentManager()
    {
    }

    /**
     * Registers this part in two places: as a listener of the document type detector, when that
     * detector is an AppDocumentTypeDetector, so that detectedDocumentType is called during
     * loading; and as an opened-document hook of the app, so that the open, save, close and event
     * methods below are called.
     */
    @Override
    public void initApp(App app, String name)
    {
        super.initApp(app, name);

	DocumentTypeDetector detector =
            LoadDocument.getDocumentTypeDetector();
        if (detector != null && detector instanceof AppDocumentTypeDetector)
	    ((AppDocumentTypeDetector) detector).addListener(this);

        app.addOpenedDocumentHook(this);
    }

    /**
     * Called while a document is loading. If openingDocument found that the URL being opened
     * belongs to a known set, that set is put on the new Document as soon as its type is detected,
     * before documentOpened runs.
     */
    public void detectedDocumentType(Element doc, DTDSpec dtdSpec,
        Configuration config, DocumentTypeSpec docTypeSpec)
    {
	// Nothing is pending unless openingDocument found a set for the URL now being opened.
	if (pendingDocURL != null) {
            Document document = doc.getDocument();
            // The element may have no Document; the URL equality keeps any document whose source
            // URL differs from the pending one from receiving the set.
            if (document != null && pendingDocURL.equals(document.getSourceURL())) {
                document.putProperty(Constants.DOCUMENT_SET_PROPERTY, pendingDocSet);
            }
        }
    }

    // Hooked methods.

    private URL previousSaveURL;

    /**
     * Runs before the OpenedDocument is filled in. It looks among the sets of the already opened
     * specifications for one listing url as a member, and parks that set and url in the pending
     * fields. When pendingDocSet is already non-null, the earlier lookup is kept and url is
     * ignored.
     */
    public boolean openingDocument(OpenedDocument openedDoc,
        URL url, boolean possiblyWithErrors)
    {
        // We are in the situation where openedDoc is just being created.
        // Let's check whether it's an already opened member document.

        if (pendingDocSet == null) {
            pendingDocSet = findDocumentSet(app, url);
            if (pendingDocSet != null) {
                // We found a document set for this url.
                pendingDocURL = url;
            }
        }
        
        // Returning true lets the open proceed; this hook never vetoes.
        return true;
    }

    /**
     * Takes the pending state first. A successful open of a member URL schedules attaching its
     * set. Otherwise, if preferences and the factory configuration allow it, the new document is
     * tried as a specification and a set is loaded for it on the event thread.
     */
    public void documentOpened(OpenedDocument openedDoc, HookStatus status)
    {
        // Copied to locals and cleared before the status check, so the fields are reset on every
        // outcome and cannot leak into the next open.
        DocumentSet docSet = pendingDocSet;
        URL openingURL = pendingDocURL;
        pendingDocSet = null;
        pendingDocURL = null;

        if (status != HookStatus.SUCCESS)
            return;

        // The location is compared with the URL that was looked up, so the set attaches only to
        // the document opened at that URL.
        if (docSet != null && openedDoc.getLocation().equals(openingURL)) {
            // Opened member document: attach its document set a bit later.

            final Timer timer = new Timer(500, new ActionListener() {
                // Runs once, 500 ms after the open, on the event thread. setDocumentSet also
                // colors the tab, and the PropertyEvent with old value null tells document
                // listeners that the set property was set.
                public void actionPerformed(ActionEvent e) {
                    setDocumentSet(openedDoc, docSet);

                    Document doc = openedDoc.getDocument();
                    doc.notifyDocumentListeners(new PropertyEvent(doc,
                        Constants.DOCUMENT_SET_PROPERTY, null, docSet));
                }
            });
            // Single shot: without setRepeats(false) the set would be reattached and the event
            // fired again every 500 ms.
            timer.setRepeats(false);
            timer.start();
        } else if (mustAddDocumentSet(app, openedDoc)) {
            // Deferred to the event thread. addDocumentSet may show a progress task and error
            // dialogs, and the toggle is refreshed only once the set exists.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    addDocumentSet(app, openedDoc);
                    updateMasterDocumentToggle(app);
                }
            });
        }
    }

    /**
     * Returns the document set the given url belongs to. Returns null if not
     * found.
     */
    private static DocumentSet findDocumentSet(App app, URL url)
    {
        // Only sets seen through their own specification document are considered. A member carries
        // the same set but fails the location test, so each set is examined through its
        // specification. The first match in opened-document order wins.
        for (OpenedDocument openedDoc : app.getOpenedDocuments()) {
            DocumentSet docSet = getDocumentSet(openedDoc);
            if (docSet != null) {
                if (docSet.getSpecificationURL().equals(openedDoc.getLocation())) {
                    /*
                      openedDoc is the specification. Does it really contains
                      url?
                    */
                    if (docSet.getMemberURLSet().contains(url)) {
                        return docSet;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Decides whether a freshly opened document should be tried as a specification. Documents that
     * still need Save As are skipped. With auto-create on, a set is created unless the URL is in
     * the nonMasterDocumentList blacklist. With auto-create off, it is created only if the URL is
     * in the masterDocumentList whitelist. With no factory it is never created. Example:
     * auto-create on and no stored blacklist (null) gives true.
     */
    private static boolean mustAddDocumentSet(App app, OpenedDocument openedDoc)
    {
        if (openedDoc.isSaveAsNeeded())
            return false;

        Boolean autoCreated = isAutoCreateDocumentSetFactory(app, openedDoc);
        Preferences prefs = app.getPreferences();

        // Identity comparison works because isAutoCreateDocumentSetFactory returns only
        // Boolean.TRUE, Boolean.FALSE or null.
        if (autoCreated == Boolean.TRUE) { // blacklist
            URL[] urls = prefs.getURLs("nonMasterDocumentList", null);
            return (urls == null ||
                    ArrayUtil.indexOf(urls, openedDoc.getLocation()) < 0);
        } else if (autoCreated == Boolean.FALSE) { // whitelist
            URL[] urls = prefs.getURLs("masterDocumentList", null);
            return (urls != null &&
                    ArrayUtil.indexOf(urls, openedDoc.getLocation()) >= 0);
        } else {
            return false; // no DocumentSetFactory
        }
    }

    /**
     * Asks the active editor's document to refresh its masterDocumentControl action, so that
     * action's state follows the set just added, changed or removed. Nothing happens when no XML
     * editor is active.
     */
    private static void updateMasterDocumentToggle(App app)
    {
        Editor editor = app.getActiveXMLEditor();
        if (editor != null) {
            editor.getOpenedDocument().
                updateEditActions("masterDocumentControl");
        }
    }

    public boolean savingDocument(OpenedDocument openedDoc)
    {
        return true;
    }

    /**
     * After a successful save of a specification document, updates its set from the saved content
     * on the event thread, since its membership may have changed. Saves of member documents and of
     * documents without a set are ignored.
     */
    public void documentSaved(final OpenedDocument openedDoc, HookStatus status)
    {
        if (status != HookStatus.SUCCESS)
            return;
        
        DocumentSet docSet = getDocumentSet(openedDoc);
        if (docSet != null) {
            if (docSet.getSpecificationURL().equals(openedDoc.getLocation())) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateDocumentSet(app, docSet, openedDoc);
                        updateMasterDocumentToggle(app);
                    }
                });
            }
        }
    }

    /**
     * Remembers the location before Save As. documentSavedAs compares the set's specification URL
     * with this old location rather than with the current one.
     */
    public boolean savingDocumentAs(OpenedDocument openedDoc, URL newURL)
    {
        previousSaveURL = openedDoc.getLocation();
        return true;
    }

    /**
     * Consumes the remembered URL and clears it on every outcome. If the saved document was the
     * specification under its old URL, reloadDocumentSet loads a new set for the new location and
     * moves the members over. When no set can be built, it removes the old one.
     */
    public void documentSavedAs(final OpenedDocument openedDoc, HookStatus status)
    {
        URL previousURL = previousSaveURL;
        previousSaveURL = null;
        if (status != HookStatus.SUCCESS)
            return;

        DocumentSet docSet = getDocumentSet(openedDoc);
        if (docSet != null) {
            if (docSet.getSpecificationURL().equals(previousURL)) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        reloadDocumentSet(app, docSet, openedDoc);
                        updateMasterDocumentToggle(app);
                    }
                });
            }
        }
    }

    public boolean closingDocument(OpenedDocument openedDoc)
    {
        return true;
    }

    /**
     * When a specification document closes successfully, its set is detached from every opened
     * member on the event thread. Closing a member document leaves the set in place.
     */
    public void documentClosed(final OpenedDocument openedDoc,
        HookStatus status)
    {
        if (status != HookStatus.SUCCESS)
            return;
        
        DocumentSet docSet = getDocumentSet(openedDoc);
        if (docSet != null) {
            if (docSet.getSpecificationURL().equals(openedDoc.getLocation())) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        removeDocumentSet(app, docSet, openedDoc);
                        updateMasterDocumentToggle(app);
                    }
                });
            }
        }
    }

    /**
     * Handles a document moving from one App to another. For a specification, its set is torn down
     * in the old app and reattached in the new one, where documentSetCreated claims matching
     * members. Any other document gets its set looked up afresh among the new app's
     * specifications, and the set is cleared if none lists it.
     */
    public void documentEvent(OpenedDocument openedDoc, DocumentEvent e)
    {
        if (e instanceof OpenedDocument.AppChangedEvent) {
            OpenedDocument.AppChangedEvent ace =
                (OpenedDocument.AppChangedEvent) e;
            // Captured before deferring, so the Runnable works with the apps and the set as they
            // were when the event arrived.
            final App oldApp = ace.oldApp;
            final App newApp = ace.newApp;
            final DocumentSet docSet = getDocumentSet(openedDoc);

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (docSet != null && docSet.getSpecificationURL().equals(openedDoc.getLocation())) {
                        removeDocumentSet(oldApp, docSet, openedDoc);
                        updateMasterDocumentToggle(oldApp);
                        
                        ArrayList<InvalidMember> invalidMembers =
                            new ArrayList<InvalidMember>();
                        // The set keeps its tab color client property, so documents joining it in
                        // the new app get the color it had before.
                        documentSetCreated(newApp, docSet, invalidMembers);
                        revalidateMembers(newApp, invalidMembers);
                        
                        updateMasterDocumentToggle(newApp);
                    } else {
                        // Shadows the outer docSet and may be null; setDocumentSet then removes
                        // the property and clears the tab color.
                        DocumentSet docSet = findDocumentSet(newApp, openedDoc.getLocation());
                        setDocumentSet(openedDoc, docSet);

                        updateMasterDocumentToggle(newApp);
                    }
                }
            });
        }
    }

    public boolean creatingDocument(OpenedDocument openedDoc, URL url)
    {
        return true;
    }

    public void documentCreated(OpenedDocument openedDoc, HookStatus status)
    {
    }

    public boolean checkingDocument(OpenedDocument openedDoc)
    {
        return true;
    }

    public Diagnostic[] documentChecked(OpenedDocument openedDoc,
        HookStatus status, Diagnostic[] diagnostics)
    {
        return diagnostics;
    }

    public void documentDisposed(OpenedDocument openedDoc)
    {
    }

    // Utilities.

    /**
     * Attempts to add a new document set. Does nothing and returns the
     * already existing document set if there is one.
     */
    public static DocumentSet addDocumentSet(App app,
        OpenedDocument openedDoc)
    {
        // Idempotent: a set that is already attached is returned without reloading.
        DocumentSet docSet = getDocumentSet(openedDoc);
        if (docSet != null)
            return docSet;

        // Null after an error has been shown and the URL recorded in preferences; nothing is
        // attached then.
        docSet = loadDocumentSet(app, openedDoc);
        if (docSet == null)
            return null;

        // Attached to the specification first, so documentSetCreated sees the specification as
        // already belonging and only colors its tab.
        setDocumentSet(openedDoc, docSet);

        ArrayList<InvalidMember> invalidMembers =
            new ArrayList<InvalidMember>();
        // Already opened members are claimed first; those needing follow-up actions are
        // revalidated afterwards.
        documentSetCreated(app, docSet, invalidMembers);
        revalidateMembers(app, invalidMembers);

        return docSet;
    }

    /**
     * Builds a set with the configured factory. A set with zero members counts as failure: it is
     * dropped, the user is told, and updatePreferences with null records the document as not a
     * specification, so mustAddDocumentSet skips it next time. Returns null when there is no
     * factory, when creation fails, or when the set is empty.
     */
    private static DocumentSet loadDocumentSet(App app, OpenedDocument openedDoc)
    {
	DocumentSet docSet = null;

        DocumentSetFactory factory = getDocumentSetFactory(openedDoc);
	if (factory != null) {
	    docSet = createDocumentSet(app, factory, openedDoc);
	    if (docSet != null && docSet.getMemberURLs().length == 0) {
		docSet = null;
		Alert.showError(app.getHostComponent(),
		    Msg.msg("MDM.emptyDocumentSet", openedDoc.getLabel()) +
		    "\n\n" + Msg.msg("MDM.markedAsNonMasterDocument"));

                updatePreferences(app, openedDoc, null);
	    }
	}

        return docSet;
    }

    /**
     * Returns the document set factory associated to a specific opened
     * document. Returns null if no document set factory is associated to
     * this document.
     */
    public static DocumentSetFactory getDocumentSetFactory(
        OpenedDocument openedDoc)
    {
        DocumentSetFactory factory = null;

        Configuration config = openedDoc.getConfiguration();
        if (config != null) {
            // Cast without a type check, so the documentSetFactory configuration entry must hold a
            // DocumentSetFactoryInfo.
            DocumentSetFactoryInfo factoryInfo =
                (DocumentSetFactoryInfo)
                config.get("documentSetFactory");
            if (factoryInfo != null)
                factory = factoryInfo.getDocumentSetFactory();
        }
        
        return factory;
    }

    /**
     * Returns true if the document set associated to a specific opened
     * document is meant to be created automatically. Returns false if this
     * document set must not be created automatically. Returns null means no
     * document set factory is associated to openedDoc
     */
    public static Boolean isAutoCreateDocumentSetFactory(App app,
        OpenedDocument openedDoc)
    {
        Boolean autoCreated = null;

        Configuration config = openedDoc.getConfiguration();
        if (config != null) {
            DocumentSetFactoryInfo factoryInfo =
                (DocumentSetFactoryInfo)
                config.get("documentSetFactory");
            if (factoryInfo != null) {
                autoCreated = factoryInfo.isAutoCreate() ?
                    Boolean.TRUE : Boolean.FALSE;
            }
        }

        // The autoMasterDocument preference, true by default, can only switch auto-create off. It
        // turns TRUE into FALSE, never into null, so the whitelist then applies instead of the
        // blacklist.
        if (autoCreated == Boolean.TRUE &&
            !app.getPreferences().getBoolean("autoMasterDocument", true)) {

            autoCreated = Boolean.FALSE;
        }

        return autoCreated;
    }

    /**
     * Runs the factory inside a Task with a please-wait dialog and a log, showing a status message
     * meanwhile. A non-null message from the task counts as failure: the error is shown and the
     * document is recorded as not a specification. results[0] is returned as it stands, null if
     * the task stored nothing in it.
     */
    private static DocumentSet createDocumentSet(App app,
        DocumentSetFactory factory, OpenedDocument openedDoc)
    {
	final Document specDoc = openedDoc.getDocument();

	String title = Msg.msg("MDM.creatingDocumentSet",
            URLUtil.toShortLabel(specDoc.getSourceURL(), 40));

	app.showStatus(title, false);

        Task.Target target = new Task.Target()
            {
                public Object execute(Console console) {
                    // Runs inside the Task; the returned set is what the task hands back through
                    // the results array.
                    return factory.createDocumentSet(specDoc, console);
                }
            };

	Task task = new Task(target, app.getHostComponent(),
	    Msg.msg("pleaseWait"), title,
	    Log.getLog(Msg.msg("MDM.logName")));

	// One-slot array through which the task hands back the value returned by execute.
	Object[] results = new Object[1];
	String message = task.execute(results);
	// Clears the status line once the task is over, whatever its outcome.
	app.showStatus("", true);

	if (message != null) {
	    message = Msg.msg("MDM.cannotCreateDocumentSet",
                URLUtil.toLabel(specDoc.getSourceURL()), message) + "\n\n" +
                Msg.msg("MDM.markedAsNonMasterDocument");

	    Alert.showError(app.getHostComponent(), message);

            updatePreferences(app, openedDoc, null);
	}

	return (DocumentSet) results[0];
    }

    /**
     * Claims opened documents for a newly attached set. A document already in the set only gets
     * its tab recolored. An unassigned document whose URL is a member joins the set. A document in
     * another set joins only when that set has strictly fewer members, so the larger set wins and
     * a tie keeps the old set. Each document that joins is checked for follow-up actions. Example:
     * a document in a 3-member set that is listed in this 5-member set moves; a document in an
     * 8-member set stays.
     */
    private static void documentSetCreated(App app, DocumentSet docSet,
        List<InvalidMember> invalidMembers)
    {
        Set<URL> members = docSet.getMemberURLSet();
        int memberCount = members.size();

        // Read once for all documents; null when no color was ever stored for this set, in which
        // case their tab backgrounds are cleared.
        Color backgroundColor = (Color)
            docSet.getClientProperty(TAB_COLOR_PROP_NAME);

        for (OpenedDocument otherDoc : app.getOpenedDocuments()) {
            DocumentSet docSet2 = getDocumentSet(otherDoc);

            if (docSet2 == docSet) {
                // otherDoc already belongs to docSet.

                setTabBackground(otherDoc, backgroundColor);
            } else {
                boolean isMember = members.contains(otherDoc.getLocation());

                if (docSet2 == null) {
                    if (isMember) {
                        setDocumentSet(otherDoc, docSet);
                        addInvalidMember(otherDoc, docSet, invalidMembers);
                    }
                } else {
                    if (isMember && docSet2.getMemberURLs().length < memberCount) {
                        // otherDoc belonged to docSet2 but now belongs to
                        // docSet, which has more members.

                        setDocumentSet(otherDoc, docSet);
                        addInvalidMember(otherDoc, docSet, invalidMembers);
                    }
                }
            }
        }
    }

    /* package */ static void updatePreferences(App app,
        OpenedDocument openedDoc, DocumentSet docSet)
    {
        // Records the user's choice for this URL: a null docSet means "not a specification" and a
        // non-null one means "is a specification". With auto-create on, the blacklist
        // nonMasterDocumentList is edited; with it off, the whitelist masterDocumentList is
        // edited; with no factory, nothing is stored.
        Boolean autoCreated = isAutoCreateDocumentSetFactory(app, openedDoc);
        Preferences prefs = app.getPreferences();

        if (autoCreated == Boolean.TRUE) { // blacklist
            if (docSet == null)
                prependURL(prefs, "nonMasterDocumentList", openedDoc.getLocation());
            else
                removeURL(prefs, "nonMasterDocumentList", openedDoc.getLocation());
        } else if (autoCreated == Boolean.FALSE) { // whitelist
            if (docSet == null)
                removeURL(prefs, "masterDocumentList", openedDoc.getLocation());
            else
                prependURL(prefs, "masterDocumentList", openedDoc.getLocation());
        }
    }

    /**
     * Removes url if it is present and deletes the preference key when the list becomes empty, so
     * no empty list is stored. Does nothing when url is absent.
     */
    private static void removeURL(Preferences prefs, String prefName, URL url)
    {
        URL[] urls = prefs.getURLs(prefName, URLUtil.EMPTY_LIST);

        int pos = ArrayUtil.indexOf(urls, url);
        if (pos < 0)
            return;

        urls = ArrayUtil.removeAt(urls, pos);
        if (urls.length == 0)
            prefs.remove(prefName);
        else
            prefs.putURLs(prefName, urls);
    }

    /**
     * Moves or adds url to the front of a most-recent-first list capped at 50 entries, dropping
     * the oldest from the end. Example: with 50 entries and url absent, the last entry is removed
     * and url is put first, leaving 50. If url is at index 7, it is removed there, leaving 49, and
     * put first. Nothing is written when url is already first.
     */
    private static void prependURL(Preferences prefs, String prefName, URL url)
    {
        final int MAX_COUNT = 50;

        URL[] urls = prefs.getURLs(prefName, URLUtil.EMPTY_LIST);

        int pos = ArrayUtil.indexOf(urls, url);
        if (pos == 0)
            return;
        if (pos > 0)
            urls = ArrayUtil.removeAt(urls, pos);

        while (urls.length >= MAX_COUNT)
            urls = ArrayUtil.removeAt(urls, urls.length - 1);

        urls = ArrayUtil.prepend(urls, url);
        prefs.putURLs(prefName, urls);
    }

    /**
     * Updates the document set when its specification document has just been saved.
     */
    public static void updateDocumentSet(
        final App app, final DocumentSet docSet, final OpenedDocument openedDoc)
    {
        // Checked only when assertions are enabled: the set must belong to openedDoc as its
        // specification.
        assert docSet != null &&
                docSet.getSpecificationURL().equals(openedDoc.getLocation());

        // When the update fails or reports false, members are left untouched.
        if (!updateDocumentSet(app, docSet))
            return;

        ArrayList<InvalidMember> invalidMembers = new ArrayList<InvalidMember>();

        // Zero members after an update means the document is no longer a specification; unlike
        // loadDocumentSet, no preference is recorded here.
        if (docSet.getMemberURLs().length > 0) {
            documentSetUpdated(app, docSet, openedDoc, invalidMembers);
        } else {
            // The specification document was just modified such that
            // it's not a master document any more.

            documentSetRemoved(app, docSet, openedDoc, invalidMembers);
        }

        revalidateMembers(app, invalidMembers);
    }

    /**
     * Updates the set in place inside a Task, as createDocumentSet does. The target maps a false
     * result from update to null, so true is returned only when update returned true and the task
     * stored that result. Errors are shown but not recorded in preferences.
     */
    private static boolean updateDocumentSet(App app, final DocumentSet docSet)
    {
	String title = Msg.msg("MDM.updatingDocumentSet",
            URLUtil.toShortLabel(docSet.getSpecificationURL(), 40));
	app.showStatus(title, false);

        Task.Target target = new Task.Target()
            {
                public Object execute(Console console) {
                    return (docSet.update(console) ? Boolean.TRUE : null);
                }
            };

	Task task = new Task(target, app.getHostComponent(),
	    Msg.msg("pleaseWait"), title,
	    Log.getLog(Msg.msg("MDM.logName")));

	Object[] results = new Object[1];
	String message = task.execute(results);
	app.showStatus("", true);

	if (message != null) {
	    message = Msg.msg("MDM.cannotUpdateDocumentSet",
                URLUtil.toLabel(docSet.getSpecificationURL()), message);

	    Alert.showError(app.getHostComponent(), message);
	}

	return (results[0] == Boolean.TRUE);
    }

    /**
     * Reconciles opened documents, other than the specification, with the set's new member list
     * after an in-place update. Documents that drop out of the set lose it. Every document that
     * was in the set is checked for follow-up actions, whether it stays or leaves. Unassigned
     * documents, and documents in smaller sets, that are now listed join the set as in
     * documentSetCreated.
     */
    private static void documentSetUpdated(App app, DocumentSet docSet,
        OpenedDocument openedDoc, List<InvalidMember> invalidMembers)
    {
        Set<URL> members = docSet.getMemberURLSet();
        int memberCount = members.size();

        for (OpenedDocument otherDoc : app.getOpenedDocuments()) {
            if (otherDoc == openedDoc)
                continue;

            DocumentSet docSet2 = getDocumentSet(otherDoc);
            boolean isMember = members.contains(otherDoc.getLocation());

            if (docSet2 == docSet) {
                if (!isMember) {
                    // otherDoc was a member of docSet but now is not
                    // a member any more because we just updated docSet.

                    setDocumentSet(otherDoc, null);
                }
                // Checked against docSet even for a document that just left it, since the set's
                // content changed under it.
                addInvalidMember(otherDoc, docSet, invalidMembers);
            } else if (docSet2 == null) {
                if (isMember) {
                    // otherDoc was not a member of any document set but
                    // now is a member of docSet because we just updated
                    // docSet.
                    
                    setDocumentSet(otherDoc, docSet);
                    addInvalidMember(otherDoc, docSet, invalidMembers);
                }
            } else {
                if (isMember && docSet2.getMemberURLs().length < memberCount) {
                    // otherDoc was a member of docSet2 but now is a member of
                    // docSet because we just updated docSet.

                    setDocumentSet(otherDoc, docSet);
                    addInvalidMember(otherDoc, docSet, invalidMembers);
                }
            }
        }
    }

    /**
     * Recreates the document set of the specification document.
     */
    public static void reloadDocumentSet(
        final App app, final DocumentSet docSet, final OpenedDocument openedDoc)
    {
        assert docSet != null &&
                docSet.getSpecificationURL().equals(openedDoc.getLocation());

        ArrayList<InvalidMember> invalidMembers = new ArrayList<InvalidMember>();
        // Builds a fresh set for the specification's current location; on an empty or failed
        // result loadDocumentSet has already shown an error and recorded the preference.
        DocumentSet newDocSet = loadDocumentSet(app, openedDoc);

        if (newDocSet != null) {
            // The specification switches to the new set first; documentSetReplaced skips it while
            // moving the others.
            setDocumentSet(openedDoc, newDocSet);
            documentSetReplaced(app, docSet, newDocSet, openedDoc, invalidMembers);
        } else {
            // The just saved specification document is not a master document
            // anymore.

            documentSetRemoved(app, docSet, openedDoc, invalidMembers);
        }

        revalidateMembers(app, invalidMembers);
    }

    /**
     * Moves documents from oldDocSet to newDocSet. Documents in oldDocSet either move to the new
     * set or leave it, according to the new member list, and all of them are checked against
     * newDocSet for follow-up actions. Other documents join under the same larger-set rule as
     * documentSetCreated. Tab colors come from newDocSet, which setDocumentSet colors randomly if
     * it has no stored color yet.
     */
    private static void documentSetReplaced(App app, DocumentSet oldDocSet,
        DocumentSet newDocSet, OpenedDocument openedDoc,
        List<InvalidMember> invalidMembers)
    {
        Set<URL> members = newDocSet.getMemberURLSet();
        int memberCount = members.size();

        for (OpenedDocument otherDoc : app.getOpenedDocuments()) {
            if (otherDoc == openedDoc)
                continue;

            DocumentSet docSet = getDocumentSet(otherDoc);
            boolean isMember = members.contains(otherDoc.getLocation());

            if (docSet == oldDocSet) {
                if (isMember) {
                    setDocumentSet(otherDoc, newDocSet);
                } else {
                    // otherDoc was a member of oldDocSet but now is not
                    // a member any more because we just reloaded oldDocSet.

                    setDocumentSet(otherDoc, null);
                }
                addInvalidMember(otherDoc, newDocSet, invalidMembers);
            } else if (docSet == null) {
                if (isMember) {
                    // otherDoc was not a member of any document set but
                    // now is a member of newDocSet because we just reloaded
                    // oldDocSet.
                    
                    setDocumentSet(otherDoc, newDocSet);
                    addInvalidMember(otherDoc, newDocSet, invalidMembers);
                }
            } else {
                if (isMember && docSet.getMemberURLs().length < memberCount) {
                    // otherDoc was a member of docSet but now is a member of
                    // newDocSet because we just reloaded oldDocSet.

                    setDocumentSet(otherDoc, newDocSet);
                    addInvalidMember(otherDoc, newDocSet, invalidMembers);
                }
            }
        }
    }

    /**
     * Removes the document set of the specification document. Don't forget
     * to call this method when closing the specification document.
     */
    public static void removeDocumentSet(
        App app, DocumentSet docSet, OpenedDocument openedDoc)
    {
        assert docSet != null &&
                docSet.getSpecificationURL().equals(openedDoc.getLocation());

        ArrayList<InvalidMember> invalidMembers = new ArrayList<InvalidMember>();
        // Unlike the update and reload paths, removal never touches preferences.
        documentSetRemoved(app, docSet, openedDoc, invalidMembers);
        revalidateMembers(app, invalidMembers);
    }

    /**
     * Detaches the set from every opened document holding it by identity, the specification
     * included, and clears their tab colors. Only documents other than the specification are
     * checked for follow-up actions.
     */
    private static void documentSetRemoved(App app, DocumentSet docSet,
        OpenedDocument openedDoc, List<InvalidMember> invalidMembers)
    {
        for (OpenedDocument otherDoc : app.getOpenedDocuments()) {
            if (getDocumentSet(otherDoc) == docSet) {
                // otherDoc was a member of docSet.

                setDocumentSet(otherDoc, null);
                if (otherDoc != openedDoc)
                    addInvalidMember(otherDoc, docSet, invalidMembers);
            }
        }
    }

    /**
     * Reads the set from the Document property; null when none is attached. The cast requires that
     * only DocumentSet values are stored under this key.
     */
    public static DocumentSet getDocumentSet(OpenedDocument openedDoc)
    {
        Document doc = openedDoc.getDocument();
        return (DocumentSet) doc.getProperty(Constants.DOCUMENT_SET_PROPERTY);
    }

    /**
     * Writes or removes the property only when the stored value differs by identity, but always
     * refreshes the tab color. A set gets a random background on first use, stored as a client
     * property so all its documents share it; a null set clears the tab background.
     */
    private static void setDocumentSet(OpenedDocument openedDoc, DocumentSet docSet)
    {
        Document doc = openedDoc.getDocument();
        if ((DocumentSet) doc.getProperty(Constants.DOCUMENT_SET_PROPERTY) != docSet) {
            if (docSet == null)
                doc.removeProperty(Constants.DOCUMENT_SET_PROPERTY);
            else
                doc.putProperty(Constants.DOCUMENT_SET_PROPERTY, docSet);
        }

        Color backgroundColor = null;
        if (docSet != null) {
            backgroundColor =
                (Color) docSet.getClientProperty(TAB_COLOR_PROP_NAME);
            if (backgroundColor == null) {
                backgroundColor = RandomColor.getRandomBackground();
                docSet.setClientProperty(TAB_COLOR_PROP_NAME,
                    backgroundColor);
            }
        }
        setTabBackground(openedDoc, backgroundColor);
    }

    /**
     * Repaints the tab's pane only when the tab's current background differs from the new color.
     * Nothing happens when the document has no closeable tab.
     */
    private static void setTabBackground(OpenedDocument openedDoc,
        Color backgroundColor)
    {
        CloseableTab tab = findOpenedDocTab(openedDoc);
        if (tab != null && !ObjectUtil.equals(tab.getBackground(), backgroundColor)) {
            tab.setBackground(backgroundColor);
            tab.getPane().repaint();
        }
    }

    /**
     * Starts from the document's first editor and climbs the Swing parent chain, remembering the
     * child just below the current parent, because findTab is given that direct child of the pane.
     * The climb stops at the first TabbedSplitPane, so a tab of an outer pane is never used.
     * Returns null when there is no editor, no such ancestor, or the tab found is not a
     * CloseableTab.
     */
    private static CloseableTab findOpenedDocTab(OpenedDocument openedDoc)
    {
        CloseableTab tab = null;

        Editor[] editors = openedDoc.getApp().getEditors(openedDoc);
        if (editors.length > 0) {
            Container child = editors[0];
            Container parent = child;
            while (parent != null) {
                if (parent instanceof TabbedSplitPane) {
                    Tab t = ((TabbedSplitPane) parent).findTab(child);
                    if (t != null && t instanceof CloseableTab) {
                        tab = ((CloseableTab) t);
                    }
                    break;
                }
                
                child = parent;
                parent = child.getParent();
            }
        }

        return tab;
    }

    /**
     * Builds multi-line debug text: the class name, the identity hash in base 36, the
     * specification label and the member labels sorted with URLUtil.COMPARATOR.
     */
    private static String toString(DocumentSet docSet)
    {
        if (docSet == null)
            return "null";

        StringBuilder buffer = new StringBuilder();
        buffer.append(docSet.getClass().getName());
        buffer.append('#');
        buffer.append(Integer.toString(System.identityHashCode(docSet), 36));
        buffer.append("[\n  specificationURL=");
        buffer.append(URLUtil.toLabel(docSet.getSpecificationURL()));
        buffer.append("\n  memberURLs=");
        URL[] urls = docSet.getMemberURLs();
        if (urls.length > 1) {
            // Sorting works on a clone, so the array returned by getMemberURLs keeps its order.
            urls = urls.clone();
            Arrays.sort(urls, URLUtil.COMPARATOR);
        }
        for (URL url : urls) {
            buffer.append("\n    ");
            buffer.append(URLUtil.toLabel(url));
        }
        buffer.append("\n]");
        return buffer.toString();
    }

    /**
     * Pairs an opened member with the action bits returned by getActionsAfterUpdate.
     * revalidateMembers reads bit 1 as validate, bit 2 as rebuild views and bit 4 as uninclude and
     * then reinclude everything.
     */
    private static final class InvalidMember {
        public final OpenedDocument openedDoc;
        public final int actions;

        public InvalidMember(OpenedDocument openedDoc, int actions)
        {
            this.openedDoc = openedDoc;
            this.actions = actions;
        }
    }

    /**
     * Asks the set which actions its change requires for this member's document; a zero result
     * means nothing to do, and the member is not queued.
     */
    private static void addInvalidMember(OpenedDocument memberDoc,
        DocumentSet docSet, List<InvalidMember> invalidMembers)
    {
        int actions = docSet.getActionsAfterUpdate(memberDoc.getDocument());
        if (actions != 0) {
            invalidMembers.add(new InvalidMember(memberDoc, actions));
        }
    }

    /**
     * Takes appropriate actions to ensure that the manually opened members
     * of the document set to which one of these members has just been added
     * or removed are in a valid state.
     */
    private static void revalidateMembers(App app,
        List<InvalidMember> invalidMembers)
    {
        // True until the first member needing reinclusion is met. The uninclude and reinclude
        // commands are then looked up once for the whole list. If either is missing or of another
        // type, uninclude stays null and reinclusion is skipped for every member.
        boolean uninclude_reinclude_initialized = true;
        Uninclude uninclude = null;
        Reinclude reinclude = null;

        for (InvalidMember invalidMember : invalidMembers) {
            OpenedDocument memberDoc = invalidMember.openedDoc;
            // Several bits can be set at once, and they are handled in the order reinclude,
            // rebuild, validate. Example: actions 6 enables rebuild_view and reinclude_toplevel
            // but not validation.
            boolean validate = ((invalidMember.actions&1) != 0);
            boolean rebuild_view = ((invalidMember.actions&2) != 0);
            boolean reinclude_toplevel = ((invalidMember.actions&4) != 0);
    
            if (reinclude_toplevel) {
                if (uninclude_reinclude_initialized) {
                    uninclude_reinclude_initialized = false;

                    Command u = Commands.getCommand("uninclude");
                    Command r = Commands.getCommand("reinclude");
                    if (u != null && u instanceof Uninclude &&
                        r != null && r instanceof Reinclude) {

                        uninclude = (Uninclude) u;
                        reinclude = (Reinclude) r;
                    }
                }

                if (uninclude == null)
                    reinclude_toplevel = false;
            }
    
            Editor[] editors = null;
            int editorCount = 0;
            // Editors are fetched only when a view operation is needed; otherwise editorCount
            // stays 0.
            if (reinclude_toplevel || rebuild_view) {
                editors = app.getEditors(memberDoc);
                editorCount = editors.length;
            }
    
            // Reinclusion runs through the first editor's view with the [all] target. Reinclude
            // runs only when uninclude both prepared and did not return EXECUTION_FAILED.
            if (reinclude_toplevel && editorCount > 0) {
                StyledDocumentView view = editors[0].getDocumentView();
                if (uninclude.prepareCommand(view, "[all]", -1, -1) &&
                    uninclude.executeCommand(view, "[all]", -1, -1) != Command.EXECUTION_FAILED) {
    
                    if (reinclude.prepareCommand(view, "[all]", -1, -1))
                        reinclude.executeCommand(view, "[all]", -1, -1);
                }
            }
    
            // Every editor of the document rebuilds its view from the root element.
            if (rebuild_view) {
                for (int i = 0; i < editorCount; ++i) {
                    DocumentView view = editors[i].getDocumentView();
                    view.rebuildView(view.getDocument().getRootElement());
                }
            }
    
            // Validation runs only if the document allows it and checkingValidity agrees, both
            // with Reason.CHECK.
            if (validate) {
                if (memberDoc.canCheckValidity() &&
                    memberDoc.checkingValidity(Reason.CHECK, null)) {

                    memberDoc.checkValidity(Reason.CHECK, null);
                }
            }
        }
    }
}
