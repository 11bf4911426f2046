/*
 * Exposes an XML editor application, embedded in a web page as an applet, to page scripts through
 * public methods that create, open, inspect, validate, serialize and close documents. init builds
 * the application by reflection from the applet parameters, and destroy disposes of it. Each
 * scripting method first turns its location strings into URLs on the calling thread. It then does
 * its work through invokeAndWait, which runs it privileged on the Swing event dispatch thread,
 * reports exceptions instead of throwing them, and hands results back through one-element arrays.
 * Documents are addressed by location URL, with null meaning the active one. Resource rules stored
 * on each document drive the listing, fetching and rewriting of attachments, and the attachments
 * present when a script supplied the content are remembered so they are never handed back.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.util.Base64;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xml.sxpath.XNodeSelector;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.config.Location;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.kit.CloseDocumentAction;
import com.obdelio.xmleditapp.kit.NewDocumentAction;
import com.obdelio.xmleditapp.kit.OpenDocumentAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.SavedDocument;
import com.obdelio.xmleditapp.kit.SetReadOnlyDocumentAction;
import com.obdelio.xmleditapp.start.WebStart;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import org.xml.sax.InputSource;

/**
 * An applet.
 *
 */
public class Applet extends JApplet
{
    /**
     * Application built by doInit. It stays null in the restricted edition or when its class
     * cannot be loaded or constructed, and doDestroy clears it. Scripting code reads it only
     * inside runnables passed to invokeAndWait, that is, on the event dispatch thread.
     */
    protected ApplicationBase app;

    /**
     * For each document, the flattened pairs from listResources(od, true), taken right after the
     * document was created or opened from script-supplied string content; getDocumentAttachment
     * refuses any URI listed here. Documents opened from a URL get no entry. Weak keys let an
     * entry disappear once nothing else references the document.
     */
    private final Map<OpenedDocument, String []> suppliedAttachments =
        new WeakHashMap<OpenedDocument, String []>();

    /**
     * Applet hosts create the applet through this no-argument constructor; all setup happens in
     * init.
     */
    public Applet() {
    }

