/*
 * Hosts an XML editing application inside a Swing applet and gives page scripts public methods to
 * create, open, check, compare, close and export its documents. init builds the application from
 * applet parameters, and each scripting method first turns its string arguments into URLs on the
 * calling thread. It then runs the real work on the Swing event thread through invokeAndWait
 * inside a privileged block and passes results back through one-element arrays. In many lookups a
 * null or blank location selects the active document. Documents built from page-supplied contents
 * have their attachment list recorded in a weak map, which getDocumentAttachment consults.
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
import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.app.CompareRevisionsAction;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.config.Location;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.kit.CloseDocumentAction;
import com.obdelio.xmleditapp.kit.NewDocumentAction;
import com.obdelio.xmleditapp.kit.OpenDocumentAction;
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
 * Applet entry point and script bridge. Nearly every public method after getParameterInfo returns
 * false or null, without acting, while app is not initialized. When one of them gets a malformed
 * location, toURL reports it and returns null, and that method then behaves as if no location had
 * been given.
 */
public class Applet extends JApplet
{
    /**
     * Created reflectively in doInit and cleared in doDestroy. It stays null if the class could
     * not be loaded or constructed, but keeps the instance if only initialize() failed.
     */
    protected ApplicationBase app;

    /**
     * Maps each document created or opened from page-supplied contents to the listResources(odoc,
     * true) pairs it had at that moment, or to null if it had none. Weak keys let an entry
     * disappear once its OpenedDocument is no longer strongly reachable elsewhere. Documents
     * opened through OpenDocumentAction never get an entry.
     */
    private final Map<OpenedDocument, String[]> suppliedAttachments =
	new WeakHashMap<OpenedDocument, String[]>();
    
