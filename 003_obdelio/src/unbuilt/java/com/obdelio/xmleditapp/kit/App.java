/*
 * Abstract base for the editor application: it holds start-up arguments, runs a two-phase
 * start-up, loads user customizations and other configurations, registers plugins, and sends
 * document-state events to its parts. The first phase runs inside initialize() and loads
 * preferences, registers commands, reads customize.xxe files, builds the GUI and compiles parts
 * and default bindings. The second phase runs 250 ms later on the Swing timer thread. It registers
 * plugins, loads the remaining configurations, shows every collected error in one dialog, applies
 * preferences and notifies parts. The init* setters work only before initialize(), and addPart
 * works only until compileParts() has run. Subclasses supply the GUI, the editor and document
 * containers, the dialog parent and the wait cursor.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.foprocessor.FOProcessor;
import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.Log;
import com.obdelio.util.Preferences;
import com.obdelio.util.PropertySet;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xmledit.cmd.RegisterAll;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmledit.cmd.edit.EditMenuItems;
import com.obdelio.xmledit.cmd.spell.SpellCheckEnv;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Command;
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
import com.obdelio.xmleditapp.config.LoadContext;
import com.obdelio.xmleditapp.config.LoadError;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.ParameterGroupInfo;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.DriveFactory;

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
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.xml.sax.SAXParseException;

/**
 * Main class for the user application.
 * 
 * @see Configuration
 */
