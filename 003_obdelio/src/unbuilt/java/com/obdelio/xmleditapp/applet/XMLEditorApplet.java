/*
 * Hosts an XML editor inside a Swing applet and lets page scripts load a document into it and read
 * it back. init reads the applet parameters, prepares a per-user directory holding a work folder
 * and a LOCK file, and configures the embedded editor. An opening runs in three stages: open and
 * beginOpen on the event dispatch thread; an OpenThread that takes a file lock on LOCK, sweeps
 * stale copies and writes the document plus a manifest into a fresh folder; and an OpenTimerAction
 * that polls that thread every 250 ms, then runs openDoc and endOpen, which releases the lock.
 * Reading back commits edits, copies referenced local resources beside the document, saves it and
 * returns its bytes, optionally zipped, gzipped and base64-encoded. The fields from targetDoc to
 * openTimer are shared by these stages: the timer clears the monitor, thread and timer, and
 * endOpen clears the rest.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.edit.DocumentResource;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.util.ZipUtil;
import com.obdelio.xmleditapp.kit.EditorEvent;
import com.obdelio.xmleditapp.kit.EditorListener;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.OpenedDocumentHook;
import com.obdelio.xmleditapp.kit.SaveDocument;
import com.obdelio.xmleditapp.kit.part.CloseAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileLock;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JApplet;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Implements the editor and document hooks so that it can trace events, save a local copy when its
 * editor goes away and delete that copy once the document closes unmodified.
 */