    /**
     * Builds the application on the event dispatch thread and waits for it, because doInit may
     * touch Swing components (showInitError does).
     */
    @Override
    public void init() {
        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                doInit();
            }
        });
    }

    /**
     * Creates and initializes the application, or shows an error message in its place. In the
     * restricted edition it stops at once and app remains null.
     */
    protected void doInit() {
        if (Edition.IS_RESTRICTED_EDITION) {
            String edition = Edition.EDITION_NAME + " Edition";
            showInitError(Msg.msg("appletDisabled", edition));
            return;
        }

        ArrayList<String> arguments = new ArrayList<String>();

        // All of argument0 through argument99 are probed and gaps are allowed: with only argument0
        // and argument5 set, the list holds those two values in that order.
        for (int i = 0; i < 100; i++) {
            String arg = getParameter("argument" + i);

            if (arg != null) {
                arguments.add(arg);
            }
        }

        String appClass;
        Constructor<?> appConstructor;

        String param = getParameter("appClass");
        // A blank or absent appClass parameter falls back to the default application class; a
        // non-blank one is trimmed first.
        if (param != null && (param = param.trim()).length() > 0) {
            appClass = param;
        } else {
            appClass = "com.obdelio.xmleditapp.app.Application";
        }

        // The environment map goes first to WebStart.initAppEnvironment, along with the arguments,
        // and then to the application's constructor; its "applet" entry gives the application this
        // applet.
        HashMap<String, Object> env = new HashMap<String, Object>();
        env.put("applet", this);

        WebStart.initAppEnvironment(
            arguments.toArray(StringUtil.EMPTY_LIST), env);

        try {
            // The class must have a public constructor taking a Map and must be an
            // ApplicationBase. Any failure while loading, constructing or initializing is caught
            // below and shown as the applet's content instead of being thrown to the host.
            Class<?> cls = Class.forName(appClass);
            appConstructor = cls.getConstructor(Map.class);

            app = (ApplicationBase)
                appConstructor.newInstance(env);
            app.initialize();

        } catch (Exception e) {
            showInitError(Msg.msg("cannotCreateApp",
                appClass, ThrowableUtil.detailedReason(e)));
        }
    }

    /**
     * Replaces everything in the content pane with the message, shown in red in a multi-line
     * label.
     */
    protected void showInitError(String message) {
        MultiLineJLabel msg = new MultiLineJLabel(message);
        msg.setForeground(Color.RED);

        getContentPane().removeAll();
        getContentPane().add(msg);
    }

    /**
     * Neither start nor stop does any work: the application exists from init until destroy.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    /**
     * Disposal runs on the event dispatch thread, like creation in init.
     */
    @Override
    public void destroy() {
        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                doDestroy();
            }
        });
    }

    /**
     * Clears app before disposing of it, so a second destroy does nothing even if dispose throws.
     */
    protected void doDestroy() {
        if (app != null) {
            ApplicationBase base = app;
            app = null;
            base.dispose();
        }
    }

    /**
     * Reports the full product name from Edition as the applet's description.
     */
    @Override
    public String getAppletInfo() {
        return Edition.getProductFullName();
    }

    /**
     * Describes the accepted applet parameters as the name, type and description triples that
     * getParameterInfo defines; the ten-per-line numbering of arguments is summarized as one
     * entry.
     */
    @Override
    public String [][] getParameterInfo() {
        return new String[][] {
            {"appClass", "fully qualified Java class name",
             "The class name of the application to be used as an applet."
             + "\nDefault: com.obdelio.xmleditapp.app.Application"},

            {"argument0-99", "string",
             "The applet equivalent of command-line arguments."},
        };
    }

    /**
     * Add authorization information.
     *
     * @param info the authorization information. An invalid value is
     * reported as a scripting error.
     */
    public void addAuthorization(String info) {
        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    try {
                        // An IllegalArgumentException from a bad value is reported through
                        // reportScriptingError instead of being thrown; other exceptions reach the
                        // handler in invokeAndWait. Nothing happens before the application is
                        // initialized.
                        app.addAuthorization(info);
                    } catch (IllegalArgumentException e) {
                        reportScriptingError(ThrowableUtil.reason(e));
                    }
                }
            }
        });
    }

    /**
     * Equivalent to
     * {@link com.obdelio.xmleditapp.app.ApplicationBase#addAuthorization(String,int,String,String,String,char[])}.
     */
    public void addAuthorization(
        final String host, final int port, final String prompt,
        final String scheme,
        final String username, final String password)
    {
        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    // The password string is handed over as a char array, the form the application
                    // method takes.
                    app.addAuthorization(host, port, prompt, scheme,
                        username, password.toCharArray());
                }
            }
        });
    }

    /**
     * Equivalent to
     * {@link com.obdelio.xmleditapp.kit.NewDocumentAction#newDocument(String,String,URL,boolean)}.
     */
    public boolean newDocument(
        final String configName, final String templateName,
        String saveLocation, final boolean createSaveFile)
    {
        // The URL is made on the calling thread. A blank saveLocation gives null, a malformed one
        // is reported and also gives null, and either way the action receives that null.
        final URL saveURL = toURL(saveLocation);
        // One-element array that carries the result out of the anonymous runnable, whose captured
        // locals must be final. It stays false if the application is not initialized, has no
        // new-document action, or the call ends in an exception.
        final boolean [] done = {false};

        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    NewDocumentAction action = app.getNewDocumentAction();

                    if (action != null) {
                        done[0] = action.newDocument(
                            configName, templateName, saveURL, createSaveFile);
                    }
                }               
            }
        });

        // Read only after invokeAndWait returns, when the runnable has finished or failed.
        return done[0];
    }

    /**
     * Equivalent to
     * {@link com.obdelio.xmleditapp.kit.NewDocumentAction#newDocument(URL,URL,boolean)}.
     */
    public boolean newDocument(
        final String templateLocation,
        String saveLocation, final boolean createSaveFile)
    {
        // Unlike the save location, the template location is required: a blank or malformed one
        // returns false without touching the application.
        final URL templateURL = toURL(templateLocation);
        if (templateURL == null) {
            return false;
        }

        final URL saveURL = toURL(saveLocation);
        final boolean [] done = {false};

        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    NewDocumentAction action = app.getNewDocumentAction();

                    if (action != null) {
                        done[0] = action.newDocument(
                            templateURL, saveURL, createSaveFile);
                    }
                }               
            }
        });

        return done[0];
    }

    /**
     * @param template the contents of the new document.
     *
     * @param saveLocation may be {@code null} to use an internally
     * generated location.
     */
    public boolean newDocument(String template, String saveLocation) {
        final String contents = template;
        final URL saveURL = toURL(saveLocation);
        final boolean [] done = {false};

        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    // Calls the protected overload below, on the event dispatch thread.
                    done[0] = newDocument(contents, saveURL);
                }
            }
        });

        return done[0];
    }

    /**
     * Creates a document from string content. The order matters: the save URL is fixed first,
     * creating reserves that location, newFromTemplate parses the content, and only a fully loaded
     * document is registered with the application and has its attachments recorded. Returns false
     * as soon as either opened-document step reports failure, leaving nothing registered.
     */
    protected boolean newDocument(String contents, URL saveURL)
    {
        if (saveURL == null) {
            // With no location given, a location not used by any opened document is generated from
            // the "untitled" message under the document base.
            saveURL = anonymousDocURL(true);
        }

        OpenedDocument od = app.createOpenedDocument();

        if (! od.creating(saveURL)) {
            return false;
        }

        InputSource template = new InputSource(new StringReader(contents));
        // Setting the system id lets the parser resolve relative references in the content against
        // the save location.
        template.setSystemId(saveURL.toExternalForm());

        if (! od.newFromTemplate(template, saveURL)) {
            return false;
        }

        app.addOpenedDocument(od);
        // Recorded after loading so that listResources sees the new content; these attachment URIs
        // are the ones getDocumentAttachment will refuse to return for this document.
        suppliedAttachments.put(od, listResources(od, true));

        // First validation uses Reason.NEW and runs only when the document supports checking.
        if (od.canCheckValidity()) {
            od.checkValidity(Reason.NEW, null);
        }

        return true;
    }

    /**
     * Equivalent to
     * {@link com.obdelio.xmleditapp.kit.OpenDocumentAction#openDocument(URL,boolean)}.
     */
    public boolean openDocument(String location, final boolean readOnly) {
        // The open action reads the document from the URL; a blank or malformed location returns
        // false before anything runs on the event dispatch thread.
        final URL docURL = toURL(location);
        if (docURL == null) {
            return false;
        }
        final boolean [] done = {false};

        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    OpenDocumentAction action = app.getOpenDocumentAction();

                    if (action != null) {
                        done[0] = action.openDocument(docURL, readOnly);
                    }
                }
            }
        });

        return done[0];
    }

    /**
     * Open the given document.
     *
     * @param document the contents of the document.
     *
     * @param location of document, may be {@code null} to use an internally
     * generated location (as in {@link #newDocument(String,String)}).
     */
    public boolean openDocument(
        String document, String location, boolean readOnly)
    {
        final String contents = document;
        final URL docURL = toURL(location);
        final boolean [] done = {false};

        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    // Delegates to the protected overload on the event dispatch thread; readOnly
                    // is effectively final, so the runnable can capture it.
                    done[0] = openDocument(contents, docURL, readOnly);
                }
            }
        });

        return done[0];
    }

    /**
     * Same sequence as the protected newDocument, with opening and open in place of creating and
     * newFromTemplate, Reason.OPEN for the first validation, and the "unknown" message as the
     * generated name.
     */
    protected boolean openDocument(String contents, URL docURL, boolean readOnly)
    {
        if (docURL == null) {
            docURL = anonymousDocURL(false);
        }

        OpenedDocument od = app.createOpenedDocument();

        if (! od.opening(docURL, null, readOnly)) {
            return false;
        }

        InputSource source = new InputSource(new StringReader(contents));
        // System id set as in newDocument, so relative references resolve against docURL.
        source.setSystemId(docURL.toExternalForm());

        if (! od.open(source, readOnly)) {
            return false;
        }

        app.addOpenedDocument(od);
        suppliedAttachments.put(od, listResources(od, true));

        if (od.canCheckValidity()) {
            od.checkValidity(Reason.OPEN, null);
        }

        return true;
    }

    /**
     * Builds a location not used by any opened document, relative to the applet's document base.
     * Candidates are the name itself, then the name followed by 2 and so on up to 20: with the
     * first two in use, i = 2 gives the name followed by 3.
     */
    protected URL anonymousDocURL(boolean forNewDocument) {
        URL docURL = null;
        URL base = getDocumentBase();
        String name = (forNewDocument? Msg.msg("untitled") : Msg.msg("unknown"));

        for (int i = 0; i < 20; ++i) {
            String s = name;
            if (i > 0) {
                s = s + Integer.toString(i + 1);
            }

            try {
                // The name is quoted as a URI path before being resolved against the base.
                docURL = URLUtil.createURL(base, URIComponent.quotePath(s));
            } catch (MalformedURLException e) {
                // If a URL cannot be formed from the base and the name, a file URL built from the
                // name as a relative File is used instead.
                docURL = FileUtil.fileToURL(new File(s));
            }

            if (! isOpenedDocument(docURL)) {
                break;
            }
        }

        // When all twenty candidates are already opened, the last one tried is returned anyway.
        return docURL;
    }

    /**
     * Linear search by URL equality over the application's opened documents; a null or empty list
     * gives false.
     */
    protected boolean isOpenedDocument(URL docURL) {
        OpenedDocument ods [] = app.getOpenedDocuments();

        int num;
        if (ods != null && (num = ods.length) > 0) {
            for (int i = 0; i < num; ++i) {
                if (docURL.equals(ods[i].getLocation())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Tells whether the document has unsaved changes or not.
     *
     * @param location the location of the document, may be {@code null}
     * to use the active document.
     *
     * @return true if and only if the document has unsaved changes.
     */
    public boolean isSaveNeeded(String location) {
        // A null location selects the active document, and so does a blank or malformed one, since
        // toURL returns null for those too, after reporting a malformed one.
        final URL docURL = toURL(location);
        final boolean [] saveNeeded = {false};

        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    OpenedDocument od;

                    if (docURL == null) {
                        od = app.getActiveOpenedDocument();
                    } else {
                        od = app.getOpenedDocument(docURL);
                    }

                    if (od != null) {
                        // Stays false when no document matches.
                        saveNeeded[0] = od.isSaveNeeded();
                    }
                }               
            }
        });

        return saveNeeded[0];
    }

    /**
     * Makes {@link #isSaveNeeded(String)} return {@code false} next
     * time it's called.
     *
     * @param location the location of the document or {@code null}
     * to use the active document.
     *
     * @return true to indicate that the operation succeeded,
     * {@code false} if no such document was found.
     */
    public boolean unsetSaveNeeded(String location) {
        final URL docURL = toURL(location);
        final boolean [] done = {false};

        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    OpenedDocument od;

                    if (docURL == null) {
                        od = app.getActiveOpenedDocument();
                    } else {
                        od = app.getOpenedDocument(docURL);
                    }

                    if (od != null) {
                        // done becomes true whenever a document was found; unsetSaveNeeded itself
                        // returns no status.
                        od.unsetSaveNeeded();
                        done[0] = true;
                    }
                }              
            }
        });

        return done[0];
    }

    /**
     * Checks the validity of the document.
     *
     * @param location the location of the document, may be {@code null}
     * to use the active document.
     *
     * @return null to indicate that the document is valid or a multi-line
     * message giving the list of diagnostics.
     */
    public String checkValidity(String location) {
        // Returns null when no document matches, the document cannot be checked, or checking
        // yields no diagnostics.
        final URL docURL = toURL(location);
        final String [] diagnostics = new String [1];

        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    OpenedDocument od;

                    if (docURL == null) {
                        od = app.getActiveOpenedDocument();
                    } else {
                        od = app.getOpenedDocument(docURL);
                    }

                    if (od != null && od.canCheckValidity()) {
                        // Validation runs again now with Reason.CHECK, so the diagnostics read
                        // below are current.
                        od.checkValidity(Reason.CHECK, null);

                        Diagnostic ds [] = od.getDiagnostics();
                        if (ds != null && ds.length > 0) {
                            StringBuilder sb = new StringBuilder();
                            // The first line is the overall severity, then one line per
                            // diagnostic, so two diagnostics give three lines. Collapsing white
                            // space turns any line breaks inside a formatted message into single
                            // spaces, so each diagnostic keeps to its own line.
                            sb.append(DiagnosticUtil.getDiagnosticSeverity(ds));

                            for (int i = 0; i < ds.length; ++i) {
                                sb.append('\n');

                                String msg = DiagnosticImpl.format(ds[i]);
                                msg = XMLText.collapseWhiteSpace(msg);
                                sb.append(msg);
                            }

                            diagnostics[0] = sb.toString();
                        }
                    }
                }               
            }
        });

        return diagnostics[0];
    }

    /**
     * Change read-only state of a document.
     *
     * @param location the location of the document, may be {@code null}
     * to use the active document.
     *
     * @param readOnly a positive value to make the document read-only,
     * 0 to make it read-write, a negative value to toggle read-only mode.
     *
     * @return the value returned by the read-only action, {@code false}
     * if no such document was found.
     */
    public boolean setDocumentReadOnly(String location, final int readOnly) {
        final URL docURL = toURL(location);
        final boolean [] done = {false};

        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    SetReadOnlyDocumentAction action =
                        app.getSetReadOnlyDocumentAction();

                    if (action != null) {
                        OpenedDocument od;

                        if (docURL == null) {
                            od = app.getActiveOpenedDocument();
                        } else {
                            od = app.getOpenedDocument(docURL);
                        }

                        // A missing document gives false, as does a missing read-only action,
                        // because done is never set then.
                        if (od == null) {
                            done[0] = false;
                        }
                        else if (readOnly < 0) {
                            // Negative values toggle; otherwise the sign picks the state: 2 makes
                            // the document read-only, 0 makes it read-write, -1 flips the current
                            // mode.
                            done[0] = action.toggleReadOnly(od); 
                        } else {
                            done[0] = action.setReadOnly(od, readOnly > 0);
                        }
                    }
                }
            }
        });

        return done[0];
    }

    /**
     * Closes a document.
     *
     * @param location the location of the document, may be {@code null}
     * to use the active document.
     *
     * @return the value returned by closeDocument, {@code true} if no
     * such document was found.
     */
    public boolean closeDocument(String location, final boolean discardChanges) {
        final URL docURL = toURL(location);
        final boolean [] done = {false};

        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    CloseDocumentAction action = app.getCloseDocumentAction();

                    if (action != null) {
                        OpenedDocument od;

                        if (docURL == null) {
                            od = app.getActiveOpenedDocument();
                        } else {
                            od = app.getOpenedDocument(docURL);
                        }

                        if (od == null) {
                            // A document that is not open counts as already closed, so the result
                            // is true; only a missing close action leaves false.
                            done[0] = true;
                        } else {
                            done[0] = action.closeDocument(od, discardChanges);
                        }
                    }
                }
            }
        });

        return done[0];
    }

    /**
     * Returns the list of opened documents.
     *
     * @return a multi-line message giving the list of locations of
     * opened documents or {@code null} if no documents are opened.
     */
    public String listDocuments() {
        final String [] list = new String [1];

        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    OpenedDocument ods [] = app.getOpenedDocuments();

                    int num;
                    if (ods != null && (num = ods.length) > 0) {
                        String [] locations = new String [num];

                        for (int i = 0; i < num; ++i) {
                            // Locations keep the order in which the application returns its opened
                            // documents, one per line.
                            locations[i] = ods[i].getLocation().toExternalForm();
                        }

                        list[0] = makeList(locations);
                    }
                }
            }
        });

        return list[0];
    }

    /**
     * Returns the list of opened documents that have unsaved changes.
     *
     * @return a multi-line message giving the list of locations of
     * opened modified documents or {@code null} if no opened modified
     * document exist.
     */
    public String listChangedDocuments() {
        final String [] list = new String [1];

        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    OpenedDocument ods [] = app.getOpenedDocuments();

                    int num;
                    if (ods != null && (num = ods.length) > 0) {
                        // The array is sized for all documents, but only the first k slots, the
                        // changed ones, are filled. makeList(locations, k) reads just those and
                        // returns null when k is 0.
                        String [] locations = new String [num];
                        int k = 0;

                        for (int i = 0; i < num; ++i) {
                            if (ods[i].isSaveNeeded()) {
                                locations[k++] = ods[i].getLocation().toExternalForm();
                            }
                        }

                        list[0] = makeList(locations, k);
                    }
                }
            }
        });

        return list[0];
    }

    /**
     * Returns the URL of the active opened document.
     *
     * @return null if no document is opened or there is no active
     * opened document.
     */
    public String getActiveDocument() {
        final String [] uri = new String [1];

        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    OpenedDocument od = app.getActiveOpenedDocument();
                    if (od != null) {
                        uri[0] = od.getLocation().toExternalForm();
                    }
                }
            }
        });

        return uri[0];
    }

    /**
     * Sets the active opened document.
     *
     * @return true to indicate that the operation succeeded.
     * Else {@code uri} was not matched with the URL of any opened
     * document and {@code false} is returned.
     */
    public boolean setActiveDocument(String uri) {
        final URL docURL = toURL(uri);
        // A blank or malformed uri fails at once, without reaching the event dispatch thread.
        if (docURL == null) {
            return false;
        }
        final boolean [] done = {false};

        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    OpenedDocument od = app.getOpenedDocument(docURL);
                    if (od != null) {
                        app.setActiveOpenedDocument(od);
                        done[0] = true;
                    }
                }
            }
        });

        return done[0];
    }

    /**
     * Returns the contents of the document.
     *
     * @param location the location the document, may be {@code null} to use
     * the active document.
     *
     * @param attachmentDir the directory used to rewrite the references to
     * the attachments of the document. May be {@code null}, in which case
     * these references are left unchanged.
     *
     * @return the serialized version of the document.
     */
    public String getDocumentContents(String location, String attachmentDir)
    {
        final URL docURL = toURL(location);
        final String [] contents = new String [1];

        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    OpenedDocument od;

                    if (docURL == null) {
                        od = app.getActiveOpenedDocument();
                    } else {
                        od = app.getOpenedDocument(docURL);
                    }

                    if (od != null) {
                        // getContents runs here on the event dispatch thread; it reports
                        // serialization errors itself and then returns null.
                        contents[0] = getContents(od, attachmentDir);
                    }
                }
            }
        });

        return contents[0];
    }

    /**
     * Serializes the document as UTF-8 text after committing pending edits. When a non-blank
     * directory is given and the document declares resource rules, a copy is serialized with its
     * attachment references rewritten, so the document being edited keeps its original references.
     */
    protected String getContents(OpenedDocument od, String dirname) {
        Document doc = od.getDocument();

        // Commit pending edits before serializing.
        SendDocumentEvent.commitChanges(doc);

        XNodeSelector [] rules = (XNodeSelector [])
            doc.getProperty(Constants.DOCUMENT_RESOURCES_PROPERTY);

        if (dirname != null && (dirname = dirname.trim()).length() > 0 &&
            rules != null && rules.length > 0)
        {
            doc = (Document) doc.copy();

            // Ensures a trailing slash so remapped names are appended as children: "att" and
            // "att/" both give "att/img.png".
            if (!dirname.endsWith("/")) {
                dirname = dirname + "/";
            }

            remapAttachments(doc, dirname, rules);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Save options come from the user preferences and the document's configuration, but the
        // encoding is forced to UTF-8 so the bytes decode correctly with UTF-8 below.
        SaveOptions opt =
            SavedDocument.getSaveOptions(
                app.getPreferences(), od.getConfiguration());
        opt.encoding = "UTF-8";

        try {
            SaveDocument.save(doc, out, opt);
            return out.toString("UTF-8");
        } catch (IOException e) {
            reportScriptingError(Msg.msg(
                "cannotGetDocumentContents",
                od.getLocation(),
                ThrowableUtil.reason(e)));
            return null;
        }
    }

    /**
     * Rewrites in place each reference, selected by the rules, that denotes a file attachment,
     * turning it into dirname followed by a unique base name and keeping any fragment. Nodes other
     * than attributes and elements, nodes for which lookupInclusion returns non-null, blank values
     * and the literal "???" are left alone.
     */
    protected void remapAttachments(
        Document doc, String dirname, XNodeSelector [] rules)
    {
        // Shared across all rules, so one file gets one name however often it is referenced, while
        // different files with the same base name get numbered variants.
        HashMap<String, URL> baseNames = new HashMap<String, URL>();

        for (int i = 0; i < rules.length; ++i) {
            XNode nodes [] = rules[i].select(doc);

            for (int j = 0; j < nodes.length; ++j) {
                XNode node = nodes[j];
                Attribute attr = null;
                Element element = null;
                String uri = null;

                if (node instanceof Attribute) {
                    attr = (Attribute) node;
                    // Skipped when lookupInclusion returns non-null for the owning element;
                    // elements get the same test below.
                    if (attr.element.lookupInclusion() != null) {
                        continue;
                    }

                    uri = attr.value;
                }
                else if (node instanceof Element) {
                    element = (Element) node;
                    if (element.lookupInclusion() != null) {
                        continue;
                    }

                    uri = element.getText();
                }

                if (uri != null) {
                    uri = uri.trim();

                    if (uri.length() == 0 || uri.equals("???")) {
                        uri = null;
                    }
                }

                if (uri != null) {
                    // Only file URLs not ending in a slash pass; anything else keeps its original
                    // value.
                    URL url = toAttachmentURL(uri);

                    if (url != null) {
                        // The fragment is removed before naming, so file:/a/doc.html#s1 and
                        // file:/a/doc.html#s2 share one name, and then put back: with dirname att/
                        // they become att/doc.html#s1 and att/doc.html#s2.
                        String fragment = url.getRef();
                        if (fragment != null) {
                            url = URLUtil.setFragment(url, null);
                        }

                        String s = dirname + baseName(url, baseNames);

                        if (fragment != null) {
                            s = s + '#' + fragment;
                        }

                        if (attr != null) {
                            // An attribute reference is replaced through its owning element; an
                            // element reference replaces the element's text.
                            attr.element.putAttribute(attr.name, s);
                        } else {
                            element.setText(s);
                        }
                    }
                }

            } // nodes[j]
        }
    }

    /**
     * Convert a URI to an URL without any side effects.
     *
     * @return null if the URI is not an attachment (ie, not a file URL
     * pointing to a file).
     */
    protected final static URL toAttachmentURL(String uri) {
        // Returns the URL only for a well-formed file URL whose text does not end in a slash, that
        // is, not a directory reference. A malformed URI gives null rather than an error.
        URL url = null;

        try {
            url = URLUtil.createURL(uri);

            if (!URLUtil.isFileURL(url) || uri.endsWith("/")) {
                url = null;
            }
        } catch (MalformedURLException e) {
            // Ignored.
        }

        return url;
    }

    /**
     * Picks a name for url that no other URL in baseNames has claimed, registers it and returns
     * it. The raw base name is split at its first dot into stem and extension, and on a clash -2,
     * -3 and so on go between them. Example: with img.png taken by another file, file:/b/img.png
     * becomes img-2.png, or img-3.png if that is also taken; a.tar.gz becomes a-2.tar.gz.
     */
    protected final static String baseName(URL url, HashMap<String, URL> baseNames)
    {
        String name = URLUtil.getRawBaseName(url);

        String suffix1;
        String suffix2;

        int dot = name.indexOf('.');

        // A name with no dot, or with its first dot at the start or the end, has no extension, so
        // a clash on .profile gives .profile-2.
        if (dot <= 0 || dot >= name.length()-1) {
            suffix1 = name;
            suffix2 = "";
        } else {
            suffix1 = name.substring(0, dot);
            suffix2 = name.substring(dot);
        }

        int i = 2;
        URL url2 = baseNames.get(name);

        // A name already mapped to this same URL is reused, so repeated references to one file
        // stay identical.
        while (url2 != null && !url2.equals(url)) {
            StringBuilder sb = new StringBuilder(suffix1);
            sb.append('-');
            sb.append(Integer.toString(i++));
            sb.append(suffix2);
            name = sb.toString();

            url2 = baseNames.get(name);
        }

        baseNames.put(name, url);
        return name;
    }

    /**
     * Get the list of resources associated with the contents of a document.
     *
     * @param location the location the document, may be {@code null} to use
     * the active document.

     * @param attachmentsOnly if true then only resources which are
     * attachments of the document (that is, file URLs) are listed.
     *
     * @return a multi-line message made of pairs of lines: the URI as it
     * appears in the document, followed by the base URL of this URI.
     */
    public String listDocumentResources(String location, boolean attachmentsOnly) {
        // Result is the flattened pairs from listResources joined one per line, so the lines
        // alternate URI and base URL; null when there is nothing to list.
        final URL docURL = toURL(location);
        final String [] list = new String [1];

        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    OpenedDocument od;

                    if (docURL == null) {
                        od = app.getActiveOpenedDocument();
                    } else {
                        od = app.getOpenedDocument(docURL);
                    }

                    if (od != null) {
                        list[0] = makeList(
                            listResources(od, attachmentsOnly));
                    }
                }
            }
        });

        return list[0];
    }

    /**
     * Collects the distinct references selected by the document's resource rules and returns them
     * flattened: the Location's systemId at each even index and its base URL at the following odd
     * index, so two references give four strings. Returns null when the document has no rules, no
     * source URL, or no usable reference.
     */
    protected String [] listResources(OpenedDocument od, boolean attachmentsOnly) {
        Document doc = od.getDocument();

        XNodeSelector [] rules = (XNodeSelector [])
            doc.getProperty(Constants.DOCUMENT_RESOURCES_PROPERTY);

        if (rules == null || rules.length == 0) {
            return null;
        }

        // The source URL is the fallback base for nodes without a base URL of their own; without
        // it nothing is listed.
        URL docURL = doc.getSourceURL();
        if (docURL == null) {
            return null;
        }

        ArrayList<Location> locations = new ArrayList<Location>();

        for (int i = 0; i < rules.length; ++i) {
            XNode nodes [] = rules[i].select(doc);

            for (int j = 0; j < nodes.length; ++j) {
                XNode node = nodes[j];

                String uri = null;
                URL baseURL = null;

                if (node instanceof Attribute) {
                    Attribute attr = (Attribute) node;
                    if (attr.element.lookupInclusion() != null) {
                        continue;
                    }

                    uri = attr.value;
                    baseURL = attr.element.getBaseURL();
                    if (baseURL == null) {
                        baseURL = docURL;
                    }
                }
                else if (node instanceof Element) {
                    Element element = (Element) node;
                    if (element.lookupInclusion() != null) {
                        continue;
                    }

                    uri = element.getText();
                    baseURL = element.getBaseURL();
                    if (baseURL == null) {
                        baseURL = docURL;
                    }
                }

                if (uri != null) {
                    uri = uri.trim();

                    if (uri.length() == 0 || uri.equals("???")) {
                        uri = null;
                    }
                }

                if (uri != null) {
                    // The fragment is dropped so references differing only in fragment count once;
                    // a reference that leaves nothing once its fragment is removed is skipped.
                    uri = URIComponent.setFragment(uri, null);
                    if (uri.length() == 0) {
                        uri = null;
                    }
                }

                // With attachmentsOnly, the raw reference text must itself pass toAttachmentURL.
                if (uri != null && (!attachmentsOnly || toAttachmentURL(uri) != null)) {
                    Location loc = null;
                    try {
                        // A reference that cannot form a Location with its base URL is skipped.
                        loc = new Location(uri, baseURL);
                    } catch (MalformedURLException e) {
                        // Ignored.
                    }

                    // Skip duplicates.
                    if (loc != null && !locations.contains(loc)) {
                        locations.add(loc);
                    }
                }

            } // nodes[j]
        }

        int num = locations.size();
        if (num == 0) {
            return null;
        }

        String list [] = new String [2 * num];
        for (int i = 0; i < num; ++i) {
            Location loc = locations.get(i);
            list[2 * i] = loc.systemId;
            // Each pair is written in the same order in which the references were first met.
            list[2 * i + 1] = loc.baseURL.toExternalForm();
        }

        return list;
    }

    /**
     * Get an attached resource, base64 encoded.
     *
     * @param location the location the document, may be {@code null} to use
     * the active document.
     *
     * @param attachmentURI one of the URIs returned by
     * {@link #listDocumentResources}.
     *
     * @return the base64 encoded contents of the resource or {@code null}
     * if it is not an attachment of the document.
     */
    public String getDocumentAttachment(String location, String attachmentURI) {
        // The attachment URI must form a URL; a blank or malformed one returns null at once.
        final URL attachmentURL = toURL(attachmentURI);
        if (attachmentURL == null) {
            return null;
        }

        final URL docURL = toURL(location);
        final String [] encoded = new String [1];

        invokeAndWait(new Runnable() {
            @Override
            public void run() {
                if (app.isInitialized()) {
                    OpenedDocument od;

                    if (docURL == null) {
                        od = app.getActiveOpenedDocument();
                    } else {
                        od = app.getOpenedDocument(docURL);
                    }

                    // Three conditions apply: the document is found, the URI exactly matches a
                    // systemId that listResources currently reports as an attachment, and it was
                    // not among the attachments recorded when a script supplied the content. Only
                    // then is the file read; a read failure is reported and null is returned.
                    if (od != null && isAttachment(od, attachmentURI) &&
                        !isSuppliedAttachment(od, attachmentURI)) {
                        try {
                            encoded[0] = loadAttachment(attachmentURL);
                        } catch (IOException e) {
                            reportScriptingError(Msg.msg(
                                "cannotLoadAttachment", attachmentURL,
                                ThrowableUtil.reason(e)));
                        }
                    }
                }
            }
        });

        return encoded[0];
    }

    /**
     * Checks only the URI entries, at even indexes, of a freshly computed list, using exact string
     * comparison.
     */
    protected boolean isAttachment(OpenedDocument od, String uri) {
        String [] list = listResources(od, true);

        int num;
        if (list != null && (num = list.length) != 0) {
            for (int i = 0; i < num; i += 2) {
                if (list[i].equals(uri)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan over the list recorded in suppliedAttachments; a document with no entry has no
     * supplied attachments.
     */
    private boolean isSuppliedAttachment(OpenedDocument od, String uri) {
        String [] list = suppliedAttachments.get(od);
        if (list != null) {
            for (int i = 0; i < list.length; i += 2) {
                if (list[i].equals(uri)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Streams the resource through a Base64 encoder into memory. The encoder is closed before bout
     * is read so that its final bytes are written, and the input is closed even when copying
     * fails.
     */
    protected String loadAttachment(URL attachmentURL) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        InputStream in = attachmentURL.openStream();
        try {
            OutputStream out = new Base64.OutputStream(bout);
            try {
                FileUtil.copyFile(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        // Base64 output is plain ASCII, hence this charset for turning the bytes into text.
        return bout.toString("US-ASCII");
    }

    // *************************************************************************
    // Utilities: invokeAndWait, toURL, reportScriptingError, makeList
    // *************************************************************************

    /**
     * Runs the wrapped runnable in a privileged block.
     */
    protected final static class PrivilegedRunnable
        implements Runnable
    {
        /**
         * The work to run privileged; run always delegates to it.
         */
        public final Runnable runnable;

        public PrivilegedRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            // doPrivileged makes permission checks made by the wrapped code stop at this code, so
            // the applet's own permissions apply even when a page script with fewer rights made
            // the call.
            AccessController.doPrivileged(
                new PrivilegedAction<Object>() {
                    @Override
                    public Object run() {
                        runnable.run();
                        return null;
                    }
                }
            );
        }
    }

    /**
     * init, destroy and every scripting method go through here. The work runs privileged on the
     * event dispatch thread while the caller blocks until it ends. Exceptions are not rethrown but
     * reported, and the caller then returns whatever default its result array holds, false or
     * null.
     */
    protected void invokeAndWait(Runnable runnable) {
        runnable = new PrivilegedRunnable(runnable);

        try {
            // SwingUtilities.invokeAndWait cannot be called from the event dispatch thread itself,
            // so a call already on that thread runs directly.
            if (SwingUtilities.isEventDispatchThread()) {
                // Already on the event dispatch thread.
                runnable.run();
            } else {
                // Run on the event dispatch thread and wait.
                SwingUtilities.invokeAndWait(runnable);
            }
        } catch (Exception e) {
            String msg = Msg.msg("appletScriptingError",
                ThrowableUtil.detailedReason(e, 5));
            reportScriptingError(msg); 
        }
    }

    /**
     * Null or blank gives null silently; malformed text is reported and also gives null. In
     * methods where null selects the active document, a malformed location therefore selects it
     * too.
     */
    protected URL toURL(String location) {
        if (location != null && (location = location.trim()).length() != 0) {
            try {
                return URLUtil.createURL(location);
            } catch (MalformedURLException e) {
                String msg = Msg.msg(
                    "notAnURL", location, ThrowableUtil.reason(e));
                reportScriptingError(msg);
            }
        }

        return null;
    }

    /**
     * Prints to standard error only, so scripts never see these messages; subclasses can override
     * it to report elsewhere.
     */
    protected void reportScriptingError(String message) {
        System.err.println(message);
    }
 
    /**
     * Passes -1 for a null list so that the overload returns null.
     */
    protected final static String makeList(String [] list) {
        return makeList(list, (list == null? -1 : list.length));
    }

    /**
     * Joins the first num entries with newlines and no trailing newline: {a, b, c} with num 2
     * gives "a\nb". A null list or a num of zero or less gives null, so an empty result reads as
     * null rather than an empty string.
     */
    protected final static String makeList(String [] list, int num) {
        if (list == null || num <= 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < num; ++i) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(list[i]);
        }

        return sb.toString();
    }
}