abstract
public class App
    extends PropertySet
    implements ShowStatus.StatusWindow
{
    // Public/Static.........................................................

    public static final String USER_CONFIGURATION_NAME = "customize.xxe";

    /**
     * Prefix of the values in reservedUserInput for inputs claimed by a command binding. The full
     * value is this prefix, the command name and, if there is one, a space and the parameter, e.g.
     * "COMMAND=cmd p".
     */
    public static final String COMMAND_PREFIX = "COMMAND=";

    /**
     * Prefix of the values in reservedUserInput for keystrokes claimed as menu accelerators by
     * getAccelerator(). isMenuAccelerator() tests for this prefix.
     */
    public static final String MENU_ITEM_PREFIX = "MENU_ITEM=";

    // Protected.............................................................

    // 
    // 0 ==> About to call initialize().
    // 1 ==> About to call doInitialize().
    // 2 ==> Initialization complete.
    // 
    protected byte initStep;

    /**
     * Kept sorted by initDrivePluginClassNames, so drive factories register in alphabetical
     * class-name order.
     */
    protected String[] drivePluginClassNames;

    protected String[] foProcessorPluginClassNames;

    protected String[] imageToolkitPluginClassNames;

    protected String[] spellCheckerPluginClassNames;

    /**
     * Both loaders scan these URLs from last to first. URLs whose raw base name is customize.xxe
     * go to loadUserConfigurations(), and all others go to loadConfigurations().
     */
    protected URL[] configurationURLs;

    protected URL[] xmlCatalogURLs;

    /**
     * Errors passed in at construction. Any entry counts as a start-up error in doInitialize2a and
     * gets its own section in the error dialog.
     */
    protected String[] startErrors;

    protected String[] commandLineArguments;

    protected File installDirectory;

    protected File userPreferencesDirectory;

    protected Preferences preferences;

    protected AppDocumentLoader documentLoader;

    /**
     * Set to null at the start of each loadUserConfigurations() run. It then holds the user
     * binding section if one exists, or the factory specs otherwise, so it is never null after
     * that method returns.
     */
    protected BindingSpec[] defaultBindingSpecs;		

    // 
    // reservedUserInput maps the user input already in use to its owner
    // (COMMAND_PREFIX or MENU_ITEM_PREFIX followed by the command or the
    // menu item label).
    // 
    // commandToUserInput maps a command (followed by its parameter, if any)
    // to its binding.
    // 
    protected HashMap<Binding, String> reservedUserInput;

    /**
     * Keys have the form "command" or "command parameter". getBinding() builds them the same way.
     */
    protected HashMap<String, Binding> commandToUserInput;

    // 
    // The bindings compiled from defaultBindingSpecs.
    // 
    protected Binding[] defaultBindings;

    /**
     * Copy-on-write: add and remove always install a new array, so an array already returned by
     * getOpenedDocumentHooks() never changes under its holder.
     */
    protected OpenedDocumentHook[] openedDocumentHooks;

    /**
     * Filled by addPart() while allParts is still null, and cleared again by resetParts().
     */
    protected HashMap<String, AppPart> parts;

    /**
     * Null until compileParts() runs, which also makes addPart() and a second compileParts()
     * throw. The methods that walk it (applyPreferences, activeEditorChanged, the state-change
     * dispatchers, flushPreferences) need it compiled.
     */
    protected AppPart[] allParts;

    // 
    // Those of allParts for which isEditingContextSensitive() returns true.
    // 
    protected AppPart[] editingContextSensitiveParts;
		
    /**
     * Immutable pair of a preferences sheet and the name of its parent sheet. A null parent name
     * puts the sheet at the root.
     */
    public final static class PreferencesSheetInfo
    {
        public PreferencesSheetInfo(PreferencesSheet preferencesSheet, String parentName)
        {
            this.preferencesSheet = preferencesSheet;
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

        private PreferencesSheet preferencesSheet;
        private String parentName;
    }

    /**
     * Grows by one element for each addPreferencesSheet() call. Sheets are never removed.
     */
    protected PreferencesSheetInfo[] preferencesSheetInfos;

    // Set if at least one customize.xxe has been found.
    protected Configuration mergedUserConfigurations;

    /**
     * True when the last doInitialize2a found start, GUI, plugin or configuration errors.
     */
    protected boolean foundConfigErrors;

    /**
     * Configurations that survive loadConfigurations(): loaded without errors, named, with a
     * "detect" section, and first among those sharing a name. They keep configurationURLs order.
     */
    protected Configuration[] configurations;

    /**
     * Made by createConfigCustomizations() after the configurations load. It stays null in this
     * class, so the customize methods then do nothing.
     */
    protected ConfigCustomizations configCustomizations;

    protected String title;

    protected Image icon;

    protected Image defaultIcon;

    // Never null.
    protected Log statusLog;

    /**
     * Pending one-shot timer that will blank the status. Each showStatus() call stops it first, so
     * an old timer can never clear a newer message.
     */
    protected Timer statusTimeout;

    /**
     * Last part in sorted allParts that implements StatusWindow. While it is null, status messages
     * are only logged, never displayed.
     */
    protected StatusWindow statusWindow;

    /**
     * Queue of opened documents whose inclusions must be updated. updateInclusions() schedules it
     * on the event queue.
     */
    protected InclusionUpdater inclusionUpdater;

    /**
     * Each argument is read from the map, stored, then passed through its init* setter. The setter
     * turns a missing (null) entry into an empty array, and for drive plugins also sorts it. The
     * two directories are set only when present, so otherwise they keep their null default.
     */
    protected
    App(Map<String, Object> argumentMap)
    {
	init();

	drivePluginClassNames = 
	    (String[])argumentMap.get("drivePluginClassNames");
	initDrivePluginClassNames(drivePluginClassNames);

	foProcessorPluginClassNames = 
	    (String[])argumentMap.get("foProcessorPluginClassNames");
	initFOProcessorPluginClassNames(foProcessorPluginClassNames);

	imageToolkitPluginClassNames = 
	    (String[])argumentMap.get("imageToolkitPluginClassNames");
	initImageToolkitPluginClassNames(imageToolkitPluginClassNames);

	spellCheckerPluginClassNames = 
	    (String[])argumentMap.get("spellCheckerPluginClassNames");
	initSpellCheckerPluginClassNames(spellCheckerPluginClassNames);

	configurationURLs = (URL[])argumentMap.get("configurationURLs");
	initConfigurationURLs(configurationURLs);

	xmlCatalogURLs = (URL[])argumentMap.get("xmlCatalogURLs");
	initXMLCatalogURLs(xmlCatalogURLs);

	startErrors = (String[])argumentMap.get("startErrors");
	initStartErrors(startErrors);

	commandLineArguments = 
	    (String[])argumentMap.get("commandLineArguments");
	initCommandLineArguments(commandLineArguments);

	installDirectory = (File)argumentMap.get("installDirectory");
	if (installDirectory != null)
	    initInstallDirectory2(installDirectory);

	userPreferencesDirectory = 
	    (File)argumentMap.get("userPreferencesDirectory");
	if (userPreferencesDirectory != null)
	    initUserPreferencesDirectory(userPreferencesDirectory);
    }

    /**
     * Values can be supplied afterwards through the init* setters, as long as initialize() has not
     * been called yet.
     */
    protected
    App()
    {
	init();
    }

    /**
     * Gives every array field an empty default, so later loops never meet null. xmlCatalogURLs
     * shares the zero-length configurationURLs array, which has no elements to change.
     */
    private void
    init()
    {
	String[] empty = new String[0];
	commandLineArguments = empty;
	startErrors = empty;
	spellCheckerPluginClassNames = empty;
	imageToolkitPluginClassNames = empty;
	foProcessorPluginClassNames = empty;
	drivePluginClassNames = empty;

	configurationURLs = new URL[0];
	xmlCatalogURLs = configurationURLs;

	// parts and preferencesSheetInfos are still null here, so detachParts() destroys nothing. It
	// only creates the empty containers.
	resetParts();

	statusLog = Log.getLog(getStatusLogName());
	// Routes ShowStatus messages to this App from construction on, before any status window part
	// exists.
	ShowStatus.setStatusWindow(this);

	inclusionUpdater = new InclusionUpdater(this);
    }

    /**
     * Undoes the initApp() calls made by addPart() and addPreferencesSheet(). It calls
     * destroyApp() on every part and on every preferences sheet that is AppAware. The null checks
     * cover calls made before the fields exist.
     */
    protected void
    detachParts()
    {
	if (parts != null) {
	    for (AppPart part : parts.values())
		part.destroyApp();
	}

	if (preferencesSheetInfos != null) {
	    for (PreferencesSheetInfo information : preferencesSheetInfos) {
		if (information.preferencesSheet instanceof AppAware) {
		    AppAware appAware = (AppAware)information.preferencesSheet;
		    appAware.destroyApp();
		}
	    }
	}
    }

    /**
     * Detaches the current parts and sheets, then starts again with no hooks, no parts and no
     * sheets. allParts is left as it is.
     */
    protected void
    resetParts()
    {
	detachParts();

	openedDocumentHooks = new OpenedDocumentHook[0];

	parts = new HashMap<String, AppPart>();

	preferencesSheetInfos = new PreferencesSheetInfo[0];
    }

    // Public................................................................

    public void
    initDrivePluginClassNames(String[] values)
    {
        // Every init* setter throws IllegalStateException once initialize() has moved initStep off
        // 0.
        if (initStep != 0)
	    throw new IllegalStateException();

	if (values == null)
	    values = new String[0];

	if (values.length > 1) {
	    // Arrays.sort works in place, so the caller's array is reordered too.
	    Arrays.sort(values);
	}

	drivePluginClassNames = values;
    }

    public String[]
    getDrivePluginClassNames()
    {
	return drivePluginClassNames;
    }

    public void
    initFOProcessorPluginClassNames(String[] values)
    {
        if (initStep != 0)
	    throw new IllegalStateException();

	if (values == null)
	    values = new String[0];
	foProcessorPluginClassNames = values;
    }

    public String[]
    getFOProcessorPluginClassNames()
    {
	return foProcessorPluginClassNames;
    }

    public void
    initImageToolkitPluginClassNames(String[] values)
    {
        if (initStep != 0)
	    throw new IllegalStateException();

	if (values == null)
	    values = new String[0];
	imageToolkitPluginClassNames = values;
    }

    public String[]
    getImageToolkitPluginClassNames()
    {
	return imageToolkitPluginClassNames;
    }

    public void
    initSpellCheckerPluginClassNames(String[] values)
    {
        if (initStep != 0)
	    throw new IllegalStateException();

	if (values == null)
	    values = new String[0];
	spellCheckerPluginClassNames = values;
    }

    public String[]
    getSpellCheckerPluginClassNames()
    {
	return spellCheckerPluginClassNames;
    }

    public void
    initConfigurationURLs(URL[] values)
    {
        if (initStep != 0)
	    throw new IllegalStateException();

	if (values == null)
	    values = new URL[0];
	configurationURLs = values;
    }

    public URL[]
    getConfigurationURLs()
    {
	return configurationURLs;
    }

    public void
    initXMLCatalogURLs(URL[] values)
    {
        if (initStep != 0)
	    throw new IllegalStateException();

	if (values == null)
	    values = new URL[0];
	xmlCatalogURLs = values;
    }

    public URL[]
    getXMLCatalogURLs()
    {
	return xmlCatalogURLs;
    }

    public void
    initStartErrors(String[] values)
    {
        if (initStep != 0)
	    throw new IllegalStateException();

	if (values == null)
	    values = new String[0];
	startErrors = values;
    }

    public String[]
    getStartErrors() 
    {
	return startErrors;
    }

    public void
    initCommandLineArguments(String[] values)
    {
        if (initStep != 0)
	    throw new IllegalStateException();

	if (values == null)
	    values = new String[0];
	commandLineArguments = values;
    }

    public String[]
    getCommandLineArguments()
    {
	return commandLineArguments;
    }

    public void
    initInstallDirectory2(File value)
    {
        if (initStep != 0)
	    throw new IllegalStateException();

	installDirectory = value;
    }

    public File
    getInstallDirectory2()
    {
	return installDirectory;
    }

    /**
     * Returns installDirectory/subdirectoryPath only if both exist as directories, otherwise null.
     * With no install directory, or a missing "plugins" folder, getInstallSubdirectory("plugins")
     * gives null.
     */
    public File
    getInstallSubdirectory(String subdirectoryPath)
    {
	File subdirectory = null;

	if (installDirectory != null && installDirectory.isDirectory()) {
	    subdirectory = new File(installDirectory, subdirectoryPath);
	    if (!subdirectory.isDirectory())
		subdirectory = null;
	}

	return subdirectory;
    }

    public void
    initUserPreferencesDirectory(File value)
    {
        if (initStep != 0)
	    throw new IllegalStateException();

	userPreferencesDirectory = value;
    }

    public File
    getUserPreferencesDirectory()
    {
	return userPreferencesDirectory;
    }

    /**
     * Initializes a newly created App. initialize() is implemented as follows:
     * <ol>
     * <li>Make sure that the App is not initialized yet.
     * <li>Set internal state to "about to call doInitialize()".
     * <li>Call doInitialize().
     * </ol>
     * 
     * @see #doInitialize()
     */
    public void
    initialize()
    {
	// initStep goes 0 → 1 here, and only doInitialize2 sets it to 2 after the timer fires.
	// isInitialized() therefore stays false for at least 250 ms after this returns.
	if (initStep != 0)
	    throw new IllegalStateException();
	initStep = 1;

	doInitialize();
    }

    public boolean
    isInitialized()
    {
	return (initStep == 2);
    }

    /**
     * Performs actual initialization.
     * This method is called from initialize() and is implemented as follows:
     * <ol>
     * <li>01. Load user preferences, see loadPreferences();
     * <li>02. Create document loader and register commands, see
     *         createDocumentLoader() and registerCommands();
     * <li>03. Load user settings, see loadUserConfigurations();
     * <li>04. Initialize help and create GUI, see initHelp() and
     *         createGUI();
     * <li>05. Compile parts and default bindings, see compileParts() and
     *         compileDefaultBindings();
     * <li>06. After a short delay:
     * <li>07.   Register plugins, see registerPlugins().
     * <li>08.   Load configurations, see loadConfigurations().
     * <li>09.   Report errors (if any), see showConfigErrors().
     * <li>10.   Apply user preferences to App, see applyPreferences()
     * <li>11.   Activate the active document (if any), see
     *           activeEditorChanged();
     * </ol>
     * 
     * @see #initialize()
     */
    protected void
    doInitialize()
    {
	// Insertion-ordered maps, so the error dialog lists sources in the order their first error was
	// reported. The same maps are handed to both phases, so phase-one errors are shown together
	// with phase-two errors.
	LinkedHashMap<Object, java.util.List<String>> guiErrors =
	    new LinkedHashMap<Object, java.util.List<String>>();
	LinkedHashMap<Object, java.util.List<String>> configErrors =
	    new LinkedHashMap<Object, java.util.List<String>>();

	doInitialize1(guiErrors, configErrors);

	// Phase two runs once (setRepeats(false)) on the Swing event thread, 250 ms after phase one
	// returns.
	Timer timer = new Timer(250, 
	    new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    doInitialize2(guiErrors, configErrors);
		}
	    });

	timer.setRepeats(false);
	timer.start();
    }

    protected void
    doInitialize1(
	Map<Object, java.util.List<String>> guiErrors,
	Map<Object, java.util.List<String>> configErrors)
    {
	// The order matters. initFactoryBindingSpecs (1c) reads the preferences loaded in 1a.
	// compileDefaultBindings (1e) needs the defaultBindingSpecs set in 1c. compileParts (1e) needs
	// the parts added while the GUI is created in 1d.
	doInitialize1a(guiErrors, configErrors);
	doInitialize1b(guiErrors, configErrors);
	doInitialize1c(guiErrors, configErrors);
	doInitialize1d(guiErrors, configErrors);
	doInitialize1e(guiErrors, configErrors);
    }

    protected void
    doInitialize1a(
	Map<Object, java.util.List<String>> guiErrors,
	Map<Object, java.util.List<String>> configErrors)
    {
	// Also installs the loaded preferences as the process-wide Preferences instance.
	preferences = loadPreferences();
	Preferences.setPreferences(preferences);
    }

    protected void
    doInitialize1b(
	Map<Object, java.util.List<String>> guiErrors,
	Map<Object, java.util.List<String>> configErrors)
    {
	documentLoader = createDocumentLoader();
	registerCommands();
    }

    protected void
    doInitialize1c(
	Map<Object, java.util.List<String>> guiErrors,
	Map<Object, java.util.List<String>> configErrors)
    { 
	// Reads only customize.xxe URLs. The other configurations wait for loadConfigurations() in
	// phase two.
	loadUserConfigurations(configErrors);
    }

    protected void
    doInitialize1d(
	Map<Object, java.util.List<String>> guiErrors,
	Map<Object, java.util.List<String>> configErrors)
    {
	initHelp();
	createGUI(guiErrors);
    }

    protected void
    doInitialize1e(
	Map<Object, java.util.List<String>> guiErrors,
	Map<Object, java.util.List<String>> configErrors)
    {
	compileParts();	
	compileDefaultBindings(configErrors);
    }

    protected void
    doInitialize2(
	Map<Object, java.util.List<String>> guiErrors,
	Map<Object, java.util.List<String>> configErrors)
    {
	// The wait cursor spans plugin registration, configuration loading and preference application.
	// initStep reaches 2 only after all three sub-steps have returned.
	waitCursor(true);

	doInitialize2a(guiErrors, configErrors);
	doInitialize2b(guiErrors, configErrors);
	doInitialize2c(guiErrors, configErrors);

	waitCursor(false);

	initStep = 2;
    }

    protected void
    doInitialize2a(
	Map<Object, java.util.List<String>> guiErrors,
	Map<Object, java.util.List<String>> configErrors)
    {
	// Plugin errors only appear in phase two, so this map is local here rather than shared with
	// phase one.
	LinkedHashMap<Object, java.util.List<String>> pluginErrors =
	    new LinkedHashMap<Object, java.util.List<String>>();

	registerPlugins(pluginErrors);
	loadConfigurations(configErrors);

	// Errors from phase one already sit in guiErrors and configErrors, so one dialog reports
	// everything.
	boolean foundErrors = 
	    (startErrors.length > 0 || 
	     guiErrors.size() > 0 || 
	     pluginErrors.size() > 0 || 
	     configErrors.size() > 0);
	foundConfigErrors = foundErrors;

	if (foundErrors) {
	    showConfigErrors(
			     startErrors, guiErrors, pluginErrors, configErrors);

	    // If any error is detected clear some caches.
	    clearCachesOnConfigErrors();
	}

	// Created only after loadConfigurations(), so the customizations can see the final
	// configurations array.
	configCustomizations = createConfigCustomizations();
    }

    protected void
    doInitialize2b(
	Map<Object, java.util.List<String>> guiErrors,
	Map<Object, java.util.List<String>> configErrors)
    {
	applyPreferences();
    }

    protected void
    doInitialize2c(
	Map<Object, java.util.List<String>> guiErrors,
	Map<Object, java.util.List<String>> configErrors)
    {
	activeEditorChanged();
    }

    // 1 * Implementation.......................................................

    /**
     * Loads user preferences.
     * 
     * @see PropertySet
     */
    protected Preferences
    loadPreferences()
    {
	// Hook for subclasses. Its result is installed as the global Preferences by doInitialize1a.
	return new Preferences();
    }

    protected AppDocumentLoader
    createDocumentLoader()
    {
	return new AppDocumentLoader(this);
    }

    protected void
    registerCommands()
    {
	// Registers the library's commands first, then the application's commands. Also registers
	// App-bound commands for editing, inclusions and contextual menu items. "updateInclusions" is
	// bound to an App-aware instance, while the class-name form is kept under the "{standard}"
	// name.
	RegisterAll.registerAll();
	Commands.register("{contextualMenuItems}xxeEditMenuItems", 
			  new EditMenuItems(false, false));
	com.obdelio.xmleditapp.cmd.RegisterAll.registerAll();

	Commands.register("XXE.edit", new EditDocumentCmd(this));
	Commands.register("{standard}updateInclusions", 
			  "com.obdelio.xmledit.cmd.include.UpdateInclusions");
	Commands.register("updateInclusions", new UpdateInclusionsCmd(this));

	Commands.register("{contextualMenuItems}inclusionMenuItems", 
			  new InclusionMenuItems(this));
    }

    protected void
    initHelp()
    {
    }

    /**
     * Creates the graphical user interface (GUI).
     */
    abstract protected void
    createGUI(Map<Object, java.util.List<String>> guiErrors);

    protected void
    compileParts()
    {
	// May run only once. resetParts() does not clear allParts, so it does not re-enable this.
	if (allParts != null)
	    throw new IllegalStateException();

	final int n = parts.size();
	allParts = new AppPart[n];

	parts.values().toArray(allParts);
	// Orders parts by kind: plain parts (0), actions (1), tools (2), panes (3). Subtracting
	// ordinals in 0..3 cannot overflow. Arrays.sort on objects is stable, but the HashMap value
	// order is unspecified, so the order within one kind is arbitrary.
	Arrays.sort(allParts,
	    new Comparator<AppPart>() {
		public int
		compare(AppPart a, AppPart b)
		{
		    return getPartOrdinal(a) - getPartOrdinal(b);
		}
			
		private int
		getPartOrdinal(AppPart part)
		{
		    return
			(part instanceof AppAction) ? 1 :
			(part instanceof AppTool)   ? 2 :
			(part instanceof AppPane)   ? 3 : 0;
		}
	    });

	ArrayList<AppPart> partList = new ArrayList<AppPart>();

	for (int i = 0; i < n; ++i) {
	    AppPart part = allParts[i];

	    // Builds the notification order used by editingContextChanged(). EditActions whose
	    // parameter contains "nto" are appended, and other EditActions are put at the front.
	    // Non-edit parts are appended. Example: A (edit, "x"), B (tool), C (edit, "..nto.."), D
	    // (edit, null) gives [A], [A,B], [A,B,C], then [D,A,B,C].
	    if (part.isEditingContextSensitive()) {
		if (part instanceof EditAction) {
		    EditAction action = (EditAction)part;
		    String parameter = action.getParameter();

		    if (parameter != null && parameter.indexOf("nto") >= 0) {
			partList.add(part);
		    } else {
			partList.add(0, part);
		    }
		} else {
		    partList.add(part);
		}
	    }

	    // With several StatusWindow parts, the last one in sorted order wins.
	    if (part instanceof StatusWindow)
		statusWindow = (StatusWindow)part;
	}

	editingContextSensitiveParts =
	    new AppPart[partList.size()];
	partList.toArray(editingContextSensitiveParts);
    }

    protected void
    compileDefaultBindings(Map<Object, java.util.List<String>> configErrors)
    {
	// Needs defaultBindingSpecs, which loadUserConfigurations() always sets. Specs that cannot be
	// turned into a Binding are reported under customize.xxe and skipped.
	int n = defaultBindingSpecs.length;
	defaultBindings = new Binding[n];

	int nn = 0;

	for (int i = 0; i < n; ++i) {
	    BindingSpec spec = defaultBindingSpecs[i];
	    Binding binding = spec.toBinding();

	    if (binding != null) {
		defaultBindings[nn++] = binding;
	    } else {
		addError(
			 configErrors, 
			 USER_CONFIGURATION_NAME, 
			 Msg.msg("badBinding", spec.triggerToString()));
	    }
	}

	// The result is trimmed to the bindings that compiled, e.g. 5 specs with 1 bad gives an array
	// of 4. When none compile, or there are no specs, the field is null rather than empty.
	if (nn == 0) {
	    defaultBindings = null;
	} else if (nn != defaultBindings.length) {
	    Binding[] bindings = new Binding[nn];
	    System.arraycopy(defaultBindings, 0, bindings, 0, nn);
	    defaultBindings = bindings;
	}
    }

    // Public/Static.........................................................

    /**
     * Adds a message to <code>map</code>.
     * <code>key</code> is used as key in <code>map</code> and <code>msg</code> 
     * is added to the list of errors associated with this key. 
     * This method never overrides any message which might have been 
     * previously added to <code>map</code>.
     * For consistency, all errors displayed by the method
     * showConfigErrors() are added to a map using this method.
     */
    public static final void
    addError(
	Map<Object, java.util.List<String>> map, Object key, String msg)
    {
	// Creates the key's list on first use and then appends, so earlier messages are kept. With a
	// LinkedHashMap, keys keep the order of their first error. Keys may be URLs, class names or
	// the customize.xxe name.
	java.util.List<String> messages = map.get(key);	
	if (messages == null) {
	    messages = new ArrayList<String>();
	    map.put(key, messages);
	}
	messages.add(msg);
    }

    // 2 * Implementation.......................................................

    protected void
    loadUserConfigurations(Map<Object, java.util.List<String>> configErrors)
    {
	// Factory specs are computed first: they seed the merged configuration and are the fallback
	// when no user binding section exists.
	BindingSpec[] factoryBindingSpecs = initFactoryBindingSpecs();

	mergedUserConfigurations = null;

	LoadContext context = null;
	ArrayList<LoadError> loadErrors = null;
	DocumentLoader documentLoader = null;
	URL url;
	int i;

	// Walks configurationURLs from last to first, merging every customize.xxe it finds into one
	// Configuration. The file nearest the end is loaded first, and earlier entries load on top of
	// it.
	for (i = configurationURLs.length - 1; i >= 0; --i) {
	    url = configurationURLs[i];
			
	    if (!USER_CONFIGURATION_NAME.equals(URLUtil.getRawBaseName(url)))
		continue;
			
	    showStatus(Msg.msg("loadingConfig", URLUtil.toLabel(url)), false);

	    // Set up lazily on the first matching URL: a merged configuration seeded with the factory
	    // bindings, a loader, a load context and an error list. This local documentLoader hides
	    // the App field, so the AppDocumentLoader is not used here.
	    if (mergedUserConfigurations == null) {
		mergedUserConfigurations = new Configuration();
		mergedUserConfigurations.add(new BindingInfo(factoryBindingSpecs));
		documentLoader = Loader.createDocumentLoader();
		context = new LoadContext(mergedUserConfigurations, null);
		loadErrors = new ArrayList<LoadError>();
	    }

	    try {
		Document doc = documentLoader.load(url);
		// Cleared per file so each file's load errors are recorded under its own URL.
		loadErrors.clear();
		mergedUserConfigurations.load(doc, context, loadErrors);
	    } catch (Exception e) {
		String why;
		if (e instanceof SAXParseException) {
		    why = DocumentLoader.format((SAXParseException)e);
		} else {
		    why = ThrowableUtil.reason(e);
		}
		addError(
		    configErrors, 
		    url, 
		    Msg.msg("cannotLoadConfig", URLUtil.toLabel(url), why));
		// On a parse or I/O failure, the error is recorded and the next URL is tried. The merged
		// configuration keeps whatever earlier files contributed.
		continue;
	    }

	    LoadError error;

	    for (int j = 0; j < loadErrors.size(); ++j) {
		error = loadErrors.get(j);
		addError(configErrors, url, error.getMessageWithLocation());
	    }
	}

	// Reset so a reload cannot keep specs from a previous run. The fallback to the factory specs
	// comes after the merged sections are applied.
	defaultBindingSpecs = null;

	if (mergedUserConfigurations != null) {
	    // Once translated, the merged sections are applied in this order: system properties,
	    // commands, binding specs, parameter groups, image toolkits. Messages from command
	    // registration become errors under the customize.xxe key.
	    mergedUserConfigurations.translate();

	    PropertyInfo propertyInfo = (PropertyInfo)
		mergedUserConfigurations.get("property");
	    if (propertyInfo != null)
		propertyInfo.setSystemProperties();

	    CommandInfo commandInfo = (CommandInfo)
		mergedUserConfigurations.get("command");
	    if (commandInfo != null) {
		ArrayList<String> msgs = new ArrayList<String>();
		commandInfo.registerCommands(msgs);

		int n = msgs.size();
		for (int j = 0; j < n; ++j) {
		    addError(configErrors, USER_CONFIGURATION_NAME, 
			msgs.get(j));
		}
	    }

	    BindingInfo bindingInfo = (BindingInfo)
		mergedUserConfigurations.get("binding");
	    if (bindingInfo != null)
		defaultBindingSpecs = bindingInfo.getBindingSpecs();

	    ParameterGroupInfo groupInfo = (ParameterGroupInfo)
		mergedUserConfigurations.get("parameterGroup");
	    if (groupInfo != null)
		groupInfo.registerGroups();

	    ImageToolkitInfo imageToolkitInfo = (ImageToolkitInfo)
		mergedUserConfigurations.get("imageToolkit");
	    if (imageToolkitInfo != null)
		imageToolkitInfo.registerToolkits();
	}

	if (defaultBindingSpecs == null) {
	    defaultBindingSpecs = factoryBindingSpecs;
	}

	// Built only on the first call. Later calls, such as the one from reloadAllConfigurations(),
	// keep the original reserved map and command-to-input map.
	if (reservedUserInput == null)
	    reserveUserInput();

	// An empty message blanks the status without logging and without starting a timeout.
	showStatus("", true);
    }

    protected BindingSpec[]
    initFactoryBindingSpecs()
    {
	// The menu modifier is Meta on macOS and Ctrl elsewhere. The first rule maps menu-modifier + L
	// to REMOVE_BINDING_SPEC with no parameter.
	int menuMask =
	    SystemUtil.IS_MAC_OS ? InputEvent.META_MASK : InputEvent.CTRL_MASK;

	BindingSpec[] rules = new BindingSpec[1];

	// M-l
	rules[0] = new BindingSpec(
		       UserInput.get(KeyEvent.VK_L, menuMask),
		       "REMOVE_BINDING_SPEC", null);

	// Subclass specs are appended after the built-in rule. A null or empty result adds nothing.
	BindingSpec[] moreRules = getAdditionalBindingSpecs();
	if (moreRules != null && moreRules.length > 0) {
	    BindingSpec[] newRules =
		new BindingSpec[rules.length + moreRules.length];
	    System.arraycopy(rules, 0, newRules, 0, rules.length);
	    System.arraycopy(moreRules, 0, newRules, rules.length, moreRules.length);
	    rules = newRules;
	}

	// When this preference is set, middle-button paste is appended at index n1. On macOS, Alt +
	// first button is also placed at n1 + 1. Example: one rule and no extras on macOS gives 3
	// rules [M-l, button 2, Alt+button 1]. Needs the preferences from doInitialize1a.
	if (preferences.getBoolean("button2PastesSystemSelection", false)) {
	    int n1 = rules.length;
	    BindingSpec[] newRules;

	    if (SystemUtil.IS_MAC_OS) {
		newRules = new BindingSpec[n1 + 2];
		newRules[n1 + 1] = new BindingSpec(
		    UserInput.get(MouseEvent.BUTTON1_MASK, InputEvent.ALT_MASK, 500),
		    "pasteSystemSelection", null);
	    } else {
		newRules = new BindingSpec[n1 + 1];
	    }
	    System.arraycopy(rules, 0, newRules, 0, n1);
	    newRules[n1] = new BindingSpec(
		UserInput.get(MouseEvent.BUTTON2_MASK, 0, 500),
		"pasteSystemSelection", null);
	    rules = newRules;
	}

	// The rules built here are merged with the library's default editor binding specs to form the
	// factory specs.
	return BindingSpec.merge(DefaultBindingSpecs.EDITOR, rules);
    }

    protected BindingSpec[]
    getAdditionalBindingSpecs()
    {
	// Hook for subclasses to add factory binding specs.
	return null;
    }

    protected void
    reserveUserInput()
    {
	// The maps are built only from specs that have user inputs and a command, and whose first
	// input reports mouse event id 508. Each spec gives the key "command" or "command parameter",
	// mapped to a Binding over all its inputs. The owner value is COMMAND_PREFIX plus that key.
	// For command "cmd" with parameter "p", the key is "cmd p" and the value "COMMAND=cmd p". A
	// later spec with the same key replaces the earlier map entry.
	reservedUserInput = new HashMap<Binding, String>();
	commandToUserInput = new HashMap<String, Binding>();

	String command, parameter;
	UserInput[] userInputs;
	Binding binding;
        StringBuilder sb;

	for (BindingSpec spec : defaultBindingSpecs) {
	    userInputs = spec.getUserInputs();
	    if (userInputs == null)
		continue;

	    if (userInputs[0].getMouseEventId() != 508)
		continue;

	    command = spec.getCommandName();

	    if (command != null) {
		parameter = spec.getCommandParameter();

		sb = new StringBuilder(command);
		if (parameter != null) {
		    sb.append(' ');
		    sb.append(parameter);
		}

		binding = new Binding(userInputs, null, null);
		commandToUserInput.put(sb.toString(), binding);

		// user trigger ==> command.
		sb.insert(0, COMMAND_PREFIX);
		reservedUserInput.put(binding, sb.toString());
	    }
	}
    }

    protected void
    registerPlugins(Map<Object, java.util.List<String>> pluginErrors)
    {
	// All spell-checker class names are handled in one call, because only one factory is kept. FO
	// processors, image toolkits and drives are each registered one by one. Failures are recorded
	// under the class name.
	if (spellCheckerPluginClassNames.length > 0)
	    registerSpellCheckerPlugin(spellCheckerPluginClassNames, pluginErrors);

	for (String className : foProcessorPluginClassNames)
	    registerFOProcessorPlugin(className, pluginErrors);

	for (String className : imageToolkitPluginClassNames)
	    registerImageToolkitPlugin(className, pluginErrors);

	for (String className : drivePluginClassNames)
	    registerDrivePlugin(className, pluginErrors);

	showStatus("", true);
    }

    protected void
    registerSpellCheckerPlugin(
	String[] classNames, Map<Object, java.util.List<String>> pluginErrors)
    {
	int n = classNames.length;

	// Sorts the array in place (this is the App's own field): alphabetical, except that the
	// XSCFactory class is forced to the end. Example: [b.Z, XSCFactory, a.Y] becomes [a.Y, b.Z,
	// XSCFactory].
	if (n > 1) {
	    // Move XSCFactory to the end of the array.
	    Arrays.sort(
		classNames,
		new Comparator<String>() {
		    public int
		    compare(String a, String b)
		    {
			final String XSC_FACTORY = 
			    "com.obdelio.xmleditext.xsc_spellchecker.XSCFactory";

			if (XSC_FACTORY.equals(a)) {
			    return 1;
			} else if (XSC_FACTORY.equals(b)) {
			    return -1;
			} else {
			    return a.compareTo(b);
			}
		    }
		});
	}

	// Tries each name in turn. The first one that instantiates and configures without throwing
	// becomes the factory, and the loop stops. Catching Throwable also covers missing classes,
	// linkage errors and wrong types. If every name fails, no factory is set and one error per
	// name is recorded.
	for (int i = 0; i < n; ++i) {
	    String className = classNames[i];
	    showStatus(Msg.msg("registeringSpellCheckerPlugin", className),
		       false);

	    try {
		SpellCheckerFactory scf = (SpellCheckerFactory)
		    Class.forName(className).newInstance();

		setPersonalDictionaryPath(scf);
		scf.setPreferences(preferences);

		PreferencesSheet preferencesSheet = scf.getPreferencesSheet();
		if (preferencesSheet != null) {
		    checkAddOnPreferencesSheet();
		    addPreferencesSheet(preferencesSheet, "addon");
		}

		// The first factory which can be created is used.
		SpellCheckEnv.setSpellCheckerFactory(scf);
		break;
	    } catch (Throwable e) {
		addError(
		    pluginErrors, 
		    className, 
		    Msg.msg("cannotCreateSpellCheckerPlugin", className, 
			ThrowableUtil.reason(e)));
	    }
	}
    }

    protected void
    setPersonalDictionaryPath(SpellCheckerFactory scf)
    {
	// Picks the first usable directory: the user preferences "spell" subdirectory, then
	// java.io.tmpdir, then the absolute current directory. Each candidate is used only if it
	// exists as a directory. The factory gets that path plus the separator and "dict_%L%.txt",
	// e.g. "/prefs/spell/dict_%L%.txt".
	File dictionaryDirectory = null;

	if (userPreferencesDirectory != null) {
	    dictionaryDirectory = new File(userPreferencesDirectory, "spell");
	    if (!dictionaryDirectory.isDirectory())
		dictionaryDirectory = null;
	}

	if (dictionaryDirectory == null) {
	    String systemTempDir = System.getProperty("java.io.tmpdir");
	    if (systemTempDir != null) {
		dictionaryDirectory = new File(systemTempDir);
		if (!dictionaryDirectory.isDirectory())
		    dictionaryDirectory = null;
	    }
	}

	if (dictionaryDirectory == null) {
	    dictionaryDirectory = new File(".").getAbsoluteFile();
	}

	StringBuilder sb = new StringBuilder();
	sb.append(dictionaryDirectory.getPath());
	sb.append(File.separatorChar);
	sb.append("dict_%L%.txt");

	String path = sb.toString();
	scf.setPersonalDictionaryPath(path);
    }

    protected void
    registerDrivePlugin(
	String className, Map<Object, java.util.List<String>> pluginErrors)
    {
	showStatus(Msg.msg("registeringDrivePlugin", className), false);

	// Before each drive plugin, the currently registered "file" factory, if any, receives the
	// preferences. This repeats for every drive plugin class.
	DriveFactory willBeShadowed = DriveFactories.get("file");
	if (willBeShadowed != null)
	    willBeShadowed.setPreferences(preferences);
	
	try {
	    DriveFactory driveFactory = (DriveFactory)
		Class.forName(className).newInstance();

	    // The factory is registered before it gets its preferences. Any preferences sheet goes
	    // under the "addon" parent, which is created on demand.
	    DriveFactories.register(driveFactory);
	    driveFactory.setPreferences(preferences);

	    PreferencesSheet preferencesSheet = driveFactory.getPreferencesSheet();
	    if (preferencesSheet != null) {
		checkAddOnPreferencesSheet();
		addPreferencesSheet(preferencesSheet, "addon");
	    }
	} catch (Throwable e) {
	    addError(
		pluginErrors, 
		className, 
		Msg.msg("cannotCreateDrivePlugin", className, 
		    ThrowableUtil.reason(e)));
	}
    }

    protected void
    checkAddOnPreferencesSheet()
    {
	// Creates the "addon" parent sheet at the root the first time a plugin contributes a sheet, so
	// later calls find it and add nothing.
	PreferencesSheet preferencesSheet = getPreferencesSheet("addon");
	if (preferencesSheet == null) {
	    addPreferencesSheet(
		new PreferencesSheet("addon", Msg.msg("addonOptionsTitle")),
		null);
	}
    }

    protected void
    registerFOProcessorPlugin(
	String className, Map<Object, java.util.List<String>> pluginErrors)
    {
	// Same pattern as drive plugins: instantiate, register, give preferences, then attach any
	// sheet under "addon".
	showStatus(Msg.msg("registeringFOProcessorPlugin", className), false);

	try {
	    FOProcessor foProcessor = (FOProcessor)
		Class.forName(className).newInstance();

	    FOProcessors.register(foProcessor);
	    foProcessor.setPreferences(preferences);

	    PreferencesSheet preferencesSheet = foProcessor.getPreferencesSheet();
	    if (preferencesSheet != null) {
		checkAddOnPreferencesSheet();
		addPreferencesSheet(preferencesSheet, "addon");
	    }
	} catch (Throwable e) {
	    addError(
		pluginErrors, 
		className, 
		Msg.msg("cannotCreateFOProcessorPlugin", className, 
		    ThrowableUtil.reason(e)));
	}
    }

    protected void
    registerImageToolkitPlugin(
	String className, Map<Object, java.util.List<String>> pluginErrors)
    {
	// Image toolkits are only instantiated and registered. They get no preferences and no sheet.
	showStatus(Msg.msg("registeringImageToolkitPlugin", className), false);

	try {
	    ImageToolkit toolkit = (ImageToolkit)
		Class.forName(className).newInstance();
	    ImageToolkits.register(toolkit);
	} catch (Throwable e) {
	    addError(
		pluginErrors, 
		className, 
		Msg.msg("cannotCreateImageToolkitPlugin", className, 
		    ThrowableUtil.reason(e)));
	}
    }

    protected void
    loadConfigurations(Map<Object, java.util.List<String>> configErrors)
    {
	// cfgs is indexed like configurationURLs, so the final compaction keeps URL order. One Loader
	// is reused for all URLs. The errors it reports after each load are recorded under that URL.
	Configuration[] cfgs = new Configuration[configurationURLs.length];
	Loader loader = new Loader();

	Configuration config;
	LoadError[] loadErrors;
	int i, nn;
	URL url;
	String name;

	for (i = configurationURLs.length - 1; i >= 0; --i) {
	    url = configurationURLs[i];
			
	    if (USER_CONFIGURATION_NAME.equals(URLUtil.getRawBaseName(url)))
		continue;

	    showStatus(Msg.msg("loadingConfig", URLUtil.toLabel(url)), false);

	    try {
		// Translated.
		config = loader.loadTranslated(url);
	    } catch (Exception e) {
		String why;
		if (e instanceof SAXParseException) {
		    why = DocumentLoader.format((SAXParseException)e);
		} else {
		    why = ThrowableUtil.reason(e);
		}
		addError(
		    configErrors, 
		    url, 
		    Msg.msg("cannotLoadConfig", URLUtil.toLabel(url), why));
		continue;
	    }

	    loadErrors = loader.getErrors();
	    LoadError error;

	    for (nn = 0; nn < loadErrors.length; ++nn) {
		error = loadErrors[nn];
		addError(configErrors, url, error.getMessageWithLocation());
	    }

	    // A configuration is kept only if it loaded without any errors, has a name and has a
	    // "detect" section. Otherwise cfgs[i] stays null.
	    if (config == null || loadErrors.length > 0)
		continue;

	    name = config.getName();
	    if (name != null && config.get("detect") != null) {
		// If multiple configurations with the same "name" keep only
		// the one which comes first in configurationURLs.
		for (int j = cfgs.length - 1; j > i; --j) {
		    Configuration other = cfgs[j];
		    if (other != null && other.getName().equals(name)) {
			cfgs[j] = null;
			break;
		    }
		}

		cfgs[i] = config;
	    }
	}

	// Counts the survivors, then copies them into a new array in index order. The configurations
	// array is replaced on every call.
	nn = 0;
	for (i = 0; i < cfgs.length; ++i)
	    if (cfgs[i] != null)
		++nn;

	configurations = new Configuration[nn];
	nn = 0;

	for (i = 0; i < cfgs.length; ++i)
	    if (cfgs[i] != null)
		configurations[nn++] = cfgs[i];

	showStatus("", true);
    }

    // 3 * Implementation.......................................................

    protected void
    showConfigErrors(
	String[] startErrors,
	Map<Object, java.util.List<String>> guiErrors,
	Map<Object, java.util.List<String>> pluginErrors,
	Map<Object, java.util.List<String>> configErrors)
    {
	// Shows the dialog over the application's dialog parent.
	showConfigErrors(getDialogParent(),
	    startErrors, guiErrors, pluginErrors, configErrors);
    }

    public static final void
    showConfigErrors(
	Component component,
	String[] startErrors,
	Map<Object, java.util.List<String>> guiErrors,
	Map<Object, java.util.List<String>> pluginErrors,
	Map<Object, java.util.List<String>> configErrors)
    {
	// Builds the HTML report, then shows it as a warning alert, passing 600 and 400 as size
	// arguments.
	String html = formatConfigErrors(startErrors, guiErrors, pluginErrors, configErrors);

	Alert.showWarningHTML(
	    component, Msg.msg("configurationHasErrors"),
	    html, 600, 400);
    }

    public static final String
    formatConfigErrors(
	String[] startErrors,
	Map<Object, java.util.List<String>> guiErrors,
	Map<Object, java.util.List<String>> pluginErrors,
	Map<Object, java.util.List<String>> configErrors)
    {
	// Produces up to four sections: start, GUI, plugin, configuration errors. Null or empty inputs
	// are skipped, so all-empty input yields only the html/body wrapper. Every heading and message
	// passes through XMLText.escapeXML, so characters such as < or & in messages cannot break the
	// markup.
	StringBuilder html = new StringBuilder();

	html.append("<html><body>\n");

	if (startErrors != null && startErrors.length > 0) {
	    html.append(
		"<h1>" + XMLText.escapeXML(Msg.msg("startErrors")) + "</h1>\n");
	    html.append("<ul>\n");

	    for (int i = 0; i < startErrors.length; ++i) {
		String msg = startErrors[i];
		html.append("<li>");
		html.append(XMLText.escapeXML(msg));
		html.append("</li>\n");
	    }

	    html.append("</ul>\n");
	}

	if (guiErrors != null && guiErrors.size() > 0) {
	    html.append(
		"<h1>" + XMLText.escapeXML(Msg.msg("guiErrors")) + "</h1>\n");
	    appendConfigErrors(html, guiErrors);
	}
		
	if (pluginErrors != null && pluginErrors.size() > 0) {
	    html.append(
		"<h1>" + XMLText.escapeXML(Msg.msg("pluginErrors")) + "</h1>\n");
	    appendConfigErrors(html, pluginErrors);
	}

	if (configErrors != null && configErrors.size() > 0) {
	    html.append(
		"<h1>" + XMLText.escapeXML(Msg.msg("configErrors")) + "</h1>\n");
	    appendConfigErrors(html, configErrors);
	}

	html.append("</body></html>\n");

	return html.toString();
    }

    public static final void
    appendConfigErrors(
	StringBuilder html, Map<Object, java.util.List<String>> errors)
    {
	Object key;
	java.util.List<String> messages;
	Map.Entry<?, ?> entry;

	// Per key, writes a bold paragraph with key.toString() followed by a list of its messages.
	// Keys come in the map's iteration order, which is first-report order for the LinkedHashMaps
	// used here.
	for (Iterator<?> i = errors.entrySet().iterator(); i.hasNext(); ) {
	    entry = (Map.Entry<?, ?>)i.next();
	    key = entry.getKey();

	    messages = (java.util.List<String>)entry.getValue();

	    html.append(
		"<p><b>" + XMLText.escapeXML(key.toString()) + "</b></p>\n");
	    html.append("<ul>\n");

	    for (int j = 0, n = messages.size(); j < n; ++j) {
		String msg = messages.get(j);
		html.append("<li>");
		html.append(XMLText.escapeXML(msg));
		html.append("</li>\n");
	    }

	    html.append("</ul>\n");
	}
    }

    protected void
    clearCachesOnConfigErrors()
    {
	// Only the cache preferences with key quickStartCache or schemaCache are cleared. The outcome
	// of each goes to standard error, because this runs during start-up error handling.
	CachePreference[] cachePrefs = getCachePreferences();
	for (CachePreference cachePref : cachePrefs) {
	    if (cachePref.key.equals("quickStartCache") ||
		cachePref.key.equals("schemaCache")) {
		
		if (cachePref.clear()) {
		    System.err.println(cachePref.clearedMessage());
		} else {
		    System.err.println(cachePref.cannotClearMessage());
		}
	    }
	}
    }

    protected ConfigCustomizations
    createConfigCustomizations()
    {
	// Hook returning null, so the customize methods leave configurations unchanged unless a
	// subclass provides customizations.
	return null;
    }

    protected void
    applyPreferences()
    {
	// Applies each cache preference, then the loader's open preferences, then each part's
	// preferences. It walks allParts, so it needs compileParts() to have run.
	CachePreference[] cachePrefs = getCachePreferences();
	for (CachePreference cachePref : cachePrefs)
	    cachePref.apply(preferences);

	documentLoader.applyOpenPreferences();

	for (AppPart part : allParts)
	    part.applyPreferences();
    }

    // Public................................................................

    public Preferences
    getPreferences()
    {
	return preferences;
    }

    // --

    private CachePreference[] appCachePrefs;

    public CachePreference[]
    getCachePreferences()
    {
	// Created lazily once. Every call returns the same three-entry array, shared by all callers.
	if (appCachePrefs == null) {
	    appCachePrefs = new CachePreference[] {
		new CredentialsCachePref(this),
		new DocumentCachePref(this),
		new SchemaCachePref(this)
	    };
	}

	return appCachePrefs;
    }

    public CachePreference
    getCachePreference(String key)
    {
	// Linear search by key. Returns null when no cache preference has that key.
	CachePreference[] cachePrefs = getCachePreferences();
	for (CachePreference cachePref : cachePrefs) {
	    if (cachePref.key.equals(key))
		return cachePref;
	}
	return null;
    }

    // --

    public AppDocumentLoader
    getDocumentLoader()
    {
	return documentLoader;
    }

    public Configuration
    getMergedUserConfigurations()
    {
	return mergedUserConfigurations;
    }

    public Configuration[]
    getConfigurations()
    {
	return configurations;
    }

    public Configuration[]
    getCustomizedConfigurations()
    {
	// Customizes the loaded configurations in place and returns the same array. An IOException
	// from one configuration is ignored, and that configuration is returned as customize() left
	// it.
	Configuration[] confs = getConfigurations();
	if (confs == null)
	    return null;

	ConfigCustomizations customizations = getConfigCustomizations();
	if (customizations != null) {
	    for (Configuration conf : confs) {
		try {
		    customizations.customize(conf);
		} catch (IOException e) {
		    // Ignored.
		}
	    }
	}

	return confs;
    }

    public ConfigCustomizations
    getConfigCustomizations()
    {
	return configCustomizations;
    }

    public void
    ensureConfigIsCustomized(Configuration conf)
    {
	// Same as above, for a single configuration, with the same ignored IOException.
	ConfigCustomizations customizations = getConfigCustomizations();
	if (customizations != null) {
	    try {
		customizations.customize(conf);
	    } catch (IOException e) {
		// Ignored.
	    }
	}
    }

    public void
    reloadAllConfigurations()
    {
	// Clears every cache first, reporting each result on the status line. Each showStatus call
	// stops the previous timeout, so only the last message expires.
	CachePreference[] cachePrefs = getCachePreferences();
	for (CachePreference cachePref : cachePrefs) {
	    if (cachePref.clear())
		showStatus(cachePref.clearedMessage());
	    else
		showStatus(cachePref.cannotClearMessage());
	}

	final LinkedHashMap<Object, java.util.List<String>> errors =
	    new LinkedHashMap<Object, java.util.List<String>>();

	// Drops extensions, parameter groups and external image toolkits, so the reload can register
	// them again without keeping the old entries. Plugins are not registered again, and
	// reservedUserInput keeps its first contents.
	SetAttribute.unregisterAllExtensions();
	ParameterGroups.unregisterAll();
	ImageToolkits.unregisterAllExternal();

	// User customizations are loaded and bindings recompiled before the other configurations, as
	// at start-up. All errors are reported only in the configuration section of the dialog.
	loadUserConfigurations(errors);
	compileDefaultBindings(errors);

	loadConfigurations(errors);

	if (errors.size() > 0)
	    showConfigErrors(null, null, null, errors);

	if (configCustomizations != null)
	    configCustomizations.reset();
    }

    public Binding[]
    getDefaultBindings()
    {
	return defaultBindings;
    }

    public BindingSpec[]
    getDefaultBindingSpecs()
    {
	return defaultBindingSpecs;
    }

    public boolean
    isReservedKeyStroke(KeyStroke keyStroke)
    {
	// Keystrokes for typed characters carry VK_UNDEFINED and are never reserved. Other keystrokes
	// are turned into a one-input Binding and looked up among the reserved inputs.
	int keyCode = keyStroke.getKeyCode();

	if (keyCode != KeyEvent.VK_UNDEFINED) {
	    Binding binding = new Binding(
		UserInput.get(keyCode, keyStroke.getModifiers()), null, null);
	    return reservedUserInput.containsKey(binding);
	}

	return false;
    }

    // 
    // Edit Menu.
    // 

    public boolean
    isMenuAccelerator(UserInput[] userInputs)
    {
	// True only when the input is reserved and its owner value starts with MENU_ITEM_PREFIX.
	// Command-owned inputs return false. Needs reservedUserInput, which loadUserConfigurations()
	// builds.
	Binding binding = new Binding(userInputs, null, null);
	String s = (String)reservedUserInput.get(binding);
	return (s != null && s.startsWith(App.MENU_ITEM_PREFIX));
    }

    public Map<Binding, String>
    getReservedUserInput()
    {
	return reservedUserInput;
    }

    public KeyStroke
    getAccelerator(AppAction action, KeyStroke keyStrokeIfNoCmd)
    {
	KeyStroke accelerator = null;

	// For an EditAction, a command binding that is a single keystroke becomes the accelerator.
	// That reservation is rewritten to the menu item, and the fallback is ignored.
	if (action instanceof EditAction) {
	    EditAction editAction = (EditAction)action;

	    KeyStroke keyStroke = null;
	    Binding binding = getBinding(editAction);

	    if (binding != null)
		keyStroke = bindingToKeyStroke(binding);

	    if (keyStroke != null) {
		accelerator = keyStroke;
		reservedUserInput.put(
		    binding, MENU_ITEM_PREFIX + action.getLabel());
		keyStrokeIfNoCmd = null;
	    }
	}

	// Otherwise the fallback is used only if no one has reserved it yet, and it is then claimed.
	// Example: two actions with no binding and the same Ctrl+S fallback: the first gets Ctrl+S and
	// reserves "MENU_ITEM=label", the second gets null.
	if (keyStrokeIfNoCmd != null) {
	    Binding binding = keyStrokeToBinding(keyStrokeIfNoCmd);

	    if (binding != null && 
		!reservedUserInput.containsKey(binding)) {
		accelerator = keyStrokeIfNoCmd;
		reservedUserInput.put(
		    binding, MENU_ITEM_PREFIX + action.getLabel());
	    }
	}

	return accelerator;
    }

    public Binding
    getBinding(EditAction action)
    {
	return getBinding(action.getCommandName(), action.getParameter());
    }

    public Binding
    getBinding(String commandName, String commandParameter)
    {
	String key;

	// Builds the key the same way reserveUserInput() does: "name" or "name parameter". Returns
	// null for commands with no recorded binding.
	if (commandParameter == null) {
	    key = commandName;
	} else {
	    StringBuilder sb = new StringBuilder(commandName);
	    sb.append(' ');
	    sb.append(commandParameter);

	    key = sb.toString();
	}

	return (Binding)commandToUserInput.get(key);
    }

    public static final KeyStroke
    bindingToKeyStroke(Binding binding)
    {
	UserInput[] userInputs = binding.getUserInputs();
	int keyCode = KeyEvent.VK_UNDEFINED;

	// Only a binding with exactly one keyed input converts. Multi-input sequences, mouse inputs
	// and null input arrays give null.
	if ((userInputs != null && userInputs.length == 1) &&
	    ((keyCode = userInputs[0].getKeyCode()) != KeyEvent.VK_UNDEFINED))
	    return KeyStroke.getKeyStroke(keyCode, userInputs[0].getModifiers());

	return null;
    }

    public static final Binding
    keyStrokeToBinding(KeyStroke keyStroke)
    {
	// Null for typed-character keystrokes, which have no key code.
	int keyCode = keyStroke.getKeyCode();
	if (keyCode == KeyEvent.VK_UNDEFINED)
	    return null;
	return new Binding(
	    UserInput.get(keyCode, keyStroke.getModifiers()), null, null);
    }

    // --

    public void
    addOpenedDocumentHook(OpenedDocumentHook hook)
    {
	// Duplicates are detected by identity and ignored. The hook is appended to a new array one
	// element longer.
	if (indexOfHook(hook) >= 0)
	    return;

	int n = openedDocumentHooks.length;
	OpenedDocumentHook[] newHooks = new OpenedDocumentHook[n + 1];

	if (n > 0)
	    System.arraycopy(openedDocumentHooks, 0, newHooks, 0, n);
	newHooks[n] = hook;

	openedDocumentHooks = newHooks;
    }

    protected int
    indexOfHook(OpenedDocumentHook what)
    {
	int n = openedDocumentHooks.length;
	for (int i = 0; i < n; ++i) {
	    if (openedDocumentHooks[i] == what)
		return i;
	}

	return -1;
    }

    public void
    removeOpenedDocumentHook(OpenedDocumentHook hook)
    {
	// Builds a new array without the hook. Example: n=4 and index 1: element 0 is copied, then
	// elements 2 and 3 move to positions 1 and 2. Removing an unknown hook does nothing.
	int index = indexOfHook(hook);
	if (index < 0)
	    return;

	int n = openedDocumentHooks.length;
	OpenedDocumentHook[] newHooks = new OpenedDocumentHook[n - 1];

	if (index > 0)
	    System.arraycopy(openedDocumentHooks, 0, newHooks, 0, index);

	if (index + 1 < n) {
	    System.arraycopy(
		openedDocumentHooks, index + 1, newHooks, index, n - (index + 1));
	}

	openedDocumentHooks = newHooks;
    }

    public OpenedDocumentHook[]
    getOpenedDocumentHooks()
    {
	return openedDocumentHooks;
    }

    // --

    /**
     * Adds preferencesSheet to the list of preferences sheets managed by 
     * PreferencesEditor. preferencesSheet cannot be subsequently removed.
     * If preferencesSheet is an AppAware, its initApp() method is
     * called with this App as argument.
     * 
     * @param preferencesSheet the preferences sheet to be added.
     * @param parentName the parent sheet for preferencesSheet or null if
     *        preferencesSheet is to be directly "under" the root node.
     * @see PreferencesSheet
     * @see com.obdelio.guiutil.PreferencesEditor
     * @see AppAware
     */
    public void
    addPreferencesSheet(PreferencesSheet preferencesSheet, String parentName)
    {
	// Appends without checking names, so two sheets with the same name are both kept. AppAware
	// sheets get initApp(this), which detachParts() later undoes. Other sheets named "addon" are
	// given the localized add-on title as their label.
	int n = preferencesSheetInfos.length;

	PreferencesSheetInfo[] infos = new PreferencesSheetInfo[n + 1];
	System.arraycopy(preferencesSheetInfos, 0, infos, 0, n);
	infos[n] = new PreferencesSheetInfo(preferencesSheet, parentName);
	preferencesSheetInfos = infos;

	if (preferencesSheet instanceof AppAware) {
	    AppAware appAware = (AppAware)preferencesSheet;
	    appAware.initApp(this);
	} else if ("addon".equals(preferencesSheet.getName())) {
	    preferencesSheet.setLabel(Msg.msg("addonOptionsTitle"));
	}
    }

    /**
     * @see #addPreferencesSheet
     */
    public PreferencesSheetInfo[]
    getPreferencesSheetInfo()
    {
	// The live array. It is replaced, not changed, when a sheet is added.
	return preferencesSheetInfos;
    }

    /**
     * @see #addPreferencesSheet
     */
    public PreferencesSheet
    getPreferencesSheet(String name)
    {
	// Returns the first sheet, in the order added, whose name equals the argument, or null.
	PreferencesSheet s = null;
	for (int i = 0; i < preferencesSheetInfos.length; ++i) {
	    s = preferencesSheetInfos[i].preferencesSheet;
	    if (s.getName().equals(name))
		return s;
	}
	return null;
    }

    // --

    public void
    addPart(AppPart part, String id)
    {
	// Parts can be added only until compileParts() runs. A second part with the same id replaces
	// the first one in the map, after initApp has run on both.
	if (allParts != null)
	    throw new IllegalStateException();

	parts.put(id, part);
	part.initApp(this, id);
    }

    public AppPart[]
    getParts()
    {
	return allParts;
    }

    public AppPart
    getPart(String id)
    {
	return (AppPart)parts.get(id);
    }

    /**
     * Null when the id is unknown or the part is not an AppAction.
     */
    public AppAction
    getAction(String id)
    {
	AppPart part = getPart(id);
	if (part != null && part instanceof AppAction) {
	    return (AppAction)part;
	} else {
	    return null;
	}
    }

    public NewDocumentAction
    getNewDocumentAction()
    {
	// The lookups of the new, open, close and quit actions each use a fixed id and return null if
	// that part is missing or of another type.
	AppPart part = getPart("newAction");
	if (part != null && part instanceof NewDocumentAction) {
	    return (NewDocumentAction)part;
	} else {
	    return null;
	}
    }

    public OpenDocumentAction
    getOpenDocumentAction()
    {
	AppPart part = getPart("openAction");
	if (part != null && part instanceof OpenDocumentAction) {
	    return (OpenDocumentAction)part;
	} else {
	    return null;
	}
    }

    public EditDocumentService
    getEditDocumentService()
    {
	// Returns the command registered as "XXE.edit" by registerCommands(), if it implements
	// EditDocumentService.
	Command command = Commands.getCommand("XXE.edit");
	if (command != null && command instanceof EditDocumentService)
	    return (EditDocumentService)command;
	return null;
    }

    public CloseDocumentAction
    getCloseDocumentAction()
    {
	AppPart part = getPart("closeAction");
	if (part != null && part instanceof CloseDocumentAction) {
	    return (CloseDocumentAction)part;
	} else {
	    return null;
	}
    }

    public QuitApplicationAction
    getQuitApplicationAction()
    {
	AppPart part = getPart("quitAction");
	if (part != null && part instanceof QuitApplicationAction)
	    return (QuitApplicationAction)part;
	else
	    return null;
    }

    // --

    public AppPart
    ensurePartIsVisible(String partId)
    {
	// Looks the part up by id, calls the visibility hook for it, and returns it, or null without
	// calling the hook.
	AppPart part = (AppPart)parts.get(partId);
	if (part != null)
	    ensurePartIsVisible(part);
	return part;
    }

    public void
    ensurePartIsVisible(AppPart part)
    {
	// Hook.
    }

    // --

    public OpenedDocument
    createOpenedDocument()
    {
	return new OpenedDocument(this);
    }

    public void
    addOpenedDocument(OpenedDocument openedDoc)
    {
	addOpenedDocument(openedDoc, null);
    }

    public abstract void
    addOpenedDocument(OpenedDocument openedDoc, Object info);

    public abstract Object
    getOpenedDocumentSettings(OpenedDocument openedDoc);

    public abstract void
    removeOpenedDocument(OpenedDocument openedDoc);

    public void
    removeAllOpenedDocuments()
    {
	// Works on a snapshot and closes documents from last to first.
	OpenedDocument[] all = getOpenedDocuments();
	for (int i = all.length - 1; i >= 0; --i)
	    removeOpenedDocument(all[i]);
    }

    public int
    getOpenedDocumentCount()
    {
	return getOpenedDocuments().length;
    }

    public abstract OpenedDocument[]
    getOpenedDocuments();

    public OpenedDocument
    getOpenedDocument(URL location)
    {
	OpenedDocument[] all = getOpenedDocuments();
	// Matches with URL.equals, so the first opened document whose location equals the argument is
	// returned.
	for (OpenedDocument openedDoc : all) {
	    if (openedDoc.getLocation().equals(location))
		return openedDoc;
	}

	return null;
    }

    public OpenedDocument
    getOpenedDocument(Document doc)
    {
	OpenedDocument[] all = getOpenedDocuments();
	for (OpenedDocument openedDoc : all) {
	    // Matches by identity, not equality.
	    if (openedDoc.getDocument() == doc)
		return openedDoc;
	}

	return null;
    }

    // Also makes openedDoc the active opened document.

    public void
    setActiveOpenedDocument(OpenedDocument openedDoc)
    {
	// Does nothing if the active editor already shows openedDoc. Otherwise it activates the first
	// editor of that document, and does nothing if the document has no editor.
	Editor activeEditor = getActiveEditor();

	boolean setActive = 
	    (activeEditor == null || 
	     activeEditor.getOpenedDocument() != openedDoc);

	if (setActive) {
	    Editor[] editors = getEditors(openedDoc);
	    if (editors.length > 0)
		setActiveEditor(editors[0]);
	}
    }

    public OpenedDocument
    getActiveOpenedDocument()
    {
	Editor activeEditor = getActiveEditor();
	return (activeEditor == null) ? null : activeEditor.getOpenedDocument();
    }

    public Document
    getActiveDocument()
    {
	Editor activeEditor = getActiveEditor();
	return (activeEditor == null) ? null : activeEditor.getDocument();
    }

    public abstract void
    addEditor(Editor editor, Object info);

    public abstract void
    removeEditor(Editor editor);

    public Editor
    createEditor()
    {
	return new Editor(this);
    }

    public int
    getEditorCount()
    {
	return getEditors().length;
    }

    public abstract Editor[]
    getEditors();

    public int
    getEditorCount(OpenedDocument openedDoc)
    {
	return getEditors(openedDoc).length;
    }

    // --

    public Editor[]
    getEditors(OpenedDocument openedDoc)
    {
	// Filters all editors by identity with openedDoc. The temporary array is trimmed only when
	// some editors belong to other documents.
	Editor[] editors = getEditors();
	Editor[] tmp = new Editor[editors.length];
	int n = 0;

	for (Editor editor : editors) {
	    if (editor.getOpenedDocument() == openedDoc)
		tmp[n++] = editor;
	}

	if (n != tmp.length) {
	    editors = new Editor[n];
	    System.arraycopy(tmp, 0, editors, 0, n);
	} else {
	    editors = tmp;
	}

	return editors;
    }

    public abstract void
    setActiveEditor(Editor editor);

    public abstract Editor
    getActiveEditor();

    public DocumentView
    getActiveDocumentView()
    {
	Editor activeEditor = getActiveEditor();
	return (activeEditor == null) ? 
	    null : activeEditor.getDocumentView();
    }

    // --

    public void
    activeEditorChanged()
    {
	// Notifies every compiled part, so it needs allParts.
	for (AppPart part : allParts)
	    part.activeEditorChanged();
    }

    /**
     * Similar to getActiveEditor() except returned Editor's OpenedDocument's 
     * getSourceEditor() returns null.
     * 
     * @see OpenedDocument#getSourceEditor
     */
    public final Editor
    checkActiveEditor()
    {
	// Returns the active editor only when its opened document exists and shows no source editor.
	// While a source editor is installed, this and the other check* methods return null.
	Editor activeEditor = getActiveEditor();
	if (activeEditor == null)
	    return null;

	OpenedDocument openedDoc = activeEditor.getOpenedDocument();
	if (openedDoc != null && openedDoc.getSourceEditor() == null)
	    return activeEditor;

	return null;
    }

    /**
     * Similar to getActiveDocumentView() except returned Editor's 
     * OpenedDocument's getSourceEditor() returns null.
     * 
     * @see OpenedDocument#getSourceEditor
     */
    public final DocumentView
    checkActiveDocumentView()
    {
	Editor activeEditor = checkActiveEditor();
	return (activeEditor == null) ? 
	    null : activeEditor.getDocumentView();
    }

    /**
     * Similar to getActiveOpenedDocument() except returned Editor's
     * OpenedDocument's getSourceEditor() returns null.
     * 
     * @see OpenedDocument#getSourceEditor
     */
    public final OpenedDocument
    checkActiveOpenedDocument()
    {
	Editor activeEditor = checkActiveEditor();
	return (activeEditor == null) ? null : activeEditor.getOpenedDocument();
    }

    /**
     * Similar to getActiveDocument() except returned Editor's OpenedDocument's 
     * getSourceEditor() returns null.
     * 
     * @see OpenedDocument#getSourceEditor
     */
    public final Document
    checkActiveDocument()
    {
	Editor activeEditor = checkActiveEditor();
	return (activeEditor == null) ? null : activeEditor.getDocument();
    }

    public void
    setSourceEditor(OpenedDocument openedDoc, SourceEditor sourceEditor)
    {
	// Any previous source editor is removed first. Its component is detached, parts are notified,
	// the editor is told it was uninstalled, and focus goes back to the active document view.
	// Passing null only does this removal.
	SourceEditor oldSourceEditor =
	    (SourceEditor)openedDoc.removeProperty("SOURCE_EDITOR");

	if (oldSourceEditor != null) {
	    Component editorComponent = 
		oldSourceEditor.getEditorComponent();
	    editorComponent.getParent().remove(editorComponent);

	    activeEditorChanged();

	    oldSourceEditor.editorUninstalled(openedDoc);

	    DocumentView documentView = getActiveDocumentView();
	    if (documentView != null)
		documentView.requestFocus();
	}

	if (sourceEditor != null) {
	    Container container = null;
	    CardLayout cardLayout = null;

	    // Climbs from the first editor's parent to the nearest container using a CardLayout. With
	    // no editor or no such container, the new source editor is neither installed nor stored.
	    Editor[] editors = getEditors(openedDoc);
	    if (editors.length > 0) {
		// Look for CardLayout container.
		Container c = editors[0].getParent();
		while (c != null) {
		    LayoutManager layoutManager = c.getLayout();
		    if (layoutManager != null && 
			layoutManager instanceof CardLayout) {
			container = c;
			cardLayout = (CardLayout)layoutManager;
			break;
		    }
		    c = c.getParent();
		}
	    }

	    if (container != null) {
		// Stored before parts are notified, so they see the new state. The component is added as
		// the "sourceEditor" card and shown, then it gets focus. A click on it makes its document
		// the active one.
		openedDoc.putProperty("SOURCE_EDITOR", sourceEditor);

		container.add(
			      sourceEditor.getEditorComponent(), "sourceEditor");
		cardLayout.show(container, "sourceEditor"); 

		activeEditorChanged();

		sourceEditor.editorInstalled(openedDoc);

		Component textEditorComponent =
		    sourceEditor.getTextEditorComponent();
		textEditorComponent.requestFocus();

		textEditorComponent.addMouseListener(
		    new MouseAdapter() {
			public void
			mousePressed(MouseEvent e)
			{
			    if (getActiveOpenedDocument() != openedDoc)
				setActiveOpenedDocument(openedDoc);
			}
		    });
	    }
	}
    }

    // --

    public void
    setTitle(String title)
    {
	this.title = title;
    }

    /**
     * Falls back to the product's full name when no title was set.
     */
    public String
    getTitle()
    {
	if (this.title != null) {
	    return this.title;
	} else {
	    return Edition.getProductFullName();
	}
    }

    public void
    setIcon(Image icon)
    {
	this.icon = icon;
    }

    public Image
    getIcon()
    {
	if (this.icon != null) {
	    return this.icon;
	} else {
	    return getDefaultIcon();
	}
    }

    /**
     * Loaded once, on first use, from the appIcon.png resource next to App.class.
     */
    protected Image
    getDefaultIcon()
    {
	if (defaultIcon == null)
	    defaultIcon = ImageResource.get(
		App.class, "appIcon.png");
	return defaultIcon;
    }

    // --

    /**
     * Returns the parent component to be used whenever creating
     * dialogs.
     * 
     * @see com.obdelio.guiutil.Util#getDialogParent
     */
    abstract public Component
    getDialogParent();

    abstract public void
    waitCursor(boolean doWait);

    // --

    /**
     * @param component either Dialog or AppPane.
     * @see com.obdelio.guiutil.Util#setHelpId
     */
    public void
    setHelpId(Component component, String helpId)
    {
	// Hook.
    }

    // --
    // Implementation of StatusWindow.

    /**
     * Displays a short-lived message in this application main
     * status window.
     * 
     * @see com.obdelio.guiutil.ShowStatus
     * @see Msg
     * @see #getStatusComponent
     * @see #showInfo
     * @see #showWarning
     * @see #showError
     */
    public void
    showStatus(String message)
    {
	// Same as showStatus(message, true), so the message is cleared after the timeout.
	showStatus(message, true);
    }

    /**
     * The status component of the status window part, if any;
     * null otherwise.
     */
    public Component
    getStatusComponent()
    {
	// Null when no part implements StatusWindow.
	return (statusWindow != null) ? statusWindow.getStatusComponent() : null;
    }

    // --

    /**
     * Displays a short-lived message in this application main
     * status window and optionally times-out this message.
     * 
     * @see com.obdelio.guiutil.ShowStatus
     * @see Msg
     */
    public void
    showStatus(String message, boolean allowTimeout)
    {
	// Stops any pending timeout, shows the message, and logs it at info level if it is non-empty.
	// When allowTimeout is set, it starts a one-shot 10000 ms timer that blanks the status. A null
	// or empty message blanks the status without logging or a timer.
	if (statusTimeout != null) {
	    statusTimeout.stop();
	    statusTimeout = null;
	}

	doShowStatus(message);

	if (message != null && message.length() > 0) {
	    statusLog.info(message);

	    if (allowTimeout) {
		statusTimeout = new Timer(10000,
		    new ActionListener() {
			public void
			actionPerformed(ActionEvent e)
			{
			    doShowStatus(null);
			}
		    });
		statusTimeout.setRepeats(false);
		statusTimeout.start();
	    }
	}
    }

    protected void
    doShowStatus(String message)
    {
	// Null becomes an empty string. Without a status window nothing is displayed.
	if (statusWindow != null) {
	    if (message == null)
		message = "";
	    statusWindow.showStatus(message);
	}
    }

    public Log
    getStatusLog()
    {
	return statusLog;
    }

    public String
    getStatusLogName()
    {
	return Msg.msg("statusLog");
    }

    public void
    showInfo(String message)
    {
	// Adds a record at the matching level (info, warning or error) on top of the info record
	// showStatus writes for non-empty messages.
	showStatus(message);
	statusLog.info(message);
    }

    public void
    showWarning(String message)
    {
	showStatus(message);
	statusLog.warning(message);
    }

    public void
    showError(String message)
    {
	showStatus(message);
	statusLog.error(message);
    }

    // --

    public void
    namespacePrefixesChanged(OpenedDocument openedDoc)
    {
	// Dispatch pattern shared by the state-change methods. For a document that is not active, only
	// AppPart2 parts get the document-specific call. For the active document, every part gets the
	// no-argument call.
	int n = allParts.length;

	if (openedDoc != getActiveOpenedDocument()) {
	    for (int i = 0; i < n; ++i) {
		AppPart part = allParts[i];
		if (part instanceof AppPart2) {
		    AppPart2 part2 = (AppPart2)part;
		    part2.namespacePrefixesChanged(openedDoc);
		}
	    }
	} else {
	    for (int i = 0; i < n; ++i)
		allParts[i].namespacePrefixesChanged();
	}

	Editor[] editors = getEditors(); 
	n = editors.length;

	// Each editor of the document is refreshed when it has no style sheet info. Otherwise its view
	// is rebuilt from the document's root element.
	for (int i = 0; i < editors.length; ++i) {
	    Editor editor = editors[i];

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

    public void
    saveStateChanged(OpenedDocument openedDoc)
    {
	// Same dispatch as namespacePrefixesChanged. A document that no longer needs saving, such as
	// one just saved, is then queued for an inclusion update.
	int n = allParts.length;

	if (openedDoc != getActiveOpenedDocument()) {
	    for (int i = 0; i < n; ++i) {
		AppPart part = allParts[i];
		if (part instanceof AppPart2) {
		    AppPart2 part2 = (AppPart2)part;
		    part2.saveStateChanged(openedDoc);
		}
	    }
	} else {
	    for (int i = 0; i < n; ++i)
		allParts[i].saveStateChanged();
	}

	if (!openedDoc.isSaveNeeded())
	    updateInclusions(openedDoc);
    }

    protected void
    updateInclusions(OpenedDocument openedDoc)
    {
	// The updateInclusionsOnSave preference defaults to true. When it is off, nothing is queued.
	boolean automatic = preferences.getBoolean("updateInclusionsOnSave", true);

	// Schedule the updater only when the first document is queued.
	if (automatic && inclusionUpdater.add(openedDoc) == 1) {
	    SwingUtilities.invokeLater(inclusionUpdater);
	}
    }

    public void
    validityStateChanged(OpenedDocument openedDoc)
    {
	// Same dispatch for validity changes.
	int n = allParts.length;

	if (openedDoc != getActiveOpenedDocument()) {
	    for (int i = 0; i < n; ++i) {
		AppPart part = allParts[i];
		if (part instanceof AppPart2) {
		    AppPart2 part2 = (AppPart2)part;
		    part2.validityStateChanged(openedDoc);
		}
	    }
	} else {
	    for (int i = 0; i < n; ++i)
		allParts[i].validityStateChanged();
	}
    }

    public void
    undoStateChanged(OpenedDocument openedDoc)
    {
	// Same dispatch for undo-state changes.
	int n = allParts.length;

	if (openedDoc != getActiveOpenedDocument()) {
	    for (int i = 0; i < n; ++i) {
		AppPart part = allParts[i];
		if (part instanceof AppPart2) {
		    AppPart2 part2 = (AppPart2)part;
		    part2.undoStateChanged(openedDoc);
		}
	    }
	} else {
	    for (int i = 0; i < n; ++i)
		allParts[i].undoStateChanged();
	}
    }

    public void
    editingContextChanged(OpenedDocument openedDoc)
    {
	// For the active document, only the editing-context-sensitive parts are notified, in the order
	// compileParts() built. Other documents reach only AppPart2 parts.
	if (openedDoc != getActiveOpenedDocument()) {
	    int n = allParts.length;

	    for (int i = 0; i < n; ++i) {
		AppPart part = allParts[i];
		if (part instanceof AppPart2) {
		    AppPart2 part2 = (AppPart2)part;
		    part2.editingContextChanged(openedDoc);
		}
	    }
	} else {
	    int n = editingContextSensitiveParts.length;

	    for (int i = 0; i < n; ++i)
		editingContextSensitiveParts[i].editingContextChanged();
	}
    }

    public void
    readOnlyStateChanged(OpenedDocument openedDoc)
    {
	// The active view's edited element is cleared whichever document changed, then the editing
	// context is dispatched for openedDoc.
	DocumentView documentView = getActiveDocumentView();
	if (documentView != null)
	    documentView.getElementEditor().setEditedElement(null);
	
	editingContextChanged(openedDoc);
    }

    // --

    public void
    dispose()
    {
	// Documents are closed first and preferences saved next, then the parts are detached.
	removeAllOpenedDocuments();
	savePreferences();

	detachParts();
    }

    public void
    savePreferences()
    {
	// Parts flush their values before the preferences are written, so the saved file includes
	// them.
	flushPreferences();
	preferences.save();
    }

    public void
    flushPreferences()
    {
	// Walks allParts, so it needs compileParts() to have run.
	int n = allParts.length;

	for (int i = 0; i < n; ++i)
	    allParts[i].flushPreferences();
    }
}
