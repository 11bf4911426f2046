/*
 * Builds and runs an editing application in two initialization phases. initialize1 sets up
 * process-wide services (system properties, preferences, file chooser, networking, XML catalogs,
 * commands, user configurations and binding specs) and then calls the abstract initGUI;
 * initialize2 snapshots the registered parts, creates bindings, loads plugins and configurations,
 * applies preferences, reports errors and processes the command line. One-time setup is memoized
 * in the static sharedObjects map, so a second App in the same process reuses the preferences,
 * plugins and configurations loaded by the first, and the command line is handled only once. Named
 * AppPart objects registered through addPart or putPart receive the document notifications: every
 * part for the active document, only AppPart2 parts for other documents. Key bindings are recorded
 * in reservedUserInput so getAccelerator can refuse keystrokes that are already taken, and dispose
 * closes documents, saves preferences and detaches the parts.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.foprocessor.FOProcessor;
import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.netutil.AuthenticatorList;
import com.obdelio.netutil.AuthenticatorModule;
import com.obdelio.netutil.AuthenticatorModuleImpl;
import com.obdelio.netutil.DataURLStreamHandlerFactory;
import com.obdelio.netutil.NetDefaults;
import com.obdelio.netutil.SimpleAuthenticatorModule;
import com.obdelio.netutil.URLStreamHandlerFactoryList;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Log;
import com.obdelio.util.Preferences;
import com.obdelio.util.PropertySet;
import com.obdelio.util.StringList;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.BuiltInSubDocumentType;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.rng.validate.RNGSchemaForRNGSchema;
import com.obdelio.xml.schematron.SchematronForSchematron;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.wxs.validate.WXSchemaForWXSchema;
import com.obdelio.toxml.process.xpscript.ScriptCache;
import com.obdelio.xml.xpointer.XPointer;
import com.obdelio.xmledit.cmd.RegisterAll;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmledit.cmd.edit.EditMenuItems;
import com.obdelio.xmledit.cmd.spell.SpellCheckEnv;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.UserInput;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.spellchecker.SpellCheckerFactory;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmledit.view.DefaultBindingSpecs;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.process.ParameterGroups;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ImageToolkitInfo;
import com.obdelio.xmleditapp.config.LoadError;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.ParameterGroupInfo;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.linktype.LinkXPointerScheme;
import com.obdelio.xmleditapp.profiling.ProfileManager;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.DriveFactory;
import com.obdelio.xmleditapp.vdrive.URLStreamHandlerFactoryImpl;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.xml.sax.SAXParseException;

/**
 * The application entry point.
 *
 * Concrete applications are expected to extend this abstract class. The
 * methods which are currently abstract must be implemented by the derived
 * class. Other methods, which are not abstract but are meant to be
 * overridden by derived classes, are those whose body is conspicuously
 * empty or has just a comment.
 */