public class XMLEditorApplet extends JApplet implements EditorListener,
                                                          OpenedDocumentHook
{
    /** Configurable applet parameter. */
    protected long millisBeforeDeletingLocalCopy;
    /**
     * Default hour count, so the default limit is 48 * 3600 * 1000 = 172,800,000 ms.
     */
    protected static final int HOURS_BEFORE_DELETING_LOCAL_COPY = 48; // 2 days.

    /** Location in the local file system of <var>XXE_UserDir</var>. */ 
    protected File userDir;

    /** Location of <b>userDir</b>/work . */
    protected File workDir;

    /** Location of <b>workDir</b>/LOCK . */
    protected File lockFile;

    /** This applet is a wrapper around a commonly configured
      * ObdeLio XML Editor. */
    protected XMLEditor xmlEditor;

    /** Not <b>null</b> while an opening is in progress. */
    protected OpenedDocument targetDoc;
    // Params passed to XMLEditorApplet.open.
    protected Object docSource;
    /**
     * Bitwise-or of the FORMAT_* constants describing how docSource is encoded; 0 lets a URL
     * source guess its format from its content type.
     */
    protected int docSourceFormat;
    // Used for locking workDir.
    protected FileOutputStream locked;
    /**
     * The stream and the lock on lockFile are taken by OpenThread and stay held after it returns,
     * through openDoc, until endOpen releases and clears them.
     */
    protected FileLock lock;
    // null unless opening failed.
    protected String openError;
    // Where doc and accompanying files (resources, see below) are stored.
    protected File docDir;
    // Main document file.
    protected File docFile;
    // Monitors the opening.
    protected ProgressMonitor openMonitor;
    /**
     * The worker thread and the polling timer exist only while an opening is in progress;
     * OpenTimerAction sets both back to null when it finishes.
     */
    protected OpenThread openThread;
    protected Timer openTimer;

    /**
     * Distinct bits, so they can be combined: "zip,gzip" parses to 1 | 2 = 3, and adding base64
     * gives 7.
     */
    protected static final int FORMAT_ZIP_ARCHIVE = 1;
    protected static final int FORMAT_GZIP_COMPRESSED = 2;
    protected static final int FORMAT_BASE64_ENCODED = 4;

    /**
     * Defaults to true, so every editor and document hook call below prints a line to standard
     * error.
     */
    public boolean trace = true;

    public XMLEditorApplet()
    {
    }

    /**
     * <p>The applet parameters are:</p>
     *
     *   <ul>
     *   <li>hoursBeforeDeletingLocalCopy: (optional) A positive integer value
     *     (>= 1). The default value is 48.<br><b>Delete the local copy of a
     *    document after the specified number of hours following its
     *      last modification.</b></li>
     *   <li>formatPluginClassNames: (optional) A list of class names separated
     *     by ';'. The default value is empty.<br><b>Specifies the non-XML
     *       format plug-ins to be registered by this applet.</b></li>
     *   <li>foProcessorPluginClassNames: (optional) A list of class names
     *     separated by ';'. The default value is empty.<br><b>Specifies the
     *       FO processor plug-ins to be registered by this applet.</b></li>
     *   <li>imageToolkitPluginClassNames: (optional) A list of class names
     *     separated by ';'. The default value is empty.<br><b>Specifies the
     *       image toolkit plug-ins to be registered by this applet.</b></li>
     *   <li>configurations: (optional) A list of URLs separated by
     *     ';'. The default value is empty.<br><b>Specifies the ObdeLio XML
     *       Editor configurations to be used by this applet.</b></li>
     *   <li>catalogs: (optional) A list of URLs separated by ';'. The default
     *     value is empty.<br><b>Specifies the XML catalogs to be used
     *       by this applet.</b></li>
     *   <li>guiSpecification: (optional) The URL of a GUI specification file.
     *     The default value is xxe-gui:applet/default.xxe_gui.<br><b>Use the
     *       specified GUI specification.</b></li>
     *   <li>preferences: (optional) The URL of a Java property file. The
     *     default value is empty.<br><b>Custom default values for user
     *     preferences such as &quot;maxUndo&quot;, &quot;indent&quot;,
     *     &quot;encoding&quot;, etc.</b></li>
     *   <li>preference0, preference1, ..., preference19: (optional)
     *     Each preference0, ..., preference19 param is a key=value pair
     *     where key and value are separated by '='. The default value is
     *     empty.<br><b>Each preference0, ..., preference19 specifies a
     *     single user preference, overriding the one specified using
     *     preferences.</b></li>
     *
     *   <li>openLocation: (optional) The URL of a document to be
     *     automatically opened by the applet. The default value is empty.
     *     <b>Tells to automatically open a document after applet start-up.</b></li>
     *
     *   <li>openFlags: (optional) a combination of 'zip', 'gzip' and 'base64'
     *     separated by ','. The default value is empty.<br>
     *       <b>Specifies the &quot;format&quot; of the file downloaded using
     *       the value of parameter <var>openLocation</var>. Ignored unless
     *       parameter <var>openLocation</var> is specified.</b></li>
     *   </ul>
     */
    public void init()
    {
	// Problems are collected rather than thrown so that startup goes on with defaults and the
	// messages are passed to the editor as start errors.
	ArrayList errors = new ArrayList();

	// Applet parameters.

	millisBeforeDeletingLocalCopy = parseMillis(
	    "hoursBeforeDeletingLocalCopy", 
	    HOURS_BEFORE_DELETING_LOCAL_COPY, errors);

	String value;

        // A missing parameter gives an empty array, and the editor receives an array in either
        // case.
        value = getParameter("formatPluginClassNames");
	String[] formatPluginClassNames;
	if(value == null)
	    formatPluginClassNames = new String[0];
	else
	    formatPluginClassNames = StringUtil.split(value, ';');

        value = getParameter("foProcessorPluginClassNames");
	String[] foProcessorPluginClassNames;
	if(value == null)
	    foProcessorPluginClassNames = new String[0];
	else
	    foProcessorPluginClassNames = StringUtil.split(value, ';');

        value = getParameter("imageToolkitPluginClassNames");
	String[] imageToolkitPluginClassNames;
	if(value == null)
	    imageToolkitPluginClassNames = new String[0];
	else
	    imageToolkitPluginClassNames = StringUtil.split(value, ';');

	// Base for "addon:" specs; getResource returns null when no /addon/ resource is on the class
	// path, and resolveURL then rejects such specs.
	URL base = XMLEditorApplet.class.getResource("/addon/");

	URL[] configurationURLs = parseURLs("configurations", base, errors);

	URL[] catalogURLs = parseURLs("catalogs", base, errors);

	// Values starting with "xxe-gui:" are passed through untouched; any other value is resolved to
	// an absolute URL, or dropped with an error, leaving guiSpec null.
	String guiSpec = getParameter("guiSpecification");
	if(guiSpec != null && !guiSpec.startsWith("xxe-gui:"))
	{
	    URL url = resolveURL(guiSpec, base);
	    if(url == null)
	    {
		errors.add(Msg.msg("badParam", "guiSpecification", guiSpec));
		guiSpec = null;
	    }
	    else
		guiSpec = url.toExternalForm();
	}

	// Loaded before the preferenceN parameters so that those individual pairs override keys of the
	// same name from the file.
	Properties preferenceProperties = loadPreferenceProperties(base, 
	    errors);

	// Only preference0 to preference19 are read; a gap such as a missing preference3 does not stop
	// the loop.
	for(int i = 0; i < 20; ++i)
	{
	    String pref = getParameter("preference" + i);
	    if(pref != null)
	    {
		int sep = pref.indexOf('=');
		// sep is -1 when '=' is missing and 0 when the key is empty; both are rejected. "indent="
		// is accepted and sets an empty value.
		if(sep <= 0)
		    errors.add(
			Msg.msg("badParam", "preference" + i, pref));
		else
		{
		    String key = pref.substring(0, sep);
		    String val = pref.substring(sep + 1);

		    if(preferenceProperties == null)
			preferenceProperties = new Properties();

		    preferenceProperties.setProperty(key, val);
		}
	    }
	}

	// The optional URL of a document to be automatically opened by the
	// applet.

	Runnable autoRun = null;

	// Resolved against the document base of the page, unlike configurations and catalogs, which
	// resolveURL resolves against the code base.
	value = getParameter("openLocation");
	if(value != null)
	{
	    URL openLocation = null;
	    int openFlags = 0;

	    try
	    {
		openLocation = new URL(getDocumentBase(), value);
	    }
	    catch(MalformedURLException ignored)
	    {
	    }

	    // openFlags is read only when the location is valid; a bad openFlags value leaves the
	    // flags at 0, so the content type of the download decides the format.
	    if(openLocation == null)
		errors.add(Msg.msg("badParam", "openLocation", value));
	    else
	    {
		value = getParameter("openFlags");
		if(value != null)
		{
		    try
		    {
			openFlags = parseFlags(value);
		    }
		    catch(IllegalArgumentException ignored)
		    {
			errors.add(Msg.msg("badParam", "openFlags", value));
		    }
		}
	    }

	    if(openLocation != null)
	    {
		// Must be final.
		final URL openLocation1 = openLocation;
		final int openFlags1 = openFlags;
		// The runnable is handed to the editor through initAutoRun so that the editor, not init,
		// decides when to start the opening; the locals are copied into finals for the anonymous
		// class.
		autoRun = new Runnable() {
			public void run()
			{
			    OpenedDocument doc = newDocument();
			    open(doc, openLocation1, openFlags1);
			}
		    };
	    }
	}

	// Parameter analysis finished. Can now call initUserDir.

	try
	{   
	    // On failure the three directory fields are nulled; open then returns false because
	    // workDir is null, so no opening can start.
	    initUserDir();
	}
	catch(IOException e)
	{
	    lockFile = null;
	    workDir = null;
	    userDir = null;

	    errors.add(Msg.msg("cannotInitUserDir", MiscUtil.reason(e)));
	}

	// The array is built here, so errors found after this point are not reported as start errors.
	String[] startErrors = new String[errors.size()];
	errors.toArray(startErrors);

	// Create the XMLEditor.

	xmlEditor = createXMLEditor();

	// All init* calls come before initialize, and the listener and hook are registered only after
	// it.
	xmlEditor.initUserPreferencesDirectory(userDir);
	xmlEditor.initFormatPluginClassNames(formatPluginClassNames);
	xmlEditor.initFOProcessorPluginClassNames(foProcessorPluginClassNames);
	xmlEditor.initImageToolkitPluginClassNames(imageToolkitPluginClassNames);
	xmlEditor.initConfigurationURLs(configurationURLs);
	xmlEditor.initXMLCatalogURLs(catalogURLs);
	xmlEditor.initGUISpecLocation(guiSpec);
	xmlEditor.initPreferenceProperties(preferenceProperties);
	xmlEditor.initAutoRun(autoRun);
	xmlEditor.initStartErrors(startErrors);

	xmlEditor.initialize();
	xmlEditor.addEditorListener(this);
	xmlEditor.addOpenedDocumentHook(this);
    }

    protected long parseMillis(String parameterName, int defValue,
			       ArrayList errors)
    {
	// Returns hours converted to milliseconds. A missing parameter uses the default; a
	// non-numeric, zero or negative value, or one out of int range, also uses the default but
	// records a badParam error.
	String value = getParameter(parameterName);

	int n;

	if(value == null)
	    n = defValue;
	else
	{
	    n = -1;

	    try
	    {
		n = Integer.parseInt(value);
	    }
	    catch(NumberFormatException ignored)
	    {
	    }

	    if(n <= 0)
	    {
		n = defValue;

		errors.add(Msg.msg("badParam", parameterName, value));
	    }
	}

	// The multiplication is done in long, so for example 1000 hours gives 3,600,000,000 ms without
	// int overflow.
	long millis = n * 3600L * 1000L;

	return millis;
    }

    /**
     * @param parameterName E.g. "catalogs"
     * @param base Base URL used to resolve "addon:" URLs.
     */
    protected URL[] parseURLs(String parameterName, URL base,
			      ArrayList errors)
    {
	URL[] urls;

	// Each ';'-separated item is resolved on its own; bad items are reported and skipped, so
	// "a.xml;;b.xml" may still yield the valid entries.
	String value = getParameter(parameterName);

	if(value != null)
	{
	    ArrayList tmp = new ArrayList();

	    String item;
            String[] items = StringUtil.split(value, ';');

	    for(int i = 0; i < items.length; ++i)
	    {
		item = items[i];

		URL url = resolveURL(item, base);
		if(url == null)
		    errors.add(Msg.msg("badParam", parameterName, item));
		else
		    tmp.add(url);
	    }

	    urls = new URL[tmp.size()];
	    tmp.toArray(urls);
	}
	else
	    urls = new URL[0];

	return urls;
    }

    protected URL resolveURL(String spec, URL base)
    {
	URL url = null;

	// "addon:" is six characters, so "addon:foo" resolves "foo" against base; a bare "addon:" or a
	// null base gives null.
	if(spec.startsWith("addon:"))
	{
	    if(spec.length() > 6 && base != null)
	    {
		try
		{
		    url = new URL(base, spec.substring(6));
		}
		catch(MalformedURLException ignored)
		{
		}
	    }
	}
	else
	{
	    try
	    {
		// Relative specs are resolved against the code base; an absolute URL replaces the base
		// entirely.
		url = new URL(getCodeBase(), spec);
	    }
	    catch(MalformedURLException ignored)
	    {
	    }
	}

	return url;
    }

    protected Properties loadPreferenceProperties(URL base,
						  ArrayList errors)
    {
	// Returns null without an error when the parameter is absent, but null with a badParam error
	// when it is present and cannot be resolved or read.
	String value = getParameter("preferences");
	if(value == null)
	    return null;

	Properties properties = null;

	URL url = resolveURL(value, base);
	if(url != null)
	{
	    try
	    {
		URLConnection urlConnection = url.openConnection();
		// Caching is turned off and the if-modified-since time is set to 0 so that the file is
		// fetched again rather than served from a cache.
		urlConnection.setUseCaches(false);
		urlConnection.setIfModifiedSince(0L); // Always

		InputStream in = urlConnection.getInputStream();

		properties = new Properties();
		properties.load(in);
		in.close();
	    }
	    catch(IOException e)
	    {
		// A partial load is discarded, so an unreadable file contributes no keys at all.
		properties = null;
	    }
	}

	if(properties == null)
	    errors.add(Msg.msg("badParam", "preferences", value));

	return properties;
    }

    protected int parseFlags(String value)
	throws IllegalArgumentException
    {
	// Empty or null input yields 0. Items are trimmed, so "zip, gzip" gives 3; any other word
	// throws IllegalArgumentException, which init turns into a badParam error and the script entry
	// points pass on to the caller.
	int flags = 0;

	if(value == null || value.length() <= 0)
	    return flags;

	String[] items = StringUtil.split(value, ',');
	for(int i = 0; i < items.length; ++i)
	{
	    String item = items[i].trim();
	    if("zip".equals(item))
		flags |= FORMAT_ZIP_ARCHIVE;
	    else if("gzip".equals(item))
		flags |= FORMAT_GZIP_COMPRESSED;
	    else if("base64".equals(item))
		flags |= FORMAT_BASE64_ENCODED;
	    else
		throw new IllegalArgumentException(
		    "unknown flag '" + item + "'");
	}

	return flags;
    }

    /**
     * The entry at index 0 becomes workDir in initUserDir, so it must stay first; the others are
     * created but not otherwise used in this class.
     */
    private static final String[] WORK_SUB_DIR_NAMES = {
	"work",
	"ser",
	"spell",
    };

    protected void initUserDir()
	throws IOException
    {
	// Throws IOException on any setup failure; init catches it and nulls the directory fields.
	userDir = userDir();

	if(userDir == null)
	    throw new IOException(Msg.msg("cannotDetermineUserDir"));

	// A non-directory at the user directory path is deleted first, otherwise mkdirs would fail on
	// it.
	if(!userDir.isDirectory())
	{
	    FileUtil.removeFile(userDir, true);

	    if(!userDir.mkdirs())
		throw new IOException(Msg.msg("cannotCreateDir", userDir));
	}

	File tmp;

	for(int i = 0; i < WORK_SUB_DIR_NAMES.length; ++i)
	{
	    tmp = new File(userDir, WORK_SUB_DIR_NAMES[i]);

	    if(!tmp.isDirectory())
	    {
		FileUtil.removeFile(tmp, true);

		if(!tmp.mkdir())
		    throw new IOException(Msg.msg("cannotCreateDir", tmp));
	    }

	    // workDir is assigned only after its directory is known to exist.
	    if(i == 0)
		workDir = tmp;
	}

	// The LOCK file is created empty here; OpenThread later opens it for writing only to obtain a
	// channel to lock.
	lockFile = new File(workDir, LOCK_NAME);

	if(!lockFile.isFile())
	{
	    FileUtil.removeFile(lockFile, true);

	    if(!lockFile.createNewFile())
		throw new IOException(
		    Msg.msg("cannotCreateLockFile", lockFile));
	}
    }

    protected File userDir()
    {
	// Returns null when no home directory is known; the folder name depends on the platform.
	String d = PlatformUtil.homeDir();
	if(d == null)
	    return null;

	if(PlatformUtil.IS_WINDOWS)
	{
	    d += "\\Application Data\\XMLmind\\XMLEditorApplet";
	}
	else
	{
	    d += "/.xxe_applet";
	}

	File file = new File(d);
	try
	{
	    // Canonical form makes workDir, and so each docDir, canonical; createManifest and
	    // isInsideDir compare path strings and rely on this.
	    file = file.getCanonicalFile();
	}
	catch(IOException ignored)
	{
	    file = null;
	}

	return file;
    }

    protected XMLEditor createXMLEditor()
    {
	return new XMLEditor(this);
    }

    public void start()
    {
	// Actual initialization performed by init().
    }

    public void stop()
    {
    }

    public void destroy()
    {
	// Releases the editor created in init.
	xmlEditor.dispose();
    }

    /**
     * Returns the edition and version of this applet.
     */
    public String getAppletInfo()
    {
	// Returns a fixed edition and version string; the comment below asks that it not be
	// translated.
	StringBuffer sb = new StringBuffer();

	// Don't internationalize this.
	sb.append("ObdeLio XML Editor ");

        sb.append("Professional");

	sb.append(" Edition ");
	sb.append("V3.0p1");

	return sb.toString();
    }

    public String[][] getParameterInfo()
    {
	// Each row is a name, a type and a description, the triples the standard applet parameter info
	// method expects.
	return new String[][] {
	    { "hoursBeforeDeletingLocalCopy",
                "number of hours (>= 1)", 
		"The local copy of a document is deleted after " + 
		"specified number of hours following its last modification."
            },
	    { "formatPluginClassNames",
                "List of class names separated by ';'", 
		"Specifies the non-XML format plug-ins to be registered " +
		"by the applet."
            },
	    { "foProcessorPluginClassNames",
                "List of class names separated by ';'", 
		"Specifies the FO processor plug-ins to be registered " +
		"by the applet."
            },
	    { "imageToolkitPluginClassNames",
                "List of class names separated by ';'", 
		"Specifies the image toolkit plug-ins to be registered " +
		"by the applet."
            },
	    { "configurations",
		  "List of URLs separated by ';'",
		  "Specifies the ObdeLio XML Editor configurations " +
		  "to be used by the applet." },
	    { "catalogs",
		  "List of URLs separated by ';'",
		  "Specifies the XML catalogs to be used " +
		  "by the applet." },
	    { "guiSpecification", "URL of a GUI specification file",
	       "Specifies the GUI. Default: xxe-gui:applet/default.xxe_gui" },
	    { "preferences", "URL of a Java[tm] property file",
	      "Specifies custom default values for user preferences " +
              "such as 'maxUndo', 'indent', 'encoding', etc." },
	    { "preference0-19", "key=value",
	      "Each preference0, ..., preference19 specifies a single " +
              "user preference. Example: 'encoding=ISO-8859-1'. Overrides " +
              "user preferences specified using preferences." },
	    { "openLocation", "URL",
	      "Specifies the URL of a document to be automatically opened " +
	      "after applet start-up." },
	    { "openFlags",
	      "a combination of 'zip', 'gzip', 'base64' separated by ','",
	      "Specifies the ``format'' of the file downloaded using " +
              "the value of parameter 'openLocation'. Ignored unless " +
              "parameter 'openLocation' is specified." },
	};
    }

    // ---------------------------------------------------------------------
    // Invoked from JavaScript
    // ---------------------------------------------------------------------

    /*
     * These methods are intended to be used from JavaScript, so they
     * return a boolean.
     */

    /**
     * Opens an XML document given as text in a new document.
     *
     * @param text The text of XML document to be opened.
     *
     * @return true if the opening was started, false otherwise.
     */
    public boolean openText(final String text)
    {
	// Each convenience entry point creates a fresh OpenedDocument and delegates to the overload
	// that takes one; open may first close the active document.
	return openText(newDocument(), text);
    }

    /**
     * Opens an XML document given as a base64-encoded string in a new
     * document.
     *
     * @param binary The base64-encoded contents of the document,
     * optionally gzip compressed and/or &quot;zipped&quot;.
     * @param flags A combination of 'zip', 'gzip', 'base64' separated
     * by ','.
     *
     * @return true if the opening was started, false otherwise.
     */
    public boolean openBinary(String binary, String flags)
	throws IllegalArgumentException
    {
	return openBinary(newDocument(), binary, flags);
    }

    /**
     * Opens the document found at specified location in a new document.
     *
     * @see #openText
     */
    public boolean openLocation(String location, String flags)
	throws IllegalArgumentException
    {
	return openLocation(newDocument(), location, flags);
    }

    /**
     * Only creates the document object; it is registered with the editor by openDoc once the
     * opening succeeds.
     */
    public OpenedDocument newDocument()
    {
	return xmlEditor.createOpenedDocument();
    }

    public boolean openText(final OpenedDocument doc,
			    final String text)
    {
	// The result slot is preset to FALSE so that if the runnable throws, invokeAndWait only logs
	// the error and the caller still gets false.
	invokeResult[0] = Boolean.FALSE;

	invokeAndWait(
	    new Runnable() {
		public void run()
		{
		    boolean ok = open(doc, text, 0);
		    invokeResult[0] = ok ? Boolean.TRUE : Boolean.FALSE;
		}
	    }
	);

	return ((Boolean)invokeResult[0]).booleanValue();
    }

    public boolean openBinary(final OpenedDocument doc,
			      final String binary, String flags)
	throws IllegalArgumentException
    {
	// The base64 bit is always added because the binary argument is a string; "gzip" thus becomes
	// 2 | 4 = 6. A bad flags string throws before anything runs.
	final int format = parseFlags(flags) | FORMAT_BASE64_ENCODED;

	invokeResult[0] = Boolean.FALSE;

	invokeAndWait(
	    new Runnable() {
		public void run()
		{
		    boolean ok = open(doc, binary, format);
		    invokeResult[0] = ok ? Boolean.TRUE : Boolean.FALSE;
		}
	    }
	);

        return ((Boolean)invokeResult[0]).booleanValue();
    }

    public boolean openLocation(final OpenedDocument doc,
				String location, String flags)
	throws IllegalArgumentException
    {
	URL url;

	try
	{
	    // Relative locations are resolved against the page's document base; a malformed one is
	    // reported to the caller as IllegalArgumentException.
	    url = new URL(getDocumentBase(), location);
	}
	catch(MalformedURLException e)
	{
	    throw new IllegalArgumentException("'" + location + 
		"' invalid location: " + MiscUtil.reason(e));
	}

	final URL docURL = url;
	final int format = parseFlags(flags);

	invokeResult[0] = Boolean.FALSE;

	invokeAndWait(
	    new Runnable() {
		public void run()
		{
		    boolean ok = open(doc, docURL, format);
		    invokeResult[0] = ok ? Boolean.TRUE : Boolean.FALSE;
		}
	    }
	);

	return ((Boolean)invokeResult[0]).booleanValue();
    }

    /**
     * Single slot shared by every script entry point: each one presets it, a runnable on the event
     * dispatch thread fills it, and the caller reads it after invokeAndWait returns.
     */
    protected Object[] invokeResult = new Object[1];

    protected static final void invokeAndWait(Runnable runnable)
    {
	try
	{
	    // Runs directly when already on the event dispatch thread, because
	    // SwingUtilities.invokeAndWait cannot be called from that thread.
	    if(SwingUtilities.isEventDispatchThread())
		runnable.run();
	    else
		SwingUtilities.invokeAndWait(runnable);
	}
	catch(Exception e)
	{
	    // The cause is unwrapped so the log shows the runnable's own exception rather than the
	    // wrapper.
	    Throwable cause = e;
	    if(e instanceof InvocationTargetException)
	    {
		cause = ((InvocationTargetException)e).getCause();
	    }

	    System.err.println("internal error in XMLEditorApplet:");
	    System.err.println(MiscUtil.detailedReason(cause));
	}
    }

    public String getSaveText()
    {
	OpenedDocument doc = getOpenedDocument();

	// With no active document the script receives an empty string instead of null.
	if(doc == null)
	    return "";
	else
	    return getSaveText(doc);
    }

    public Object getSaveBinary(String flags)
	throws IllegalArgumentException
    {
	OpenedDocument doc = getOpenedDocument();

	if(doc == null)
	    return "";
	else
	    return getSaveBinary(doc, flags);
    }

    public boolean hasOpenedDocument()
    {
	return xmlEditor.getActiveOpenedDocument() != null;
    }

    public OpenedDocument getOpenedDocument()
    {
	OpenedDocument doc = xmlEditor.getActiveOpenedDocument();
	return doc;
    }

    public String getSaveText(final OpenedDocument doc)
    {
	invokeResult[0] = null;

	invokeAndWait(
	    new Runnable() {
		public void run()
		{
		    invokeResult[0] = doGetSaveText(doc);
		}
	    }
	);

	// doGetSaveText returns null on any failure, which reaches the script as "".
	return (invokeResult[0] == null) ? "" : (String)invokeResult[0];
    }

    public Object getSaveBinary(final OpenedDocument doc,
				final String flags)
	throws IllegalArgumentException
    {
	final int format = parseFlags(flags);

	invokeResult[0] = null;

	invokeAndWait(
            new Runnable() {
                public void run()
                {
		    byte[] bytes = doGetSaveBinary(doc, format);

		    // Base64 output is ASCII, so it is turned into a String for the script; otherwise the
		    // raw byte array is returned.
		    if(bytes != null && (format & FORMAT_BASE64_ENCODED) != 0)
		    {
			try
			{
			    invokeResult[0] = new String(bytes, "US-ASCII");
			}
			catch(UnsupportedEncodingException ignored)
			{
			}
		    }
		    else
			invokeResult[0] = bytes;
                }
            }
        );

        // A null result from doGetSaveBinary becomes "", so a script sees the same empty value for
        // every failure.
        return (invokeResult[0] == null) ? "" : invokeResult[0];
    }

    public boolean close()
    {
	OpenedDocument doc = getOpenedDocument();

	// Nothing to close counts as success.
	if(doc == null)
	    return true;
	else
	    return close(doc);
    }

    public boolean close(final OpenedDocument doc)
    {
	invokeResult[0] = Boolean.FALSE;

	invokeAndWait(
            new Runnable() {
                public void run()
                {
		    boolean ok = doClose(doc);
		    invokeResult[0] = ok ? Boolean.TRUE : Boolean.FALSE;
                }
            }
        );

        return ((Boolean)invokeResult[0]).booleanValue();
    }

    protected static final String LOCK_NAME = "LOCK";

    /** Invoked only from event dispatch thread. */
    protected boolean open(OpenedDocument doc, Object docSource, int format)
    {
	// Refused when user directory setup failed in init.
	if(workDir == null)
	    return false;

	// Only one opening at a time: targetDoc stays non-null until endOpen.
	if(targetDoc != null)
	    return false;

	OpenedDocument activeDoc = xmlEditor.getActiveOpenedDocument();
	// The active document is closed first; if its user keeps unsaved changes, the opening is not
	// started.
	if(activeDoc != null && !doClose(activeDoc))
	    return false;

	beginOpen(doc, docSource, format);

	return true;
    }

    protected void beginOpen(OpenedDocument doc, Object docSource, int format)
    {
	// The wait cursor is turned off again in endOpen, which runs on every path of an opening.
	xmlEditor.waitCursor(true);

	targetDoc = doc;
	this.docSource = docSource;
	this.docSourceFormat = format;

	locked = null;
	lock = null;
	openError = null;
	docDir = null;
	docFile = null;
        
	// Progress runs from 0 to 100 and is driven by OpenTimerAction; the initial note names the
	// lock step OpenThread performs first.
	openMonitor = new ProgressMonitor(this, Msg.msg("openingDoc"),
	    Msg.msg("lockingWorkDir"), 0, 100);
	// The dialog is considered after 3 s and may then appear at once, so quick openings show no
	// dialog.
	openMonitor.setMillisToDecideToPopup(3000);
	openMonitor.setMillisToPopup(0);

	// The thread is started only after the source fields above are set, since it reads them from
	// the applet.
	openThread = new OpenThread(this);
	openThread.start();

	// Polls every 250 ms; coalescing merges queued ticks so that a busy event thread does not run
	// several of them back to back.
	openTimer = new Timer(250, new OpenTimerAction());
	openTimer.setRepeats(true);
	openTimer.setCoalesce(true);
	openTimer.start();
    }

    protected void setProgressMessage(final String message)
    {
	// Called from OpenThread; once the user has canceled, or the monitor is gone, notes are
	// dropped.
	if(openMonitor == null || openMonitor.isCanceled())
	    return;

	// ProgressMonitor is a Swing object, so from the worker thread the note is posted to the event
	// dispatch thread.
	if(SwingUtilities.isEventDispatchThread())
	    openMonitor.setNote(message);
	else
	{
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run()
		    {
			openMonitor.setNote(message);
		    }
		});
	}
    }

    protected void endOpen(boolean cancelOrError)
    {
	// Four slots cover every message that can be added below: the open error, the folder deletion,
	// the lock release and the lock file close.
	String[] savedErrors = new String[4];
	int nbSavedErrors = 0;

	if(openError != null)
	{
	    cancelOrError = true;
	    savedErrors[nbSavedErrors++] = openError;
	    openError = null;
	}

	if(cancelOrError)
	{
	    // On cancel or error the half-built copy folder is deleted so that no orphan folder
	    // remains in workDir.
	    if(docDir != null && !FileUtil.removeFile(docDir, true))
		savedErrors[nbSavedErrors++] = Msg.msg("cannotDeleteDir", docDir);
	}
	else
	{
	    // On success the folder is recorded on the document; doClose, editorRemoved and
	    // documentClosed use this property to recognise copies made by this class.
	    targetDoc.putProperty(DOC_DIR_PROP, docDir);
	}

	// The lock is released only here, after openDoc, so other applet instances cannot sweep the
	// folder while the document is being loaded.
	if(lock != null)
	{
	    try
	    {
		lock.release();
	    }
	    catch(IOException e)
	    {
		savedErrors[nbSavedErrors++] = 
		    Msg.msg("cannotReleaseLock", MiscUtil.reason(e));
	    }

	    lock = null;
	}

	if(locked != null)
	{
	    try
	    {
		locked.close();
	    }
	    catch(IOException e)
	    {
		savedErrors[nbSavedErrors++] = 
		    Msg.msg("cannotCloseLockFile", MiscUtil.reason(e));
	    }

	    locked = null;
	}

	// Resets the shared state so that open accepts a new request, since it tests targetDoc.
	docDir = null;
	docFile = null;

	docSourceFormat = 0;
	docSource = null;
	targetDoc = null;

	xmlEditor.waitCursor(false);

	// All messages are shown in one dialog, each on its own line prefixed by "  - ".
	if(nbSavedErrors > 0)
	{
	    StringBuffer sb = new StringBuffer();

	    for(int i = 0; i < nbSavedErrors; ++i)
	    {
		if(i > 0)
		    sb.append('\n');

		sb.append("  - ");
		sb.append(savedErrors[i]);
	    }

	    Alert.showError(this, Msg.msg("openErrors", sb.toString()));
	}
    }

    /**
     * Timer callback on the event dispatch thread that advances the progress bar while OpenThread
     * runs and finishes the opening once the thread stops or the user cancels.
     */
    protected class OpenTimerAction implements ActionListener
    {
	private long start;

	protected OpenTimerAction()
	{
	    start = System.currentTimeMillis();
	}

	public void actionPerformed(ActionEvent event)
	{
	    boolean isCanceled = openMonitor.isCanceled();
	    // Also true when the thread simply finished; success is told apart below by openError and
	    // isCanceled.
	    boolean cancelOrError = (!openThread.isAlive() || isCanceled);

	    if(cancelOrError)
	    {
		// The flag plus interrupt wakes the thread from its 250 ms sleep in the lock loop so that
		// it sees cancel and returns.
		openThread.cancel = true;
		openThread.interrupt();
	      
		openMonitor.close();
		openMonitor = null;

		openTimer.stop();
		openTimer = null;

		try
		{
                    // Waits up to 5 s for the thread to notice the cancel flag.
                    openThread.join(5000L);
		}
		catch(InterruptedException ignored)
		{
		}

		// Forcibly stops the thread if it did not finish in time.
		openThread.stop();

		openThread = null;

		// Success is finished in a later event so that openDoc runs after this timer callback
		// returns; openDoc and then endOpen run in that order.
		if(openError == null && !isCanceled)
		{
		    SwingUtilities.invokeLater(new Runnable() {
			    public void run()
			    {
				boolean ok = openDoc(targetDoc, docFile);
				endOpen(!ok); 
			    }
			});
		}
		else
		{
		    endOpen(true); // cancel or error.
		}
	    }
	    else
	    {
		// Seconds since the timer action was created; the progress only approaches 100 and stays
		// at 99 from 10000 s on.
		int elapsed = (int)((System.currentTimeMillis() - start)/1000L);

		/*
		 ***  0 <=    elapsed < 10 ->  0 => 50
		 *** 10 <=    elapsed < 100 -> 50 => 80
		 *** 100 <=   elapsed < 1000 -> 80 => 95
		 *** 1000 <= elapsed < 10000 -> 95 => 99
                 *** 10000 <= elapsed -> 99
		 */

		int percent;

                // Worked values: 5 s gives 25, 50 s gives 50 + 15 = 65, 500 s gives 80 + 7 = 87,
                // 5000 s gives 95 + 2 = 97.
                if(elapsed < 10)
                    percent = 0 + (elapsed*50/10);
                else if(elapsed < 100)
                    percent = 50 + (elapsed*30/100);
                else if(elapsed < 1000)
                    percent = 80 + (elapsed*15/1000);
                else if(elapsed < 10000)
                    percent = 95 + (elapsed*4/10000);
                else
                    percent = 99;

		openMonitor.setProgress(percent);
	    }
	}
    }

    /**
     * Worker that takes the LOCK file lock and prepares the local copy; it reports failure only
     * through applet.openError and writes applet.docDir and applet.docFile for the event dispatch
     * thread to read.
     */
    protected static class OpenThread extends Thread
    {
	private final XMLEditorApplet applet;
	/**
	 * Set by OpenTimerAction; checked between steps so a cancel stops the work at the next step
	 * boundary.
	 */
	public boolean cancel;

	protected OpenThread(XMLEditorApplet applet)
	{
	    this.applet = applet;
	}

	public void run()
	{
	    // Wait until workDir is locked (or the opening is canceled).

	    while(true)
	    {
		try
		{
		    if(cancel)
			return;

		    try
		    {
			// Opening the file for writing supplies the channel needed for tryLock; if the open
			// fails, the loop simply retries after the sleep.
			applet.locked = new FileOutputStream(applet.lockFile);
		    }
		    catch(IOException ignored)
		    {
		    }

		    if(applet.locked != null)
		    {
			try
			{
			    // tryLock does not block: it returns null when another process holds the lock, and
			    // then the stream is closed and the attempt is repeated 250 ms later.
			    applet.lock = applet.locked.getChannel().tryLock();
			}
			catch(Exception ignored)
			{
			    // Retried later.
			}

			// Leaves the loop with both locked and lock set; endOpen releases them later.
			if(applet.lock != null)
			    break;

			try
			{
			    applet.locked.close();
			}
			catch(IOException ignored)
			{
			}

			applet.locked = null;
		    }

		    if(cancel)
			return;

		    // An interrupt during the sleep is swallowed and the loop restarts, where the cancel
		    // check returns.
		    Thread.sleep(250L);
		}
		catch(InterruptedException ignored)
		{
		}
	    }

	    // Each step announces itself, then does its work; any exception stops the remaining steps
	    // and becomes openError, which makes the timer call endOpen(true).
	    try
	    {
		if(cancel)
		    return;

		applet.setProgressMessage(Msg.msg("sweepingWorkDir"));

		applet.sweepWorkDir();

		if(cancel)
		    return;

		applet.setProgressMessage(Msg.msg("creatingDocDir"));

		// Sweeping first means the new folder is never a candidate for deletion in the same pass.
		applet.docDir = applet.createDocDir(applet.targetDoc, 
						    applet.docSource);

		if(cancel)
		    return;

		applet.setProgressMessage(Msg.msg("dumpingDoc"));

		// Set applet.docFile.
		applet.docFile = applet.dumpDoc(applet.docSource, 
						applet.docSourceFormat,
						applet.docDir);
		if(cancel)
		    return;

		applet.setProgressMessage(Msg.msg("creatingManifest"));

		// The manifest written here is what sweepWorkDir reads on later openings to decide whether
		// this folder is valid and how old it is.
		applet.createManifest(applet.docDir, applet.docFile);
	    }
	    catch(Exception e)
	    {
		applet.openError = MiscUtil.reason(e);
	    }
	}
    }

    /** Invoked only from a locked context. */
    protected void sweepWorkDir()
	throws IOException
    {
	// Runs under the LOCK file lock, so no other instance sweeps or creates folders at the same
	// time; the LOCK entry itself is skipped.
	long now = System.currentTimeMillis();

	String path;
	File dir;
	File manifestFile;
	File masterFile;

	long creation;
	String[] info = new String[2];
	boolean ok;

	// Every entry other than LOCK must be a folder holding a readable manifest whose
	// Master-Document names an existing file and whose Creation-Date is a non-negative number;
	// anything else is deleted.
	String[] subdir = workDir.list();
	for(int i = 0; i < subdir.length; ++i)
	{
	    path = subdir[i];

	    if(LOCK_NAME.equals(path))
	        continue;

	    dir = new File(workDir, path); 

	    if(!dir.isDirectory())
	    {
		dir.delete();
		continue;
	    }

	    manifestFile = new File(dir, 
		"META-INF" + File.separatorChar + "MANIFEST.MF");

	    if(!manifestFile.isFile())
	    {
		FileUtil.removeFile(dir, true);
		continue;
	    }

	    ok = false;
	    masterFile = null;
	    creation = -1L;

	    try
	    {
		getManifestInfo(manifestFile, info);
		ok = true;
	    }
	    catch(IOException ignored)
	    {
	    }

	    if(ok)
	    {
		if(info[0] != null)
		{
		    String s;

		    // Manifest paths use '/', so they are converted only on platforms with another
		    // separator.
		    if(File.separatorChar == '/') // URI path.
			s = info[0];
		    else
			s = info[0].replace('/', File.separatorChar);

		    masterFile = new File(dir, s);
		    if(!masterFile.isFile())
			masterFile = null;
		}

		if(info[1] != null)
		{
		    try
		    {
			creation = Long.parseLong(info[1]);
		    }
		    catch(NumberFormatException ignored)
		    {
		    }
		}

		// Creation-Date is only checked for validity; the age test below uses the master file's
		// last modification time.
		ok = (masterFile != null && creation >= 0L);
	    }

	    if(!ok)
	    {
		FileUtil.removeFile(dir, true);
		continue;
	    }

	    // With the 48-hour default, a folder whose master file was last changed 50 hours ago is
	    // deleted, and one changed 47 hours ago is kept.
	    if(now >= (masterFile.lastModified() + millisBeforeDeletingLocalCopy))
		FileUtil.removeFile(dir, true);
	}
    }

    // -----------------------------------------------------------------
    // These methods may be invoked from non-event dispatching threads
    // thus they cannot display any dialog boxes.
    // -----------------------------------------------------------------

    protected static final SimpleDateFormat DOC_DIR_PREFIX_FORMAT =
	new SimpleDateFormat("yy-MM-dd_HH-mm-ss");

    /**
     * @return The location in the local file system of the new, empty,
     *         document directory created inside <var>workDir</var>.
     */
    protected File createDocDir(OpenedDocument doc, Object docSource)
	throws IOException
    {
	// The folder name is a timestamp to the second, an underscore and the filtered base name; with
	// no name the suffix is empty.
	String name = baseName(doc, docSource);

	String filteredName;
	if(name == null)
	    filteredName = "";
	else
	    filteredName = filterBaseName(name);

	StringBuffer sb = new StringBuffer();

	// The timestamp pattern contains no dot, so uniqueName does not split it as an extension.
	DOC_DIR_PREFIX_FORMAT.format(new Date(), sb, new FieldPosition(0));

	sb.append('_');
	sb.append(filteredName);

	// Two openings of the same name within one second get distinct folders through a numeric
	// suffix added by uniqueName.
	name = uniqueName(sb.toString(), workDir);

	File dir = new File(workDir, name);
	if(!dir.mkdir())
	    throw new IOException(Msg.msg("cannotCreateDir", dir));

	return dir;
    }

    /**
     * @return The name of the document, or else the base name of its
     *         source URL, without extension(s). May be <b>null</b>.
     */
    protected String baseName(OpenedDocument doc, Object docSource)
    {
	// The document's own name wins; only a URL source falls back to the decoded last path segment.
	String name = doc.getName();

	if(name == null)
	{
	    if(docSource instanceof URL)
	    {
		name = URLUtil.getRawBaseName((URL)docSource);
		if(name != null)
		    name = URIComponent.decode(name);
	    }
	}

	if(name != null)
	{
	    // Cuts at the first dot, so "my.report.xml" gives "my"; a leading dot (dot == 0) leaves
	    // the name whole.
	    int dot = name.indexOf('.');
	    if(dot > 0)
		name = name.substring(0, dot);
	}

	return name;
    }

    protected String filterBaseName(String name)
    {
	// Keeps only letters and digits, so "my report-1" becomes "myreport1"; a name with none of
	// them becomes empty.
	char[] c1 = name.toCharArray();
	char[] c2 = new char[c1.length];
	int count = 0;

	for(int i = 0; i < c1.length; ++i)
	{
	    char c = c1[i];
	    if(Character.isLetterOrDigit(c))
		c2[count++] = c;
	}

	name = new String(c2, 0, count);

	return name;
    }

    /**
     * Writes the contents of a document in the (empty) <var>docDir</var>.
     *
     * @param docSource Contents of the document: a String, a byte[]
     *      or a URL.
     * @param format A bitwise-or of FORMAT_* constants.
     *
     * @return The location in the local file system of the document. 
     */
    protected File dumpDoc(Object docSource, int format, File docDir)
	throws IOException
    {
	File file = null;

	try
	{
	    // Dispatches on the runtime type; every exception, including the unsupported-type one, is
	    // rethrown as an IOException naming docDir.
	    if(docSource instanceof String)
		file = doDumpDoc((String)docSource, format, docDir);
	    else if(docSource instanceof byte[])
		file = doDumpDoc((byte[])docSource, format, docDir);
	    else if(docSource instanceof URL)
		file = doDumpDoc((URL)docSource, format, docDir);
	    else
	    {
		throw new IllegalArgumentException(
		    "expected source to be a String, byte[] or URL, found " + 
		    docSource);
	    }
	}
	catch(Exception e)
	{
            throw new IOException(Msg.msg("cannotCreateDocFile", docDir,
		MiscUtil.reason(e)));
	}

	return file;
    }

    /**
     * @param flags A bitwise-or of FORMAT_* constants.
     */
    protected File doDumpDoc(String text, int flags, File docDir)
	throws IOException
    {
	File docFile = null;

	// Base64 text is pure ASCII, so its bytes are decoded through the stream path, which also
	// handles gzip and zip.
	if((flags & FORMAT_BASE64_ENCODED) != 0)
	{
	    byte[] bytes = text.getBytes("US-ASCII");

	    docFile = doDumpDoc(new ByteArrayInputStream(bytes), flags, docDir);
	}
	else
	{
	    docFile = new File(docDir, "doc.xml");

	    // The file is written in the encoding its XML declaration names, so the bytes match the
	    // declaration; without one UTF-8 is used, the XML default.
	    String encoding = findEncoding(text);
	    if(encoding == null)
		encoding = "UTF-8";

	    FileUtil.saveString(text, docFile, encoding);
	}

	return docFile;
    }

    protected static final String findEncoding(String text)
    {
	// Only a declaration at the very start counts; leading whitespace or a byte order mark means
	// no encoding is found.
	if(text.indexOf("<?xml") != 0)
	    return null;

	// The first "?>" in the text closes the declaration.
	int end = text.indexOf("?>");
	if(end < 0)
	    return null;

	// Index 5 skips "<?xml"; the result alternates names and values, which is why the loop steps
	// by 2.
	String[] pseudo = ProcessingInstruction.parsePseudoAttributes(
	    text.substring(5, end));
	if(pseudo == null)
	    return null;

	String encoding = null;
	String name;
	String value;

	// For `<?xml version="1.0" encoding="ISO-8859-1"?>` the pairs are version then encoding, and
	// "ISO-8859-1" is returned.
	for(int i = 0; i < pseudo.length; i += 2)
	{
	    name = pseudo[i];
	    value = pseudo[i + 1];

	    if(name.equals("encoding"))
	    {
		encoding = value;
		break;
	    }
	}

	return encoding;
    }

    /**
     * @param flags Can be FORMAT_BASE64_ENCODED | FORMAT_GZIP_COMPRESSED | FORMAT_ZIP_ARCHIVE.
     */
    protected File doDumpDoc(byte[] bytes, int flags, File docDir)
	throws IOException
    {
	File docFile = null;

	// Byte arrays share the stream path and its flag handling.
	docFile = doDumpDoc(new ByteArrayInputStream(bytes), flags, docDir);

	return docFile;
    }

    /**
     * @param flags Can be FORMAT_BASE64_ENCODED | FORMAT_GZIP_COMPRESSED | FORMAT_ZIP_ARCHIVE.
     * When 0, the format is guessed from the content type of the URL.
     */
    protected File doDumpDoc(URL docURL, int flags, File docDir)
	throws IOException
    {
	// Fetched without caching, as for the preferences file.
	URLConnection urlConnection = docURL.openConnection();
	urlConnection.setUseCaches(false);
	urlConnection.setIfModifiedSince(0L); // Always

	InputStream in = urlConnection.getInputStream();

	// Only when no flags were given is the format guessed from the content type; explicit flags
	// are used as they are.
	if(flags == 0)
	{
	    String d = urlConnection.getContentType();
	    String mediaType = null;

	    if(d != null)
		mediaType = FileUtil.contentTypeToMediaType(d);

	    if(mediaType != null)
	    {
		if("application/zip".equals(mediaType))
		{
		    flags |= FORMAT_ZIP_ARCHIVE;
		}

		if("application/x-gzip".equals(mediaType) ||
		   "application/x-gunzip".equals(mediaType))
		{
		    flags |= FORMAT_GZIP_COMPRESSED;
		}

		// For a generic binary type the URL extension decides: ".gz" means gzip and ".zip" means
		// zip, compared in lower case after decoding.
		if("application/octet-stream".equals(mediaType))
		{
		    String path = URLUtil.getRawExtension(docURL);
		    if(path != null)
		    {
			path = URIComponent.decode(path);
			path = path.toLowerCase();

			if("gz".equals(path))
			    flags |= FORMAT_GZIP_COMPRESSED;
			else if("zip".equals(path))
			    flags |= FORMAT_ZIP_ARCHIVE;
		    }
		}
		else if(mediaType.startsWith("text/"))
		{
		    // Text with a declared charset is decoded here and sent through the String path, so
		    // the saved file uses the XML declaration's encoding or UTF-8; text without a charset
		    // is copied as raw bytes.
		    String charset = FileUtil.contentTypeToCharsetName(d);
		    if(charset != null)
		    {
			Reader reader = new InputStreamReader(in, charset);
			CharArrayWriter writer = new CharArrayWriter();

			copyChars(reader, writer);

			return doDumpDoc(writer.toString(), flags, docDir);
		    }
		}
	    }
	}

	// Also reached for text without a charset and for unknown types, with whatever flags were set.
	return doDumpDoc(in, flags, docDir);
    }

    protected static final void copyChars(Reader from, Writer to)
	throws IOException
    {
	// Both streams are closed even when copying fails: the writer in the inner finally, the reader
	// in the outer one.
	char[] buf = new char[8192];

	int n;

	try
	{
	    try
	    {
		while(true)
		{
		    n = from.read(buf, 0, buf.length);
		    if(n == -1)
			break;

		    to.write(buf, 0, n);
		}

		to.flush();
	    }
	    finally
	    {
		to.close();
	    }
	}
	finally
	{
	    from.close();
	}
    }

    /**
     * @param flags Can be FORMAT_BASE64_ENCODED | FORMAT_GZIP_COMPRESSED | FORMAT_ZIP_ARCHIVE.
     */
    protected File doDumpDoc(InputStream in, int flags, File docDir)
	throws IOException
    {
	File file;

	// Layers are undone in the reverse order readSavedDoc applies them: base64 outermost, then
	// gzip, then the zip archive.
	if((flags & FORMAT_BASE64_ENCODED) != 0)
	    in = new Base64.InputStream(in);

	if((flags & FORMAT_GZIP_COMPRESSED) != 0)
	    in = new GZIPInputStream(in);

	// An archive is extracted whole into docDir and the master document is then picked from its
	// contents.
	if((flags & FORMAT_ZIP_ARCHIVE) != 0)
	{
	    unzip(in, docDir);

	    file = findUnzippedDocFile(docDir);
	}
	else
	{
	    // A single document is always stored as doc.xml.
	    file = new File(docDir, "doc.xml");

	    FileOutputStream fos = new FileOutputStream(file);
	    FileUtil.copy(in, fos);
	}

	return file;
    }

    /**
     * @param in will be closed by this method.
     */
    protected static final void unzip(InputStream in, File targetDir)
	throws IOException
    {
	// Closing the zip stream also closes the stream it wraps.
	ZipInputStream zin = new ZipInputStream(in);

	try
	{
	    ZipUtil.unzip(zin, targetDir);
	}
	finally
	{
	    zin.close();
	}
    }

    /*
     * @return The location of the document to be edited. Guaranteed
     * to exist.
     */
    protected File findUnzippedDocFile(File docDir)
	throws IOException
    {
	// Returns the master file or throws IOException; the archive's manifest is tried first, then
	// the file extensions of top-level files.
	File docFile = null;

	final String META_INF = "META-INF";
	File metaInf = new File(docDir, META_INF);

	// META-INF is always removed afterwards, because createManifest later creates that folder with
	// mkdir, which fails if it already exists.
	if(metaInf.exists())
	{
	    if(metaInf.isDirectory())
	    {
		File manifest = new File(metaInf, "MANIFEST.MF");
		if(manifest.isFile())
		{
		    String[] info = new String[2];

		    String path = null;

		    try
		    {
			getManifestInfo(manifest, info);
			path = info[0];
		    }
		    catch(IOException ignored)
		    {
		    }

		    if(path != null)
		    {
			if(File.separatorChar != '/')
			    path = path.replace('/', File.separatorChar);

			File doc = new File(docDir, path);
			// A manifest path that is missing or is not a regular file is ignored and the
			// extension search is used instead.
			if(!doc.isFile())
			    docFile = null;
			else
			{
			    // Paths such as "../x.xml" that resolve outside docDir are rejected, so only a
			    // file inside the extracted folder can become the document.
			    File canonicalDoc = doc.getCanonicalFile();
			    if(isInsideDir(canonicalDoc, docDir))
				docFile = canonicalDoc;
			    else
				docFile = null;
			}
		    }
		}
	    }

	    FileUtil.removeFile(metaInf, true);
	}

	if(docFile == null)
	{
	    // Only top-level regular files with a dot after the first character are candidates; names
	    // like "README" or ".hidden" are skipped.
	    String[] regularFiles = docDir.list(new FilenameFilter() {
		    public boolean accept(File dir, String name)
		    {
			return (name.lastIndexOf('.') <= 0) ? false :
			    new File(dir, name).isFile();
		    }
		});

	    /*
	     * Try first for a possible master document, the one with
	     * a known extension.
	     */

	    String name;
	    String ext;
	    String[] known = getPossibleExtensionsForAMasterDocument();
	    String master = null;

	    // Exactly one file with a known extension is chosen; two such files, say a.xml and b.xml,
	    // cancel this pass.
	    for(int i = 0; i < regularFiles.length; ++i)
	    {
		name = regularFiles[i];

		ext = FileUtil.fileExtension(name);
		ext = ext.toLowerCase();

		if(StringUtil.contains(known, ext))
		{
		    if(master == null)
		    {
			master = name;
		    }
		    else
		    {
			// More than one possible master document.
			master = null;
			break;
		    }
		}
	    }

	    if(master != null)
		docFile = new File(docDir, master);

	    /*
	     * If this failed, try for a possible master document with
	     * a "non excluded" (non-resource) extension.
	     */

	    if(docFile == null)
	    {
		// Second pass: exactly one file whose extension is not a known resource type; with a.foo
		// and logo.png, a.foo is chosen, while a.foo and b.bar leave no choice.
		known = getExtensionsExcludedForAMasterDocument();
		master = null;

		for(int i = 0; i < regularFiles.length; ++i)
		{
		    name = regularFiles[i];

		    ext = FileUtil.fileExtension(name);
		    ext = ext.toLowerCase();

		    if(!StringUtil.contains(known, ext))
		    {
			if(master == null)
			{
			    master = name;
			}
			else
			{
			    master = null;
			    break;
			}
		    }
		}

		if(master != null)
		    docFile = new File(docDir, master);
	    }
	}

	// Two or more equal candidates, or none, end the opening with an error.
	if(docFile == null)
	    throw new IOException(Msg.msg("dontFindUnzippedDocFile", docDir));

	return docFile;
    }

    private static boolean isInsideDir(File file, File dir)
	throws IOException
    {
	// A separator is appended so that a folder ".../x" does not match a file under ".../x2".
	String base = dir.getCanonicalPath();
	if(!base.endsWith(File.separator))
	    base += File.separator;

	return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Main-section manifest keys, written by createManifest and readSavedDoc and read by
     * getManifestInfo.
     */
    protected static final Attributes.Name MASTER_DOCUMENT_ATTR =
	new Attributes.Name("Master-Document");
    protected static final Attributes.Name CREATION_DATE_ATTR =
	new Attributes.Name("Creation-Date");

    protected void getManifestInfo(File manifestFile, String[] info)
	throws IOException
    {
	InputStream in = new FileInputStream(manifestFile);
	try
	{
	    Manifest manifest = new Manifest(in);

	    Attributes attributes = manifest.getMainAttributes();
	    // info[0] receives the master path and info[1] the creation time, each null when absent.
	    info[0] = (String)attributes.get(MASTER_DOCUMENT_ATTR);
	    info[1] = (String)attributes.get(CREATION_DATE_ATTR);
	}
	finally
	{
	    in.close();
	}
    }

    /*
     * Used by findUnzippedDocFile.
     */

    protected static final String[] EXCLUDED_EXTENSIONS = {
	// Text and page description formats.
	"txt", "tex", "ps", "eps", "epsf", "pdf",

	// Images.
	"tiff", "tif", "gif", "png", "jpeg", "jpg", "jpe",
	"bmp", "wbmp", "ico",
	"ppm", "pgm", "pbm", "pnm",
	"xbm", "xpm", "xwd",
	"svg", "svgz",
    };

    /**
     * Returned through overridable methods so subclasses can change both lists; entries are lower
     * case because file extensions are lowered before comparison.
     */
    protected String[] getExtensionsExcludedForAMasterDocument()
    {
	return EXCLUDED_EXTENSIONS;
    }

    protected static final String[] POSSIBLE_EXTENSIONS = {
	"xml", 
	"xhtml", "html",
	"docb",
	"sdocb",
    };

    protected String[] getPossibleExtensionsForAMasterDocument()
    {
	return POSSIBLE_EXTENSIONS;
    }

    /**
     * @param docDir Location of the document directory in the local
     *      filesystem.
     */
    protected void createManifest(File docDir, File masterFile)
	throws IOException
    {
	// Writes META-INF/MANIFEST.MF naming the master by its path relative to docDir and recording
	// its last modification time.
	Manifest manifest = new Manifest();

	Attributes attributes = manifest.getMainAttributes();
	attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");

	// Drops docDir's path plus one separator, so ".../X/sub/a.xml" under ".../X" gives
	// "sub/a.xml"; this requires masterFile's path to start with docDir's path.
	int pos = docDir.getPath().length();
	String path = masterFile.getPath().substring(pos + 1);
	if(File.separatorChar != '/')
	    path = path.replace(File.separatorChar, '/'); // Convert to URI path.

	attributes.put(MASTER_DOCUMENT_ATTR, path); 

	attributes.put(CREATION_DATE_ATTR, 
		       Long.toString(masterFile.lastModified()));

	File metaInf = new File(docDir, "META-INF");
	// mkdir fails if META-INF exists, which is why findUnzippedDocFile removes the extracted one.
	if(!metaInf.mkdir())
	    throw new IOException(Msg.msg("cannotCreateDir", metaInf));

	File manifestFile = new File(metaInf, "MANIFEST.MF");
	OutputStream out = new FileOutputStream(manifestFile);

	try
	{
	    manifest.write(out);
	    out.flush();
	}
	finally
	{
	    out.close();
	}
    }

    /** Invoked from locked context in the event dispatch thread. 
      * Returns false on error. */
    protected boolean openDoc(OpenedDocument doc, File docFile)
    {
	// Runs while the lock is still held and before endOpen; both the opening hook and the open
	// call must succeed for the document to be added.
	boolean ok = false;

	URL docURL = FileUtil.fileToURL(docFile);

	if(doc.opening(docURL))
	{
	    if(doc.open(docURL))
	    {
		xmlEditor.addOpenedDocument(doc);
		ok = true;

		// Validity is checked right after opening so problems show up as soon as the document is
		// displayed.
		if(doc.canCheckValidity())
		    doc.checkValidity();
	    }
	}

	return ok;
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    protected String doGetSaveText(OpenedDocument doc)
    {
	// Gets the plain saved bytes (flags 0) and decodes them in the encoding the save settings for
	// this format and configuration use, so the string matches what was written.
	byte[] bytes = doGetSaveBinary(doc, 0);
	if(bytes == null)
	    return null;

	SaveDocument saveDoc = new SaveDocument(xmlEditor,
	    doc.getStructuredFormat(), doc.getConfiguration());

	String s = null;

	try
	{
	    s = new String(bytes, saveDoc.getEncoding());
	}
	catch(UnsupportedEncodingException ignored)
	{
	}

	return s;
    }

    protected byte[] doGetSaveBinary(OpenedDocument doc, int flags)
    {
	// It's best to check this right now.
	if(doc.isSaveAsNeeded())
	    return null;

	// The document must have a local file location; a document whose location is not a file yields
	// null.
	URL url = doc.getLocation();
	File file = FileUtil.urlToFile(url);
	    
	if(file == null)
	    return null;

	// Saving requires the Applet edition.
	if(!"Professional".equals("Applet"))
	{
	    Alert.showInfo(this, Msg.msg("requiresAppletEdition"));
	    return null;
	}

	Document document = doc.getDocument();
	// Pending edits are committed before resources are scanned so the scan sees current values.
	DocumentUtil.commitChanges(document);

	// File names relative to the document folder, starting with the document itself; readSavedDoc
	// zips exactly these.
	ArrayList savedDocument = new ArrayList();
	savedDocument.add(file.getName());

	// Resource selectors stored on the document; without them only the document file is returned.
	DocumentResource[] resources = (DocumentResource[])
	    document.getProperty("DOCUMENT_RESOURCES");
	if(resources != null)
	{
	    if(!checkResources(document, resources, url, file, savedDocument))
		return null; // Some resources could not be copied.
	}

	// Saving happens after resources are copied, so the rewritten references are part of the saved
	// file.
	if(doc.isSaveNeeded())
	{
	    String docName = doc.getLabel();
	    xmlEditor.showStatus(Msg.msg("savingDocument", docName), false);

	    if(!doc.saving() || !doc.save())
	    {
		xmlEditor.showStatus("", true);
		return null;
	    }

	    xmlEditor.showStatus(Msg.msg("documentSaved", docName), true);
	}

	byte[] bytes = null;

	try
	{
	    bytes = readSavedDoc(file, savedDocument, flags);
	}
	catch(IOException e)
	{
	    Alert.showError(this, 
		Msg.msg("cannotReadSavedDoc", file, MiscUtil.reason(e)));
	}

	return bytes;
    }

    /** @return true if okay. */
    protected boolean checkResources(Document document,
				     DocumentResource[] resources,
				     URL docURL, File docFile,
				     ArrayList savedDocument)
    {
	// Walks each resource selector's matches, copies local files they reference into the document
	// folder, and rewrites references that changed; returns false if a copy failed.
	final Element root = document.getRootElement();

	Element element;
	Attribute attribute;

	URL base = null;
	String url = null;

	URL resolvedURL;
	File resourceFile;
	String copiedURL = null;

	// Keyed by resolved URL, so a file referenced from several places is copied once and listed
	// once in savedDocument.
	HashMap copied = new HashMap();
	boolean changed = false;
	boolean ok = true;

	for(int i = 0; i < resources.length; ++i)
	{
	    XNode[] nodes = resources[i].getSelector().select(root);

	    for(int j = 0; j < nodes.length; ++j)
	    {
		attribute = null;
		element = null;
		url = null;

		XNode node = nodes[j];
		if(node instanceof Attribute)
		{
		    attribute = (Attribute)node;
		    // Nodes that come from included content are skipped, since rewriting them would not
		    // change this document's own text.
		    if(!insideDocumentEntity(attribute.element))
			continue;

		    url = attribute.value;
		    base = attribute.element.getLocation();
		    // References resolve against the element's own location when it has one, otherwise
		    // against the document URL.
		    if(base == null)
			base = docURL;
		}
		else if(node instanceof Element)
		{
		    element = (Element)node;
		    if(!insideDocumentEntity(element))
			continue;

		    url = element.getText();
		    base = element.getLocation();
		    if(base == null)
			base = docURL;
		}

		if(url != null)
		{
		    url = url.trim();
		    // Blank values and the "???" placeholder are treated as no reference.
		    if(url.length() == 0 || url.equals("???"))
			url = null;
		}

		if(url != null)
		{
		    resolvedURL = null;

		    try
		    {
			resolvedURL = new URL(base, url);
		    }
		    catch(MalformedURLException ignored)
		    {
		    }

		    // Only references that map to local files are handled; others are left untouched.
		    if(resolvedURL != null)
			resourceFile = FileUtil.urlToFile(resolvedURL);
		    else
			resourceFile = null;

		    if(resourceFile != null)
		    {
			copiedURL = (String)copied.get(resolvedURL);

			if(copiedURL == null)
			{
			    try
			    {
				copiedURL = copyResource(resourceFile, docFile);
			    }
			    catch(IOException e)
			    {
				Alert.showError(this, 
				    Msg.msg("cannotCopyResource", resourceFile,
					docFile, MiscUtil.reason(e)));
				ok = false;
				break;
			    }

			    copied.put(resolvedURL, copiedURL);

			    savedDocument.add(copiedURL);
			}

			// The reference is rewritten only when it differs from the relative path, so a
			// document already pointing into its folder is not modified.
			if(!copiedURL.equals(url))
			{
			    // The first change opens one batch edit that groups all rewrites.
			    if(!changed)
			    {
				changed = true;
				document.beginBatchEditing();
			    }

			    if(attribute != null)
				attribute.element.putAttribute(attribute.name, copiedURL);
			    else
				element.setText(copiedURL);
			}
		    }
		}
	    }
	}

	if(changed)
	{
	    document.endBatchEditing();

	    // Undo history is cleared so the rewrites cannot be undone back to references outside the
	    // folder.
	    UndoManager undoManager = (UndoManager)
		document.getProperty("UNDO_MANAGER");
	    if(undoManager != null)
		undoManager.reset();
	}

	return ok; 
    }

    private static final boolean insideDocumentEntity(Element element)
    {
	// Included elements carry an INCLUSION_INFO property; its absence means the element belongs to
	// this document.
	return (element.lookupProperty("INCLUSION_INFO") == null);
    }

    protected String copyResource(File resourceFile, File docFile)
	throws IOException
    {
	// Returns a path relative to the document's folder: unchanged for files already inside it,
	// otherwise the path of a copy placed in a sibling "<name>_resources" folder.
	File docDir = docFile.getParentFile();

	String prefix = docDir.getPath() + File.separatorChar;

	String relativePathToResource;

	// The prefix ends with a separator so that only files really inside the folder match.
	if(resourceFile.getPath().startsWith(prefix))
	{
	    // E.g. pictures/Logo.png.
	    relativePathToResource = resourceFile.getPath().
		substring(prefix.length());
	}
	else
	{
	    String docFileName = docFile.getName();
	    docFileName = URLPathUtil.trimExtension(docFileName);

	    // For doc.xml the folder is doc_resources, so an outside logo.png becomes
	    // doc_resources/logo.png.
	    String docResourcesDirName = docFileName + "_resources";
	    File docResourcesDir = new File(docDir, docResourcesDirName);

	    if(!docResourcesDir.isDirectory())
	    {
		if(!docResourcesDir.mkdir())
		    throw new IOException(
			Msg.msg("cannotCreateDir", docResourcesDir));
	    }

	    String resourceName = resourceFile.getName();
	    // A second, different logo.png becomes logo_2.png instead of overwriting the first copy.
	    resourceName = uniqueName(resourceName, docResourcesDir);

	    File targetFile = new File(docResourcesDir, resourceName);

	    FileUtil.copyFile(resourceFile, targetFile);

	    relativePathToResource = docResourcesDirName +
		File.separatorChar + resourceName;

	}

	return relativePathToResource;
    }

    protected static final String uniqueName(String name, File targetDir)
    {
	// Returns name itself when no entry in targetDir shares its stem and extension; otherwise the
	// stem plus "_" and one more than the highest suffix found.
	String ext = URLPathUtil.extension(name);
	String prefix = URLPathUtil.trimExtension(name);
	int len = prefix.length();

	String entry;
	int maxSuffix = -1;
	int suffix;

	String entryExt;
	String entryPrefix2;
	int pos;

	String[] list = targetDir.list();
	for(int i = 0; i < list.length; ++i)
	{
	    entry = list[i];

	    entryExt = URLPathUtil.extension(entry);
	    entryPrefix2 = URLPathUtil.trimExtension(entry);

	    // Entries whose stem starts with the prefix and whose extension is equal are counted; a
	    // longer stem counts only if its last '_' sits right after the prefix.
	    if(entryPrefix2.startsWith(prefix) && entryExt.equals(ext))
	    {
		// entryPrefix2 is something like "String1" or "String1_2"
		// if entryPrefix2 is "String1" suffix is 1
		// if entryPrefix2 is "String1_2" suffix is 2
		suffix = -1;

		// An exact match counts as suffix 1, so with report.png present the next name is
		// report_2.png.
		if(entryPrefix2.length() == len)
		{
		    suffix = 1;
		}
		else
		{
		    // With report.png and report_3.png present, the suffixes are 1 and 3 and the result is
		    // report_4.png; "reportX.png" or a non-numeric tail gives -1 and is ignored.
		    pos = entryPrefix2.lastIndexOf('_');
		    if(pos == len)
		    {
			try
			{
			    suffix = Integer.parseInt(entryPrefix2.substring(pos + 1));
			}
			catch(NumberFormatException ignored)
			{
			}
		    }
		}

		if(suffix > maxSuffix)
		    maxSuffix = suffix;
	    }
	}

	String name2;

	// The extension is appended only when there is one, so a name without an extension gets only
	// the numeric suffix.
	if(maxSuffix > 0)
	{
	    StringBuffer sb = new StringBuffer();

	    sb.append(prefix);
	    sb.append('_');
	    sb.append(Integer.toString(maxSuffix + 1));

	    if(ext.length() > 0)
	    {
		sb.append('.');
		sb.append(ext);
	    }

	    name2 = sb.toString();
	}
	else
	    name2 = name;

	return name2;
    }

    /**
     * Returns the contents of the saved document, optionally zipped
     * together with its resources, gzip compressed and/or base64-encoded.
     */
    protected byte[] readSavedDoc(File docFile, ArrayList savedDocument,
		    		  int flags)
	throws IOException
    {
	// Streams are stacked so that data passes zip, then gzip, then base64 before reaching the byte
	// buffer, the reverse of doDumpDoc's decoding.
	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	OutputStream out = baos;

	if((flags & FORMAT_BASE64_ENCODED) != 0)
	    out = new Base64.OutputStream(out);

	if((flags & FORMAT_GZIP_COMPRESSED) != 0)
	    out = new GZIPOutputStream(out);

	if((flags & FORMAT_ZIP_ARCHIVE) != 0)
	{
	    Manifest manifest = new Manifest();

	    Attributes attributes = manifest.getMainAttributes();
	    attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");

	    // Only the file name is recorded because the archive entries are relative to the
	    // document's folder.
	    attributes.put(MASTER_DOCUMENT_ATTR, docFile.getName());

	    JarOutputStream jos = new JarOutputStream(out, manifest);

	    // Every path in savedDocument, the document and its copied resources, is added relative to
	    // the document's folder.
	    zip(savedDocument, docFile.getParentFile(), jos);
	}
	else
	{
	    InputStream input = new BufferedInputStream(new FileInputStream(docFile));

	    FileUtil.copy(input, out);
	}

	byte[] bytes = baos.toByteArray();
	return bytes;
    }

    /**
     * @param zos Not <b>null</b>.
     */
    protected static final void zip(ArrayList savedDocument, File baseDir,
				    ZipOutputStream zos)
	throws IOException
    {
	// The archive is closed even when adding a file fails.
	ZipUtil.Archive archive = new ZipUtil.Archive(zos);

	try
	{
	    File file;

	    for(int i = 0, n = savedDocument.size(); i < n; ++i)
	    {
		file = new File(baseDir, (String)savedDocument.get(i));
		archive.add(file, baseDir);
	    }
	}
	finally
	{
	    archive.close();
	}
    }

    protected boolean doClose(OpenedDocument doc)
    {
	// Returns true when the document was removed from the editor and false when the user keeps
	// unsaved changes or the closing hook declines.
	if(doc == null)
	    return true;

	// Local copies made by this class are not prompted about, because editorRemoved saves them
	// when their editor goes away.
	if(!doc.hasProperty(DOC_DIR_PROP))
	{
	    if(doc.isSaveNeeded() && !CloseAction.canDiscardChanges(doc))
		return false;
	}

	if(!doc.closing())
	    return false;

	xmlEditor.removeOpenedDocument(doc);
	return true;
    }

    /**
     * Property key under which endOpen stores the local copy's folder on the document.
     */
    protected static final String DOC_DIR_PROP = "DOCUMENT_DIRECTORY";

    // ---------------------------------------------------------------------
    // EditorListener and OpenedDocumentHook implementation.
    // ---------------------------------------------------------------------

    public void addingEditor(EditorEvent event)
    {
	trace("addingEditor " + event.getEditor());
    }

    public void editorAdded(EditorEvent event)
    {
	trace("editorAdded " + event.getEditor());
    }

    public void editorActivated(EditorEvent event)
    {
	trace("editorActivated " + event.getEditor());
    }

    public void editorDeactivated(EditorEvent event)
    {
	trace("editorDeactivated " + event.getEditor());
    }

    public void removingEditor(EditorEvent event)
    {
	trace("removingEditor " + event.getEditor());
    }

    public void editorRemoved(EditorEvent event)
    {
	trace("editorRemoved " + event.getEditor());

	// When the editor of a local copy is removed, unsaved changes are written back to the copy;
	// documents without a location cannot be saved and are left as they are.
	OpenedDocument doc = event.getEditor().getOpenedDocument();

	if(doc != null)
	{
	    File dir = (File)doc.getProperty(DOC_DIR_PROP);
	    if(dir != null)
	    {
		if(doc.isSaveNeeded())
		{
		    if(doc.isSaveAsNeeded())
		    {
			// Cannot be saved without a location.
		    }
		    else
		    {
			String docName = doc.getLabel();
			xmlEditor.showStatus(Msg.msg("savingDocument", docName), false);

			if(doc.saving() && doc.save())
			{
			    xmlEditor.showStatus(Msg.msg("documentSaved", docName), true);
			}
			else
			{
			    xmlEditor.showStatus("", true);
			}
		    }
		}
	    }
	}
    }

    public void editorDisposed(EditorEvent event)
    {
	trace("editorDisposed " + event.getEditor());
    }

    /**
     * Prints only while the public trace flag is set.
     */
    protected void trace(String msg)
    {
	if(trace)
	    System.err.println(msg);
    }
    
    /**
     * Each hook that asks permission answers true, so tracing never blocks an operation.
     */
    public boolean creatingDocument(OpenedDocument doc, boolean newDocument, 
                                    URL currentLocation)
    {
	trace("creatingDocument " + doc.getLabel());
	return true;
    }

    public void documentCreated(OpenedDocument doc, int status)
    {
	trace("documentCreated " + doc.getLabel() + " status=" + status); 
    }

    public boolean openingDocument(OpenedDocument doc, URL url, OpenedDocument currentDoc)
    {
	trace("openingDocument " + doc.getLabel());
	return true;
    }

    public void documentOpened(OpenedDocument doc, int status)
    {
	trace("documentOpened " + doc.getLabel() + " status=" + status);
    }

    public boolean savingDocument(OpenedDocument doc)
    {
	trace("savingDocument " + doc.getLabel());
	return true;
    }

    public void documentSaved(OpenedDocument doc, int status)
    {
	trace("documentSaved " + doc.getLabel() + " status=" + status);
    }

    public boolean savingDocumentAs(OpenedDocument doc, URL url)
    {
	trace("savingDocumentAs " + doc.getLabel());
	return true;
    }

    public void documentSavedAs(OpenedDocument doc, int status)
    {
	trace("documentSavedAs " + doc.getLabel() + " status=" + status);
    }

    public boolean savingDocumentCopy(OpenedDocument doc, Document document, URL url)
    {
	trace("savingDocumentCopy " + doc.getLabel());
	return true;
    }

    public void documentCopySaved(OpenedDocument doc, int status)
    {
	trace("documentCopySaved " + doc.getLabel() + " status=" + status);
    }

    public boolean checkingDocument(OpenedDocument doc)
    {
	trace("checkingDocument " + doc.getLabel());
	return true;
    }

    /**
     * Diagnostics are passed through unchanged.
     */
    public Diagnostic[] documentChecked(OpenedDocument doc, int status,
                                        Diagnostic[] diagnostic)
    {
	trace("documentChecked " + doc.getLabel() + " status=" + status);
	return diagnostic;
    }

    public boolean closingDocument(OpenedDocument doc)
    {
	trace("closingDocument " + doc.getLabel());
	return true;
    }

    public void documentClosed(OpenedDocument doc, int status)
    {
	trace("documentClosed " + doc.getLabel() + " status=" + status);

	// Status 2: the document has been closed successfully.
	if(status == 2)
	{
	    // The copy's folder is deleted only when the document is unmodified; a copy still modified
	    // after a failed save stays until sweepWorkDir removes it by age.
	    File dir = (File)doc.getProperty(DOC_DIR_PROP);
	    if(dir != null && !doc.isModified())
		FileUtil.removeFile(dir, true);
	}
    }

    public void documentDisposed(OpenedDocument doc)
    {
	trace("documentDisposed " + doc.getLabel());
    }
}
