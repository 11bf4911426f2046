/*
 * Embeds the editor application in a browser applet and exposes public methods that page script
 * can call to create, open, inspect, compare, validate, save-check and close documents. Each
 * scripting method first turns its string arguments into URLs on the calling thread. It then does
 * its work on the Swing event thread through invokeAndWait, inside a privileged action, and passes
 * the result back through a one-element array that the runnable writes. init builds the App by
 * reflection and destroy disposes it. Documents created or opened from supplied text have their
 * attachment references recorded, and getDocumentAttachment refuses to send those back.
 * getContents can rewrite attachment references to flat, uniquely numbered names under a
 * caller-given directory.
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
import com.obdelio.xml.save.ResourceSelector;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.app.StandAloneAppSpecs;
import com.obdelio.xmleditapp.config.Location;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.CloseDocumentService;
import com.obdelio.xmleditapp.kit.CompareRevisionsService;
import com.obdelio.xmleditapp.kit.NewDocumentService;
import com.obdelio.xmleditapp.kit.OpenDocumentService;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.SavedDocument;
import com.obdelio.xmleditapp.kit.SourceEditor;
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
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import org.xml.sax.InputSource;

/**
 * Lifecycle methods and every scripting method delegate to the App in app. A scripting method does
 * nothing and returns its default (false or null) unless the app reports INITIALIZED.
 */
public class Applet extends JApplet {
    /**
     * Set by doInit after reflective construction and cleared by doDestroy before dispose.
     * Scripting runnables read it on the event thread.
     */
    protected App app;

    /**
     * Maps each document built from supplied text to the systemId/base-URL pairs that
     * listResources found in it right after loading. The value is null when there were none. Weak
     * keys let an entry disappear once nothing else refers to the document.
     */
    private final Map<OpenedDocument, String[]> suppliedAttachments =
        new WeakHashMap<OpenedDocument, String[]>();

    public Applet() {
    }

    public void init() {
        // Runs doInit on the event thread, because it builds and attaches Swing components.
        invokeAndWait(new Runnable() {
                public void run() {
                    doInit();
                }
            });
    }

    protected void doInit() {
        // The appClass parameter names the App subclass to build. A missing or whitespace-only
        // value selects the default class below.
        String appClassName = getParameter("appClass");

        if (appClassName == null || (appClassName = appClassName.trim()).length() == 0) {
            appClassName = "com.obdelio.xmleditapp.applet.AppletApp";
        }

        // Prepare arguments.
        List args = new ArrayList();

        // Collects parameters argument0 through argument99 in index order, skipping any that are
        // absent. Setting only argument0 and argument5 gives a two-element list with no
        // placeholder for the gap.
        for (int i = 0; i < 100; ++i) {
            String arg = getParameter("argument" + i);

            if (arg != null) {
                args.add(arg);
            }
        }

        // Prepare specs.
        Map specs = StandAloneAppSpecs.createFromResources();

        // Deployed by DeployWebStart: the add-ons are listed in XXE.WebStart.properties.
        if (Applet.class.getResource("/XXE.WebStart.properties") != null) {
            // The WebStart environment is set up only when the properties resource is on the class
            // path. It receives the same arguments and may add to specs before the app is built.
            WebStart.initAppEnvironment((String[]) args.toArray(StringUtil.EMPTY_LIST), specs);
        }

        if (args.size() > 0) {
            // Arguments are stored in specs only when at least one was given, so the app sees no
            // key rather than an empty array.
            specs.put("commandLineArguments",
                      args.toArray(StringUtil.EMPTY_LIST));
        }

        // Create application & initialize it.
        try {
            Class cls = Class.forName(appClassName);
            // The chosen class must have a public constructor that takes a single Map. It receives
            // specs as its only argument.
            Constructor ctor = cls.getConstructor(new Class[]{ Map.class });
            app = (App)ctor.newInstance(new Object[]{ specs });
            // The host component and document base are set before initialize, so initialization
            // can already use them.
            app.setHostComponent(this);
            app.setDocumentBaseURL(getDocumentBase());

            app.initialize(false);
        } catch (Exception e) {
            String msg = Msg.msg("cannotCreateApp", appClassName,
                                 ThrowableUtil.detailedReason(e));
            showInitError(msg);
        }
    }

    protected void showInitError(String msg) {
        MultiLineJLabel label = new MultiLineJLabel(msg);
        label.setForeground(Color.RED);

        // Removes whatever a failed initialization may already have added, so the message is the
        // only visible content.
        getContentPane().removeAll();
        getContentPane().add(label);
    }