public abstract class App extends PropertySet implements AppSpecKeys,
	ShowStatus.StatusWindow
{
    /**
     * Shown by showUsage through Msg.msg("commandLineUsage", ...). The options it lists are parsed
     * in four places: mergeCommandLinePreferences and doInitNetworking read the preference and
     * authentication options, skipAdvancedOptions steps over them, and doProcessCommandLine
     * handles the rest. doProcessCommandLine also accepts -open and -print, which this text does
     * not list.
     */
    public static final String COMMAND_LINE_USAGE =
	"xxe [preferences_option]* [authentication_option]*\n" +
	"  -last\n" +
	"  | [-read] URL_or_file1 ... "+
            "[-read] URL_or_fileN\n" +
	"  | [-read] URL_or_file1 "+
            "[-read] URL_or_file2 "+
            "-compare\n" +
	"  | -new save_file\n" +
	"  | -new category "+
            "template|- save_file|-\n" +
	"\n" +
	"Preferences options are:\n" +
	"  -putprefs property_file\n"+
	"  -putpref key value\n"+
	"  -delpref key\n" +
	"\n" +
	"Authentication options are:\n" +
	"  -auth credentials";

    /**
     * Serves as three things: the base name that marks a configuration URL as a user
     * configuration, the sharedObjects key of the merged user configuration, and the location
     * under which user-configuration errors are filed. initConfigurations skips these URLs and
     * loadUserConfigurations loads only them.
     */
    public static final String USER_CONFIGURATION_NAME = "customize.xxe";
    /**
     * Prefix of the reservedUserInput values that reserveUserInput creates from the default
     * binding specs, for example "COMMAND=cmd p" for command "cmd" with parameter "p".
     */
    public static final String COMMAND_PREFIX = "COMMAND=";
    /**
     * Prefix of the reservedUserInput values written by getAccelerator when a menu item claims a
     * keystroke; isMenuAccelerator tests for it.
     */
    public static final String MENU_ITEM_PREFIX = "MENU_ITEM=";

    // ---------------------------------------------------------------------

    public static final class PreferencesSheetInfo
    {
	/**
	 * Pairs a preferences sheet with the name of the sheet it is nested under. Plugin sheets are
	 * added with parent "addon", and the "addon" sheet itself with a null parent.
	 */
	public PreferencesSheetInfo(PreferencesSheet sheet,
	    String parentName)
	{
	    this.preferencesSheet = sheet;
	    this.parentName = parentName;
	}

	public PreferencesSheet getPreferencesSheet()
	{
	    return preferencesSheet;
	}

	public String getParentName()
	{
	    return parentName;
	}

	// -----------------------------------------------------------------

	private PreferencesSheet preferencesSheet;
	private String parentName;
    }

    // ---------------------------------------------------------------------

    public enum State
    {
	/**
	 * The constructor sets CREATED; initialize2 sets INITIALIZED just before processing the
	 * command line; dispose sets DISPOSED. initialize does nothing unless the state is CREATED.
	 */
	CREATED,
	INITIALIZED,
	DISPOSED,
    }

    /**
     * statusLog is created first because showStatus, which loading may call, writes to it.
     * createDocumentLoader is overridable and runs here, before any subclass field initializers
     * have run.
     */
    protected App(Map<String, Object> appSpecs)
    {
	this.appSpecs = appSpecs;

	statusLog = Log.getLog(getStatusLogName());

	documentLoader = createDocumentLoader();
	editDocumentService = new EditDocumentServiceImpl(this);
	inclusionUpdater = new InclusionUpdater(this);

	// On this first call parts and preferencesSheetInfos are still null, so detachParts has
	// nothing to destroy and only the empty collections are created.
	resetParts();
	state = State.CREATED;
    }

    protected AppDocumentLoader createDocumentLoader()
    {
	return new AppDocumentLoader(this);
    }

    /**
     * Detaches the current parts and sheets before replacing them, so that each one gets
     * destroyApp before its reference is dropped. The replacements are empty arrays and an empty
     * map rather than null, so addOpenedDocumentHook, addPreferencesSheet and addPart need no null
     * checks.
     */
    protected void resetParts()
    {
	detachParts();

	openedDocumentHooks = new OpenedDocumentHook[0];
	parts = new HashMap<String, AppPart>();
	preferencesSheetInfos = new PreferencesSheetInfo[0];
    }

    /**
     * Calls destroyApp on every registered part and on every preferences sheet that is AppAware,
     * but leaves the collections in place. Both resetParts and dispose use it.
     */
    protected void detachParts()
    {
	if (parts != null) {
	    for (AppPart part : parts.values()) {
		part.destroyApp();
	    }
	}

	if (preferencesSheetInfos != null) {
	    for (PreferencesSheetInfo sheetInfo : preferencesSheetInfos) {
		if (sheetInfo.preferencesSheet instanceof AppAware) {
		    ((AppAware) sheetInfo.preferencesSheet).destroyApp();
		}
	    }
	}
    }

    public Map<String, Object> getSpecs()
    {
	return appSpecs;
    }

    public Object getSpec(String propName)
    {
	return appSpecs.get(propName);
    }

    public AppDocumentLoader getDocumentLoader()
    {
	return documentLoader;
    }

    public EditDocumentService getEditDocumentService()
    {
	return editDocumentService;
    }

    /**
     * The previous host is unconfigured before the new one is configured, which removes its App
     * client property and status window and clears the navigation history. Passing null only
     * detaches the current host.
     */
    public void setHostComponent(Container component)
    {
	if (hostComponent != null) {
	    configureHostComponent(hostComponent, null);
	    hostComponent = null;
	}

	if (component != null) {
	    hostComponent = component;
	    configureHostComponent(hostComponent, this);
	}
    }

    /**
     * A null app means the component is being detached; only in that case is NavigationHistory
     * cleared. The status window and the App client property are both set to app, so null removes
     * them.
     */
    protected void configureHostComponent(Container component, App app)
    {
	if (app == null)
	    NavigationHistory.clear();

	ShowStatus.setStatusWindow(component, app);
	setApp(component, app);
    }

    public Container getHostComponent()
    {
	return hostComponent;
    }

    /**
     * Returns the parent component of the dialogs opened by this App: its
     * host component.
     */
    public Component getDialogParent()
    {
	return hostComponent;
    }

    public void setDocumentBaseURL(URL baseURL)
    {
	documentBaseURL = baseURL;
    }

    public URL getDocumentBaseURL()
    {
	return documentBaseURL;
    }

    /**
     * Stores the App as a client property under APP_PROP_NAME, on the component itself when it is
     * a JComponent, or on the root pane of a RootPaneContainer such as a JFrame. Returns false for
     * any other component, which getApp then cannot find from there.
     */
    protected static final boolean setApp(Component hostComponent, App app)
    {
	if (hostComponent instanceof JComponent) {
	    ((JComponent) hostComponent).putClientProperty(APP_PROP_NAME, app);
	    return true;
	} else if (hostComponent instanceof RootPaneContainer) {
	    ((RootPaneContainer) hostComponent).getRootPane().
		putClientProperty(APP_PROP_NAME, app);
	    return true;
	} else
	    return false;
    }

    public static App getApp(DocumentView documentView)
    {
	return getApp(documentView.getPanel());
    }

    /**
     * Walks up the parent chain and returns the first App found. For a text field inside a frame's
     * content pane, the walk goes field, content pane, then the JRootPane, which is a JComponent
     * and holds the property that setApp put there. The result is null if no ancestor carries the
     * property.
     */
    public static final App getApp(Component component)
    {
	App app = null;

	while (component != null) {
	    app = doGetApp(component);

	    if (app != null)
		break;

	    component = component.getParent();
	}

	return app;
    }

    /**
     * Reads the property set by setApp. The instanceof test also rejects values that are not App,
     * so anything else stored under the key yields null.
     */
    protected static final App doGetApp(Component component)
    {
	Object app = null;
	if (component instanceof JComponent) {
	    app = ((JComponent) component).getClientProperty(APP_PROP_NAME);
	} else if (component instanceof RootPaneContainer) {
	    app = ((RootPaneContainer) component).getRootPane().
		getClientProperty(APP_PROP_NAME);
	}

	if (app != null && app instanceof App)
	    return (App) app;
	else
	    return null;
    }

    public State getState()
    {
	return state;
    }

    public void initialize()
    {
	initialize(true);
    }

    /**
     * Phase 1 always runs on the caller's thread. Phase 2 runs either at once or from a
     * single-shot Swing Timer, which fires on the event dispatch thread after initialize has
     * returned. The state stays CREATED until the end of phase 2.
     */
    public void initialize(boolean synchronous)
    {
	if (state != State.CREATED) {
	    // Already initialized or disposed.
	    return;
	}

	// Both collectors are shared by the two phases, so errors from phase 1 are reported together
	// with those from phase 2 by reportConfigErrors.
	final InitErrors configErrors = new InitErrors(
	    InitErrors.sectionTitle("configErrors"));
	final InitErrors guiErrors = new InitErrors(
	    InitErrors.sectionTitle("guiErrors"));

	initialize1(configErrors, guiErrors);

	if (synchronous) {
	    initialize2(configErrors, guiErrors);
	} else {
	    // Delay the 2nd phase of initialization so that
	    // initialize() returns first.

	    Timer timer = new Timer(100, new ActionListener() {
		    public void actionPerformed(ActionEvent ev) {
			waitCursor(true);
			try {
			    initialize2(configErrors, guiErrors);
			} finally {
			    waitCursor(false);
			}
		    }
		});

	    timer.setRepeats(false);
	    timer.start();
	}
    }

    /**
     * The order carries dependencies: preferences must exist before doInitNetworking reads
     * "passwords", initUserConfigurations must set mergedUserConfigurations before
     * initBindingSpecs reads its "binding" section, and initGUI comes last so that the parts it
     * adds through addPart are in the map when initParts takes its snapshot in phase 2.
     */
    protected void initialize1(InitErrors configErrors, InitErrors guiErrors)
    {
	initSystemProperties();

	initPreferences();
	initFileChooser();
	initNetworking();
	initXMLCatalogs();
	initLoadDocument();

	// Load commands, configurations, help, GUI.

	initCommands();
	initUserConfigurations(configErrors);
	initBindingSpecs();
	initHelp();

	initGUI(guiErrors);
    }

    /**
     * initParts must come first, because ensureHasKeyboardAccelerators, applyPreferences and
     * activeEditorChanged all iterate allParts. The value b is true when errors were shown, and in
     * that case processCommandLine opens no documents.
     */
    protected void initialize2(InitErrors configErrors, InitErrors guiErrors)
    {
	initParts();
	initBindings(configErrors);

	// Load plugins, configurations.

	initAuthentication();

	InitErrors pluginErrors = new InitErrors(
	    InitErrors.sectionTitle("pluginErrors"));

	initPlugins(pluginErrors);
	initConfigurations(configErrors);

	applyPreferences();
	activeEditorChanged(); 

	boolean b = reportConfigErrors(
	    configErrors, guiErrors, pluginErrors);

	state = State.INITIALIZED;

	processCommandLine(b);
    }

    /**
     * Returns true only if at least one of the four sections holds errors. In that case all
     * sections are shown together and every CachePreference cache is cleared.
     */
    protected boolean reportConfigErrors(InitErrors configErrors, 
	InitErrors guiErrors, InitErrors pluginErrors)
    {
	InitErrors startupErrors = startErrors();

	if (!startupErrors.isEmpty() || !configErrors.isEmpty() || 
	    !guiErrors.isEmpty() || !pluginErrors.isEmpty()) {
	    showConfigErrors(startupErrors, 
		configErrors, guiErrors, pluginErrors);
	    clearAllCaches();

	    return true;
	} else
	    return false;
    }

    /**
     * The "startErrors" entry is removed from the specs, so a later call finds nothing and each
     * message is reported at most once. Every message is filed under UNKNOWN_ERROR_LOCATION.
     */
    protected InitErrors startErrors()
    {
	InitErrors startupErrors = new InitErrors(
			       InitErrors.sectionTitle("startErrors"));
	String[] multiMsgString = (String[]) appSpecs.remove("startErrors");

	if (multiMsgString != null) {
	    for (String s : multiMsgString) {
		startupErrors.add(InitErrors.UNKNOWN_ERROR_LOCATION, s);
	    }
	}

	// ---

	return startupErrors;
    }

    /**
     * The host component is passed as the parent for the error display.
     */
    protected void showConfigErrors(InitErrors... errors)
    {
	InitErrors.showAll(hostComponent, errors);
    }

    /**
     * Each outcome goes through showStatus, so every message is logged, but each one replaces the
     * previous status text and only the last stays visible.
     */
    protected void clearAllCaches()
    {
	for (CachePreference pref : getCachePreferences()) {
	    boolean ok = pref.clear();
	    if (ok) 
		showStatus(pref.clearedMessage());
	    else
		showStatus(pref.cannotClearMessage());
	}
    }

    /* 1st stage of init (static) ------------------------------------------ */

    protected void initSystemProperties()
    {
	// The string key acts as a process-wide flag because sharedObjects is static, so only the
	// first App copies the system properties. initNetworking, initLoadDocument, initCommands,
	// initHelp, initAuthentication and processCommandLine follow the same pattern.
	if (!sharedObjects.containsKey("initSystemProperties")) {
	    setSystemProperties();
	    sharedObjects.put("initSystemProperties", Boolean.TRUE);
	}
    }

    /**
     * Copies every entry of the "systemProperties" Properties spec into System properties, casting
     * keys and values to String. Without that spec nothing is set.
     */
    protected void setSystemProperties()
    {
	Properties props = (Properties) appSpecs.get("systemProperties");
	if (props != null) {
	    for (Map.Entry<Object, Object> mapEntry : props.entrySet()) {
		System.setProperty((String) mapEntry.getKey(),
		    (String) mapEntry.getValue());
	    }
	}
    }

    /* 1st stage of init (dynamic) ----------------------------------------- */

    /**
     * Obtains the application's Preferences and sets them via
     * Preferences#setPreferences().
     */
    protected void initPreferences()
    {
	// The Preferences instance is keyed by its class name. The first App creates it, merges the
	// command-line options into it and installs it globally; later Apps reuse it unchanged, so
	// command-line preferences are applied once per process.
	String scope = Preferences.class.getName();
	Preferences prefs = (Preferences) sharedObjects.get(scope);

	if (prefs == null) {
	    prefs = createPreferences();

	    mergeCommandLinePreferences(prefs);
	    setPreferences(prefs);

	    sharedObjects.put(scope, prefs);
	}

	preferences = prefs;
    }

    /**
     * Creates the application's Preferences. This method is not to be called
     * directly. It may be overridden by derived classes.
     *
     * Default implementation: If the "preferenceProperties" property exists
     * in appSpecs, creates the Preferences using this Properties object.
     * Otherwise creates an empty Preferences and then calls loadPreferences
     * to load existing preferences.
     */
    protected Preferences createPreferences()
    {
	// A "preferenceProperties" spec takes priority. Otherwise loadPreferences fills an empty
	// instance, and its default body does nothing. The obsolete keys below are removed whichever
	// source was used.
	Preferences prefs;
	Properties props = (Properties) appSpecs.get("preferenceProperties");

	if (props != null) {
	    prefs = new Preferences(props);
	} else {
	    prefs = new Preferences();
	    loadPreferences(prefs);
	}

	// Remove obsolete values.

	String[] obsolete = {
	    "profilingURLs",
	    "cssDefaultFontSize",
	    "treeViewFontSize",
	    "fontSize",
	    "screenResolutionWhenPrinting",
	};

	for (String key : obsolete) {
	    prefs.remove(key);
	}

	// ---

	return prefs;
    }

    /**
     * Merges preferences set from command-line options into the prefs
     * parameter.
     */
    protected void mergeCommandLinePreferences(Preferences prefs)
    {
	// Processing starts at the first of -putpref, -putprefs or -delpref and continues over
	// consecutive options of these three kinds only. It stops at the first other argument,
	// including -auth. For {"-putpref","k","v","-delpref","x","doc.xml"} it stores k=v, removes x
	// and stops at doc.xml. Options missing an operand end the scan silently here;
	// skipAdvancedOptions later reports them.
	String[] args = (String[]) appSpecs.get("commandLineArguments");
	if (args == null || args.length == 0)
	    return;

	// -----

	int argCount = args.length;
	int argIndex = -1;

	for (int i = 0; i < argCount; i++) {
	    String arg = args[i];

	    if ("-putpref".equals(arg) ||
		"-putprefs".equals(arg) ||
		"-delpref".equals(arg)) {

		argIndex = i;
		break;
	    }
	}

	if (argIndex < 0)
	    return;

	// -----

	for (int i = argIndex; i < argCount; i++) {
	    String arg = args[i];

	    if ("-putpref".equals(arg)) {
		// -putpref needs a key and a value. For {"-putpref","k"}, i+2 is 2, which equals the
		// count, so the scan stops.
		if ((i+2) >= argCount)
		    break;

		String value = args[i+2];
		// A value prefixed with "<?xml?>" has those 7 characters removed and the rest
		// XML-unescaped. For example "<?xml?>a&amp;b" is stored as "a&b".
		if (value.startsWith("<?xml?>")) {
		    value = XMLText.unescapeXML(value.substring(7));
		}

		prefs.putString(args[i+1], value);
		i += 2;
	    } else if ("-putprefs".equals(arg)) {
		if ((i+1) >= argCount)
		    break;

		// An argument that neither URLUtil.urlOrFile nor the document base URL turns into a URL is
		// logged as an error and ends the scan, so later preference options are not applied.
		URL url = URLUtil.urlOrFile(
		    args[i+1], false, false, getDocumentBaseURL());
		if (url == null) {
		    getStatusLog().error("\""+ args[i+1] +
			"\", not an URL or a filename");
		    break;
		}

		prefs.load(url);
		++i;
	    } else if ("-delpref".equals(arg)) {
		if ((i+1) >= argCount)
		    break;

		prefs.remove(args[++i]);
	    } else
		break;
	}
    }

    /**
     * In addition to executing Preferences#setPreferences(prefs), this
     * method sets the Preferences of file drive factory.
     */
    protected void setPreferences(Preferences prefs)
    {
	// Makes prefs the process-wide Preferences, and also hands it to the drive factory registered
	// under "file" when there is one.
	Preferences.setPreferences(prefs);

	// FIXME: hard-coded "file".
	DriveFactory fileDriveFactory = DriveFactories.get("file");
	if (fileDriveFactory != null) {
	    fileDriveFactory.setPreferences(prefs);
	}
    }

    /**
     * Sets the default locale via Locale#setDefault(), if it is not the same
     * as the current locale.
     */
    protected void setDefaultLocale(Locale locale)
    {
	// Locale.setDefault and Msg.reset() run only when the locale actually changes; a null locale
	// is ignored.
	if (locale != null && !locale.equals(Locale.getDefault())) {
	    Locale.setDefault(locale);
	    Msg.reset();
	}
    }

    protected void initFileChooser()
    {
	// One AppFileChooser is created per process and installed both as the file chooser and as the
	// URL chooser. Every App stores a reference to that same instance.
	String scope = AppFileChooser.class.getName();
	AppFileChooser fileChooser =
	    (AppFileChooser) sharedObjects.get(scope);

	if (fileChooser == null) {
	    fileChooser = new AppFileChooser();
	    ChooseFile.setFileChooser(fileChooser);
	    ChooseURL.setURLChooser(fileChooser);

	    sharedObjects.put(scope, fileChooser);
	}

	this.fileChooser = fileChooser;
    }

    protected void initNetworking()
    {
	// The flag is recorded even when needInitNetworking() returns false, so only the first App
	// decides whether handlers and authenticators are installed.
	if (!sharedObjects.containsKey("initNetworking")) {
	    if (needInitNetworking()) {
		doInitNetworking();
	    }

	    sharedObjects.put("initNetworking", Boolean.TRUE);
	}
    }

    /**
     * Returns true if the specs contain the key "drivePluginClassNames", whatever its value, or if
     * "-auth" appears anywhere among the command-line arguments.
     */
    protected boolean needInitNetworking()
    {
	if (appSpecs.containsKey("drivePluginClassNames")) {
	    return true;
	} else {
	    String[] args = (String[]) appSpecs.get("commandLineArguments");
	    if (args != null && StringList.contains(args, "-auth")) {
		return true;
	    } else {
		return false;
	    }
	}
    }

    protected void doInitNetworking()
    {
	// A data-URL handler factory and the drive-based URLStreamHandlerFactoryImpl are combined into
	// one list, which is installed through NetDefaults.
	URLStreamHandlerFactoryList handlerFactList =
	    new URLStreamHandlerFactoryList();

	handlerFactList.add(new DataURLStreamHandlerFactory());
	handlerFactList.add(new URLStreamHandlerFactoryImpl());

	NetDefaults.setURLStreamHandlerFactory(handlerFactList);

	// An AuthenticatorList that is already installed is reused; otherwise a new one is created and
	// installed. The interactive module gets the stored "passwords" preference, which
	// flushPreferences writes back at save time.
	AuthenticatorList authList = getAuthenticatorList();
	if (authList == null) {
	    authList = new AuthenticatorList();
	    NetDefaults.setAuthenticator(authList);
	}

	AuthenticatorModuleImpl authImpl = new AuthenticatorModuleImpl();
	String passwords = preferences.getString("passwords", null);
	authImpl.setPasswords(passwords);

	authList.add(authImpl);

	// ---

	String[] args = (String[]) appSpecs.get("commandLineArguments");
	if (args == null)
	    return;	

	// Scanning starts at the first -auth and reads "-auth credentials" pairs. It stops at the
	// first argument that is not -auth, at a trailing -auth with no credentials, or at credentials
	// that SimpleAuthenticatorModule rejects with IllegalArgumentException. For
	// {"-auth","c1","-auth","c2","doc"} two modules are added and the scan stops at "doc".
	int argIndex = StringList.indexOf(args, "-auth");
	if (argIndex < 0)
	    return;

	int argCount = args.length;

	for (int i = argIndex; i < argCount; i++) {
	    String arg = args[i];

	    if ("-auth".equals(arg)) {
		if ((i + 1) >= argCount)
		    break;
	    } else
		break;

	    // Parse specified credentials. Stop at the first
	    // syntactically incorrect credentials.

	    try {
		SimpleAuthenticatorModule authModule =
		    new SimpleAuthenticatorModule(args[i + 1]);
		authList.add(authModule);
		++i;
	    } catch (IllegalArgumentException ex) {
		break;
	    }
	}
    }

    /**
     * Returns null when no default authenticator is set, or when the one that is set is not an
     * AuthenticatorList.
     */
    protected static final AuthenticatorList getAuthenticatorList()
    {
	AuthenticatorList authList = null;

	Authenticator auth = NetDefaults.getAuthenticator();
	if (auth != null && auth instanceof AuthenticatorList)
	    authList = (AuthenticatorList) auth;

	return authList;
    }

    /**
     * Adds an authentication module for specified credentials.
     */
    public void addAuthorization(String credentials)
	throws IllegalArgumentException
    {
	// Installs a new AuthenticatorList first if none is present. An IllegalArgumentException from
	// parsing the credentials propagates to the caller after that installation, and no module is
	// added.
	AuthenticatorList authList = getAuthenticatorList();

	if (authList == null) {
	    authList = new AuthenticatorList();
	    NetDefaults.setAuthenticator(authList);
	}

	authList.add(new SimpleAuthenticatorModule(credentials));
    }

    /**
     * Adds an authentication module for downloading a protected
     * resource.
     */
    public void addAuthorization(String host, int port, String prompt, 
	String scheme, String user, char[] password)
    {
	// Same installation rule as the credentials overload, but the module is built from explicit
	// host, port, prompt, scheme, user and password values, so no parsing can fail.
	AuthenticatorList authList = getAuthenticatorList();

	if (authList == null) {
	    authList = new AuthenticatorList();
	    NetDefaults.setAuthenticator(authList);
	}

	authList.add(new SimpleAuthenticatorModule(host, port, prompt,
		scheme, user, password));
    }

    /**
     * Each URL in the "xmlCatalogURLs" spec is passed to initXMLCatalog in array order, so
     * catalogs are appended in that order.
     */
    protected void initXMLCatalogs()
    {
	URL[] urls = (URL[]) appSpecs.get("xmlCatalogURLs");
	if (urls != null) {
	    for (URL url : urls)
		initXMLCatalog(url);
	}
    }

    /**
     * The URL is its own key in sharedObjects, so each catalog is appended at most once per
     * process, at the end of the current XMLCatalogs list. For current catalogs [c1] and url c2,
     * the list becomes [c1, c2].
     */
    protected void initXMLCatalog(URL url)
    {
	if (!sharedObjects.containsKey(url)) {
	    URL[] catalogs = XMLCatalogs.get();
	    URL[] allCatalogs; // Old value + specified value.

	    if (catalogs == null) {
		allCatalogs	= new URL[] { url };
	    } else {
		allCatalogs = ArrayUtil.append(catalogs, url);
	    }

	    XMLCatalogs.set(allCatalogs);
	    sharedObjects.put(url, url);
	}
    }

    protected void initLoadDocument()
    {
	if (!sharedObjects.containsKey("initLoadDocument")) {
	    configureLoadDocument();
	    sharedObjects.put("initLoadDocument", Boolean.TRUE);
	}
    }

    protected void configureLoadDocument()
    {
	// Three global registrations are made; the sharedObjects flag in initLoadDocument keeps them
	// from being repeated.
	registerLinkXPointerScheme();
	registerBuiltInSubDocumentTypes();
	setDocumentTypeDetector();
    }

    protected void registerLinkXPointerScheme()
    {
	// Registers the scheme only when nothing is registered yet under SCHEME_NAME1, so a scheme
	// that is already present is never replaced.
	if (XPointer.getScheme(LinkXPointerScheme.SCHEME_NAME1) == null) {
	    XPointer.registerScheme(new LinkXPointerScheme());
	}
    }

    /**
     * Associates three schema namespaces with a SubDocumentType each. Each anonymous class fetches
     * its grammar when getSubDocumentType is called, not at registration time.
     */
    protected void registerBuiltInSubDocumentTypes()
    {
	// W3C XML Schema.

	LoadDocument.addBuiltInSubDocumentType(new BuiltInSubDocumentType() {
		public Namespace getTargetNamespace()
		{
		    return Namespace.XSD;
		}

		public SubDocumentType getSubDocumentType()
		{
		    return WXSchemaForWXSchema.getInstance();
		}
	    });

	// RELAX NG schema.

	LoadDocument.addBuiltInSubDocumentType(new BuiltInSubDocumentType() {
		public Namespace getTargetNamespace()
		{
		    return Namespace.RNG;
		}

		public SubDocumentType getSubDocumentType()
		{
		    return RNGSchemaForRNGSchema.getInstance();
		}
	    });

	// Schematron.

	LoadDocument.addBuiltInSubDocumentType(new BuiltInSubDocumentType() {
		public Namespace getTargetNamespace()
		{
		    return Namespace.SCHEMATRON;
		}

		public SubDocumentType getSubDocumentType()
		{
		    return SchematronForSchematron.getGrammar();
		}
	    });
    }

    protected void setDocumentTypeDetector()
    {
	// The detector reads getSharedConfigurations() on every call, so configurations cached later,
	// and rebuilds after sharedConfigurations is reset to null, are visible to it.
	ConfigurationSet configSet = new ConfigurationSet() {
		public Configuration[] getConfigurations() {
		    return App.getSharedConfigurations();
		}
	    };

	LoadDocument.setDocumentTypeDetector(
	    new AppDocumentTypeDetector(configSet));
    }

    /**
     * Sorted cache of the named configurations in sharedObjects; null means it must be rebuilt.
     * initConfiguration and resetConfigurations reset it to null.
     */
    protected static Configuration[] sharedConfigurations;

    /**
     * Collects every Configuration value in sharedObjects that has a non-null name and sorts them
     * by name. The array is first sized to the whole map and then trimmed. With 5 entries holding
     * 2 named configurations, the array starts at length 5, end becomes 2, it is trimmed to 2 and
     * then sorted.
     */
    protected static final Configuration[] getSharedConfigurations()
    {
	if (sharedConfigurations == null) {
	    sharedConfigurations = new Configuration[sharedObjects.size()];

	    int end = 0;
	    for (Map.Entry<Object, Object> entry : sharedObjects.entrySet()) {
		Object value = entry.getValue();
		if (value instanceof Configuration) {
		    Configuration config = (Configuration) value;
		    if (config.getName() != null) { // Not a user config.
			sharedConfigurations[end++] = config;
		    }
		}
	    }

	    if (end != sharedConfigurations.length) {
		sharedConfigurations =
		    ArrayUtil.trimToSize(sharedConfigurations, end);
	    }

	    if (end > 1) {
		Arrays.sort(sharedConfigurations, new Comparator<Configuration>() {
			public int compare(Configuration o1, Configuration o2)
			{
			    return o1.getName().compareTo(o2.getName());
			}
		    });
	    }
	}

	return sharedConfigurations;
    }

    protected void initCommands()
    {
	if (!sharedObjects.containsKey("initCommands")) {
	    registerCommands();
	    sharedObjects.put("initCommands", Boolean.TRUE);
	}
    }

    /**
     * Registers the application commands.
     *
     * Default implementation: calls registerAll() on both RegisterAll
     * classes and registers EditMenuItems. It also registers the commands
     * specified by getAllCommands().
     */
    protected void registerCommands()
    {
	// The library commands are registered first, then the contextual edit menu items, then the
	// application-level commands, and finally the name/class pairs from getAllCommands.
	RegisterAll.registerAll();

	Commands.register("{contextualMenuItems}xxeEditMenuItems", 
	    new EditMenuItems(false, false));

	// ---

	com.obdelio.xmleditapp.cmd.RegisterAll.registerAll();

	// ---

	String[] commands = getAllCommands();
	// getAllCommands must return an even number of strings: the even index is the command name and
	// the next index the class name passed with it to Commands.register.
	for (int i = 0, n = commands.length; i < n; i += 2) {
	    Commands.register(commands[i], commands[i+1]);
	}
    }

    /**
     * Returns the values to be passed to Commands::register(). See 
     * {@link #registerCommands}.
     *
     * Default implementation registers:
     * <ul>
     * <li> EditDocumentCmd
     * <li> UpdateInclusions and UpdateInclusionsCmd
     * <li> SelectConvertedFile and SelectConvertedFileCmd
     * <li> InclusionMenuItems
     * </ul>
     */
    protected String[] getAllCommands()
    {
	// A subclass can override this to change or extend the pairs; each pair is a command name
	// followed by the fully qualified class name registered for it.
	return new String[] {
	    "XXE.edit",
	    "com.obdelio.xmleditapp.kit.EditDocumentCmd",

	    "{standard}updateInclusions",
	    "com.obdelio.xmledit.cmd.include.UpdateInclusions",

	    "updateInclusions",
	    "com.obdelio.xmleditapp.kit.UpdateInclusionsCmd",

	    "{standard}selectConvertedFile",
	    "com.obdelio.xmleditapp.cmd.helper.SelectConvertedFile",

	    "selectConvertedFile",
	    "com.obdelio.xmleditapp.kit.SelectConvertedFileCmd",

	    "{contextualMenuItems}inclusionMenuItems",
	    "com.obdelio.xmleditapp.kit.InclusionMenuItems",
	};
    }

    /**
     * The merged user configuration is cached under USER_CONFIGURATION_NAME, so only the first App
     * loads it and registers its properties, commands, parameter groups and image toolkits. When
     * nothing was loaded, an empty Configuration is cached instead, so getMergedUserConfigurations
     * is never null once this has run.
     */
    protected void initUserConfigurations(InitErrors errors)
    {
	Configuration config = 
	    (Configuration) sharedObjects.get(USER_CONFIGURATION_NAME);
	if (config == null) {
	    URL[] urls = (URL[]) appSpecs.get("configurationURLs");
	    if (urls != null) {
		config	= loadUserConfigurations(urls, errors);
	    }

	    if (config == null) {
		config = new Configuration();
	    } else {	
		// translate() runs before any section is read, and each section below is optional.
		config.translate();

		// Properties may be set by user configurations.

		PropertyInfo propInfo = (PropertyInfo) 
		    config.get("property");
		if (propInfo != null) {
		    propInfo.setSystemProperties();
		}

		// Register user-defined commands before the bindings,
		// which may use them, are created.

		CommandInfo commandInfo = (CommandInfo) 
		    config.get("command");
		if (commandInfo != null) {
		    ArrayList<String> errorMsgs = new ArrayList<String>();
		    // Registration problems come back as messages; each one is filed under
		    // USER_CONFIGURATION_NAME instead of stopping the load.
		    commandInfo.registerCommands(errorMsgs);

		    for (String msg : errorMsgs) {
			errors.add(USER_CONFIGURATION_NAME, msg);
		    }
		}

		ParameterGroupInfo pgInfo = (ParameterGroupInfo)
		    config.get("parameterGroup");
		if (pgInfo != null) {
		    pgInfo.registerGroups();
		}

		ImageToolkitInfo imgInfo = (ImageToolkitInfo)
		    config.get("imageToolkit");
		if (imgInfo != null) {
		    imgInfo.registerToolkits();
		}
	    }

	    sharedObjects.put(USER_CONFIGURATION_NAME, config);
	}

	mergedUserConfigurations = config;
    }

    /**
     * Walks the URLs from last to first and loads only those whose base name is
     * USER_CONFIGURATION_NAME, all into one Configuration with a shared PrefixPreferences context.
     * For [a/customize.xxe, b/x.xxe, c/customize.xxe], c is loaded, then a, and b is skipped. The
     * loader and the collections are created at the first match, so the result is null when no URL
     * matches.
     */
    protected Configuration loadUserConfigurations(URL[] configURLs, 
	InitErrors errors)
    {
	Configuration merged = null;
	PrefixPreferences context = null;

	ArrayList<LoadError> loadErrors = null;
	DocumentLoader loader = null;

	for (int i = configURLs.length - 1; i >= 0; --i) {
	    URL url = configURLs[i];
	    String baseName = URLUtil.getBaseName(url);

	    if (!USER_CONFIGURATION_NAME.equals(baseName)) 
		continue;

	    showStatus(Msg.msg("loadingConfig", URLUtil.toLabel(url)), false);

	    if (merged == null) {
		merged = new Configuration();

		loader = Loader.createDocumentLoader();
		context = new PrefixPreferences();

		loadErrors = new ArrayList<LoadError>();
	    }

	    try {
		Document doc = loader.load(url, true);

		// loadErrors is cleared for each file so that only that file's errors are filed under its
		// URL.
		loadErrors.clear();
		merged.load(doc, context, loadErrors);
	    } catch (Exception ex) {
		String reason;
		if (ex instanceof SAXParseException) {
		    reason = DocumentLoader.format((SAXParseException) ex);
		} else {
		    reason = ThrowableUtil.reason(ex);
		}

		errors.add(url, 
		    Msg.msg("cannotLoadConfig", URLUtil.toLabel(url), reason));
		// A file that fails to load or parse is reported and skipped; the files already merged are
		// kept.
		continue;
	    }

	    // User configurations are accumulated into `merged'.

	    for (LoadError err : loadErrors) {
		errors.add(url, err.getMessageWithLocation());
	    }
	}

	// An empty message clears the status text, and no clear timer is started for it.
	showStatus("", true);

	// ---

	return merged;
    }

    protected void initBindingSpecs()
    {
	initDefaultBindingSpecs();
	// Has to run after initDefaultBindingSpecs, because it reads the defaultBindingSpecs that call
	// has just computed.
	reserveUserInput(); // For keyboard accelerators.
    }

    /**
     * User "binding" specs are merged over the factory specs; an empty user array is treated as if
     * there were none, and the factory specs are then used unchanged.
     */
    protected void initDefaultBindingSpecs()
    {
	BindingSpec[] specificSpecs = null;

	BindingInfo bindingInfo = (BindingInfo) getMergedUserConfigurations().
	    get("binding");

	if (bindingInfo != null) {
	    specificSpecs = bindingInfo.getBindingSpecs();

	    // Don't bother keeping an empty array.
	    if (specificSpecs != null && specificSpecs.length == 0) {
		specificSpecs = null;
	    }
	}

	BindingSpec[] genericSpecs = getFactoryBindingSpecs();

	if (specificSpecs != null) {
	    defaultBindingSpecs = BindingSpec.merge(
		genericSpecs, specificSpecs);
	} else {
	    defaultBindingSpecs = genericSpecs;
	}
    }

    /**
     * The modifier is Meta (the Command key) on macOS and Ctrl elsewhere, so the fixed L binding
     * follows the platform's shortcut key. Extra specs from getAdditionalBindingSpecs and the
     * optional paste bindings are appended, and the result is merged onto
     * DefaultBindingSpecs.EDITOR.
     */
    protected BindingSpec[] getFactoryBindingSpecs()
    {
	int modifier = 
	    SystemUtil.IS_MAC_OS ? 
	    InputEvent.META_MASK : InputEvent.CTRL_MASK;

	BindingSpec[] specs = {
	    new BindingSpec(UserInput.get(KeyEvent.VK_L, modifier),
		"REMOVE_BINDING_SPEC", null)
	};

	BindingSpec[] moreSpecs = getAdditionalBindingSpecs();
	if (moreSpecs != null && moreSpecs.length > 0) {
	    BindingSpec[] newSpecs =
		new BindingSpec[specs.length + moreSpecs.length];
	    System.arraycopy(specs, 0, newSpecs, 0, specs.length);
	    System.arraycopy(moreSpecs, 0, newSpecs, specs.length,
		moreSpecs.length);

	    specs = newSpecs;
	}

	// With the preference on, a button-2 click is bound to pasteSystemSelection, and on macOS an
	// Alt+button-1 click as well. With one spec and no additional specs on macOS, the new array
	// has length 3: index 0 is the L binding, index 1 button 2, index 2 the Alt click.
	if (preferences.getBoolean("button2PastesSystemSelection", false)) {
	    // Also bind pasteSystemSelection to mouse input (one more
	    // binding on the Mac).

	    int count = specs.length;
	    BindingSpec[] newSpecs;

	    if (SystemUtil.IS_MAC_OS) {
		newSpecs = new BindingSpec[count + 2];
		newSpecs[count + 1] = new BindingSpec(UserInput.get(InputEvent.BUTTON1_MASK, InputEvent.ALT_MASK, MouseEvent.MOUSE_CLICKED),
		    "pasteSystemSelection", null);
	    } else {
		newSpecs = new BindingSpec[count + 1];
	    }

	    System.arraycopy(specs, 0, newSpecs, 0, count);
	    newSpecs[count] = new BindingSpec(UserInput.get(InputEvent.BUTTON2_MASK, 0, MouseEvent.MOUSE_CLICKED), 
		"pasteSystemSelection", null);

	    specs = newSpecs;
	}

	// ---

	return BindingSpec.merge(DefaultBindingSpecs.EDITOR, specs);
    }

    /**
     * Returns custom binding specifications.
     *
     * This method may be overridden by derived classes. Default
     * implementation returns null.
     *
     * @return an array of BindingSpec objects, or null.
     */
    protected BindingSpec[] getAdditionalBindingSpecs()
    {
	return null;
    }

    /**
     * Rebuilds both maps from defaultBindingSpecs. For command "cmd" with parameter "p",
     * commandToUserInput maps "cmd p" to the binding and reservedUserInput maps the binding to
     * "COMMAND=cmd p"; without a parameter the key is just "cmd". Specs without a command name are
     * skipped.
     */
    protected void reserveUserInput()
    {
	reservedUserInput = new HashMap<Binding, String>();
	commandToUserInput = new HashMap<String, Binding>();

	for (BindingSpec spec : defaultBindingSpecs) {
	    UserInput[] userInputs = spec.getUserInputs();
	    // Only bindings whose first user input has mouse event id 508
	    // (UserInput.NOT_A_MOUSE_EVENT: a key or a typed character) are recorded here; all other
	    // specs are skipped, and a spec with null user inputs is skipped too.
	    if (userInputs == null ||
		userInputs[0].getMouseEventId() != UserInput.NOT_A_MOUSE_EVENT) {
		continue;
	    }

	    String cmdName = spec.getCommandName();
	    if (cmdName != null) {
		String cmdParam = spec.getCommandParameter();

		StringBuilder buf = new StringBuilder(cmdName);
		if (cmdParam != null) {
		    buf.append(' ');
		    buf.append(cmdParam);
		}

		// The Binding carries only the user inputs. isReservedKeyStroke, keyStrokeToBinding and
		// isMenuAccelerator build their lookup keys the same way.
		Binding binding = new Binding(userInputs, null, null);

		commandToUserInput.put(buf.toString(), binding);

		buf.insert(0, COMMAND_PREFIX);
		reservedUserInput.put(binding, buf.toString());
	    }
	}
    }

    protected void initHelp()
    {
	// doInitHelp runs at most once per process; its default body is empty.
	if (!sharedObjects.containsKey("initHelp")) {
	    doInitHelp();
	    sharedObjects.put("initHelp", Boolean.TRUE);
	}
    }

    protected void doInitHelp()
    {
    }

    /**
     * Runs last in phase 1, before initParts takes its snapshot, so parts added here through
     * addPart are included. Errors go into the GUI section reported by reportConfigErrors.
     */
    protected abstract void initGUI(InitErrors errors);

    /* 2nd stage of init (dynamic) ----------------------------------------- */

    protected void initParts()
    {
	// Arrays.sort on objects is stable, so the parts are grouped as other parts, then AppAction,
	// AppTool and AppPane, each group keeping the HashMap iteration order.
	allParts = new AppPart[parts.size()];
	parts.values().toArray(allParts);

	Arrays.sort(allParts, new Comparator<AppPart>() {
		public int compare(AppPart p1, AppPart p2) {
		    // Group AppActions, AppTools, and AppPanes together.
		    int p1Index;
		    if (p1 instanceof AppAction)
			p1Index = 1;
		    else if (p1 instanceof AppTool)
			p1Index = 2;
		    else if (p1 instanceof AppPane)
			p1Index = 3;
		    else
			p1Index = 0;

		    int p2Index;
		    if (p2 instanceof AppAction)
			p2Index = 1;
		    else if (p2 instanceof AppTool)
			p2Index = 2;
		    else if (p2 instanceof AppPane)
			p2Index = 3;
		    else
			p2Index = 0;

		    return (p1Index - p2Index);
		}
	    });

	ArrayList<AppPart> list = new ArrayList<AppPart>();

	// Each editing-context-sensitive EditAction whose parameter lacks "nto" is inserted at the
	// front, which reverses their order; the others are appended. For sensitive parts E1(param
	// "a"), P, E2(param "xntoy"), E3(null), the list grows [E1], [E1,P], [E1,P,E2], [E3,E1,P,E2].
	for (AppPart part : allParts) {
	    if (part.isEditingContextSensitive()) {
		if (part instanceof EditAction) {
		    // EditActions whose parameter contains "nto" are
		    // notified last, the other ones first.
		    String param = ((EditAction) part).getParameter();
		    if (param != null && param.indexOf("nto") >= 0) {
			list.add(part);
		    } else {
			list.add(0, part);
		    }
		} else {
		    list.add(part);
		}
	    }

	    // When several parts are status windows, the last one in sorted order wins. The field is
	    // not cleared when no part qualifies.
	    if (part instanceof ShowStatus.StatusWindow) {
		statusWindow = (ShowStatus.StatusWindow) part;
	    }
	}

	editingContextSensitiveParts = new AppPart[list.size()];
	list.toArray(editingContextSensitiveParts);
    }

    protected void initBindings(InitErrors errors)
    {
	// Accelerators are installed only after the default bindings have been converted.
	initDefaultBindings(errors);
	ensureHasKeyboardAccelerators();
    }

    /**
     * Each spec is converted; failures are reported under USER_CONFIGURATION_NAME with the trigger
     * text. With 10 specs of which 2 fail, the array is trimmed to 8. When none converts, the
     * field becomes null, so getDefaultBindings may return null.
     */
    protected void initDefaultBindings(InitErrors errors)
    {
	defaultBindings = new Binding[defaultBindingSpecs.length];

	int count = 0;	
	for (BindingSpec spec : defaultBindingSpecs) {
	    Binding binding = spec.toBinding();
	    if (binding != null) {
		defaultBindings[count++] = binding;
	    } else {
		errors.add(USER_CONFIGURATION_NAME,
		    Msg.msg("badBinding", spec.triggerToString()));
	    }
	}

	if (count == 0) {
	    defaultBindings = null;
	} else if (count != defaultBindings.length) {
	    Binding[] newArray = new Binding[count];

	    System.arraycopy(defaultBindings, 0, newArray, 0, count);
	    defaultBindings = newArray;
	}	
    }

    /**
     * Installs the keyboard shortcuts of the Actions found in
     * allParts. This is needed when there is no menu bar.
     *
     * If hostComponent is an instance of RootPaneContainer, the shortcuts
     * are installed on the content pane of its root pane.
     */
    protected void ensureHasKeyboardAccelerators()
    {
	// When the host is a RootPaneContainer that has a menu bar, nothing is installed. Otherwise
	// accelerators go on the content pane, or on the host itself, with
	// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT so that they fire while focus is anywhere inside it. A
	// host that is not a JComponent gets none.
	Container hostComponent;

	if (this.hostComponent != null && 
	    this.hostComponent instanceof RootPaneContainer) {
	    JRootPane rootPane = 
		((RootPaneContainer) this.hostComponent).getRootPane();

	    if (rootPane.getJMenuBar() != null) {
		return;
	    }

	    hostComponent = rootPane.getContentPane();
	}  else {
	    hostComponent = this.hostComponent;
	}

	if (hostComponent != null && hostComponent instanceof JComponent) { 
	    JComponent component = (JComponent) hostComponent;

	    for (AppPart part : allParts) {
		if (part instanceof AppAction) {
		    AppAction action = (AppAction) part;
		    KeyStroke accel = action.getAccelerator();

		    if (accel != null) {
			component.registerKeyboardAction(
			    action, null, accel,
			    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		    }
		}
	    }
	}
    }

    protected void initAuthentication()
    {
	// Runs once per process, in phase 2, so the dialog parent is the host component of the first
	// App at that point.
	if (!sharedObjects.containsKey("initAuthentication")) {
	    doInitAuthentication();
	    sharedObjects.put("initAuthentication", Boolean.TRUE);
	}
    }

    protected void doInitAuthentication()
    {
	// URLConnection.setDefaultAllowUserInteraction(true) runs only when an interactive module
	// exists, and it affects connections created afterwards.
	AuthenticatorModuleImpl authImpl = getInteractiveAuthenticator();

	if (authImpl != null) {
	    authImpl.setDialogParent(hostComponent);

	    URLConnection.setDefaultAllowUserInteraction(true);
	}
    }

    /**
     * Returns the first AuthenticatorModuleImpl in the installed list. doInitNetworking adds one
     * only when networking was initialized; otherwise the result is null.
     */
    protected static final AuthenticatorModuleImpl getInteractiveAuthenticator()
    {
	AuthenticatorModuleImpl authImpl = null;

	AuthenticatorList authList = getAuthenticatorList();
	if (authList != null) {
	    AuthenticatorModule[] modules = authList.getAll();
	    if (modules != null) {
		for (AuthenticatorModule module : modules) {
		    if (module instanceof AuthenticatorModuleImpl) {
			authImpl = (AuthenticatorModuleImpl) module;
			break;
		    }
		}
	    }
	}

	return authImpl;
    }

    /**
     * Spell checker, FO processor, image toolkit and drive plugins are loaded in that order, with
     * all errors going into the same plugin section.
     */
    protected void initPlugins(InitErrors errors)
    {
	initSpellCheckerPlugins(errors);

	initFOProcessorPlugins(errors);
	initImageToolkitPlugins(errors);
	initDrivePlugins(errors);
    }

    /**
     * Only the first factory that is created successfully is used; its preferences sheet goes
     * under "addon". The spec array is sorted in place by class name with XSC_FACTORY last, so
     * ["b.Z", XSC, "a.Y"] becomes ["a.Y","b.Z",XSC], and b.Z is tried only if a.Y fails.
     */
    protected void initSpellCheckerPlugins(InitErrors errors)
    {
	String[] plugins = (String[]) appSpecs.get("spellCheckerPluginClassNames");
	if (plugins == null)
	    return;

	// ---

	if (plugins.length > 1) {
	    // Sort by class name, XSCFactory being tried last.

	    String XSC_FACTORY = 
		"com.obdelio.xmleditext.xsc_spellchecker.XSCFactory";

	    Arrays.sort(plugins, new Comparator<String>() {
		public int compare(String s1, String s2)
		{
		    if (XSC_FACTORY.equals(s1)) {
			return 1;
		    } else if (XSC_FACTORY.equals(s2)) {
			return -1;
		    } else {
			return s1.compareTo(s2);
		    }
		}
	    });
	}

	// ---

	for (String className : plugins) {
	    SpellCheckerFactory factory = initSpellCheckerPlugin(
		className, errors);
	    if (factory == null)
		continue;

	    PreferencesSheet sheet = factory.getPreferencesSheet();
	    if (sheet != null) {
		checkAddOnPreferencesSheet();
		addPreferencesSheet(sheet, "addon");
	    }

	    // Pick 1st working spellchecker plugin.
	    break;
	}

	showStatus("", true);
    }

    /**
     * The factory is cached under the SpellCheckerFactory class name, not under className, so once
     * any factory exists every call returns it. Any Throwable from loading, instantiating or
     * casting the class is reported and yields null.
     */
    protected SpellCheckerFactory initSpellCheckerPlugin(
	String className, InitErrors errors)
    {
	SpellCheckerFactory factory = null;

	String scope = SpellCheckerFactory.class.getName();
	factory = (SpellCheckerFactory) sharedObjects.get(scope);

	if (factory == null) {
	    showStatus(Msg.msg("registeringSpellCheckerPlugin", className), false);

	    try {
		factory = (SpellCheckerFactory) 
		    Class.forName(className).newInstance();

		setPersonalDictionaryPath(factory);
		factory.setPreferences(preferences);

		SpellCheckEnv.setSpellCheckerFactory(factory);
		sharedObjects.put(scope, factory);
	    } catch (Throwable th) {
		errors.add(className, 
		    Msg.msg("cannotCreateSpellCheckerPlugin", className, 
			ThrowableUtil.reason(th)));
		factory = null;
	    }
	}

	return factory;
    }

    /**
     * A path is set only when the directory exists and is readable and writable. The pattern
     * "dict_%L%.txt" is appended to it unchanged. The default getPersonalDictionariesDirectory
     * returns null, and then no path is set.
     */
    protected void setPersonalDictionaryPath(SpellCheckerFactory factory)
    {
	File personalDictDir = getPersonalDictionariesDirectory();

	if (personalDictDir != null) {
	    if (!personalDictDir.isDirectory() || 
		(!personalDictDir.canRead() || !personalDictDir.canWrite())) {
		personalDictDir = null;
	    }
	}

	if (personalDictDir != null) {
	    factory.setPersonalDictionaryPath(personalDictDir.getPath() +
		File.separatorChar + "dict_%L%.txt");
	}
    }

    /**
     * Adds a top-level "addon" sheet (with a null parent) the first time a plugin needs one, so
     * that plugin sheets added with parent "addon" always have it.
     */
    protected void checkAddOnPreferencesSheet()
    {
	// Create an "addon" preferences sheet if it doesn't exist.
	String name = "addon";

	if (getPreferencesSheet(name) == null) {
	    addPreferencesSheet(new PreferencesSheet(name,
		    Msg.msg("addonOptionsTitle")), null);
	}
    }

    /**
     * Unlike spell checkers, every drive plugin that is created successfully is kept, and each
     * sheet it provides is added under "addon".
     */
    protected void initDrivePlugins(InitErrors errors)
    {
	String[] plugins = (String[]) appSpecs.get("drivePluginClassNames");
	if (plugins == null)
	    return;

	for (String className : plugins) {
	    DriveFactory factory = initDrivePlugin(className, errors);
	    if (factory == null)
		continue;

	    PreferencesSheet newSheet = factory.getPreferencesSheet();
	    if (newSheet != null) {
		checkAddOnPreferencesSheet();
		addPreferencesSheet(newSheet, "addon");
	    }
	}

	showStatus("", true);
    }

    /**
     * The factory is cached by class name, so a second App reuses it. Registration with
     * DriveFactories comes before setPreferences, and a failure at any step is reported and yields
     * null.
     */
    protected DriveFactory initDrivePlugin(String className, InitErrors errors)
    {
	DriveFactory factory = null;

	factory = (DriveFactory) sharedObjects.get(className);

	if (factory == null) {
	    showStatus(Msg.msg("registeringDrivePlugin", className), false);

	    try {
		factory = (DriveFactory) Class.forName(className).newInstance();

		DriveFactories.register(factory);
		factory.setPreferences(preferences);

		sharedObjects.put(className, factory);
	    } catch (Throwable th) {
		errors.add(className, 
		    Msg.msg("cannotCreateDrivePlugin", className,
			ThrowableUtil.reason(th)));
		factory = null;
	    }
	}

	return factory;
    }

    /**
     * Every FO processor that is created successfully is kept, with its sheet, if any, under
     * "addon".
     */
    protected void initFOProcessorPlugins(InitErrors errors)
    {
	String[] plugins = (String[]) appSpecs.get("foProcessorPluginClassNames");
	if (plugins == null)
	    return;

	for (String className : plugins) {
	    FOProcessor foProcessor = initFOProcessorPlugin(className, errors);
	    if (foProcessor == null)
		continue;

	    PreferencesSheet newSheet = foProcessor.getPreferencesSheet();
	    if (newSheet != null) {
		checkAddOnPreferencesSheet();
		addPreferencesSheet(newSheet, "addon");
	    }
	}

	showStatus("", true);
    }

    /**
     * Cached by class name; it is registered with FOProcessors before receiving the preferences,
     * and any Throwable is reported and yields null.
     */
    protected FOProcessor initFOProcessorPlugin(String className, InitErrors errors)
    {
	FOProcessor foProcessor = null;

	foProcessor = (FOProcessor) sharedObjects.get(className);

	if (foProcessor == null) {
	    showStatus(Msg.msg("registeringFOProcessorPlugin", className), false);

	    try {
		foProcessor = (FOProcessor) Class.forName(className).newInstance();

		FOProcessors.register(foProcessor);
		foProcessor.setPreferences(preferences);

		sharedObjects.put(className, foProcessor);
	    } catch (Throwable th) {
		errors.add(className, 
		    Msg.msg("cannotCreateFOProcessorPlugin", className,
			ThrowableUtil.reason(th)));
		foProcessor = null;
	    }
	}

	return foProcessor;
    }

    /**
     * Image toolkits provide no preferences sheet here, so the returned toolkit is not used.
     */
    protected void initImageToolkitPlugins(InitErrors errors)
    {
	String[] plugins = (String[]) appSpecs.get("imageToolkitPluginClassNames");
	if (plugins == null)
	    return;

	for (String className : plugins) {
	    initImageToolkitPlugin(className, errors);
	}

	showStatus("", true);
    }

    /**
     * Cached by class name and registered with ImageToolkits; any Throwable is reported and yields
     * null.
     */
    protected ImageToolkit initImageToolkitPlugin(String className, InitErrors errors)
    {
	ImageToolkit toolkit = null;

	toolkit = (ImageToolkit) sharedObjects.get(className);

	if (toolkit == null) {
	    showStatus(Msg.msg("registeringImageToolkitPlugin", className), false);

	    try {
		toolkit = (ImageToolkit) Class.forName(className).newInstance();

		ImageToolkits.register(toolkit);

		sharedObjects.put(className, toolkit);
	    } catch (Throwable th) {
		errors.add(className, 
		    Msg.msg("cannotCreateImageToolkitPlugin", className,
			ThrowableUtil.reason(th)));
		toolkit = null;
	    }
	}

	return toolkit;
    }

    /**
     * Loads the non-user configurations in list order, and the first one with a given name wins.
     * For [u1 named "A", u2 named "B", u3 named "A"] the result is [A from u1, B]. The u3
     * configuration is still cached in sharedObjects by initConfiguration.
     */
    protected void initConfigurations(InitErrors errors)
    {
	ArrayList<Configuration> normConfigs =
	    new ArrayList<Configuration>();

	URL[] configURLs = (URL[]) appSpecs.get("configurationURLs");
	if (configURLs != null) {
	    Loader configLoader = new Loader();

	    // Names of already loaded configurations.
	    // Used to discard configurations having the same name.
	    HashSet<String> loadedConfigNames = new HashSet<String>();

	    for (URL url : configURLs) {
		String baseName = URLUtil.getBaseName(url);
		if (USER_CONFIGURATION_NAME.equals(baseName)) 
		    continue;

		Configuration config = initConfiguration(url, configLoader, errors);
		if (config != null) {
		    String configName = config.getName();
		    if (!loadedConfigNames.contains(configName)) {
			loadedConfigNames.add(configName);
			normConfigs.add(config);
		    }
		}
	    }

	    showStatus("", true);
	}

	// ---

	configurations = 
	    normConfigs.toArray(new Configuration[normConfigs.size()]);
    }

    /**
     * Cached per URL. A configuration without a name is dropped with a status message. Caching a
     * new configuration resets sharedConfigurations so that the document type detector sees it.
     */
    protected Configuration initConfiguration(
	URL url, Loader loader, InitErrors errors)
    {
	Configuration config = null;

	config = (Configuration) sharedObjects.get(url);
	if (config == null) {
	    String urlLabel = URLUtil.toLabel(url);

	    showStatus(Msg.msg("loadingConfig", urlLabel), false);
	    config = loadConfiguration(url, loader, errors);

	    if (config != null && config.getName() == null) {
		config = null;
		showStatus(Msg.msg("ignoringConfig", urlLabel), false);
	    }

	    if (config != null) {
		sharedObjects.put(url, config);
		sharedConfigurations = null;
	    }
	}

	return config;
    }

    /**
     * A thrown exception is reported with a parse-location message when it is a SAXParseException.
     * Any errors recorded by the loader are filed under the URL and discard the configuration,
     * even when loadTranslated returned one.
     */
    protected Configuration loadConfiguration(URL url, Loader loader, InitErrors errors)
    {
	Configuration config = null;

	try {
	    config = loader.loadTranslated(url);
	} catch (Exception ex) {
	    String reason;
	    if (ex instanceof SAXParseException) {
		reason = DocumentLoader.format((SAXParseException) ex);
	    } else {
		reason = ThrowableUtil.reason(ex);
	    }

	    errors.add(url, 
		Msg.msg("cannotLoadConfig", URLUtil.toLabel(url), reason));
	}

	LoadError[] allErrors = loader.getErrors();
	if (allErrors.length > 0) {
	    for (LoadError err : allErrors) {
		errors.add(url, err.getMessageWithLocation());
	    }

	    config = null;
	}

	return config;
    }

    protected void applyPreferences()
    {
	// Cache preferences are applied first, then the document loader's open preferences, then each
	// part's preferences.
	Preferences prefs = preferences;

	CachePreference[] cachePrefs = getCachePreferences();
	for (CachePreference pref : cachePrefs) {
	    pref.apply(prefs);
	}

	documentLoader.applyOpenPreferences();

	AppPart[] parts = allParts;
	for (AppPart part : parts) {
	    part.applyPreferences();
	}
    }

    protected void processCommandLine(boolean showInitErrors)
    {
	// Runs once per process, so command-line documents are opened only by the first App.
	if (!sharedObjects.containsKey("processCommandLine")) {
	    doProcessCommandLine(showInitErrors);
	    sharedObjects.put("processCommandLine", Boolean.TRUE);
	}
    }

    /**
     * Nothing is opened when initialization errors were shown. A -1 from skipAdvancedOptions shows
     * the usage. When no document argument remains and "reopenLastOpenedFile" is set, the last
     * opened URL becomes the only argument. For {"-putpref","k","v"} argIndex is 3, the array
     * length, so the reopen rule applies.
     */
    protected void doProcessCommandLine(boolean showInitErrors)
    {
	if (showInitErrors) {
	    return;
	}

	// ---

	String error; // Message about an unknown option.

	String[] args = (String[]) appSpecs.get("commandLineArguments");
	int argIndex = -1;

	if (args != null && args.length > 0) {
	    // First skip advanced options.
	    argIndex = skipAdvancedOptions(args);
	    if (argIndex < 0) {
		showUsage(null);
		return;
	    }
	}

	// If there's no document argument, try
	// reopenLastOpenedFile option.

	if (args == null || args.length == 0 || argIndex >= args.length) {
	    boolean reopenLastOpenedFile = 
		preferences.getBoolean("reopenLastOpenedFile", false);
	    if (reopenLastOpenedFile) {
		URL lastLocation = AppFileChooser.getLastOpenedURL(this);
		if (lastLocation != null) {
		    args = new String[] { lastLocation.toExternalForm() };
		    argIndex = 0;
		}
	    }
	}

	if (args == null || args.length == 0 || argIndex >= args.length) {
	    return;
	}

	// Remaining arguments are either document locations (URLs or
	// filenames) or one of the options -open, -print, -read, -last,
	// -new, -compare.

	int argCount = args.length;
	boolean needUsage = false;

	error = null;

	// Plain arguments are opened as they come, -read opens read-only, and -last, -new and -compare
	// end the loop. An option missing its operand sets needUsage.
	for (int i = argIndex; i < argCount; i++) {
	    String arg = args[i];

	    if ("-open".equals(arg)) {
		if ((i + 1) >= argCount) {
		    needUsage = true;
		    break;
		}

		openDocument(args[++i], false);
	    } else if ("-print".equals(arg)) {
		if ((i + 1) >= argCount) {
		    needUsage = true;
		    break;
		}

		openDocument(args[++i], false);
	    } else if ("-last".equals(arg)) {
		URL lastLocation = AppFileChooser.getLastOpenedURL(this);
		if (lastLocation != null) {
		    openDocument(lastLocation.toExternalForm(), false);
		}
		break;
	    } else if ("-new".equals(arg)) {
		if ((i + 1) >= argCount) {
		    needUsage = true;
		    break;
		} else if ((i + 3) >= argCount) {
		    // Only the save location is used.
		    newDocument("-", "-", args[i + 1]);
		    break;
		} else {
		    newDocument(args[i + 1], args[i + 2], args[i + 3]);
		    break;
		}
	    } else if ("-compare".equals(arg)) {
		// Looks back from the argument before -compare, skipping arguments that start with "-".
		// The nearest location becomes the new revision and the one before it the old revision.
		// For {"a.xml","b.xml","-compare"} both files are opened first, then
		// compareRevisions("b.xml","a.xml") is called.
		int stopIndex = i - 1;

		String location1 = null;
		String location2 = null;

		for (int k = stopIndex; k >= 0; k--) {
		    String docArg = args[k];

		    if (docArg.startsWith("-")) 
			continue;

		    if (location1 == null)
			location1 = docArg;
		    else if (location2 == null)
			location2 = docArg;
		    else
			break;
		}

		if (location2 == null || location1 == null) {
		    needUsage = true;
		    break;
		}

		compareRevisions(location1, location2);
		break;
	    } else if ("-read".equals(arg)) {
		if ((i + 1) >= argCount) {
		    needUsage = true;
		    break;
		}

		openDocument(args[++i], true);
	    } else if (arg.startsWith("-")) {
		error = "\""+ arg +"\", unknown option";
		break;
	    } else {
		openDocument(args[i], false);
	    }
	}

	if (needUsage || error != null) {
	    showUsage(error);
	}
    }

    /**
     * Returns the index of the first argument that is not a preference or authentication option,
     * args.length when all of them were consumed, or -1 when one lacks its operand.
     * {"-auth","c","doc"} gives 2, {"-delpref","k"} gives 2, and {"-putpref","k"} gives -1.
     */
    public static final int skipAdvancedOptions(String[] args)
    {
	int argCount = args.length;
	int argIndex = argCount;

	for (int i = 0; i < argCount; i++) {
	    String arg = args[i];

	    if ("-putpref".equals(arg)) {
		if ((i+2) >= argCount) {
		    argIndex = -1;
		    break;
		}

		i += 2;
	    } else if ("-putprefs".equals(arg)) {
		if ((i+1) >= argCount) {
		    argIndex = -1;
		    break;
		}

		++i;
	    } else if ("-delpref".equals(arg)) {
		if ((i+1) >= argCount) {
		    argIndex = -1;
		    break;
		}

		++i;
	    } else if ("-auth".equals(arg)) {
		if ((i+1) >= argCount) {
		    argIndex = -1;
		    break;
		}
		++i;
	    } else {
		argIndex = i;
		break;
	    }
	}

	return argIndex;
    }

    /**
     * The error, if any, comes first, separated from the usage text by a blank line.
     */
    protected void showUsage(String error)
    {
	String msg = Msg.msg("commandLineUsage", COMMAND_LINE_USAGE);

	if (error != null) {
	    msg = error +"\n\n"+ msg;
	}

	Alert.showError(hostComponent, msg);
    }

    /**
     * The third argument of urlOrFile is true only when a BrowseFilesService part exists. A
     * location that cannot be resolved shows the usage and returns false.
     */
    protected boolean openDocument(String location, boolean readOnly)
    {
	URL url = URLUtil.urlOrFile(location, false, 
	    (getBrowseFilesService() != null), 
	    getDocumentBaseURL());

	if (url == null) {
	    showUsage(Msg.msg("badDocumentLocation", location));
	    return false;
	}

	return browseFilesOrOpenDocument(url, readOnly);
    }

    /**
     * "-" stands for "not specified" in each operand and is turned into null. Without a
     * NewDocumentService the call returns false and shows nothing.
     */
    protected boolean newDocument(
	String category, String template, String location)
    {
	NewDocumentService newDocService = getNewDocumentService();
	if (newDocService == null)
	    return false;

	if (category != null && "-".equals(category)) {
	    category = null;
	}

	URL saveURL;
	if (location != null && "-".equals(location)) {
	    saveURL = null;
	} else {
	    saveURL = saveURLOrFile(location, getDocumentBaseURL());
	    if (saveURL == null) {
		showUsage(Msg.msg("badDocumentLocation", location));
		return false;
	    }
	}

	if (template != null && "-".equals(template)) {
	    template = null;
	}

	return newDocService.newDocument(category, template, saveURL, false);
    }

    /**
     * Tries the location as a URL relative to baseURL first. Failing that, it is treated as a file
     * path made absolute, and it is accepted only when it is not a directory and its parent
     * directory exists; the file itself need not exist. "out/new.xml" gives a file URL if "out"
     * exists and null otherwise.
     */
    public static final URL saveURLOrFile(String location, URL baseURL)
    {
	URL url = null;

	try {
	    url = URLUtil.createURL(baseURL, location);
	} catch (MalformedURLException ex) {
	    // ignored
	}

	if (url == null) {
	    File file = new File(location).getAbsoluteFile();

	    // Make sure that #dirname exists (i.e. that the
	    // document can be created).

	    if (!file.isDirectory()) {
		File dirname = file.getParentFile();
		if (dirname != null && dirname.isDirectory()) {
		    url = FileUtil.fileToURL(file);
		}
	    }
	}

	return url;
    }

    /**
     * Both revisions must already be open; they are found by comparing locations with equals. Any
     * unresolved location or document that is not open returns false without a message.
     */
    protected boolean compareRevisions(String newRevisionLocation,
	String oldRevisionLocation)
    {
	CompareRevisionsService compareService = getCompareRevisionsService();
	if (compareService == null)
	    return false;

	URL baseURL = getDocumentBaseURL();

	URL url;
	OpenedDocument newRevision;

	url = URLUtil.urlOrFile(newRevisionLocation, false, false, baseURL);
	if (url == null) {
	    return false;
	} else {
	    newRevision = getOpenedDocument(url);
	    if (newRevision == null) {
		return false;
	    }
	}

	OpenedDocument oldRevision;

	url = URLUtil.urlOrFile(oldRevisionLocation, false, false, baseURL);
	if (url == null) {
	    return false;
	} else {
	    oldRevision	 = getOpenedDocument(url);
	    if (oldRevision == null) {
		return false;
	    }
	}

	// Both revisions are already open.
	return compareService.compareRevisions(newRevision, oldRevision, false);
    }

    /**
     * Reloads all configurations, including user configurations.
     */
    public void reloadAllConfigurations()
    {
	// Caches and global registries are cleared before the configuration caches are reset, so
	// reloading re-registers commands, parameter groups and image toolkits from scratch. Errors
	// are reported only in the configuration section.
	clearAllCaches();

	ScriptCache.clear();
	SetAttribute.unregisterAllExtensions();
	ImageToolkits.unregisterAllExternal();
	ProfileManager.clearProfileSets();
	ParameterGroups.unregisterAll();

	resetUserConfigurations();
	resetConfigurations();

	// ---

	InitErrors configErrors = new InitErrors(
	    InitErrors.sectionTitle("configErrors"));

	initUserConfigurations(configErrors);
	initBindingSpecs();
	initBindings(configErrors);
	initConfigurations(configErrors);

	if (!configErrors.isEmpty()) {
	    showConfigErrors(configErrors);
	}
    }

    /**
     * Removing the cache key makes the next initUserConfigurations reload from disk. The empty
     * Configuration keeps getMergedUserConfigurations non-null in the meantime.
     */
    protected void resetUserConfigurations()
    {
	sharedObjects.remove(USER_CONFIGURATION_NAME);
	mergedUserConfigurations = new Configuration();	
    }

    /**
     * Drops each configuration URL from sharedObjects, invalidates the sorted shared cache and
     * leaves this App with no configurations until initConfigurations runs again.
     */
    protected void resetConfigurations()
    {
	// Remove all regular configurations.

	URL[] configURLs = (URL[]) appSpecs.get("configurationURLs");
	if (configURLs != null) {
	    for (URL url : configURLs) {
		sharedObjects.remove(url);
	    }
	}

	sharedConfigurations = null;
	configurations = new Configuration[0];
    }

    /* -------------------------------------------------------------------- */

    public Preferences getPreferences()
    {
	return preferences;
    }

    /**
     * Created lazily, once per App, in the order credentials, document, schema; the same array is
     * returned on every call, and clearAllCaches and applyPreferences follow that order.
     */
    public CachePreference[] getCachePreferences()
    {
	if (appCachePrefs == null) {
	    appCachePrefs = new CachePreference[] {
		new CredentialsCachePref(this),
		new DocumentCachePref(this),
		new SchemaCachePref(this)
	    };
	}

	return appCachePrefs;
    }

    /**
     * Linear search on each preference's key field; null when no key matches.
     */
    public CachePreference getCachePreference(String key)
    {
	for (CachePreference pref : getCachePreferences()) {
	    if (pref.key.equals(key))
		return pref;
	}

	return null;
    }

    public AppFileChooser getFileChooser()
    {
	return fileChooser;
    }

    public Configuration[] getConfigurations()
    {
	return getConfigurations(true);
    }

    /**
     * When realize is true, every LazyConfig is realized before the array is returned; false
     * returns the array without calling realize. The result is the internal array, and it is null
     * before initConfigurations.
     */
    protected Configuration[] getConfigurations(boolean realize)
    {
	if (realize && configurations != null) {
	    for (Configuration config : configurations) {
		if (config instanceof LazyConfig) {
		    LazyConfig lazyConfig = (LazyConfig) config;
		    lazyConfig.realize(this);
		}
	    }
	}

	return configurations;
    }

    /**
     * Names are unique because initConfigurations drops duplicates, and only the matching
     * configuration is realized.
     */
    public Configuration getConfiguration(String configName)
    {
	if (configurations != null) {
	    for (Configuration config : configurations) {
		if (configName.equals(config.getName())) {
		    if (config instanceof LazyConfig) {
			LazyConfig lazyConfig = (LazyConfig) config;
			lazyConfig.realize(this);
		    }

		    return config;
		}
	    }
	}

	return null;
    }

    public Configuration getMergedUserConfigurations()
    {
	return mergedUserConfigurations;
    }

    /* -------------------------------------------------------------------- */

    public void addOpenedDocumentHook(OpenedDocumentHook hook)
    {
	// Hooks are kept in a copy-on-write array; a hook already present (by identity) is ignored. An
	// array obtained from getOpenedDocumentHooks is never modified afterwards, so callers
	// iterating it are unaffected by later changes.
	if (indexOfHook(hook) >= 0)
	    return;

	int len = openedDocumentHooks.length;
	OpenedDocumentHook[] newHooks = new OpenedDocumentHook[len+1];
	if (len > 0) {
	    System.arraycopy(openedDocumentHooks, 0, newHooks, 0, len);
	}
	newHooks[len] = hook;

	openedDocumentHooks = newHooks;
    }

    protected int indexOfHook(OpenedDocumentHook hook)
    {
	for (int len = openedDocumentHooks.length, i = 0; i < len; i++) {
	    if (openedDocumentHooks[i] == hook)
		return i;
	}

	return -1;
    }

    public void removeOpenedDocumentHook(OpenedDocumentHook hook)
    {
	// Removing index 1 of 3 hooks copies element 0, then followCount = 3-2 = 1 element from index
	// 2 into index 1.
	int index = indexOfHook(hook);
	if (index < 0)
	    return;

	int len = openedDocumentHooks.length;
	OpenedDocumentHook[] newHooks = new OpenedDocumentHook[len-1];
	if (index > 0) {
	    System.arraycopy(openedDocumentHooks, 0, 
		newHooks, 0, index);
	}

	int followCount = len - (index+1);
	if (followCount > 0) {
	    System.arraycopy(openedDocumentHooks, index + 1,
		newHooks, index, followCount);
	}

	openedDocumentHooks = newHooks;
    }

    public OpenedDocumentHook[] getOpenedDocumentHooks()
    {
	return openedDocumentHooks;
    }

    /* -------------------------------------------------------------------- */

    public void addPreferencesSheet(PreferencesSheet preferencesSheet,
	String parentName)
    {
	// Sheets are appended copy-on-write without checking for duplicate names. An AppAware sheet is
	// given this App; any other sheet named "addon" gets the localized add-on title.
	int index = preferencesSheetInfos.length;

	PreferencesSheetInfo[] newSheetInfos =
	    new PreferencesSheetInfo[index + 1];
	System.arraycopy(preferencesSheetInfos, 0, newSheetInfos, 0, index);

	newSheetInfos[index] = new PreferencesSheetInfo(
	    preferencesSheet, parentName);
	preferencesSheetInfos = newSheetInfos;

	// ---

	if (preferencesSheet instanceof AppAware) {
	    ((AppAware) preferencesSheet).initApp(this);
	} else if ("addon".equals(preferencesSheet.getName())) {
	    preferencesSheet.setLabel(Msg.msg("addonOptionsTitle"));
	}
    }

    public PreferencesSheetInfo[] getPreferencesSheetInfo()
    {
	return preferencesSheetInfos;
    }

    public PreferencesSheet getPreferencesSheet(String name)
    {
	// The first sheet with an equal name is returned, in insertion order.
	for (int i = 0, len = preferencesSheetInfos.length; i < len; i++) {
	    PreferencesSheet sheet = preferencesSheetInfos[i].preferencesSheet;
	    if (sheet.getName().equals(name))
		return sheet;
	}

	return null;
    }

    /* -------------------------------------------------------------------- */

    public void addPart(AppPart part, String name)
    {
	// Only valid before initParts (the assert checks this only when assertions are enabled). A
	// part already registered under the same name is overwritten without destroyApp, unlike in
	// putPart.
	assert (allParts == null); // Didn't already call initParts.

	parts.put(name, part);
	part.initApp(this, name);
    }

    /**
     * Usable at any time. The replaced part is destroyed, the new one is attached, and once
     * initParts has run the sorted snapshots are rebuilt so that notifications include the change.
     */
    public AppPart putPart(AppPart newPart, String name)
    {
	AppPart oldPart = parts.put(name, newPart);

	if (oldPart != null) {
	    oldPart.destroyApp();
	}

	newPart.initApp(this, name);

	if (allParts != null) {
	    initParts();
	}

	return oldPart;
    }

    public AppPart removePart(String name)
    {
	// The removed part is destroyed and, after initialization, the snapshots are rebuilt without
	// it.
	AppPart part = parts.remove(name);
	if (part != null) {
	    part.destroyApp();

	    if (allParts != null) {
		initParts();
	    }
	}

	return part;
    }

    public AppPart[] getParts()
    {
	// Null until initParts has run in phase 2.
	return allParts;
    }

    public AppPart getPart(String name)
    {
	return parts.get(name);
    }

    public AppAction getAction(String name)
    {
	AppAction action = null;
	AppPart part = getPart(name);

	if (part != null && part instanceof AppAction) {
	    action = (AppAction) part;
	}

	return action;
    }

    /**
     * Each service getter looks up a fixed part name and returns null when no part has that name
     * or the part does not implement the interface.
     */
    public NewDocumentService getNewDocumentService()
    {
	NewDocumentService newDocService = null;
	AppPart part = getPart("newAction");

	if (part != null && part instanceof NewDocumentService) {
	    newDocService = (NewDocumentService) part;
	}

	return newDocService;
    }

    public OpenDocumentService getOpenDocumentService()
    {
	OpenDocumentService openDocService = null;
	AppPart part = getPart("openAction");

	if (part != null && part instanceof OpenDocumentService) {
	    openDocService = (OpenDocumentService) part;
	}

	return openDocService;
    }

    public BrowseFilesService getBrowseFilesService()
    {
	BrowseFilesService browseFilesService = null;
	AppPart part = getPart("browseFilesAction");

	if (part != null && part instanceof BrowseFilesService) {
	    browseFilesService = (BrowseFilesService) part;
	}

	return browseFilesService;
    }

    /**
     * A convenience method that invokes BrowseFilesService if it is
     * implemented and can browse the URL, otherwise OpenDocumentService.
     */
    public boolean browseFilesOrOpenDocument(URL url, boolean readOnly)
    {
	BrowseFilesService browseFilesService = getBrowseFilesService();
	// When no browse service accepts the URL and no open service exists, false is returned.
	if (browseFilesService != null && browseFilesService.canBrowseFiles(url)) {
	    return browseFilesService.browseFiles(url);
	}

	OpenDocumentService openDocumentService = getOpenDocumentService();
	if (openDocumentService == null) {
	    return false;
	} else {
	    return openDocumentService.openDocument(url, readOnly);
	}
    }

    public CompareRevisionsService getCompareRevisionsService()
    {
	CompareRevisionsService compareSvc = null;
	AppPart part = getPart("compareAction");

	if (part != null && part instanceof CompareRevisionsService) {
	    compareSvc = (CompareRevisionsService) part;
	}

	return compareSvc;
    }

    public ValidateDocumentService getValidateDocumentService()
    {
	ValidateDocumentService validateSvc = null;
	AppPart part = getPart("checkValidityAction");

	if (part != null && part instanceof ValidateDocumentService) {
	    validateSvc = (ValidateDocumentService) part;
	}

	return validateSvc;
    }

    public SaveDocumentService getSaveDocumentService()
    {
	SaveDocumentService saveDocService = null;
	AppPart part = getPart("saveAction");

	if (part != null && part instanceof SaveDocumentService) {
	    saveDocService = (SaveDocumentService) part;
	}

	return saveDocService;
    }

    public CloseDocumentService getCloseDocumentService()
    {
	CloseDocumentService closeDocService = null;
	AppPart part = getPart("closeAction");

	if (part != null && part instanceof CloseDocumentService) {
	    closeDocService = (CloseDocumentService) part;
	}

	return closeDocService;
    }

    public QuitApplicationService getQuitApplicationService()
    {
	QuitApplicationService quitAppService = null;
	AppPart part = getPart("quitAction");

	if (part != null && part instanceof QuitApplicationService) {
	    quitAppService = (QuitApplicationService) part;
	}

	return quitAppService;
    }

    /**
     * Ensures that specified AppPart is visible.
     */
    public AppPart ensurePartIsVisible(String partName)
    {
	// Returns the part even though the default ensurePartIsVisible(AppPart) does nothing, and null
	// when no part has that name.
	AppPart part = parts.get(partName);

	if (part != null) {
	    ensurePartIsVisible(part);
	}

	return part;
    }

    /**
     * Ensures that specified AppPart is visible.
     */
    public void ensurePartIsVisible(AppPart part)
    {
	// Default implementation: nothing to do.
    }

    /* -------------------------------------------------------------------- */

    public OpenedDocument createOpenedDocument()
    {
	return new OpenedDocument(this);
    }

    public void addOpenedDocument(OpenedDocument openedDoc)
    {
	addOpenedDocument(openedDoc, null);
    }

    public abstract void addOpenedDocument(OpenedDocument openedDoc, 
	Object settings);

    public abstract Object getOpenedDocumentSettings(OpenedDocument openedDoc);

    public abstract void removeOpenedDocument(OpenedDocument openedDoc);

    public void removeAllOpenedDocuments()
    {
	// Works on the array fetched once at the start, not on the live list.
	OpenedDocument[] openedDocs = getOpenedDocuments();

	// Remove the documents from last to first.

	for (int i = openedDocs.length - 1; i >= 0; --i) {
	    removeOpenedDocument(openedDocs[i]);
	}
    }

    public int getOpenedDocumentCount()
    {
	return getOpenedDocuments().length;
    }

    public abstract OpenedDocument[] getOpenedDocuments();

    public OpenedDocument getOpenedDocument(URL location)
    {
	// Returns the first document whose location equals the URL.
	OpenedDocument[] docs = getOpenedDocuments();
	for (OpenedDocument doc : docs) {
	    if (doc.getLocation().equals(location)) {
		return doc;
	    }
	}
	return null;
    }

    public OpenedDocument getOpenedDocument(com.obdelio.xml.doc.Document document)
    {
	// Compares documents by identity, not by equals.
	OpenedDocument[] docs = getOpenedDocuments();
	for (OpenedDocument doc : docs) {
	    if (doc.getDocument() == document) {
		return doc;
	    }
	}
	return null;
    }

    public void setActiveOpenedDocument(OpenedDocument activeOpenedDoc)
    {
	// When no editor shows the document, nothing changes.
	Editor editor = getActiveEditor();

	if (editor != null && editor.getOpenedDocument() == activeOpenedDoc) {
	    // Already active.
	    return;
	}

	Editor[] editors = getEditors(activeOpenedDoc);
	if (editors.length > 0) {
	    // Choose 1st available editor showing specified doc.
	    setActiveEditor(editors[0]);
	}
    }

    public OpenedDocument getActiveOpenedDocument()
    {
	Editor editor = getActiveEditor();
	return (editor == null) ? null : editor.getOpenedDocument();
    }

    public Document getActiveDocument()
    {
	Editor editor = getActiveEditor();
	return (editor == null) ? null : editor.getDocument();
    }

    /* -------------------------------------------------------------------- */

    public abstract void addEditor(Editor editor, Object settings);

    public abstract void removeEditor(Editor editor);

    public Editor createEditor()
    {
	return new Editor(this);
    }

    public int getEditorCount()
    {
	return getEditors().length;
    }

    public abstract Editor[] getEditors();

    public int getEditorCount(OpenedDocument openedDoc)
    {
	return getEditors(openedDoc).length;
    }

    public Editor[] getEditors(OpenedDocument openedDoc)
    {
	// Matches editors by identity of their opened document. With 4 editors of which 2 match, the
	// array is trimmed from length 4 to 2.
	Editor[] editors = getEditors();
	Editor[] matched = new Editor[editors.length];

	int count = 0;	
	for (Editor e : editors) {
	    if (e.getOpenedDocument() == openedDoc)
		matched[count++] = e;
	}

	if (count != matched.length) {
	    Editor[] newArray = new Editor[count];
	    System.arraycopy(matched, 0, newArray, 0, count);
	    matched = newArray;
	}

	return matched;
    }

    public abstract void setActiveEditor(Editor activeEditor);

    public abstract Editor getActiveEditor();

    public DocumentView getActiveDocumentView()
    {
	Editor editor = getActiveEditor();
	return (editor == null) ? null : editor.getDocumentView();
    }

    /* -------------------------------------------------------------------- */

    public void activeEditorChanged()
    {
	// Requires initParts to have run, because it iterates allParts. Every part is notified before
	// the title is updated.
	AppPart[] parts = allParts;

	for (AppPart part : parts) {
	    part.activeEditorChanged();
	}

	updateTitle();
    }

    /**
     * Without an active editor the title is the one set through setTitle, or the product name.
     * Otherwise it is the document label, with the localized "modified" word in parentheses when a
     * save is needed, for example "a.xml (modified)". showTitle does nothing by default.
     */
    protected void updateTitle()
    {
	String title;
	Editor editor = getActiveEditor();

	if (editor == null) {
	    title = getTitle();
	} else {
	    OpenedDocument openedDoc = editor.getOpenedDocument();
	    title = openedDoc.getLabel();

	    if (openedDoc.isSaveNeeded()) {
		StringBuilder buf = new StringBuilder();
		buf.append(title);
		buf.append(" (");
		buf.append(Msg.msg("modified"));
		buf.append(")");
				 
		title = buf.toString();
	    }
	}

	showTitle(title);
    }

    /**
     * Returns null when there is no active editor, when it has no opened document, or when the
     * document reports a source editor. The other check* methods build on it, so they too yield
     * null while the source is being edited.
     */
    public final Editor checkActiveEditor()
    {
	Editor editor = getActiveEditor();
	if (editor == null)
	    return null;

	OpenedDocument openedDoc = editor.getOpenedDocument();
	if (openedDoc == null)
	    return null;

	if (openedDoc.getSourceEditor() != null) {
	    return null;
	}

	return editor;
    }

    public final DocumentView checkActiveDocumentView()
    {
	Editor editor = checkActiveEditor(); 
	return (editor == null) ? null : editor.getDocumentView();
    }

    public final OpenedDocument checkActiveOpenedDocument()
    {
	Editor editor = checkActiveEditor(); 
	return (editor == null) ? null : editor.getOpenedDocument();
    }

    public final Configuration checkActiveConfiguration()
    {
	OpenedDocument openedDoc = checkActiveOpenedDocument(); 
	if (openedDoc == null)
	    return null;

	return openedDoc.getConfiguration();
    }

    public final Document checkActiveDocument()
    {
	Editor editor = checkActiveEditor(); 
	return (editor == null) ? null : editor.getDocument();
    }

    /* -------------------------------------------------------------------- */

    public void setSourceEditor(OpenedDocument openedDoc, 
	SourceEditor sourceEditor)
    {
	// Any previous source editor is removed first: its component is detached, the parts are
	// notified, it is told it was uninstalled, and focus returns to the active document view.
	// Passing null only does this removal.
	final SourceEditor previousEditor =
	    (SourceEditor) openedDoc.removeProperty("SOURCE_EDITOR");

	if (previousEditor != null) {
	    Component editorComponent = previousEditor.getEditorComponent();
	    editorComponent.getParent().remove(editorComponent);

	    activeEditorChanged();
	    previousEditor.editorUninstalled(openedDoc);

	    DocumentView activeDocView = getActiveDocumentView();
	    if (activeDocView != null) {
		activeDocView.requestFocus();
	    }
	}

	// ---

	if (sourceEditor != null) {
	    Editor[] editors = getEditors(openedDoc);

	    CardLayout cardParent = null;
	    Container container = null;

	    if (editors.length > 0) {
		// The search starts at the parent of the first editor, not at the editor itself. Without a
		// CardLayout ancestor the method returns and nothing is installed, even though a previous
		// source editor may already have been removed.
		for (Container c = editors[0].getParent(); c != null;
		     c = c.getParent()) {
		    LayoutManager layout = c.getLayout();

		    if (layout != null && layout instanceof CardLayout) {
			container = c;
			cardParent = (CardLayout) layout;
			break;
		    }
		}
	    }

	    if (container == null)
		return;

	    // The property is stored before the card is shown and the parts are notified, so
	    // activeEditorChanged already finds the source editor.
	    openedDoc.putProperty("SOURCE_EDITOR", sourceEditor);

	    container.add(sourceEditor.getEditorComponent(), "sourceEditor");
	    cardParent.show(container, "sourceEditor");
	    activeEditorChanged();

	    sourceEditor.editorInstalled(openedDoc);

	    Component component = sourceEditor.getTextEditorComponent();
	    component.requestFocus();

	    // Pressing the mouse in the text component activates this document when another one is
	    // active.
	    component.addMouseListener(new MouseAdapter() {
		    public void mousePressed(MouseEvent ev)
		    {
			OpenedDocument activeDoc = getActiveOpenedDocument();
			if (activeDoc != openedDoc) {
			    setActiveOpenedDocument(openedDoc);
			}
		    }
		});
	}
    }

    /* -------------------------------------------------------------------- */

    public Binding[] getDefaultBindings()
    {
	return defaultBindings;
    }

    public BindingSpec[] getDefaultBindingSpecs()
    {
	return defaultBindingSpecs;
    }

    /* -------------------------------------------------------------------- */

    public boolean isReservedKeyStroke(KeyStroke keyStroke)
    {
	// Only strokes with a key code are looked up; typed-character strokes never count as reserved.
	// Menu accelerators recorded by getAccelerator count as reserved too.
	int keyCode = keyStroke.getKeyCode(); 
	if (keyCode != KeyEvent.VK_UNDEFINED) {
	    Binding binding = new Binding(
		UserInput.get(keyCode, keyStroke.getModifiers()), null, null);
	    return reservedUserInput.containsKey(binding);
	}

	return false;
    }

    /**
     * True only for inputs that getAccelerator has claimed for a menu item, not for those reserved
     * by commands.
     */
    public boolean isMenuAccelerator(UserInput[] userInputs)
    {
	Binding binding = new Binding(userInputs, null, null);
	String mm = reservedUserInput.get(binding);
	return (mm != null && mm.startsWith(MENU_ITEM_PREFIX));
    }

    public Map<Binding, String> getReservedUserInput()
    {
	return reservedUserInput;
    }

    /**
     * Finds the keyboard shortcut to be displayed by a menu item
     * containing specified Action.
     *
     * EditActions may have a keyboard shortcut which is also a
     * binding. If available, this binding has priority over the
     * specified keyStroke.
     *
     * @param action the AppAction object whose keyboard shortcut is to be
     * determined.
     *
     * @param keyStroke a KeyStroke object containing a keyboard
     * shortcut, or null.
     *
     * @return null or the KeyStroke object which should be used to
     * display the keyboard shortcut of that Action.
     */
    public KeyStroke getAccelerator(AppAction action, KeyStroke keyStroke)
    {
	// For an EditAction, a single-keystroke binding of its own command wins, and its
	// reservedUserInput entry changes from COMMAND= to MENU_ITEM=label. Otherwise the given
	// keyStroke is granted only when no command or earlier menu item already reserved it: if
	// Ctrl+S is already taken, a second action asking for Ctrl+S gets null. The first action to
	// claim a stroke keeps it.
	KeyStroke result = null;

	if (action instanceof EditAction)
	{
	    EditAction editAction = (EditAction) action;

	    // Get the binding that has been assigned to this
	    // EditAction. If that binding corresponds to a keystroke,
	    // pick it as the only possible keyboard shortcut for this
	    // EditAction.

	    KeyStroke bindingKeyStroke = null;

	    Binding binding = getBinding(editAction);
	    if (binding != null) {
		bindingKeyStroke = bindingToKeyStroke(binding);
	    }

	    if (bindingKeyStroke != null) {
		result = bindingKeyStroke;
		reservedUserInput.put(
		    binding, MENU_ITEM_PREFIX + action.getLabel());

		keyStroke = null;
	    }
	}

	if (keyStroke != null)
	{
	    Binding binding = keyStrokeToBinding(keyStroke);
	    if (binding != null)
	    {
		if (!reservedUserInput.containsKey(binding)) {
		    result = keyStroke;
		    reservedUserInput.put(
			binding, MENU_ITEM_PREFIX + action.getLabel());
		}
	    }
	}

	return result;
    }

    public Binding getBinding(EditAction editAction)
    {
	return getBinding(editAction.getCommandName(), editAction.getParameter());
    }

    /**
     * Builds the same key as reserveUserInput: "cmd" with parameter "p" gives "cmd p", and a null
     * parameter gives just "cmd". The result is null when no default binding triggers that
     * command.
     */
    public Binding getBinding(String commandName, String commandParameter)
    {
	String key;
	if (commandParameter == null) {
	    key = commandName;
	} else {
	    StringBuilder buf = new StringBuilder(commandName);
	    buf.append(' ');
	    buf.append(commandParameter);
	    key = buf.toString();
	}

	return commandToUserInput.get(key);
    }

    /**
     * Only single-input bindings with a key code convert; key sequences, mouse inputs and typed
     * characters yield null.
     */
    public static final KeyStroke bindingToKeyStroke(Binding binding)
    {
	KeyStroke keyStroke = null;

	UserInput[] userInputs = binding.getUserInputs();
	if (userInputs != null && userInputs.length == 1) {
	    int keyCode = userInputs[0].getKeyCode();
	    if (keyCode != KeyEvent.VK_UNDEFINED) {
		keyStroke = KeyStroke.getKeyStroke(
		    keyCode, userInputs[0].getModifiers());
	    }
	}

	return keyStroke;
    }

    /**
     * Gives null for typed-character strokes, whose key code is VK_UNDEFINED.
     */
    public static final Binding keyStrokeToBinding(KeyStroke keyStroke)
    {
	Binding binding = null;

	int keyCode = keyStroke.getKeyCode();
	if (keyCode != KeyEvent.VK_UNDEFINED) {
	    binding = new Binding(
		UserInput.get(keyCode, keyStroke.getModifiers()), null, null);
	}

	return binding;
    }

    /* -------------------------------------------------------------------- */

    public void setHelpId(Component component, String helpId)
    { 
    }

    /**
     * Default does nothing; initialize wraps the delayed phase 2 between waitCursor(true) and
     * waitCursor(false).
     */
    public void waitCursor(boolean on) 
    { 
    }

    public void setTitle(String title)
    {
	this.title = title;
    }

    public String getTitle()
    {
	// A null title falls back to the product's full name.
	return (title != null) ? title : Edition.getProductFullName();
    }

    public void setIcon(Image icon)
    {
	this.icon = icon;
    }

    public Image getIcon()
    {
	return (icon != null) ? icon : getDefaultIcon(); 
    }

    protected Image getDefaultIcon()
    {
	// Loaded from the "appIcon.png" resource next to App and kept for later calls.
	if (defaultIcon == null) {
	    defaultIcon = ImageResource.get(App.class, "appIcon.png");
	}

	return defaultIcon;
    }

    protected void showTitle(String title)
    { 
    }

    public void showStatus(String message)
    {
	showStatus(message, true);
    }

    /**
     * Any pending clear timer is cancelled first, so an old timeout cannot erase the new message.
     * A non-empty message is logged and, when timeout is true, cleared after 10 seconds.
     * "Loading..." with timeout false stays until the next call; an empty or null message just
     * clears the text, with no log entry and no timer.
     */
    public void showStatus(String message, boolean timeout)
    {
	if (statusTimeout != null) {
	    statusTimeout.stop();
	    statusTimeout = null;
	}

	doShowStatus(message);

	if (message != null && message.length() > 0) {
	    statusLog.info(message);

	    if (timeout) {
		statusTimeout = new Timer(10000, new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
			    doShowStatus(null);
			}
		    });
		statusTimeout.setRepeats(false);
		statusTimeout.start();
	    }
	}
    }

    protected void doShowStatus(String message)
    {
	// Subclasses can redirect status text by overriding getStatusWindow; otherwise the status
	// window part found by initParts is used. With neither, nothing is displayed, but showStatus
	// still logs.
	ShowStatus.StatusWindow alternateWindow = getStatusWindow();
	if (alternateWindow == null) {
	    alternateWindow = statusWindow;
	}

	if (alternateWindow != null) {
	    alternateWindow.showStatus((message != null) ? message : "");
	}
    }

    protected ShowStatus.StatusWindow getStatusWindow()
    {
	return null;
    }

    public Log getStatusLog()
    {
	return statusLog;
    }

    /**
     * The log id that will be used by getStatusLog().
     */
    public String getStatusLogName()
    {
	return getAppLogName(Msg.msg("statusLog"));
    }

    /**
     * Makes the log name unique per App from its identity hash in base 36. A hash of 1295
     * (35*36+35) gives "{App-zz}" followed by the plain name.
     */
    public String getAppLogName(String plainLogName)
    {
	StringBuilder buf = new StringBuilder();
	buf.append("{App-");
	buf.append(Integer.toString(System.identityHashCode(this), 36));
	buf.append('}');
	buf.append(plainLogName);
	return buf.toString();
    }

    /**
     * showStatus already logs a non-empty message at info level; showInfo, showWarning and
     * showError also log it at their own level.
     */
    public void showInfo(String message)
    {
	showStatus(message);
	statusLog.info(message);
    }

    public void showWarning(String message)
    {
	showStatus(message);
	statusLog.warning(message);
    }

    public void showError(String message)
    {
	showStatus(message);
	statusLog.error(message);
    }

    /* -------------------------------------------------------------------- */

    /**
     * Notification that the namespace prefixes of a document changed.
     */
    public void namespacePrefixesChanged(OpenedDocument openedDoc)
    {
	// For a document that is not active, only AppPart2 parts get the per-document call; for the
	// active one, every part gets the call without arguments. Views of the document are refreshed
	// when the editor has no style sheet info, and rebuilt from the root element otherwise.
	if (openedDoc != getActiveOpenedDocument()) {
	    // Only need update selected parts.
	    AppPart[] updateParts = allParts;

	    for (AppPart part : updateParts) {
		if (part instanceof AppPart2) {
		    ((AppPart2) part).namespacePrefixesChanged(openedDoc);
		}
	    }
	} else {
	    AppPart[] parts = allParts;

	    for (AppPart part : parts) {
		part.namespacePrefixesChanged();
	    }
	}

	// Refresh or rebuild all the views of the document.

	Editor[] editors = getEditors();
	for (Editor editor : editors) {
	    if (editor.getOpenedDocument() == openedDoc) {
		DocumentView docView = editor.getDocumentView();

		if (editor.getStyleSheetInfo() == null) {
		    docView.refresh();
		} else {
		    docView.rebuildView(docView.getDocument().getRootElement());
		}
	    }
	}
    }

    /**
     * Notification that saved/unsaved (dirty) state of a document changes.
     */
    public void saveStateChanged(OpenedDocument openedDoc)
    {
	// The title is updated only for the active document. When the document no longer needs saving,
	// for example right after a save, an inclusion update is queued.
	if (openedDoc != getActiveOpenedDocument()) {
	    // Only need update selected parts.
	    AppPart[] updateParts = allParts;

	    for (AppPart part : updateParts) {
		if (part instanceof AppPart2) {
		    ((AppPart2) part).saveStateChanged(openedDoc);
		}
	    }
	} else {
	    AppPart[] parts = allParts;

	    for (AppPart part : parts) {
		part.saveStateChanged();
	    }

	    updateTitle();
	}

	if (!openedDoc.isSaveNeeded()) {
	    updateInclusions(openedDoc);
	}
    }

    protected void updateInclusions(OpenedDocument openedDoc)
    {
	// The preference defaults to true. The update runs later on the Swing event thread, not inside
	// the save notification.
	boolean updateInclusionsOnSave =
	    preferences.getBoolean("updateInclusionsOnSave", true);

	if (updateInclusionsOnSave && inclusionUpdater.add(openedDoc) == 1) {
	    SwingUtilities.invokeLater(inclusionUpdater);
	}
    }

    /**
     * Notification that a document validity state changes.
     */
    public void validityStateChanged(OpenedDocument openedDoc)
    {
	// Same dispatch rule as saveStateChanged, without the title or inclusion updates.
	if (openedDoc != getActiveOpenedDocument()) {
	    // Only need update selected parts.
	    AppPart[] updateParts = allParts;

	    for (AppPart part : updateParts) {
		if (part instanceof AppPart2) {
		    ((AppPart2) part).validityStateChanged(openedDoc);
		}
	    }
	} else {
	    AppPart[] parts = allParts;

	    for (AppPart part : parts) {
		part.validityStateChanged();
	    }
	}
    }

    /**
     * Notification that the undo state of a document has changed.
     */
    public void undoStateChanged(OpenedDocument openedDoc)
    {
	// Same dispatch rule: per-document calls for AppPart2 parts when the document is inactive, and
	// calls without arguments to every part when it is active.
	if (openedDoc != getActiveOpenedDocument()) {
	    // Only need update selected parts.
	    AppPart[] updateParts = allParts;

	    for (AppPart part : updateParts) {
		if (part instanceof AppPart2) {
		    ((AppPart2) part).undoStateChanged(openedDoc);
		}
	    }
	} else {
	    AppPart[] parts = allParts;

	    for (AppPart part : parts) {
		part.undoStateChanged();
	    }
	}
    }

    /**
     * Notification that the editing context of a document has changed.
     */
    public void editingContextChanged(OpenedDocument openedDoc)
    {
	// For the active document only the editing-context-sensitive parts are notified, in the order
	// initParts built, with EditActions lacking "nto" in their parameter first.
	if (openedDoc != getActiveOpenedDocument()) {
	    // Only need update selected parts.
	    AppPart[] updateParts = allParts;

	    for (AppPart part : updateParts) {
		if (part instanceof AppPart2) {
		    ((AppPart2) part).editingContextChanged(openedDoc);
		}
	    }
	} else {
	    AppPart[] updateParts = editingContextSensitiveParts;

	    for (AppPart part : updateParts) {
		part.editingContextChanged();
	    }
	}
    }

    /**
     * Notification that the 'read only' flag of a document has changed.
     */
    public void readOnlyStateChanged(OpenedDocument openedDoc)
    {
	// The edited element of the active view is cleared even when the changed document is not the
	// active one.
	DocumentView docView = getActiveDocumentView();
	if (docView != null) {
	    docView.getElementEditor().setEditedElement(null);
	}

	editingContextChanged(openedDoc);
    }

    /* -------------------------------------------------------------------- */

    protected void loadPreferences(Preferences prefs)
    {
    }

    /**
     * Default stores nothing; writePreferences calls it during dispose and savePreferences.
     */
    public void storePreferences(Preferences prefs)
    {
    }

    /* -------------------------------------------------------------------- */

    public boolean storeCustomizedConfiguration(Configuration config)
    {
	// Default reports success without storing anything.
	return true;
    }

    /* -------------------------------------------------------------------- */

    public File getPersonalDictionariesDirectory()
    {
	// Null by default, which leaves spell checkers without a personal dictionary path.
	return null;
    }

    public File getSchemaCacheDirectory()
    {
	// Null by default.
	return null;
    }

    /* Done (dynamic) ------------------------------------------------------ */

    public void dispose()
    {
	// State is set before any work is done, so a nested or repeated call returns at once.
	// Documents are removed before preferences are saved, and parts are detached last. The host
	// component is left configured.
	if (state == State.DISPOSED) {
	    return;
	}
	state = State.DISPOSED;

	removeAllOpenedDocuments();
	savePreferences();

	detachParts();
    }

    public void savePreferences()
    {
	// Parts and the authenticator write their values into preferences before they are stored.
	flushPreferences();
	writePreferences();
    }

    public void flushPreferences()
    {
	// Stored passwords go back under "passwords", the key doInitNetworking reads at startup.
	AuthenticatorModuleImpl authImpl = getInteractiveAuthenticator();
	if (authImpl != null) {
	    preferences.putString("passwords", authImpl.getPasswords());
	}

	AppPart[] parts = allParts;
	for (AppPart part : parts) {
	    part.flushPreferences();
	}
    }

    public void writePreferences()
    {
	storePreferences(preferences);
    }

    /* ---------------------------------------------------------------------*/

    // State
    protected Map<String, Object> appSpecs;
    /**
     * Named per App by getStatusLogName, so each instance has its own status log.
     */
    protected Log statusLog;
    protected AppDocumentLoader documentLoader;
    protected EditDocumentServiceImpl editDocumentService;
    protected InclusionUpdater inclusionUpdater;
    /**
     * Set through setHostComponent; dialogs, errors and accelerators use it as their parent or
     * target.
     */
    protected Container hostComponent;
    /**
     * Base URL against which relative command-line locations are resolved; null until set.
     */
    protected URL documentBaseURL;
    /**
     * The process-wide instance created by the first App.
     */
    protected Preferences preferences;
    protected AppFileChooser fileChooser;

    /**
     * Empty Configuration when no user configuration file was loaded.
     */
    protected Configuration mergedUserConfigurations;
    /**
     * Null before initConfigurations; realized lazily by getConfigurations.
     */
    protected Configuration[] configurations;

    /**
     * Static and shared by every App in the process. Keys are string flags, class names and URLs;
     * values are the flags, plugins, configurations and singletons they memoize.
     */
    protected static final HashMap<Object, Object> sharedObjects = 
	new HashMap<Object, Object>();

    // ---

    protected State state;
    /**
     * Copy-on-write: replaced by a new array on every change.
     */
    protected OpenedDocumentHook[] openedDocumentHooks;
    /**
     * Maps part names to parts; allParts is the sorted snapshot taken by initParts.
     */
    protected HashMap<String, AppPart> parts;
    protected AppPart[] allParts;
    /**
     * Built by initParts in notification order for editingContextChanged.
     */
    protected AppPart[] editingContextSensitiveParts;
    protected PreferencesSheetInfo[] preferencesSheetInfos;

    // ---

    protected Timer statusTimeout; 
    /**
     * The last part in allParts that is a ShowStatus.StatusWindow.
     */
    protected ShowStatus.StatusWindow statusWindow;

    /**
     * Factory specs merged with the user "binding" specs by initDefaultBindingSpecs.
     */
    protected BindingSpec[] defaultBindingSpecs;
    protected HashMap<Binding, String> reservedUserInput; 
    // reservedUserInput maps Binding objects which define a keyboard
    // accelerator a to a string of the form COMMAND=..., which is the
    // name of the command attached to a, or of the form MENU_ITEM=...,
    // which is the name of the menu item(s) triggered by a.

    protected HashMap<String, Binding> commandToUserInput;
    // commandToUserInput maps a command name (with its parameter, if
    // any) to a Binding object that triggers it, if any. Used by
    //  - getAccelerator().
    //  - initial computation of reservedUserInput.

    protected Binding[] defaultBindings;
    /**
     * Null means getTitle returns the product name.
     */
    protected String title;
    protected Image icon;

    // ---

    protected Image defaultIcon;
    protected CachePreference[] appCachePrefs;
    /**
     * Client-property key used by setApp and doGetApp to attach the App to its host component.
     */
    protected static final String APP_PROP_NAME = 
	"com.obdelio.xmleditapp.kit.App.app";
}