    /**
     * Runs doInit through invokeAndWait, so the application and its Swing components are built on
     * the event thread, and init returns only after that finishes.
     */
    public void init()
    {
	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    doInit();
		}
	    });
    }
    
    /**
     * Collects arguments, picks the application class, prepares the shared environment, then
     * constructs and initializes the application. Any failure along the way is shown in the applet
     * area instead of being thrown.
     */
    protected void doInit()
    {
	// Support each applet argument on the command-line of the
	// standalone application.
	ArrayList<String> cmdLine = new ArrayList<String>();
	// Every index from 0 to 99 is probed and gaps are skipped. For example, if only argument0 and
	// argument5 are set, the command line has two entries in that order.
	for (int i = 0; i < 100; ++i) {
	    String arg = getParameter("argument" + i);
	    if (arg != null)
		cmdLine.add(arg);
	}

	// Allow the applet to load a specific subclass of
	// ApplicationBase rather than the default Application class.
        String appClass = getParameter("appClass");
        // The value is trimmed in place, so " pkg.App " loads "pkg.App". A missing or all-blank
        // value falls back to the default application class.
        if (appClass == null || (appClass = appClass.trim()).length() == 0)
            appClass = "com.obdelio.xmleditapp.app.Application";
	
	// The same map goes to both WebStart.initAppEnvironment and the application constructor, so
	// the application can reach this applet under the "applet" key.
	HashMap<String, Object> props = new HashMap<String, Object>();
	props.put("applet", this);
	
	// Runs before the application class is loaded, so the environment already holds the command
	// line when the constructor runs.
	WebStart.initAppEnvironment((String[]) cmdLine.toArray(StringUtil.EMPTY_LIST), props);

	try {
	    // The class must have a public constructor taking a single Map and must be an
	    // ApplicationBase, otherwise the cast fails. ClassNotFoundException, reflection failures,
	    // ClassCastException and exceptions from initialize() all end in the catch below.
	    app = (ApplicationBase) Class.forName(appClass).
		getConstructor(new Class[] { Map.class }).
		newInstance(new Object[] { props });

	    app.initialize();
	} catch (Exception e) {
	    String message = Msg.msg("cannotCreateApp",
				     appClass, 
				     ThrowableUtil.detailedReason(e));
	    showInitError(message);
	}
    }

    /**
     * Replaces whatever the content pane holds with the message in red, so a failed start is
     * visible on the page rather than only in a console.
     */
    protected void showInitError(String message)
    {
	MultiLineJLabel label = new MultiLineJLabel(message);
	label.setForeground(Color.RED);

	getContentPane().removeAll();
	getContentPane().add(label);
    }

    public void start()
    {
	// NOP
    }
    
    public void stop()
    {
	// NOP
    }

    /**
     * Disposes the application on the event thread and waits for it, as init does for creation.
     */
    public void destroy()
    {
	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    doDestroy();
		}
	    });
    }
    
    /**
     * Clears the field before disposing, so running doDestroy a second time finds null and does
     * nothing.
     */
    protected void doDestroy()
    {
	if (app != null) {
	    ApplicationBase tmp = app;
	    app = null;
	    tmp.dispose();
	}
    }

    public String getAppletInfo()
    {
        return Edition.getProductFullName();
    }

    /**
     * Each row follows the Applet convention of name, type and description. The second row covers
     * the whole argument0 to argument99 range that doInit probes.
     */
    public String[][] getParameterInfo()
    {
	return new String[][] {
	    { "appClass", "fully qualified Java class name",
	      "The class name of the application to be used as an applet.\n" +
	      "Default: com.obdelio.xmleditapp.app.Application" },

	    { "argument0-99", "string", "The applet equivalent of command-line arguments." },
        };
    }
    
    // Public scripting interface
    //------------------------------------------------------------------------

    // Set the default credentials (username and password) to be sent whenever
    // the server "host" requires authentication.
    // 
    // Arguments:
    // - host: host name or IP address
    // - port: port number (e.g. 80 or 443) or -1 if port number unspecified
    // - realm: authentication prompt
    // - authScheme: authentication scheme (e.g. "Basic" or "Digest")
    // - username: username
    // - password: password
    public void addAuthorization(final String host,
				 final int port,
				 final String realm,
				 final String authScheme, 
				 final String username, 
				 final String password)
    {
	// The password becomes a char array here, on the event thread. If the application is not yet
	// initialized, the credentials are dropped silently.
	invokeAndWait(new Runnable() 
	    {
		public void run()
		{
		    if (app.isInitialized()) {
			app.addAuthorization(host, port, realm, authScheme, 
					     username, password.toCharArray());
		    }
		}
	    });
    }
    
    // Set default credentials from an authorization info string.
    // An invalid info is reported as a scripting error.
    public void addAuthorization(final String info)
    {
	// Only IllegalArgumentException from parsing the info string is turned into a scripting error.
	// Other exceptions reach invokeAndWait's catch.
	invokeAndWait(new Runnable() 
	    {
		public void run()
		{
		    if (app.isInitialized()) {
			try {
			    app.addAuthorization(info);
			} catch (IllegalArgumentException e) {
			    reportScriptingError(ThrowableUtil.reason(e)); 
			}
		    }
		}
	    });
    }
    
    // Creates a new document from the contents of location
    // "templateLocation". "saveLocation" is null for an anonymous document.
    public boolean newDocument(final String templateLocation,
			       final String saveLocation,
			       final boolean createSaveFile)
    {
	// The template location is required, so a blank or malformed one returns false before any work
	// is queued.
	final URL templateURL = toURL(templateLocation);
	if (templateURL == null)
	    return false;

	// Null if anonymous.
	final URL saveURL = toURL(saveLocation);

	// A one-element array is used because the anonymous Runnable can only capture final locals.
	// The task writes it on the event thread, and it is read here after invokeAndWait returns.
	final boolean[] done = { false };

	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (app.isInitialized()) {
			NewDocumentAction action = app.getNewDocumentAction();
			if (action != null) {
			    done[0] = action.newDocument(templateURL, 
							 saveURL, 
							 createSaveFile);
			}
		    }
		}
	    });

	return done[0];
    }
    
    // Creates a new document using template "templateName" of configuration
    // "configurationId". "saveLocation" is null for an anonymous document.
    public boolean newDocument(final String configurationId,
			       final String identifyTemplate,
			       final String saveLocation,
                               final boolean createSaveFile)
    {
	// Null if anonymous.
	final URL saveURL = toURL(saveLocation);

	final boolean[] done = { false };

	// Unlike the URL-based overload, the template is named by configuration ID and template
	// identifier, so only the save location needs converting.
	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (app.isInitialized()) {
			NewDocumentAction action = app.getNewDocumentAction();
			if (action != null) {
			    done[0] = action.newDocument(configurationId, 
							 identifyTemplate,
							 saveURL, 
							 createSaveFile);
			}
		    }
		}
	    });

	return done[0];
    }
    
    // Creates a new document using "template", the contents of a template
    // document. "saveLocation" is null for an anonymous document.
    public boolean newDocument(final String template,
			       final String saveLocation)
    {
	// Delegates with createSaveState set to false.
	return newDocumentFromTemplate(template, saveLocation, false);
    }
    
    // Creates a new document using "template", the contents of a template
    // document. "saveLocation" is null for an anonymous document.
    public boolean newDocumentFromTemplate(final String template, 
					   final String saveLocation, 
					   final boolean createSaveState)
    {
	// Null if anonymous.
	final URL saveURL = toURL(saveLocation);

	final boolean[] done = { false };

	invokeAndWait(new Runnable() 
	    {
		public void run()
		{
		    if (app.isInitialized()) {
			done[0] = newDocumentFromTemplate(
			    template, saveURL, createSaveState);
		    }
		}
	    });

	return done[0];
    }
    
    // Returns: [true || false]
    protected boolean newDocumentFromTemplate(String template, 
					      URL saveURL, 
					      boolean createSaveState)
    {
	// A document without a save location gets a unique "untitled" URL relative to the document
	// base, so it can still be told apart from the other opened documents.
	URL location;
	if (saveURL != null)
	    location = saveURL;
	else
	    location = anonymousDocURL(true);
	
	OpenedDocument odoc = app.createOpenedDocument();
	
	// creating() may refuse the location. In that case nothing has been parsed or registered yet,
	// and false is returned.
	if (! odoc.creating(location))
	    return false;
	
	// The system ID makes relative references inside the template resolve against the chosen
	// location, not against the page.
	InputSource template_input = new InputSource(new StringReader(template));
	template_input.setSystemId(location.toExternalForm());
	
	if (! odoc.newFromTemplate(template_input, saveURL, createSaveState))
	    return false;
	
	// The document is registered before its attachments are recorded, and the record is a snapshot
	// taken right after parsing. Later edits do not update it.
	app.addOpenedDocument(odoc);
	suppliedAttachments.put(odoc, listResources(odoc, true));
	
	// Validation runs only after the document is registered, and is tagged with Reason.NEW.
	if (odoc.canCheckValidity())
	    odoc.checkValidity(Reason.NEW, null);

	return true;
    }

    // Opens the document specified by "location".
    public boolean openDocument(final String location,
                                final boolean readOnly)
    {
	// An explicit location is required, unlike the lookups that fall back to the active document.
	final URL url = toURL(location);
	if (url == null)
	    return false;
	
	final boolean[] done = { false };

	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (app.isInitialized()) {
			OpenDocumentAction action = app.getOpenDocumentAction();
			if (action != null) {
			    done[0] = action.openDocument(url, readOnly);
			}
		    }
		}
	    });

	return done[0];
    }
    
    // Opens a document whose contents are "documentContents".
    // "saveLocation" is null for an anonymous document.
    public boolean openDocument(final String documentContents, 
                                final String saveLocation, 
                                final boolean readOnly)
    {
	// Delegates with createSaveState set to false.
	return openDocument(documentContents, saveLocation, readOnly, 
                            false);
    }

    // Extended version.
    public boolean openDocument(final String documentContents, 
                                final String saveLocation, 
                                final boolean readOnly,
                                final boolean createSaveState)
    {
	// Null if anonymous.
	final URL saveURL = toURL(saveLocation);
	
	final boolean[] done = { false };

	invokeAndWait(new Runnable() 
	    {
		public void run()
		{
		    if (app.isInitialized()) {
			done[0] = openDocument(documentContents, saveURL, 
					       readOnly, createSaveState);
		    }
		}
	    });

	return done[0];
    }

    // Returns: [true || false]
    protected boolean openDocument(String documentContents, 
				   URL saveURL, 
				   boolean readOnly, 
				   boolean createSaveState)
    {
	// Unlike newDocumentFromTemplate, an anonymous document here is named from the "unknown"
	// message, so the two kinds of anonymous document get different names.
	URL location;
	if (saveURL != null)
	    location = saveURL;
	else
	    location = anonymousDocURL(false);
	
	OpenedDocument odoc = app.createOpenedDocument();
	// The null argument is passed through to opening() unchanged. If opening() refuses, nothing is
	// parsed or registered.
	if (! odoc.opening(location, null, readOnly))
	    return false;
	
	InputSource template_input = new InputSource(new StringReader(documentContents));
	template_input.setSystemId(location.toExternalForm());
	
	if (! odoc.open(template_input, readOnly, createSaveState))
	    return false;

	// Same order as newDocumentFromTemplate: register the document, snapshot its attachments, then
	// validate, here with Reason.OPEN.
	app.addOpenedDocument(odoc);
	suppliedAttachments.put(odoc, listResources(odoc, true));
	
	if (odoc.canCheckValidity())
	    odoc.checkValidity(Reason.OPEN, null);
	
	return true;
    }
    
    // Returns a URL, relative to the applet's document base, which is not
    // that of an opened document. "untitled" selects the "untitled" name
    // rather than the "unknown" one.
    protected URL anonymousDocURL(boolean untitled)
    {
	// Candidates are name, name2, name3 up to name100, and the first one not already open is
	// returned. If all 100 are open, the last candidate tried is returned.
	URL url = null;
	
	// getDocumentBase can be null, for example outside a browser. The file URL of a relative "any"
	// path then serves as base, so candidates resolve beside it.
	URL base = getDocumentBase();
	if (base == null)
	    base = FileUtil.fileToURL(new File("any"));
	
	String name = null;
	if (untitled)
	    name = Msg.msg("untitled");
	else
	    name = Msg.msg("unknown");
	
	for (int i = 0; i < 100; ++i) {
	    String relative = name;
	    // The counter is skipped at i equal to 1. For example, i equal to 2 gives "untitled3".
	    if (i > 0)
		relative = relative + Integer.toString(1 + i);
	    
	    try {
		// Quoting the path keeps a localized name with spaces or other special characters valid as
		// a relative URL reference.
		String relativeURL = URIComponent.quotePath(relative);
		url = URLUtil.createURL(base, relativeURL);
	    } catch (MalformedURLException e) {
		// If the quoted name still cannot be resolved against the base, a file URL for the bare
		// relative name is used for this candidate.
		url = FileUtil.fileToURL(new File(relative));
	    }
	    
	    if (! isOpenedDocument(url))
		break;
	}
	
	return url;
    }
    
    /**
     * Compares with URL.equals against each opened document's location. A null array from the
     * application counts as no documents.
     */
    protected boolean isOpenedDocument(URL docURL)
    {
	OpenedDocument[] docs = app.getOpenedDocuments();
	if (docs != null) {
	    for (OpenedDocument doc : docs) {
		if (docURL.equals(doc.getLocation()))
		    return true;
	    }
	}
	
	return false;
    }
    
    // Both documents must be opened.
    public boolean canCompareRevisions(String originalDocLocation, 
                                       String modifiedDocLocation)
    {
	// Both locations are required, and each must name an already opened document. Otherwise the
	// answer is false without asking the action.
	final URL url1 = toURL(originalDocLocation);
	if (url1 == null)
	    return false;
	
	final URL url2 = toURL(modifiedDocLocation);
	if (url2 == null)
	    return false;

	final boolean[] can = { false };

	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (app.isInitialized()) {
			CompareRevisionsAction action = app.getCompareRevisionsAction();
			if (action != null) {
			    OpenedDocument doc1 = app.getOpenedDocument(url1);
			    OpenedDocument doc2 = app.getOpenedDocument(url2);
			    if (doc1 != null && doc2 != null)
				can[0] = action.canCompareRevisions(doc1, doc2);
			}
		    }
		}
	    });

	return can[0];
    }
    
    // Both documents must be opened.
    public boolean compareRevisions(String originalDocLocation, 
                                    String modifiedDocLocation, 
                                    final boolean vertical)
    {
	// Same preconditions as canCompareRevisions. vertical is passed to the action unchanged.
	final URL url1 = toURL(originalDocLocation);
	if (url1 == null)
	    return false;
	
	final URL url2 = toURL(modifiedDocLocation);
	if (url2 == null)
	    return false;

	final boolean[] done = { false };

	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (app.isInitialized()) {
			CompareRevisionsAction action = app.getCompareRevisionsAction();
			if (action != null) {
			    OpenedDocument doc1 = app.getOpenedDocument(url1);
			    OpenedDocument doc2 = app.getOpenedDocument(url2);
			    if (doc1 != null && doc2 != null) {
				done[0] = action.compareRevisions(
				    doc1, doc2, vertical);
			    }
			}
		    }
		}
	    });
	
	return done[0];
    }
    
    // Returns: [true || false]
    public boolean isSaveNeeded(String docLocation)
    {
	// A blank location means the active document. If no document matches, the answer is false.
	final URL docURL = toURL(docLocation);

	final boolean[] needed = { false };

	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (app.isInitialized()) {
			OpenedDocument oDoc = null;
			
			if (docURL == null) {
			    oDoc = app.getActiveOpenedDocument();
			} else {
			    oDoc = app.getOpenedDocument(docURL);
			}
			
			if (oDoc != null)
			    needed[0] = oDoc.isSaveNeeded();
		    }
		}
	    });

	return needed[0];
    }

    // Returns: [true || false]
    public boolean isAnySaveNeeded(String docLocation)
    {
	// Like isSaveNeeded, but when the document itself is clean it also asks its source editor, if
	// it has one, whether the source text needs saving.
	final URL docURL = toURL(docLocation);

	final boolean[] needed = { false };

	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (app.isInitialized()) {
			OpenedDocument oDoc = null;
			
			if (docURL == null) {
			    oDoc = app.getActiveOpenedDocument();
			} else {
			    oDoc = app.getOpenedDocument(docURL);
			}
			
			if (oDoc != null) {
			    if (oDoc.isSaveNeeded()) {
				needed[0] = true;

			    } else {
				SourceEditor ed = oDoc.getSourceEditor();
				if (ed != null)
				    needed[0] = ed.isSaveSourceNeeded();
			    }
			}
		    }
		}
	    });

	return needed[0];
    }
        
    // Returns: [true || false]
    public boolean unsetSaveNeeded(String docLocation)
    {
	// Returns true once the flag has been cleared on a matching document, and false when none
	// matches.
	final URL docURL = toURL(docLocation);

	final boolean[] done = { false };

	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (app.isInitialized()) {
			OpenedDocument oDoc = null;
			
			if (docURL == null) {
			    oDoc = app.getActiveOpenedDocument();
			} else {
			    oDoc = app.getOpenedDocument(docURL);
			}
			
			if (oDoc != null) {
			    oDoc.unsetSaveNeeded();
			    done[0] = true;
                        }
		    }
		}
	    });

	return done[0];
    }

    // Returns null if there are no diagnostics. Otherwise returns the
    // overall severity (see DiagnosticUtil.getDiagnosticSeverity())
    // followed by one line per diagnostic, with its whitespace collapsed.
    public String checkValidity(String docLocation) {
	// Validation is rerun with Reason.CHECK before reading diagnostics, so the result reflects the
	// current contents. The result is null when no document matches, when the document cannot be
	// checked, or when no diagnostics remain.
	final URL docURL = toURL(docLocation);

	final String[] checked = new String[1];

	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (app.isInitialized()) {
			OpenedDocument oDoc = null;
			
			if (docURL == null) {
			    oDoc = app.getActiveOpenedDocument();
			} else {
			    oDoc = app.getOpenedDocument(docURL);
			}
			
			if (oDoc != null && oDoc.canCheckValidity()) {
			    oDoc.checkValidity(Reason.CHECK, null);

			    Diagnostic[] diagnostics = oDoc.getDiagnostics();
			    if (diagnostics != null && diagnostics.length > 0) {
                                StringBuilder buffer = new StringBuilder();
				buffer.append(DiagnosticUtil.getDiagnosticSeverity(
						  diagnostics));

				// Each diagnostic goes on its own line after the severity line. Collapsing its
				// whitespace keeps embedded newlines from splitting one diagnostic across several
				// lines.
				for (int i = 0; i < diagnostics.length; ++i) {
				    buffer.append('\n');
                                    buffer.append(XMLText.collapseWhiteSpace(
                                                      DiagnosticImpl.format(diagnostics[i])));
                                }
                                checked[0] = buffer.toString();
                            }
			}
		    }
		}
	    });

	return checked[0];
    }

    // Returns: [true || false]
    public boolean closeDocument(String docLocation, 
				 boolean discardUnsavedChanges)
    {
	// A blank location means the active document.
	final URL docURL = toURL(docLocation);
	
	final boolean[] done = { false };

	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (app.isInitialized()) {
			CloseDocumentAction action = app.getCloseDocumentAction();
			if (action != null) {
			    OpenedDocument oDoc;
			    
			    if (docURL == null)
				oDoc = app.getActiveOpenedDocument();
			    else 
				oDoc = app.getOpenedDocument(docURL);
			    
			    // Finding nothing to close counts as success.
			    if (oDoc == null)
				done[0] = true;
			    else
				done[0] = action.closeDocument(oDoc, discardUnsavedChanges);
			}
		    }
		}
	    });
	
	return done[0];
    }

    /**
     * Returns the opened documents' locations, one per line, in the application's order, or null
     * when none is open.
     */
    public String listDocuments()
    {
	final String[] urls = new String[1];

	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (app.isInitialized()) {
			OpenedDocument[] oDocs = app.getOpenedDocuments();
			if (oDocs != null && oDocs.length > 0) {
			    String[] locations = new String[oDocs.length];
			    for (int i = 0; i < oDocs.length; ++i)
				locations[i] = oDocs[i].getLocation().toExternalForm();
			    urls[0] = makeList(locations);
			}
		    }
		}
	    });
	
	return urls[0];
    }

    public String listChangedDocuments()
    {
	final String[] urls = new String[1];

	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (app.isInitialized()) {
			OpenedDocument[] oDocs = app.getOpenedDocuments();
			if (oDocs != null && oDocs.length > 0) {
			    // The array is sized for all documents but only the first n slots are filled.
			    // makeList(locations, n) ignores the rest and returns null when n is 0.
			    String[] locations = new String[oDocs.length];
			    int n = 0;
			    for (int i = 0; i < oDocs.length; ++i) {
				if (oDocs[i].isSaveNeeded()) {
				    locations[n++] = oDocs[i].getLocation().toExternalForm();
				}
			    }
			    urls[0] = makeList(locations, n);
			}
		    }
		}
	    });
	
	return urls[0];
    }

    // Returns: null | "the-active-document"
    public String getActiveDocument()
    {
	final String[] urls = new String[1];

	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (app.isInitialized()) {
			OpenedDocument oDoc = app.getActiveOpenedDocument();
			if (oDoc != null)
			    urls[0] = oDoc.getLocation().toExternalForm();
		    }
		}
	    });

	return urls[0];
    }
    
    // Returns: [true || false]
    public boolean setActiveDocument(String docLocation)
    {
	final URL docURL = toURL(docLocation);
	if (docURL == null)
	    return false;

	final boolean[] done = { false };

	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (app.isInitialized()) {
			OpenedDocument doc = app.getOpenedDocument(docURL);
			if (doc != null) {
			    app.setActiveOpenedDocument(doc);
			    done[0] = true;
			}
		    }
		}
	    });

	return done[0];
    }
    
    // Executes editor command "commandName" in the active document view.
    // "parameter" is potentially null and is command-specific.
    // If "query" is true, the command is only prepared, not executed.
    public boolean executeCommand(final String commandName, 
				  final String parameter, 
                                  final boolean query)
    {
	// With query set, success means only that prepareCommand accepted the command. Otherwise
	// executeCommand must also return something other than EXECUTION_FAILED. An unknown command
	// name or a missing active view gives false.
	final boolean[] done = { false };

	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (app.isInitialized()) {
			Command cmd = Commands.getCommand(commandName);
			if (cmd != null) {
			    DocumentView docView = app.getActiveDocumentView();
			    if (docView != null) {
				if (cmd.prepareCommand(docView, parameter, -1, -1)) {
				    if (query ||
                                        cmd.executeCommand(docView, parameter, -1, -1)
                                        != Command.EXECUTION_FAILED)
					done[0] = true;
				}
			    }
			}
		    }
		}
	    });

	return done[0];
    }

    // Returns the contents of the document, saved using UTF-8.
    // If "remapAttachments" is not blank, the references to local file
    // attachments are replaced by base names relative to
    // "remapAttachments" in a copy of the document.
    public String getDocumentContents(String docLocation, 
                                      final String remapAttachments)
    {
        // A blank location means the active document. The result is null if no document matches or
        // saving fails.
        final URL docURL = toURL(docLocation);

	final String[] contents = new String[1];

	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (app.isInitialized()) {
			OpenedDocument oDoc = null;
			
			if (docURL == null) {
			    oDoc = app.getActiveOpenedDocument();
			} else {
			    oDoc = app.getOpenedDocument(docURL);
			}
			
			if (oDoc != null)
			    contents[0] = getContents(oDoc, remapAttachments);
		    }
		}
	    });

	return contents[0];
    }
    
    /**
     * Commits pending edits, optionally remaps attachment references in a copy, then serializes to
     * UTF-8 with the document's configured save options.
     */
    protected String getContents(OpenedDocument oDoc,
                                 String remapAttachments)
    {
        Document doc = oDoc.getDocument();
        // Without this commit, changes not yet pushed into the model would be missing from the
        // saved text.
        SendDocumentEvent.commitChanges(doc);

        ResourceSelector[] selectors = (ResourceSelector[])
            doc.getProperty(Constants.DOCUMENT_RESOURCES_PROPERTY);

        String prefix;
        // Remapping happens only when the prefix is non-blank and the document declares resource
        // selectors. Otherwise the live document is saved as is.
        if (remapAttachments != null &&
            (prefix = remapAttachments.trim()).length() > 0 &&
            selectors != null && selectors.length > 0) {
            // Remap a copy, leaving the opened document unchanged.
            Document doc2 = (Document) doc.copy();
            // Keeps the prefix a directory, so "att" becomes "att/" and a name joins as
            // "att/pic.png".
            if (! prefix.endsWith("/"))
                prefix += "/";
            remapAttachments(doc2, prefix, selectors);
            doc = doc2;
        }

	String contents = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        SaveOptions saveOptions = SavedDocument.getSaveOptions(
            app.getPreferences(), oDoc.getConfiguration());
        // Forced to UTF-8 whatever the configured encoding, because the bytes are decoded as UTF-8
        // just below.
        saveOptions.encoding = "UTF-8";
        // The end call in the finally block runs only if this begin call reported that tracking
        // started, so the two stay paired even when saving throws.
        boolean tracking = DiffSupport.beginSaveEditSessions(doc);
        
        try {
            SaveDocument.save(doc, output, saveOptions);
            contents = output.toString("UTF-8");
        } catch (IOException e) {
	    // The error is reported and contents stays null, so the caller receives null.
	    reportScriptingError(Msg.msg("cannotGetDocumentContents",
                                         oDoc.getLocation(), 
                                         ThrowableUtil.reason(e)));
        } finally {
            if (tracking)
                DiffSupport.endSaveEditSessions(doc);
        }

        return contents;
    }

    // Replaces each reference to a local file attachment by
    // "prefix" + unique base name (+ "#" + fragment if any).
    // Empty references and references equal to "???" are left unchanged.
    protected void remapAttachments(Document doc,
                                    String prefix,
                                    ResourceSelector[] selectors)
    {
        // Shared across all selectors, so every reference to the same file gets the same new name,
        // and different files with the same name get distinct ones.
        HashMap<String, URL> bases = new HashMap<String, URL>();
        for (int i = 0; i < selectors.length; ++i) {
            // Nodes inside an included element are skipped, so only the document's own references
            // change.
            XNode[] nodes = selectors[i].selectResource(doc);

            for (int j = 0; j < nodes.length; ++j) {
                XNode node = nodes[j];
                Attribute attr = null;
                Element elem = null;
                String value = null;

                if (node instanceof Attribute) {
                    attr = (Attribute) node;

                    Element owner = attr.element;
                    if (owner.lookupInclusion() != null)
                        continue;

                    value = attr.value;

                } else if (node instanceof Element) {
                    elem = (Element) node;
                    if (elem.lookupInclusion() != null)
                        continue;

                    value = elem.getText();
                }

                if (value != null) {
                    value = value.trim();
                    if (value.length() == 0 || value.equals("???"))
                        value = null;
                }

                // Example: with prefix "att/", the value "file:/tmp/pic.png#p1" becomes
                // "att/pic.png#p1". A value that is not a file URL, or that ends with "/", is left
                // unchanged.
                if (value != null) {
                    URL url = toAttachmentURL(value);
                    if (url != null) {
                        // The fragment is taken off before naming, so "pic.png#a" and "pic.png#b"
                        // map to the same base name, and is then appended again.
                        String fragment = url.getRef();
                        if (fragment != null)
                            url = URLUtil.setFragment(url, null);

                        String replace = prefix + baseName(url, bases);
                        if (fragment != null)
                            replace = replace + '#' + fragment;

                        if (attr != null) {
                            // The attribute is rewritten through its owner element, replacing the
                            // old value under the same name.
                            attr.element.putAttribute(attr.name, replace);
                        } else {
                            elem.setText(replace);
                        }
                    }
                }
            }
        }
    }

    // Returns the URL of "docLocation" if it is a file URL not ending
    // with "/", null otherwise.
    protected static final URL toAttachmentURL(String docLocation)
    {
        URL docURL = null;

        try {
            docURL = URLUtil.createURL(docLocation);

            // Only file URLs count. A trailing "/" marks a directory, so for example "file:/tmp/"
            // gives null.
            if (! URLUtil.isFileURL(docURL) ||
                docLocation.endsWith("/")) {
                docURL = null;
            }
        } catch (MalformedURLException e) {
            docURL = null;
	}

        return docURL;
    }

    // Returns the raw base name of "attachment", made unique among
    // "rawBaseNames" by inserting "-2", "-3", etc, before the extension.
    protected static final String baseName(URL attachment,
                                           HashMap<String, URL> rawBaseNames)
    {
        // The name is split at its first dot, so "a.tar.gz" gives base "a" and extension
        // ".tar.gz", and a clash yields "a-2.tar.gz". A leading or trailing dot, as in ".profile"
        // or "file.", leaves the whole name as base, and a clash gives ".profile-2".
        String rawBaseName = URLUtil.getRawBaseName(attachment);
        
        String base;
        String ext;

        int ix = rawBaseName.indexOf('.');
        if (ix > 0 && ix < rawBaseName.length() - 1) {
            base = rawBaseName.substring(0, ix);
            ext = rawBaseName.substring(ix);
        } else {
            base = rawBaseName;
            ext = "";
        }
        
        int n = 2;

        // The loop stops at a free name or at a name already held by this same URL, so a repeated
        // attachment reuses its earlier name. If "a.png" and "a-2.png" are held by other files,
        // the third file gets "a-3.png".
        URL url = rawBaseNames.get(rawBaseName);
        while (url != null && ! url.equals(attachment)) {
            StringBuilder buf = new StringBuilder(base);
            buf.append('-');
            buf.append(Integer.toString(n++));
            buf.append(ext);
            rawBaseName = buf.toString();

            url = rawBaseNames.get(rawBaseName);
        }

        // The chosen name is recorded even when it was already held by this URL. That only
        // rewrites the same entry.
        rawBaseNames.put(rawBaseName, attachment);

        return rawBaseName;
    }

    // Returns one line per item: alternately a resource system ID and
    // its base URL. See listResources.
    public String listDocumentResources(String docLocation, 
                                        final boolean attachmentsOnly)
    {
	// A blank location means the active document. The result is null if no document matches or it
	// lists no resources.
	final URL docURL = toURL(docLocation);
        
	final String[] locations = new String[1];

	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (app.isInitialized()) {
			OpenedDocument oDoc = null;
			
			if (docURL == null) {
			    oDoc = app.getActiveOpenedDocument();
			} else {
			    oDoc = app.getOpenedDocument(docURL);
			}

			if (oDoc != null)
			    locations[0] = makeList(listResources(oDoc, attachmentsOnly));
		    }
		}
	    });

	return locations[0];
    }

    // Returns an array of pairs (systemId, baseURL).
    protected String[] listResources(OpenedDocument oDoc,
                                     boolean attachmentsOnly)
    {
        // Collects unique (system ID, base URL) pairs from every node the document's resource
        // selectors select, in selector and node order.
        Document doc = oDoc.getDocument();
        ResourceSelector[] selectors = (ResourceSelector[])
            doc.getProperty(Constants.DOCUMENT_RESOURCES_PROPERTY);
        if (selectors == null || selectors.length == 0)
            return null;

        // Without a source URL there is no fallback base for resolving references, so nothing is
        // listed.
        URL defaultBase = doc.getSourceURL();
        if (defaultBase == null)
            return null;

        ArrayList<Location> locations = new ArrayList<Location>();
        
        for (int i = 0; i < selectors.length; ++i) {
            XNode[] nodes = selectors[i].selectResource(doc);
            
            for (int j = 0; j < nodes.length; ++j) {
                XNode node = nodes[j];
                URL base = null;
                String uri = null;

                if (node instanceof Attribute) {
                    Attribute attr = (Attribute) node;

                    Element owner = attr.element;
                    if (owner.lookupInclusion() != null)
                        continue;

                    uri = attr.value;
                    // The nearest base URL of the element is used when it has one, otherwise the
                    // document's source URL.
                    base = attr.element.getBaseURL();
                    if (base == null)
                        base = defaultBase;

                } else if (node instanceof Element) {
                    Element elem = (Element) node;
                    if (elem.lookupInclusion() != null)
                        continue;

                    uri = elem.getText();
                    base = elem.getBaseURL();
                    if (base == null)
                        base = defaultBase;
                }
                
                if (uri != null) {
                    uri = uri.trim();
                    if (uri.length() == 0 || uri.equals("???"))
                        uri = null;
                }

                if (uri != null) {
                    // The fragment is dropped, so "a.xml#top" is listed as "a.xml". A reference
                    // that was only "#top" becomes empty and is skipped.
                    uri = URIComponent.setFragment(uri, null);
                    if (uri.length() == 0)
                        uri = null;
                }

                // With attachmentsOnly, only file URLs that do not end with "/" are kept, tested
                // on the reference as written, not resolved against the base.
                if (uri != null && 
                    (! attachmentsOnly || toAttachmentURL(uri) != null)) {
                    Location Loca = null;
                    // A reference that cannot form a Location is dropped silently. Duplicates are
                    // judged by Location.equals.
                    try {
                        Loca = new Location(uri, base);
                    } catch (MalformedURLException bug) {}

                    if (Loca != null && ! locations.contains(Loca))
                        locations.add(Loca);
                }
            }
        }
        
        String[] list = null;
        int n = locations.size();
        if (n > 0) {
            // Pairs are flattened, so entry 2i holds the system ID and entry 2i+1 its base URL.
            // Two resources give four strings.
            list = new String[2*n];
            for (int i = 0; i < n; ++i) {
                Location Loca = locations.get(i);
                list[2*i] = Loca.systemId;
                list[2*i + 1] = Loca.baseURL.toExternalForm();
            }
        }

        return list;
    }

    // Returns null|Base64content
    //
    // Only an attachment referenced by the document may be loaded.
    public String getDocumentAttachment(String docLocation, 
                                        final String attachmentURI)
    {
	// The attachment URI is required and must parse as a URL, otherwise null is returned at once.
	final URL attachmentURL = toURL(attachmentURI);
	if (attachmentURL == null)
	    return null;

        final URL docURL = toURL(docLocation);

	final String[] attachment = new String[1];

	invokeAndWait(new Runnable()
	    {
		@Override
		public void run()
		{
		    if (app.isInitialized()) {
			OpenedDocument oDoc = null;
			
			if (docURL == null) {
			    oDoc = app.getActiveOpenedDocument();
			} else {
			    oDoc = app.getOpenedDocument(docURL);
			}
			
			// The URI must exactly equal a system ID that listResources currently reports as an
			// attachment, and must not be among those recorded when the page supplied the
			// document's contents.
			if (oDoc != null && isAttachment(oDoc, attachmentURI) &&
			    !isSuppliedAttachment(oDoc, attachmentURI)) {
			    try {
				// Any IOException while reading or encoding is reported, and the result stays
				// null.
				attachment[0] = loadAttachment(attachmentURL);
			    } catch (IOException e) {
				reportScriptingError(Msg.msg("cannotLoadAttachment",
							     attachmentURL, 
							     ThrowableUtil.reason(e)));
			    }
			}
		    }
		}
	    });

	return attachment[0];
    }
    
    // Returns true if "attachmentURI" is the system ID of one of the
    // attachments of the document.
    protected boolean isAttachment(OpenedDocument oDoc, String attachmentURI)
    {
	// Only the even entries, the system IDs, are compared. The string comparison is exact, after
	// listResources has trimmed the references and removed their fragments.
	String[] Locas = listResources(oDoc, true);
        int n = 0;
	if (Locas != null && (n = Locas.length) != 0) {
	    for (int i = 0; i < n; i += 2) {
		if (Locas[i].equals(attachmentURI))
		    return true;
	    }
	}

	return false;
    }
    
    // Returns true if "attachmentURI" was already an attachment of the
    // document when the page supplied it.
    private boolean isSuppliedAttachment(OpenedDocument oDoc,
					 String attachmentURI)
    {
	// A document with no entry in the map, such as one opened through OpenDocumentAction, yields
	// false.
	String[] Locas = suppliedAttachments.get(oDoc);
	if (Locas != null) {
	    for (int i = 0; i < Locas.length; i += 2) {
		if (Locas[i].equals(attachmentURI))
		    return true;
	    }
	}

	return false;
    }
    
    protected String loadAttachment(URL attachmentURL)
	throws IOException
    {
	// The bytes are read with caching disabled, Base64-encoded through out into buf, and returned
	// as text.
	ByteArrayOutputStream buf = new ByteArrayOutputStream();

	InputStream in = URLUtil.openStreamNoCache(attachmentURL);
	try {

	    OutputStream out = new Base64.OutputStream(buf);
	    try {
		FileUtil.copyFile(in, out);
	    } finally {
		// out is closed before buf is read, so everything written through it has reached buf. The
		// input stream is closed on every path as well.
		out.close();
	    }

	} finally {
	    in.close();
	}
	
	// Base64 output uses only ASCII characters, so US-ASCII decodes it exactly.
	return buf.toString("US-ASCII");
    }
    

    // Helper methods
    //------------------------------------------------------------------------

    protected void invokeAndWait(Runnable task)
    {
	Runnable privilegedTask = new PrivilegedRunnable(task);

	try {
	    // SwingUtilities.invokeAndWait throws an Error when called on the event thread itself, so
	    // a call made there runs the task directly.
	    if (SwingUtilities.isEventDispatchThread())
		privilegedTask.run();
	    else
		SwingUtilities.invokeAndWait(privilegedTask);

	} catch (Exception e) {
	    // Catches InterruptedException, InvocationTargetException and, when the task ran inline,
	    // its runtime exceptions. Up to 5 levels of cause detail go into the report.
	    reportScriptingError(Msg.msg("appletScriptingError",
                                         ThrowableUtil.detailedReason(e, 5)));
	}
    }
    
    /**
     * Wraps a task in AccessController.doPrivileged. Permission checks made during the task then
     * stop at this frame and use the applet code's own permissions, not those of the calling
     * script's stack.
     */
    protected static final class PrivilegedRunnable implements Runnable
    {
	public final Runnable runnable;

	public PrivilegedRunnable(Runnable runnable)
	{
	    this.runnable = runnable;
	}

	public void run()
	{
	    AccessController.doPrivileged(new PrivilegedAction<Object>() {
		    public Object run()
		    {
			runnable.run();
			return null;
		    }
		});
	}
    }

    /**
     * Trims the location first. Null or blank gives null without any report, and a malformed value
     * is reported and also gives null.
     */
    protected URL toURL(String docLocation)
    {
	if (docLocation != null && 
	    (docLocation = docLocation.trim()).length() != 0) {
	    
	    try {
                return URLUtil.createURL(docLocation);

	    } catch (MalformedURLException e) {
                reportScriptingError(
                    Msg.msg("notAnURL", docLocation, ThrowableUtil.reason(e)));
	    }
	}
	
	return null;
    }
    
    /**
     * Writes only to standard error. The method is protected, so a subclass can route messages
     * elsewhere.
     */
    protected void reportScriptingError(String message)
    {
	System.err.println(message);
    }

    protected static final String makeList(String[] array)
    {
	// A null array is passed on with length -1, which the overload below turns into null.
	return makeList(array, array == null ? -1 : array.length);
    }

    protected static final String makeList(String[] array, int length)
    {
	// Joins the first length entries with newlines, with no trailing newline, so ["a","b"] gives
	// "a\nb". A null array or a non-positive length gives null, not an empty string.
	if (array == null || length <= 0)
	    return null;

        StringBuilder buffer = new StringBuilder();
	for (int i = 0; i < length; ++i) {
	    if (i > 0)
		buffer.append('\n');
	    buffer.append(array[i]);
	}
	return buffer.toString();
    }
}