    public void destroy() {
        // Disposal also runs on the event thread, after any scripting work already queued there.
        invokeAndWait(new Runnable() {
                public void run() {
                    doDestroy();
                }
            });
    }

    protected void doDestroy() {
        if (app != null) {
            // The field is cleared before dispose, so a repeated destroy finds null and does
            // nothing.
            App savedApp = app;
            app = null;

            savedApp.dispose();
        }
    }

    public String getAppletInfo() {
        return Edition.getProductFullName();
    }

    public String[][] getParameterInfo() {
        return new String[][] {
            { "appClass", "fully qualified Java class name",
              "The class name of the application to be used as an applet.\n" +
              "Default: com.obdelio.xmleditapp.applet.AppletApp" },
            { "argument0-99", "string",
              "The applet equivalent of command-line arguments." }
        };
    }

    // SCRIPTING API
    //

    public void addAuthorization(final String line) {
        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        try {
                        // A malformed authorization line surfaces as IllegalArgumentException. It
                        // is reported on the console instead of being thrown back to the page
                        // script.
                        app.addAuthorization(line);
                        } catch (IllegalArgumentException e) {
                            reportScriptingError(ThrowableUtil.reason(e));
                        }
                    }
                }
            });
    }

    public void addAuthorization(final String host, final int port,
                                 final String prompt, final String scheme,
                                 final String username, final String password) {
        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        // Same state check as the one-line form. The password is handed over as a
                        // char array, and no result is returned.
                        app.addAuthorization(host, port, prompt, scheme,
                                             username, password.toCharArray());
                    }
                }
            });
    }

    public boolean newDocument(final String config, final String template,
                               final String saveAs, final boolean createSaveFile) {
        // A null or blank saveAs gives a null saveURL. A malformed one is reported and also gives
        // null, so the call still goes ahead without a save location.
        final URL saveURL = toURL(saveAs);
        // A one-element array lets the anonymous runnable write a result that is read here once
        // invokeAndWait has returned. It stays false if the state check, the service lookup or the
        // runnable itself fails.
        final boolean[] done = new boolean[]{ false };

        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        NewDocumentService service = app.getNewDocumentService();

                        if (service != null) {
                            done[0] =
                                service.newDocument(config, template,
                                                    saveURL, createSaveFile);
                        }
                    }
                }
            });

        return done[0];
    }

    public boolean newDocument(String template, String saveAs,
                               final boolean createSaveFile) {
        // Unlike the configuration variant, this one needs a template that parses as a URL.
        // Otherwise it returns false without touching the event thread.
        final URL templateURL = toURL(template);

        if (templateURL == null) {
            return false;
        }

        final URL saveURL = toURL(saveAs);
        final boolean[] done = new boolean[]{ false };

        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        NewDocumentService service = app.getNewDocumentService();

                        if (service != null) {
                            done[0] =
                                service.newDocument(templateURL, saveURL,
                                                    createSaveFile);
                        }
                    }
                }
            });

        return done[0];
    }

    public boolean newDocumentFromTemplate(String contents, String saveAs) {
        final URL saveURL = toURL(saveAs);
        final boolean[] done = new boolean[]{ false };

        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        // Delegates to the URL-taking overload below, which already runs on the
                        // event thread at this point.
                        done[0] = newDocumentFromTemplate(contents, saveURL);
                    }
                }
            });

        return done[0];
    }

    protected boolean newDocumentFromTemplate(String contents, URL saveURL) {
        // Without a save location, the document gets a generated location with the untitled-style
        // name from uniqueDocURL(true).
        URL openURL = (saveURL != null ? saveURL : uniqueDocURL(true));

        OpenedDocument document = app.createOpenedDocument();

        // creating must succeed before the text is parsed. On failure nothing is added to the app
        // and false is returned.
        if (!document.creating(openURL)) {
            return false;
        }

        InputSource input = new InputSource(new StringReader(contents));
        // The system id makes relative references inside the supplied text resolve against
        // openURL.
        input.setSystemId(openURL.toExternalForm());

        if (!document.newFromTemplate(input, saveURL)) {
            return false;
        }

        // The document is registered only after newFromTemplate succeeds. Its attachment pairs are
        // recorded right away, so later getDocumentAttachment calls treat references that came
        // with the supplied text as already known to the caller.
        app.addOpenedDocument(document);
        suppliedAttachments.put(document, listResources(document, true));

        if (document.canCheckValidity()) {
            // A validity check runs only when the document supports one, tagged with Reason.NEW.
            document.checkValidity(Reason.NEW, null);
        }

        return true;
    }

    public boolean openDocument(String docURL, boolean readOnly) {
        // A null, blank or malformed docURL returns false at once. The URL names an existing
        // resource that the open service loads.
        final URL openURL = toURL(docURL);

        if (openURL == null) {
            return false;
        }

        final boolean[] done = new boolean[]{ false };

        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        OpenDocumentService service = app.getOpenDocumentService();

                        if (service != null) {
                            done[0] = service.openDocument(openURL, readOnly);
                        }
                    }
                }
            });

        return done[0];
    }

    public boolean openDocument(String contents, String openAs,
                                final boolean readOnly) {
        final URL openURL = toURL(openAs);
        final boolean[] done = new boolean[]{ false };

        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        // Delegates to the overload below on the event thread. openAs may be null,
                        // which selects a generated location.
                        done[0] = openDocument(contents, openURL, readOnly);
                    }
                }
            });

        return done[0];
    }

    protected boolean openDocument(String contents, URL openURL,
                                   boolean readOnly) {
        if (openURL == null) {
            // The generated name comes from the unknown-style message, unlike the untitled-style
            // name used for template creation.
            openURL = uniqueDocURL(false);
        }

        OpenedDocument document = app.createOpenedDocument();

        // Same sequence as template creation: opening, then open from the string, then
        // registration, then recording of supplied attachments, then a validity check tagged OPEN.
        if (!document.opening(openURL, readOnly)) {
            return false;
        }

        InputSource input = new InputSource(new StringReader(contents));
        input.setSystemId(openURL.toExternalForm());

        if (!document.open(input, readOnly)) {
            return false;
        }

        app.addOpenedDocument(document);
        suppliedAttachments.put(document, listResources(document, true));

        if (document.canCheckValidity()) {
            document.checkValidity(Reason.OPEN, null);
        }

        return true;
    }

    protected URL uniqueDocURL(boolean fresh) {
        URL docURL;

        URL baseURL = getDocumentBase();

        if (baseURL == null) {
            // Without a document base, a file URL for the relative file "any" serves as the base,
            // so the generated name replaces that last segment.
            baseURL = FileUtil.fileToURL(new File("any"));
        }

        String str = (fresh ? Msg.msg("untitled") : Msg.msg("unknown")) +
            '-' + UUID.randomUUID().toString() + ".xml";

        try {
            // The name is path-quoted first, so characters in the message text that are not
            // allowed in a URL path do not break resolution.
            docURL = URLUtil.createURL(baseURL,
                                       URIComponent.quotePath(str));
        } catch (MalformedURLException e) {
            // If resolution fails, the name becomes a file URL relative to the current directory.
            docURL = FileUtil.fileToURL(new File(str));
        }

        return docURL;
    }

    public boolean canCompareRevisions(String original, String modified) {
        // Both arguments must parse as URLs, and on the event thread both must match documents
        // that are already open. Otherwise the answer is false.
        final URL originalURL = toURL(original);

        if (originalURL == null) {
            return false;
        }

        final URL modifiedURL = toURL(modified);

        if (modifiedURL == null) {
            return false;
        }

        final boolean[] canCompare = new boolean[]{ false };

        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        CompareRevisionsService service =
                            app.getCompareRevisionsService();

                        if (service != null) {
                            OpenedDocument original =
                                app.getOpenedDocument(originalURL);
                            OpenedDocument modified =
                                app.getOpenedDocument(modifiedURL);

                            if (original != null && modified != null) {
                                canCompare[0] =
                                    service.canCompareRevisions(original, modified);
                            }
                        }
                    }
                }
            });

        return canCompare[0];
    }

    public boolean compareRevisions(String original, String modified,
                                    final boolean vertical) {
        // Same lookup rules as canCompareRevisions. vertical is passed straight to the compare
        // service.
        final URL originalURL = toURL(original);

        if (originalURL == null) {
            return false;
        }

        final URL modifiedURL = toURL(modified);

        if (modifiedURL == null) {
            return false;
        }

        final boolean[] done = new boolean[]{ false };

        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        CompareRevisionsService service =
                            app.getCompareRevisionsService();

                        if (service != null) {
                            OpenedDocument original =
                                app.getOpenedDocument(originalURL);
                            OpenedDocument modified =
                                app.getOpenedDocument(modifiedURL);

                            if (original != null && modified != null) {
                                done[0] =
                                    service.compareRevisions(original, modified,
                                                             vertical);
                            }
                        }
                    }
                }
            });

        return done[0];
    }

    public boolean isSaveNeeded(String docURL) {
        // Checks the source editor too by default.
        return isSaveNeeded(docURL, true);
    }

    public boolean isSaveNeeded(final String docURL, final boolean checkSrc) {
        // A null or blank docURL selects the active document. So does a malformed one, which toURL
        // reports and turns into null.
        final URL url = toURL(docURL);
        final boolean[] needed = new boolean[]{ false };

        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        OpenedDocument document =
                            (url == null ?
                             app.getActiveOpenedDocument() : app.getOpenedDocument(url));

                        if (document != null) {
                            // The source editor is consulted only when the document itself is not
                            // flagged, and only if checkSrc is true. A document with no source
                            // editor then counts as unmodified.
                            if (document.isSaveNeeded()) {
                                needed[0] = true;
                            }
                            else if (checkSrc) {
                                SourceEditor editor = document.getSourceEditor();
                                needed[0] = (editor != null &&
                                             editor.isSaveSourceNeeded());
                            }
                        }
                    }
                }
            });

        return needed[0];
    }

    public boolean unsetSaveNeeded(String docURL) {
        return unsetSaveNeeded(docURL, true);
    }

    public boolean unsetSaveNeeded(final String docURL, final boolean checkSrc) {
        final URL url = toURL(docURL);
        final boolean[] done = new boolean[]{ false };

        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        OpenedDocument document =
                            (url == null ?
                             app.getActiveOpenedDocument() : app.getOpenedDocument(url));

                        if (document != null) {
                            // With checkSrc, the flag is left alone and false is returned while a
                            // source editor still holds unsaved text. Without checkSrc, the flag
                            // is cleared unconditionally.
                            if (checkSrc) {
                                SourceEditor editor = document.getSourceEditor();
                                if (editor == null ||
                                    !editor.isSaveSourceNeeded()) {
                                    document.unsetSaveNeeded();
                                    done[0] = true;
                                }
                            }
                            else {
                                document.unsetSaveNeeded();
                                done[0] = true;
                            }
                        }
                    }
                }
            });

        return done[0];
    }

    public String checkValidity(String docURL) {
        final URL url = toURL(docURL);
        // The result stays null when the app is not initialized, the document is not found or
        // cannot be checked, or the check yields no diagnostics.
        final String[] result = new String[1];

        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        OpenedDocument document =
                            (url == null ?
                             app.getActiveOpenedDocument() : app.getOpenedDocument(url));

                        if (document != null &&
                            document.canCheckValidity()) {
                            // Validation runs synchronously here, so getDiagnostics right after
                            // reflects this check.
                            document.checkValidity(Reason.CHECK, null);

                            Diagnostic[] diagnostics =
                                document.getDiagnostics();

                            if (diagnostics != null && diagnostics.length > 0) {
                                StringBuilder buf = new StringBuilder();

                                // Put overall severity on first line.
                                buf.append(DiagnosticUtil.getDiagnosticSeverity(diagnostics));

                                for (int i = 0; i < diagnostics.length; ++i) {
                                    String line = DiagnosticImpl.format(diagnostics[i]);
                                    // Remove line breaks in the messages.
                                    line = XMLText.collapseWhiteSpace(line);

                                    buf.append('\n');
                                    buf.append(line);
                                }

                                result[0] = buf.toString();
                            }
                        }
                    }
                }
            });

        return result[0];
    }

    public boolean closeDocument(String docURL, boolean discardChanges) {
        final URL url = toURL(docURL);
        final boolean[] done = new boolean[]{ false };

        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        CloseDocumentService service =
                            app.getCloseDocumentService();

                        if (service != null) {
                            OpenedDocument document =
                                (url == null ?
                                 app.getActiveOpenedDocument() :
                                 app.getOpenedDocument(url));

                            // A document that cannot be found counts as already closed and gives
                            // true. A missing close service gives false.
                            if (document == null) {
                                done[0] = true;
                            }
                            else {
                                done[0] =
                                    service.closeDocument(document, discardChanges);
                            }
                        }
                    }
                }
            });

        return done[0];
    }

    public String listDocuments() {
        final String[] list = new String[1];

        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        OpenedDocument[] documents =
                            app.getOpenedDocuments();

                        if (documents != null && documents.length > 0) {
                            String[] array = new String[documents.length];
                            for (int i = 0; i < documents.length; ++i) {
                                // One external URL form per open document, in the order the app
                                // returns them. makeList turns an empty set into null.
                                array[i] = documents[i].getLocation().toExternalForm();
                            }

                            list[0] = makeList(array);
                        }
                    }
                }
            });

        return list[0];
    }

    public String listModifiedDocuments() {
        return listModifiedDocuments(true);
    }

    public String listModifiedDocuments(final boolean checkSrc) {
        final String[] list = new String[1];

        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        OpenedDocument[] documents =
                            app.getOpenedDocuments();

                        if (documents != null && documents.length > 0) {
                            // The array is sized for all documents, but only the first n slots are
                            // filled. makeList(array, n) therefore joins just the modified ones,
                            // or returns null when n is 0.
                            String[] array = new String[documents.length];
                            int n = 0;

                            for (int i = 0; i < documents.length; ++i) {
                                boolean modified = false;

                                // Same two-level test as isSaveNeeded: the document flag first,
                                // then the source editor when checkSrc is true.
                                if (documents[i].isSaveNeeded()) {
                                    modified = true;
                                }
                                else if (checkSrc) {
                                    SourceEditor editor = documents[i].getSourceEditor();
                                    modified = (editor != null &&
                                                editor.isSaveSourceNeeded());
                                }

                                if (modified) {
                                    array[n++] = documents[i].getLocation().toExternalForm();
                                }
                            }

                            list[0] = makeList(array, n);
                        }
                    }
                }
            });

        return list[0];
    }

    public String getActiveDocument() {
        final String[] uri = new String[1];

        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        OpenedDocument document =
                            app.getActiveOpenedDocument();

                        if (document != null) {
                            // Returns the active document's location as an external URL string, or
                            // null when no document is active.
                            uri[0] = document.getLocation().toExternalForm();
                        }
                    }
                }
            });

        return uri[0];
    }

    public boolean setActiveDocument(String docURL) {
        final URL url = toURL(docURL);

        // Unlike most other methods here, a missing URL does not fall back to the active document.
        // It just returns false.
        if (url == null) {
            return false;
        }

        final boolean[] done = new boolean[]{ false };

        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        OpenedDocument document =
                            app.getOpenedDocument(url);

                        if (document != null) {
                            app.setActiveOpenedDocument(document);
                            done[0] = true;
                        }
                    }
                }
            });

        return done[0];
    }

    public boolean executeCommand(final String command,
                                  final String parameter,
                                  final boolean dryRun) {
        final boolean[] done = new boolean[]{ false };

        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        // The command is looked up by name and applied to the active document
                        // view. The same parameter and -1, -1 arguments go to both prepare and
                        // execute.
                        Command cmd = Commands.getCommand(command);

                        if (cmd != null) {
                            DocumentView view = app.getActiveDocumentView();

                            if (view != null &&
                                cmd.prepareCommand(view, parameter, -1, -1)) {
                                // In a dry run, success means only that prepareCommand accepted
                                // the view and parameter. Otherwise any execution result other
                                // than EXECUTION_FAILED counts as success.
                                if (dryRun ||
                                    cmd.executeCommand(view, parameter, -1, -1) !=
                                    Command.EXECUTION_FAILED) {
                                    done[0] = true;
                                }
                            }
                        }
                    }
                }
            });

        return done[0];
    }

    public String getDocumentContents(String docURL,
                                      String attachmentsDir) {
        final URL url = toURL(docURL);
        final String[] contents = new String[1];

        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        OpenedDocument document =
                            (url == null ?
                             app.getActiveOpenedDocument() :
                             app.getOpenedDocument(url));

                        if (document != null) {
                            // Serialization goes through getContents on the event thread, so it
                            // reads the document without racing edits.
                            contents[0] = getContents(document, attachmentsDir);
                        }
                    }
                }
            });

        return contents[0];
    }

    protected String getContents(OpenedDocument document,
                                 String attachmentsDir) {
        Document doc = document.getDocument();
        // Pending edits are committed first so the saved text matches what the user sees.
        SendDocumentEvent.commitChanges(doc);

        ResourceSelector[] resources =
            (ResourceSelector[])
            doc.getProperty(Constants.DOCUMENT_RESOURCES_PROPERTY);

        String prefix;

        if (attachmentsDir != null &&
            (prefix = attachmentsDir.trim()).length() > 0 &&
            resources != null && resources.length > 0) {
            // Remapping happens on a copy, so the open document keeps its original attachment
            // references. It only happens when a non-blank directory is given and the document
            // declares resource selectors.
            Document copy = (Document)doc.copy();

            // Ensures a trailing slash: a directory of "att" becomes "att/", so names join as
            // "att/img.png".
            if (!prefix.endsWith("/")) {
                prefix += '/';
            }

            remapAttachments(copy, prefix, resources);
            doc = copy;
        }

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        SaveOptions opts =
            SavedDocument.getSaveOptions(app.getPreferences(),
                                         document.getConfiguration());
        // The save options come from the preferences and the document's configuration, but the
        // encoding is forced to UTF-8 to match the decoding two lines below.
        opts.encoding = "UTF-8";

        String str = null;

        try {
            SaveDocument.save(doc, buf, opts);
            str = buf.toString("UTF-8");
        } catch (IOException e) {
            // An I/O failure is reported on the console and the method returns null.
            reportScriptingError(Msg.msg("cannotGetDocumentContents",
                                         document.getLocation(),
                                         ThrowableUtil.reason(e)));
        }

        return str;
    }

    protected void remapAttachments(Document doc, String prefix,
                                    ResourceSelector[] selectors) {
        // One map is shared across all selectors, so the same URL always gets the same name.
        // Different URLs with equal base names are numbered apart by baseName.
        HashMap basenames = new HashMap(); // basename -> URL

        for (int i = 0; i < selectors.length; ++i) {
            XNode[] array = selectors[i].selectResource(doc);

            for (int j = 0; j < array.length; ++j) {
                XNode node2 = array[j];

                Attribute attr = null;
                Element elem = null;
                String systemId = null;

                if (node2 instanceof Attribute) {
                    attr = (Attribute)node2;

                    // References inside included content are skipped, both here and in
                    // listResources.
                    if (attr.element.lookupInclusion() != null) {
                        continue;
                    }

                    systemId = attr.value;
                }
                else if (node2 instanceof Element) {
                    elem = (Element)node2;

                    if (elem.lookupInclusion() != null) {
                        continue;
                    }

                    systemId = elem.getText();
                }

                if (systemId != null) {
                    systemId = systemId.trim();

                    // A blank value or the literal "???" is treated as no reference and left
                    // untouched.
                    if (systemId.length() == 0 || systemId.equals("???")) {
                        systemId = null;
                    }
                }

                if (systemId != null) {
                    // Only references that parse as non-directory file URLs are rewritten. Other
                    // URLs and unparsable strings stay as they are.
                    URL url = toAttachmentURL(systemId); // Contains the "file:" protocol.

                    if (url != null) {
                        // Keep track of attachment's fragment, if any,
                        // and remove it from the URL.
                        String fragment = url.getRef();

                        if (fragment != null) {
                            // The fragment is removed before naming and appended again afterwards.
                            // For example, file:/a/img.png#p2 with prefix "att/" becomes
                            // "att/img.png#p2".
                            url = URLUtil.setFragment(url, null);
                        }

                        String newValue = prefix + baseName(url, basenames);
                        if (fragment != null) {
                            newValue += ('#' + fragment);
                        }

                        // An attribute reference is replaced through its owning element. An
                        // element reference has its text replaced.
                        if (attr != null) {
                            attr.element.putAttribute(attr.name, newValue);
                        }
                        else {
                            elem.setText(newValue);
                        }
                    }
                }
            }
        }
    }

    static protected final URL toAttachmentURL(String str) {
        // An "attachment" is not an URL with a scheme different from "file:".

        URL url = null;

        try {
            // Returns a URL only for strings that parse, use the file protocol and do not end with
            // a slash. Unlike toURL, a malformed string gives null silently.
            url = URLUtil.createURL(str);

            if (!URLUtil.isFileURL(url) || str.endsWith("/")) {
                url = null;
            }
        } catch (MalformedURLException e) {
        }

        return url;
    }

    static protected final String baseName(URL url, Map<String, URL> basenames) {
        String basename = URLUtil.getRawBaseName(url);

        String prefix, suffix;

        // Splits at the first dot when it is neither the first nor the last character.
        // "photo.tar.gz" gives "photo" and ".tar.gz", while ".profile" and "readme." keep the
        // whole name as prefix with an empty suffix.
        int firstDot = basename.indexOf('.');
        if (firstDot > 0 && firstDot < basename.length() - 1) {
            prefix = basename.substring(0, firstDot);
            suffix = basename.substring(firstDot);
        }
        else {
            prefix = basename;
            suffix = "";
        }

        int n = 2;

        // Keeps generating names while the current one belongs to a different URL. If "img.png"
        // and "img-2.png" are taken by other files, a third file gets "img-3.png". A URL seen
        // before finds its own entry and keeps its earlier name.
        for (URL previous = basenames.get(basename);
             previous != null && !previous.equals(url);
             previous = basenames.get(basename)) {
            StringBuilder buf = new StringBuilder(prefix);
            buf.append('-');
            buf.append(Integer.toString(n++));
            buf.append(suffix);

            basename = buf.toString();
        }

        // Records the chosen name so later calls that share the map see it as taken.
        basenames.put(basename, url);

        return basename;
    }

    public String listDocumentResources(String docURL,
                                        final boolean attachmentsOnly) {
        final URL url = toURL(docURL);
        final String[] list = new String[1];

        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        OpenedDocument document =
                            (url == null ?
                             app.getActiveOpenedDocument() :
                             app.getOpenedDocument(url));

                        if (document != null) {
                            String[] array = listResources(document, attachmentsOnly);
                            // The result alternates lines: a systemId, then the base URL it
                            // resolves against. It is null when the document has none.
                            list[0] = makeList(array);
                        }
                    }
                }
            });

        return list[0];
    }

    protected String[] listResources(OpenedDocument document,
                                     boolean attachmentsOnly) {
        Document doc = document.getDocument();

        ResourceSelector[] resources =
            (ResourceSelector[])
            doc.getProperty(Constants.DOCUMENT_RESOURCES_PROPERTY);

        // Returns null when the document declares no resource selectors, has no source URL, or no
        // usable reference is found.
        if (resources == null || resources.length == 0) {
            return null;
        }

        URL docURL = doc.getSourceURL();
        if (docURL == null) {
            return null;
        }

        ArrayList list = new ArrayList();

        for (int i = 0; i < resources.length; ++i) {
            XNode[] array = resources[i].selectResource(doc);

            for (int j = 0; j < array.length; ++j) {
                XNode node2 = array[j];

                URL baseURL = null;
                String systemId = null;

                if (node2 instanceof Attribute) {
                    Attribute attr = (Attribute)node2;

                    if (attr.element.lookupInclusion() != null) {
                        continue;
                    }

                    systemId = attr.value;

                    // The base URL comes from the owning element when it has one, otherwise from
                    // the document's source URL.
                    baseURL = attr.element.getBaseURL();
                    if (baseURL == null) {
                        baseURL = docURL;
                    }
                }
                else if (node2 instanceof Element) {
                    Element elem = (Element)node2;

                    if (elem.lookupInclusion() != null) {
                        continue;
                    }

                    systemId = elem.getText();

                    baseURL = elem.getBaseURL();
                    if (baseURL == null) {
                        baseURL = docURL;
                    }
                }

                if (systemId != null) {
                    systemId = systemId.trim();

                    // Blank or "???" values are dropped, as in remapAttachments.
                    if (systemId.length() == 0 || systemId.equals("???")) {
                        systemId = null;
                    }
                }

                if (systemId != null) {
                    // Ignore fragment in systemId.
                    systemId = URIComponent.setFragment(systemId, null);

                    if (systemId.length() == 0) {
                        systemId = null;
                    }
                }

                if (systemId != null) {
                    // When only attachments are wanted, references that are not non-directory file
                    // URLs are skipped.
                    if (attachmentsOnly && toAttachmentURL(systemId) == null) {
                        continue;
                    }

                    Location loc = null;

                    try {
                        // A systemId that cannot be combined with its base is skipped rather than
                        // failing the whole listing.
                        loc = new Location(systemId, baseURL);
                    } catch (MalformedURLException e) {
                        continue;
                    }

                    // Duplicates are removed through list.contains, which relies on
                    // Location.equals. The first occurrence keeps its position.
                    if (!list.contains(loc)) {
                        list.add(loc);
                    }
                }
            }
        }

        int size = list.size();
        if (size == 0) {
            return null;
        }

        // The list is flattened into pairs: entry i puts its systemId at 2i and its base URL at
        // 2i+1. Two resources give a four-element array.
        String[] array = new String[2 * size];

        for (int i = 0; i < size; ++i) {
            Location loc = (Location)list.get(i);

            array[2 * i] = loc.systemId;
            array[2 * i + 1] = loc.baseURL.toExternalForm();
        }

        return array;
    }

    public String getDocumentAttachment(String docURL, String attachment) {
        // The attachment string must parse as a URL. It is also compared as-is against the listed
        // systemIds, so it has to be written exactly as it appears in the document, without a
        // fragment.
        final URL attachmentURL = toURL(attachment);

        if (attachmentURL == null) {
            return null;
        }

        final URL url = toURL(docURL);
        final String[] encoded = new String[1];

        invokeAndWait(new Runnable() {
                public void run() {
                    if (app.getState() == App.State.INITIALIZED) {
                        OpenedDocument document =
                            (url == null ?
                             app.getActiveOpenedDocument() :
                             app.getOpenedDocument(url));

                        // The attachment is sent only if the document currently references it and
                        // it did not come with the text supplied when the document was created or
                        // opened.
                        if (document != null &&
                            isAttachment(document, attachment) &&
                            !isSuppliedAttachment(document, attachment)) {
                            try {
                                // The result is the attachment's bytes as Base64 text. A read
                                // failure is reported and leaves the result null.
                                encoded[0] = loadAttachment(attachmentURL);
                            } catch (IOException e) {
                                String msg =
                                    Msg.msg("cannotLoadAttachment",
                                            attachmentURL,
                                            ThrowableUtil.reason(e));
                                reportScriptingError(msg);
                            }
                        }
                    }
                }
            });

        return encoded[0];
    }

    protected boolean isAttachment(OpenedDocument document, String systemId) {
        // The resource list is rebuilt on each call, so the check reflects the document's current
        // content.
        String[] array = listResources(document, true);
        int len;

        if (array == null || (len = array.length) == 0) {
            return false;
        }

        // All system IDs are in [2*i]

        for (int i = 0; i < len; i += 2) {
            if (array[i].equals(systemId)) { // Matching assumes fragment removal!
                return true;
            }
        }

        return false;
    }

    private boolean isSuppliedAttachment(OpenedDocument document,
                                         String systemId) {
        // The array is null when the document was not built from supplied text or had no
        // attachments then. Either way nothing counts as supplied.
        String[] array = suppliedAttachments.get(document);

        if (array != null) {
            for (int i = 0; i < array.length; i += 2) {
                if (array[i].equals(systemId)) {
                    return true;
                }
            }
        }

        return false;
    }

    protected String loadAttachment(URL url) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The stream is opened without caching, so the current bytes are read each time.
        InputStream in = URLUtil.openStreamNoCache(url);

        try {
            OutputStream out = new Base64.OutputStream(buf);
            try {
                FileUtil.copyFile(in, out);
            } finally {
                // The encoding stream is closed in its own finally before the buffer is read. The
                // input stream is closed even when copying fails.
                out.close();
            }
        } finally {
            in.close();
        }

        // Base64 output uses only ASCII characters, so US-ASCII decoding is lossless.
        return buf.toString("US-ASCII");
    }

    // EXECUTING IN EDT
    //

    protected void invokeAndWait(Runnable runnable) {
        PrivilegedRunnable pr = new PrivilegedRunnable(runnable);

        try {
            // Calling SwingUtilities.invokeAndWait from the event thread itself throws, so work
            // already on that thread runs directly.
            if (SwingUtilities.isEventDispatchThread()) {
                pr.run();
            }
            else {
                SwingUtilities.invokeAndWait(pr);
            }
        } catch (Exception e) {
            String msg =
                Msg.msg("appletScriptingError",
                        ThrowableUtil.detailedReason(e, 5));
            reportScriptingError(msg);
        }
    }

    /**
     * Runs the wrapped work through AccessController.doPrivileged. Permission checks made during
     * the work then stop at this class's protection domain instead of also covering callers
     * further up the stack.
     */
    static protected final class PrivilegedRunnable implements Runnable {
        public final Runnable runnable;

        public PrivilegedRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        public void run() {
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                    public Object run() {
                        runnable.run();
                        return null;
                    }
                });
        }
    }

    // MISC.
    //

    protected URL toURL(String str) {
        URL url = null;

        // A null or blank string gives null without a report, and a malformed string is reported
        // and also gives null. Callers that treat null as the active document therefore fall back
        // to it in both cases.
        if (str != null && (str = str.trim()).length() != 0) {
            try {
                url = URLUtil.createURL(str);
            } catch (MalformedURLException e) {
                String msg = Msg.msg("notAnURL", str, ThrowableUtil.reason(e));
                reportScriptingError(msg);
            }
        }

        return url;
    }

    // Report on stderr (the Java Console in a browser).
    protected void reportScriptingError(String msg) {
        // Writes to standard error, which a browser shows in its Java console.
        System.err.println(msg);
    }

    static protected final String makeList(String[] array) {
        // A null array is passed as size -1, so the call returns null.
        return makeList(array, (array == null ? -1 : array.length));
    }

    static protected final String makeList(String[] array, int size) {
        // Joins the first size entries with newline separators and no trailing newline. For
        // example, {"a","b","c"} with size 2 gives "a\nb", and a size of 0 or less gives null.
        if (array != null && size > 0) {
            StringBuilder buf = new StringBuilder();

            for (int i = 0; i < size; ++i) {
                if (i > 0) {
                    buf.append('\n');
                }
                buf.append(array[i]);
            }

            return buf.toString();
        }
        else {
            return null;
        }
    }
}
