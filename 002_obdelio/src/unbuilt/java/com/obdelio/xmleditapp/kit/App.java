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
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xmledit.cmd.RegisterAll;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.UserInput;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmledit.view.DefaultBindingSpecs;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.process.ParameterGroups;
import com.obdelio.xmleditapp.cmd.spreadsheet.FormulaFunction;
import com.obdelio.xmleditapp.cmd.spreadsheet.FormulaFunctions;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ImageToolkitInfo;
import com.obdelio.xmleditapp.config.LoadError;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.ParameterGroupInfo;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.config.SpreadsheetFunctionsInfo;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.DriveFactory;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.xml.sax.SAXParseException;

/**
 * An application which uses XXE Kit.
 */
public abstract class App extends PropertySet 
    implements ShowStatus.StatusWindow
{
    public static final String COMMAND_PREFIX = "COMMAND=";
    public static final String MENU_ITEM_PREFIX = "MENU_ITEM=";

    protected byte initStep;

    protected String[] drivePluginClassNames;
    protected String[] foProcessorPluginClassNames;
    protected String[] imageToolkitPluginClassNames;
    protected URL[] configurationURLs;
    protected URL[] xmlCatalogURLs;
    protected URL[] dictionaryURLs;
    protected String[] dictionaryNames;
    protected String[] startErrors;
    protected String[] commandLineArguments;
    protected File installDirectory;
    protected File userPreferencesDirectory;
    protected Preferences preferences;
    protected AppDocumentLoader documentLoader;
    protected BindingSpec[] defaultBindingSpecs;
    protected HashMap<Binding,String> reservedUserInput;
    protected HashMap<String,Binding> commandToUserInput;
    protected Binding[] defaultBindings;

    protected OpenedDocumentHook[] openedDocumentHooks;
    protected HashMap<String,AppPart> parts;
    protected AppPart[] allParts;
    protected AppPart[] editingContextSensitiveParts;
    protected PreferencesSheetInfo[] preferencesSheetInfos;

    protected Configuration[] configurations;
    protected ConfigCustomizations configCustomizations;

    protected String title;
    protected Image icon;
    protected Image defaultIcon;

    protected Log statusLog;
    protected Timer statusTimeout;
    protected ShowStatus.StatusWindow statusWindow;

    protected static final String USER_CONFIGURATION_NAME = "customize.xxe";
    protected InclusionUpdater inclusionUpdater;

    private CachePreference[] appCachePrefs;

    /**
     * Creates a new App.
     *
     * @param properties the properties of this App. Contains the following
     * pairs: <ul> <li>"drivePluginClassNames" - &#42;<a
     * href="#initDrivePluginClassNames">see below</a>&#42; String[]</li>
     *
     * <li>"foProcessorPluginClassNames" - &#42;<a
     * href="#initFOProcessorPluginClassNames">see below</a>&#42;
     * String[]</li>
     *
     * <li>"imageToolkitPluginClassNames" - &#42;<a
     * href="#initImageToolkitPluginClassNames">see below</a>&#42;
     * String[]</li>
     *
     * <li>"configurationURLs" - &#42;<a href="#initConfigurationURLs">see
     * below</a>&#42; URL[]</li>
     *
     * <li>"xmlCatalogURLs" - &#42;<a href="#initXMLCatalogURLs">see
     * below</a>&#42; URL[]</li>
     *
     * <li>"dictionaryURLs" - &#42;<a href="#initDictionaryURLs">see
     * below</a>&#42; URL[]</li>
     *
     * <li>"dictionaryNames" - &#42;<a href="#initDictionaryNames">see
     * below</a>&#42; String[]</li>
     *
     * <li>"startErrors" - &#42;<a href="#initStartErrors">see below</a>&#42;
     * String[]</li>
     *
     * <li>"commandLineArguments" - &#42;<a
     * href="#initCommandLineArguments">see below</a>&#42; String[]</li>
     *
     * <li>"installDirectory" - &#42;<a href="#initInstallDirectory">see
     * below</a>&#42; File</li>
     *
     * <li>"userPreferencesDirectory" - &#42;<a
     * href="#initUserPreferencesDirectory">see below</a>&#42; File</li>
     *
     * </ul> All key/value pairs are optional. Refer to the documentation of
     * the corresponding <code>init*</code> methods for details.
     */
    protected App(Map<String,Object> properties)
    {
        init();

        // Each property is optional. A missing key leaves the empty default set by init(). A value
        // of the wrong type fails with ClassCastException at the cast.
        drivePluginClassNames = (String[])
            properties.get("drivePluginClassNames");
        initDrivePluginClassNames(drivePluginClassNames);

        foProcessorPluginClassNames = (String[])
            properties.get("foProcessorPluginClassNames");
        initFOProcessorPluginClassNames(foProcessorPluginClassNames);

        imageToolkitPluginClassNames = (String[])
            properties.get("imageToolkitPluginClassNames");
        initImageToolkitPluginClassNames(imageToolkitPluginClassNames);

        configurationURLs = (URL[])
            properties.get("configurationURLs");
        initConfigurationURLs(configurationURLs);

        xmlCatalogURLs = (URL[])
            properties.get("xmlCatalogURLs");
        initXMLCatalogURLs(xmlCatalogURLs);

        dictionaryURLs = (URL[])
            properties.get("dictionaryURLs");
        initDictionaryURLs(dictionaryURLs);

        dictionaryNames = (String[])
            properties.get("dictionaryNames");
        initDictionaryNames(dictionaryNames);

        startErrors = (String[])
            properties.get("startErrors");
        initStartErrors(startErrors);

        commandLineArguments = (String[])
            properties.get("commandLineArguments");
        initCommandLineArguments(commandLineArguments);

        installDirectory = (File)
            properties.get("installDirectory");
        if (installDirectory != null)
            initInstallDirectory(installDirectory);

        userPreferencesDirectory = (File)
            properties.get("userPreferencesDirectory");
        if (userPreferencesDirectory != null)
            initUserPreferencesDirectory(userPreferencesDirectory);
    }

    /**
     * Creates a new App.
     */
    protected App()
    {
        init();
    }

    private void init()
    {
        commandLineArguments = new String[0];
        startErrors = new String[0];
        dictionaryNames = new String[0];
        imageToolkitPluginClassNames = new String[0];
        foProcessorPluginClassNames = new String[0];
        drivePluginClassNames = new String[0];

        dictionaryURLs =
        xmlCatalogURLs =
        configurationURLs = new URL[0];

        // On the first call, parts is still null, so detachParts does nothing for parts.
        // resetParts then installs the empty part, hook and sheet collections.
        resetParts();

        statusLog = Log.getLog(getStatusLogName());

        // statusWindow is set when we process the parts.
        ShowStatus.setStatusWindow(this);

        inclusionUpdater = new InclusionUpdater(this);
    }

    /**
     * This gives every part and every AppAware preferences sheet a chance to release the App. It
     * is called both when parts are reset and from dispose.
     */
    protected void detachParts()
    {
        if (parts != null) {
            Collection<AppPart> values = parts.values();
            for (AppPart part : values)
                part.destroyApp();
        }

        if (preferencesSheetInfos != null) {
            for (PreferencesSheetInfo info : preferencesSheetInfos)
                if (info.preferencesSheet instanceof AppAware)
                    ((AppAware) info.preferencesSheet).destroyApp();
        }
    }

    protected void resetParts()
    {
        detachParts();
        openedDocumentHooks = new OpenedDocumentHook[0];
        parts = new HashMap<String,AppPart>();
        preferencesSheetInfos = new PreferencesSheetInfo[0];
    }

    /**
     * Defines the list of ServiceProvider (fully qualified) class names
     * for the {@link com.obdelio.xmleditapp.vdrive.DriveFactory} plugins
     * which must be registered.
     *
     * @param drivePluginClassNames the list of class names for the VDrive
     * plug-ins to be registered. This list will be sorted in place. If
     * <code>null</code> or empty no plug-in will be registered.
     * @see #getDrivePluginClassNames
     */
    public void initDrivePluginClassNames(String[] drivePluginClassNames)
    {
        // All init* setters are allowed only before initialize has been called. Once
        // initialization starts, these inputs are fixed.
        if (initStep != 0)
            throw new IllegalStateException();

        if (drivePluginClassNames == null)
            drivePluginClassNames = new String[0];
        // Sorting happens in place, so the caller's own array is reordered as well.
        if (drivePluginClassNames.length > 1)
            Arrays.sort(drivePluginClassNames);

        this.drivePluginClassNames = drivePluginClassNames;
    }

    /**
     * Returns the list of ServiceProvider (fully qualified) class names
     * for the {@link com.obdelio.xmleditapp.vdrive.DriveFactory} plugins
     * which must be registered.
     *
     * @return a sorted array of class names. Can be empty but not
     * <code>null</code>.
     *
     * @see #initDrivePluginClassNames
     */
    public String[] getDrivePluginClassNames()
    {
        return drivePluginClassNames;
    }

    /**
     * Defines the list of ServiceProvider (fully qualified) class names
     * for the {@link com.obdelio.foprocessor.FOProcessor} plugins
     * which must be registered.
     *
     * @param foProcessorPluginClassNames the list of class names for the
     * FOProcessor plug-ins to be registered. If <code>null</code> or empty no
     * plug-in will be registered.
     * @see #getFOProcessorPluginClassNames
     */
    public void initFOProcessorPluginClassNames(String[] foProcessorPluginClassNames)
    {
        if (initStep != 0)
            throw new IllegalStateException();

        if (foProcessorPluginClassNames == null)
            foProcessorPluginClassNames = new String[0];

        this.foProcessorPluginClassNames = foProcessorPluginClassNames;
    }

    /**
     * Returns the list of ServiceProvider (fully qualified) class names
     * for the {@link com.obdelio.foprocessor.FOProcessor} plugins
     * which must be registered.
     *
     * @return an array of class names. Can be empty but not
     * <code>null</code>.
     *
     * @see #initFOProcessorPluginClassNames
     */
    public String[] getFOProcessorPluginClassNames()
    {
        return foProcessorPluginClassNames;
    }

    /**
     * Defines the list of ServiceProvider (fully qualified) class names
     * for the {@link com.obdelio.xmledit.imagetoolkit.ImageToolkit} plugins
     * which must be registered.
     *
     * @param imageToolkitPluginClassNames the list of class names for the
     * ImageToolkit plug-ins to be registered. If <code>null</code> or empty,
     * no plug-in will be registered.
     * @see #getImageToolkitPluginClassNames
     */
    public void initImageToolkitPluginClassNames(String[] imageToolkitPluginClassNames)
    {
        if (initStep != 0)
            throw new IllegalStateException();

        if (imageToolkitPluginClassNames == null)
            imageToolkitPluginClassNames = new String[0];

        this.imageToolkitPluginClassNames = imageToolkitPluginClassNames;
    }

    /**
     * Returns the list of ServiceProvider (fully qualified) class names
     * for the {@link com.obdelio.xmledit.imagetoolkit.ImageToolkit} plugins
     * which must be registered.
     *
     * @return an array of class names. Can be empty but not
     * <code>null</code>.
     *
     * @see #initImageToolkitPluginClassNames
     */
    public String[] getImageToolkitPluginClassNames()
    {
        return imageToolkitPluginClassNames;
    }

    /**
     * Defines the list of URLs for the configuration files to be loaded
     * by this App.
     *
     * @param configurationURLs the list of URLs of configuration files. If
     * <code>null</code> or empty, no configuration will be loaded.
     * @see #getConfigurationURLs
     */
    public void initConfigurationURLs(URL[] configurationURLs)
    {
        if (initStep != 0)
            throw new IllegalStateException();

        if (configurationURLs == null)
            configurationURLs = new URL[0];

        this.configurationURLs = configurationURLs;
    }

    /**
     * Returns the list of URLs of the configuration files to be loaded by
     * this App.
     *
     * @return an array of URLs. Can be empty but not <code>null</code>.
     *
     * @see #initConfigurationURLs
     */
    public URL[] getConfigurationURLs()
    {
        return configurationURLs;
    }

    /**
     * Defines the list of URLs for the XML catalogs to be loaded by
     * this App.
     *
     * @param xmlCatalogURLs the list of URLs of XML catalogs. If
     * <code>null</code> or empty, no XML catalog will be loaded.
     * @see #getXMLCatalogURLs
     */
    public void initXMLCatalogURLs(URL[] xmlCatalogURLs)
    {
        if (initStep != 0)
            throw new IllegalStateException();

        if (xmlCatalogURLs == null)
            xmlCatalogURLs = new URL[0];

        this.xmlCatalogURLs = xmlCatalogURLs;
    }

    /**
     * Returns the list of URLs of the XML catalogs to be loaded by this App.
     *
     * @return an array of URLs. Can be empty but not <code>null</code>.
     *
     * @see #initXMLCatalogURLs
     */
    public URL[] getXMLCatalogURLs()
    {
        return xmlCatalogURLs;
    }

    /**
     * Defines the list of URLs for the spellcheck dictionaries to be loaded by
     * this App.
     *
     * @param dictionaryURLs the list of URLs of spellcheck dictionaries. If
     * <code>null</code> or empty, no dictionary will be loaded.
     * @see #getDictionaryURLs
     */
    public void initDictionaryURLs(URL[] dictionaryURLs)
    {
        if (initStep != 0)
            throw new IllegalStateException();

        if (dictionaryURLs == null)
            dictionaryURLs = new URL[0];

        this.dictionaryURLs = dictionaryURLs;
    }

    /**
     * Returns the list of URLs of the spellcheck dictionaries to be loaded by
     * this App.
     *
     * @return an array of URLs. Can be empty but not <code>null</code>.
     *
     * @see #initDictionaryURLs
     */
    public URL[] getDictionaryURLs()
    {
        return dictionaryURLs;
    }

    /**
     * Defines the names of the dictionaries to be loaded by this App.
     *
     * @param dictionaryNames the names of dictionaries to be loaded. If
     * <code>null</code> or empty no dictionary will be loaded.
     * @see #getDictionaryNames
     */
    public void initDictionaryNames(String[] dictionaryNames)
    {
        if (initStep != 0)
            throw new IllegalStateException();

        if (dictionaryNames == null)
            dictionaryNames = new String[0];

        this.dictionaryNames = dictionaryNames;
    }

    /**
     * Returns the names of the dictionaries to be loaded by this App.
     *
     * @return an array of names. Can be empty but not <code>null</code>.
     *
     * @see #initDictionaryNames
     */
    public String[] getDictionaryNames()
    {
        return dictionaryNames;
    }

    /**
     * Defines preexisting error messages.
     *
     * @param startErrors the list of preexisting error messages. If
     * <code>null</code> or empty no error message will be shown.
     * @see #getStartErrors
     */
    public void initStartErrors(String[] startErrors)
    {
        if (initStep != 0)
            throw new IllegalStateException();

        if (startErrors == null)
            startErrors = new String[0];

        this.startErrors = startErrors;
    }

    /**
     * Returns preexisting error messages.
     *
     * @return an array of error messages. Can be empty but not
     * <code>null</code>.
     *
     * @see #initStartErrors
     */
    public String[] getStartErrors()
    {
        return startErrors;
    }

    /**
     * Defines the list of command-line arguments that this App must
     * process.
     *
     * @param commandLineArguments the list of arguments. If <code>null</code>
     * or empty, no argument will be processed.
     * @see #getCommandLineArguments
     */
    public void initCommandLineArguments(String[] commandLineArguments)
    {
        if (initStep != 0)
            throw new IllegalStateException();

        if (commandLineArguments == null)
            commandLineArguments = new String[0];

        this.commandLineArguments = commandLineArguments;
    }

    /**
     * Returns the list of command-line arguments that this App must process.
     *
     * @return an array of arguments. Can be empty but not <code>null</code>.
     *
     * @see #initCommandLineArguments
     */
    public String[] getCommandLineArguments()
    {
        return commandLineArguments;
    }

    /**
     * Defines the installation directory of this App.
     *
     * @param installDirectory the installation directory. May be
     * <code>null</code>.
     */
    public void initInstallDirectory(File installDirectory)
    {
        if (initStep != 0)
            throw new IllegalStateException();

        this.installDirectory = installDirectory;
    }

    /**
     * Returns the installation directory of this App.
     *
     * @return the installation directory. May be <code>null</code>.
     *
     * @see #initInstallDirectory
     */
    public File getInstallDirectory() {
        return installDirectory;
    }

    /**
     * Defines the directory where user preferences will be stored.
     *
     * @param userPreferencesDirectory the preferences directory. May be
     * <code>null</code>.
     */
    public void initUserPreferencesDirectory(File userPreferencesDirectory)
    {
        if (initStep != 0)
            throw new IllegalStateException();

        this.userPreferencesDirectory = userPreferencesDirectory;
    }

    /**
     * Returns the directory where user preferences will be stored.
     *
     * @return the preferences directory. May be <code>null</code>.
     *
     * @see #initUserPreferencesDirectory
     */
    public File getUserPreferencesDirectory() {
        return userPreferencesDirectory;
    }

    /**
     * Initializes this App. May return before this App has been fully
     * initialized; see {@link #isInitialized}.
     */
    public void initialize() 
    {
        if (initStep != 0)
            throw new IllegalStateException();

        // Setting the step before doInitialize means every init* setter throws
        // IllegalStateException from now on.
        initStep = 1;
        doInitialize();
    }

    /**
     * Returns whether this App has been fully initialized.
     */
    public boolean isInitialized() 
    {
        return initStep == 2;
    }

    protected void doInitialize()
    {
        final LinkedHashMap<Object,List<String>> guiErrors = 
            new LinkedHashMap<Object,List<String>>();
        final LinkedHashMap<Object,List<String>> configErrors = 
            new LinkedHashMap<Object,List<String>>();

        // Phase 1: preferences, commands, user configurations and GUI.
        doInitialize1(guiErrors, configErrors);

        // Phase 2 is run later, from a one-shot timer.
        Timer timer = new Timer(250, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Phase 2: plugins, configurations and preferences.
                doInitialize2(guiErrors, configErrors);
            }
        });

        timer.setRepeats(false);
        timer.start();
    }

    protected void doInitialize1(Map<Object,List<String>> guiErrors, Map<Object,List<String>> configErrors)
    {
        // The order matters. Preferences must exist before initFactoryBindingSpecs reads them in
        // 1c, and defaultBindingSpecs from 1c is required by compileDefaultBindings in 1e. The GUI
        // from 1d registers the parts that compileParts freezes.
        doInitialize1a(guiErrors, configErrors);
        doInitialize1b(guiErrors, configErrors);
        doInitialize1c(guiErrors, configErrors);
        doInitialize1d(guiErrors, configErrors);
        doInitialize1e(guiErrors, configErrors);
    }

    protected void doInitialize1a(Map<Object,List<String>> guiErrors, Map<Object,List<String>> configErrors)
    {
        preferences = loadPreferences();
        Preferences.setPreferences(preferences);
    }

    protected void doInitialize1b(Map<Object,List<String>> guiErrors, Map<Object,List<String>> configErrors)
    {
        documentLoader = createDocumentLoader();
        registerCommands();
    }

    protected void doInitialize1c(Map<Object,List<String>> guiErrors, Map<Object,List<String>> configErrors)
    {
        loadUserConfigurations(configErrors);
    }

    protected void doInitialize1d(Map<Object,List<String>> guiErrors, Map<Object,List<String>> configErrors)
    {
        initHelp();
        createGUI(guiErrors);
    }

    protected void doInitialize1e(Map<Object,List<String>> guiErrors, Map<Object,List<String>> configErrors)
    {
        compileParts();
        compileDefaultBindings(configErrors);
    }

    protected void doInitialize2(Map<Object,List<String>> guiErrors, Map<Object,List<String>> configErrors)
    {
        // Plugins and configurations can take a while to load, so the wait cursor covers all of
        // phase 2.
        waitCursor(true);

        doInitialize2a(guiErrors, configErrors);
        doInitialize2b(guiErrors, configErrors);
        doInitialize2c(guiErrors, configErrors);

        waitCursor(false);
        // initStep reaches 2 only when every phase 2 step returns normally. If one of them throws,
        // isInitialized stays false and initialize cannot be called again, because initStep is
        // already 1.
        initStep = 2;
    }

    protected void doInitialize2a(Map<Object,List<String>> guiErrors, Map<Object,List<String>> configErrors)
    {
        LinkedHashMap<Object,List<String>> pluginErrors = 
            new LinkedHashMap<Object,List<String>>();

        registerPlugins(pluginErrors);
        loadConfigurations(configErrors);

        // All error groups are shown together in a single dialog, which appears only if at least
        // one group is non-empty.
        if ((startErrors.length > 0) ||
            (guiErrors.size() > 0) ||
            (pluginErrors.size() > 0) ||
            (configErrors.size() > 0)) {
            showConfigErrors(startErrors, guiErrors, pluginErrors, 
                             configErrors);
        }

        // configCustomizations is created only after configurations are loaded, because the
        // customizations apply to those configurations.
        configCustomizations = createConfigCustomizations();
    }

    protected void doInitialize2b(Map<Object,List<String>> guiErrors, Map<Object,List<String>> configErrors)
    {
        applyPreferences();
    }

    protected void doInitialize2c(Map<Object,List<String>> guiErrors, Map<Object,List<String>> configErrors)
    {
        activeEditorChanged();
    }

    /**
     * Loads user preferences. This preferences will be available as the
     * "preferences" property of this App.
     *
     * @return usually an instance of Preferences. Never <code>null</code>.
     */
    protected Preferences loadPreferences()
    {
        return new Preferences();
    }

    protected AppDocumentLoader createDocumentLoader()
    {
        return new AppDocumentLoader(this);
    }

    protected void registerCommands()
    {
        RegisterAll.registerAll();

        com.obdelio.xmleditapp.cmd.RegisterAll.registerAll();

        Commands.register("XXE.edit", new EditDocumentCmd(this));

        Commands.register("plainUpdateInclusions", 
                          "com.obdelio.xmledit.cmd.include.UpdateInclusions");

        Commands.register("updateInclusions", 
                          new UpdateInclusionsCmd(this));
    }

    protected void initHelp()
    {
    }

    protected abstract void createGUI(Map<Object,List<String>> guiErrors);

    protected void compileParts()
    {
        // Parts can be compiled only once. After this point addPart also throws, so the part set
        // stays frozen.
        if (allParts != null)
            throw new IllegalStateException();

        int count = parts.size();
        allParts = new AppPart[count];

        parts.values().toArray(allParts);

        // First AppActions. Then AppTools. Finally the rest.
        Arrays.sort(allParts, new Comparator<AppPart>() {
                public int compare(AppPart part1, AppPart part2) {
                    int category1;
                    int category2;

                    if (part1 instanceof AppAction) {
                        category1 = 0;
                    } else if (part1 instanceof AppTool) {
                        category1 = 1;
                    } else {
                        category1 = 2;
                    }

                    if (part2 instanceof AppAction) {
                        category2 = 0;
                    } else if (part2 instanceof AppTool) {
                        category2 = 1;
                    } else {
                        category2 = 2;
                    }

                    return (category1 - category2);
                }
            });

        ArrayList<AppPart> editingContextSensitives = new ArrayList<AppPart>();

        for (int i = 0; i < count; ++i) {
            AppPart part = allParts[i];
            if (part.isEditingContextSensitive()) {
                if (part instanceof EditAction) {
                    String actionName = ((EditAction) part).getParameter();
                    // Editing-context-sensitive EditActions whose parameter does not contain "nto"
                    // are inserted at the front, so they end up in reverse order of encounter.
                    // Those whose parameter does contain it, and all other sensitive parts, are
                    // appended. This list sets the order in which editingContextChanged notifies
                    // parts.
                    if (actionName != null && actionName.indexOf("nto") >= 0)
                        editingContextSensitives.add(part);
                    else
                        editingContextSensitives.add(0, part);
                } else {
                    editingContextSensitives.add(part);
                }
            }

            // If several parts are status windows, the last one in sorted order becomes the status
            // window.
            if (part instanceof ShowStatus.StatusWindow)
                statusWindow = (ShowStatus.StatusWindow) part;
        }

        editingContextSensitiveParts = 
            new AppPart[editingContextSensitives.size()];
        editingContextSensitives.toArray(editingContextSensitiveParts);
    }

    protected void compileDefaultBindings(Map<Object,List<String>> configErrors)
    {
        int count = 0;

        // The array is sized for every spec. Specs that cannot be turned into a binding are
        // reported and leave trailing slots, which are trimmed below.
        defaultBindings = new Binding[defaultBindingSpecs.length];

        for (int i = 0; i < defaultBindingSpecs.length; ++i) {
            BindingSpec spec = defaultBindingSpecs[i];
            Binding binding = spec.toBinding();
            if (binding != null) {
                defaultBindings[count++] = binding;
            } else {
                addError(configErrors, "customize.xxe", 
                         Msg.msg("badBinding", spec.triggerToString()));
            }
        }

        // When no spec is valid, the result is null rather than an empty array, which is why
        // getDefaultBindings documents a null return. Example: with 5 specs and 1 bad spec, the
        // array is copied down to 4 entries.
        if (count == 0) {
            defaultBindings = null;
        } else if (count != defaultBindings.length) {
            Binding[] temp = new Binding[count];
            System.arraycopy(defaultBindings, 0, temp, 0, count);
            defaultBindings = temp;
        }
    }

    /**
     * Messages are grouped under the object they concern, in the order they are added. With the
     * LinkedHashMap used by callers, the order in which objects are first seen is kept when the
     * errors are displayed.
     */
    public static final void addError(Map<Object,List<String>> configErrors, 
                                      Object object, String message)
    {
        List<String> objectErrors = configErrors.get(object);

        if (objectErrors == null) {
            objectErrors = new ArrayList<String>();
            configErrors.put(object, objectErrors);
        }

        objectErrors.add(message);
    }

    protected void loadUserConfigurations(Map<Object,List<String>> configErrors)
    {
        Configuration userConfig = null;
        BindingSpec[] factoryBindingSpecs = null;
        PrefixPreferences prefixPreferences = null;
        ArrayList<LoadError> errors = null;
        DocumentLoader loader = null;

        factoryBindingSpecs = initFactoryBindingSpecs();

        // What follows loads user configuration data, i.e.
        // all "customize.xxe" configuration files. 

        for (int i = configurationURLs.length - 1; i >= 0; --i) {
            URL url = configurationURLs[i];
            if (USER_CONFIGURATION_NAME.equals(URLUtil.getRawBaseName(url))) {
                showStatus(Msg.msg("loadingConfig", URLUtil.toLabel(url)), false);

                // The shared Configuration, loader, prefix preferences and error list are created
                // only once a customize.xxe URL is actually found. If none exists, userConfig
                // stays null and factory bindings are used.
                if (userConfig == null) {
                    userConfig = new Configuration();
                    // The factory binding specs are seeded first, so the bindings from user files
                    // are loaded on top of them.
                    userConfig.add(new BindingInfo(factoryBindingSpecs));

                    loader = new DocumentLoader();
                    int loadOptions = 3;
                    loader.setOptions(loadOptions);

                    prefixPreferences = new PrefixPreferences();
                    errors = new ArrayList<LoadError>();
                }

                try {
                    Document doc = loader.load(url);
                    // The error list is reused across files, so it is cleared before each load.
                    // Otherwise errors from one file would be reported again under the next URL.
                    errors.clear();
                    userConfig.load(doc, prefixPreferences, errors);
                } catch (Exception e) {
                    String reason;
                    if (e instanceof SAXParseException)
                        reason = DocumentLoader.format((SAXParseException) e);
                    else
                        reason = ThrowableUtil.reason(e);
                    addError(configErrors, url, Msg.msg("cannotLoadConfig", 
                                                        URLUtil.toLabel(url),
                                                        reason));
                    // A file that cannot be parsed is reported and skipped, and the remaining user
                    // configuration files are still loaded.
                    continue;
                }

                int count = errors.size();
                for (int ii = 0; ii < count; ++ii) {
                    addError(configErrors, url, 
                             errors.get(ii).getMessageWithLocation());
                }
            }
        }

        // Process user configuration data.

        defaultBindingSpecs = null;

        if (userConfig != null) {
            userConfig.translate();

            PropertyInfo propertyInfo = (PropertyInfo)
                userConfig.get("property");
            if (propertyInfo != null)
                propertyInfo.setSystemProperties();

            CommandInfo commandInfo = (CommandInfo)
                userConfig.get("command");
            if (commandInfo != null) {
                ArrayList<String> temp = new ArrayList<String>();
                commandInfo.registerCommands(temp);

                int count = temp.size();
                for (int ii = 0; ii < count; ++ii)
                    addError(configErrors, "customize.xxe", temp.get(ii));
            }

            BindingInfo bindingInfo = (BindingInfo) 
                userConfig.get("binding");
            if (bindingInfo != null)
                defaultBindingSpecs = bindingInfo.getBindingSpecs();

            ParameterGroupInfo parameterGroupInfo = (ParameterGroupInfo)
                userConfig.get("parameterGroup");
            if (parameterGroupInfo != null)
                parameterGroupInfo.registerGroups();

            ImageToolkitInfo imageToolkitInfo = (ImageToolkitInfo)
                userConfig.get("imageToolkit");
            if (imageToolkitInfo != null)
                imageToolkitInfo.registerToolkits();

            SpreadsheetFunctionsInfo spreadsheetFunctionsInfo = (SpreadsheetFunctionsInfo)
                userConfig.get("spreadsheetFunctions");
            if (spreadsheetFunctionsInfo != null) {
                FormulaFunctions userFormulaFunctions = spreadsheetFunctionsInfo.getFormulaFunctions();
                String[] userFormulaFunctionsErrors = spreadsheetFunctionsInfo.getFormulaFunctionsErrors();

                for (int ii = 0; ii < userFormulaFunctionsErrors.length; ++ii)
                    addError(configErrors, "customize.xxe", 
                             userFormulaFunctionsErrors[ii]);

                if (userFormulaFunctions != null) {
                    FormulaFunctions registry = FormulaFunctions.getRegistry();
                    
                    // One function that fails to register is reported under "customize.xxe" and
                    // does not stop the rest from registering.
                    Iterator i = userFormulaFunctions.iterator();
                    while (i.hasNext()) {
                        FormulaFunction f = (FormulaFunction) i.next();
                        try {
                            registry.register(f);
                        } catch (IllegalArgumentException e) {
                            addError(configErrors, "customize.xxe", 
                                     Msg.msg("cannotRegisterSpreadsheetFunction",
                                             f.getName(), e.getMessage()));
                        }
                    }
                }
            }
        }

        // When there is no user configuration, or it has no bindings, the factory specs become the
        // defaults, so defaultBindingSpecs is never null after this method.
        if (defaultBindingSpecs == null)
            defaultBindingSpecs = factoryBindingSpecs;

        // The reserved-input tables are built only the first time. reloadAllConfigurations calls
        // this method again but leaves reservedUserInput and commandToUserInput as first computed.
        if (reservedUserInput == null)
            reserveUserInput();

        showStatus("", true);
    }

    protected BindingSpec[] initFactoryBindingSpecs()
    {
        // On macOS, the command key modifier takes the place of Control.
        int modifiers = (SystemUtil.IS_MAC_OS) ? KeyEvent.META_MASK : 
            KeyEvent.CTRL_MASK;
        BindingSpec[] factoryBindings = {
            new BindingSpec(UserInput.get(KeyEvent.VK_L, modifiers),
                            "REMOVE_BINDING_SPEC", null),

            new BindingSpec("left-margin-press1",
                            "selectBlockAtY", "orParent"),

            new BindingSpec("left-margin-shift-press1",
                            "selectBlockAtY", "extend"),
        };

        BindingSpec[] additionalBindings = getAdditionalBindingSpecs();

        // Subclass bindings are appended after the built-in ones, before the optional paste
        // bindings are added.
        if (additionalBindings != null && additionalBindings.length > 0) {
            BindingSpec[] temp = new BindingSpec[factoryBindings.length + 
                                                additionalBindings.length];

            System.arraycopy(factoryBindings, 0, temp, 0, 
                             factoryBindings.length);
            System.arraycopy(additionalBindings, 0, temp, 
                             factoryBindings.length, 
                             additionalBindings.length);

            factoryBindings = temp;
        }

        // Preference "button2PastesSystemSelection".

        if (preferences.getBoolean("button2PastesSystemSelection", false)) {
            BindingSpec[] temp;
            int len = factoryBindings.length;

            // On macOS, the array gets one extra slot. That slot is filled before the copy, and
            // the copy only fills slots 0 to len-1.
            if (SystemUtil.IS_MAC_OS) {
                temp = new BindingSpec[len + 2];
                temp[len + 1] = new BindingSpec(UserInput.get(16, 8, 500),
                                                "pasteSystemSelection", null);
            } else {
                temp = new BindingSpec[len + 1];
            }

            System.arraycopy(factoryBindings, 0, temp, 0, len);

            temp[len] = new BindingSpec(UserInput.get(8, 0, 500),
                                        "pasteSystemSelection", null);

            factoryBindings = temp;
        }

        // The factory specs are merged over the editor's stock bindings. The result is the base on
        // which user customize.xxe bindings are loaded.
        return BindingSpec.merge(DefaultBindingSpecs.EDITOR, factoryBindings);
    }

    protected BindingSpec[] getAdditionalBindingSpecs()
    {
        return null;
    }

    protected void reserveUserInput()
    {
        reservedUserInput = new HashMap<Binding,String>();
        commandToUserInput = new HashMap<String,Binding>();

        for (int i = 0; i < defaultBindingSpecs.length; ++i) {
            BindingSpec spec = defaultBindingSpecs[i];
            UserInput[] userInputs = spec.getUserInputs();

            // Only bindings whose first user input has mouse event ID 508
            // (UserInput.NOT_A_MOUSE_EVENT: a key or a typed character) are recorded.
            if (userInputs != null && 
                userInputs[0].getMouseEventId() == 508) {
                String commandName = spec.getCommandName();

                if (commandName != null) {
                    String parameter = spec.getCommandParameter();

                    // The lookup key is the command name, followed by a space and the parameter
                    // when there is one. For example, "selectBlockAtY" with "extend" gives the key
                    // "selectBlockAtY extend". getBinding builds the same string, so the two must
                    // stay in the same format.
                    StringBuilder builder = new StringBuilder(commandName);
                    if (parameter != null) {
                        builder.append(' ');
                        builder.append(parameter);
                    }

                    Binding binding = new Binding(userInputs, null, null);
                    commandToUserInput.put(builder.toString(), binding);

                    // The reserved value is the same key prefixed with COMMAND_PREFIX, for example
                    // "COMMAND=selectBlockAtY extend". This distinguishes it from entries created
                    // for menu accelerators, which use MENU_ITEM_PREFIX.
                    builder.insert(0, COMMAND_PREFIX);
                    reservedUserInput.put(binding, builder.toString());
                }
            }
        }
    }

    protected void registerPlugins(Map<Object,List<String>> pluginErrors)
    {
        // FO processors are registered first, then image toolkits, then drives. Status messages
        // follow the same order, and the final empty message clears the last one.
        for (int i = 0; i < foProcessorPluginClassNames.length; ++i) {
            registerFOProcessorPlugin(foProcessorPluginClassNames[i], 
                                      pluginErrors);
        }

        for (int i = 0; i < imageToolkitPluginClassNames.length; ++i) {
            registerImageToolkitPlugin(imageToolkitPluginClassNames[i], 
                                       pluginErrors);
        }

        for (int i = 0; i < drivePluginClassNames.length; ++i) {
            registerDrivePlugin(drivePluginClassNames[i], 
                                pluginErrors);
        }

        showStatus("", true);
    }

    protected void registerDrivePlugin(String drivePluginClassName, 
                                       Map<Object,List<String>> pluginErrors)
    {
        showStatus(Msg.msg("registeringDrivePlugin", drivePluginClassName), 
                   false);

        // Each drive plugin registration also gives the "file" drive factory the current
        // preferences, if that factory is registered.
        DriveFactory driveFactory = DriveFactories.get("file");
        if (driveFactory != null)
            driveFactory.setPreferences(preferences);

        // Create the plug-in and register it.
        try {
            DriveFactory factory = (DriveFactory)
                Class.forName(drivePluginClassName).newInstance();
            DriveFactories.register(factory);
            
            factory.setPreferences(preferences);

            // Add its PreferencesSheet, if any, under "addon".
            PreferencesSheet sheet = factory.getPreferencesSheet();

            if (sheet != null) {
                checkAddOnPreferencesSheet();
                addPreferencesSheet(sheet, "addon");
            }
        } catch (Throwable e) {
            addError(pluginErrors, drivePluginClassName, 
                     Msg.msg("cannotCreateDrivePlugin", drivePluginClassName,
                             ThrowableUtil.reason(e)));
        }
    }

    /**
     * The shared "addon" parent sheet is created only once, when the first plugin supplies its own
     * sheet.
     */
    protected void checkAddOnPreferencesSheet()
    {
        if (getPreferencesSheet("addon") == null) {
            PreferencesSheet sheet = new PreferencesSheet("addon",
                                                          Msg.msg("addonOptionsTitle"));
            addPreferencesSheet(sheet, null);
        }
    }

    protected void registerFOProcessorPlugin(String foProcessorPluginClassName, 
                                             Map<Object,List<String>> pluginErrors)
    {
        showStatus(Msg.msg("registeringFOProcessorPlugin", foProcessorPluginClassName), 
                   false);

        // Create the plug-in and register it.
        try {
            FOProcessor foProcessor = (FOProcessor)
                Class.forName(foProcessorPluginClassName).newInstance();
            FOProcessors.register(foProcessor);

            foProcessor.setPreferences(preferences);

            // Add its PreferencesSheet, if any, under "addon".
            PreferencesSheet sheet = foProcessor.getPreferencesSheet();

            if (sheet != null) {
                checkAddOnPreferencesSheet();
                addPreferencesSheet(sheet, "addon");
            }
        } catch (Throwable e) {
            addError(pluginErrors, foProcessorPluginClassName, 
                     Msg.msg("cannotCreateFOProcessorPlugin", foProcessorPluginClassName,
                             ThrowableUtil.reason(e)));
        }
    }

    protected void registerImageToolkitPlugin(String imageToolkitPluginClassName, 
                                              Map<Object,List<String>> pluginErrors)
    {
        showStatus(Msg.msg("registeringImageToolkitPlugin", imageToolkitPluginClassName), 
                   false);

        try {
            ImageToolkit imageToolkit = (ImageToolkit)
                Class.forName(imageToolkitPluginClassName).newInstance();
            ImageToolkits.register(imageToolkit);
        } catch (Throwable e) {
            addError(pluginErrors, imageToolkitPluginClassName, 
                     Msg.msg("cannotCreateImageToolkitPlugin", 
                             imageToolkitPluginClassName,
                             ThrowableUtil.reason(e)));
        }
    }

    protected void loadConfigurations(Map<Object,List<String>> configErrors)
    {
        URL url;
        Loader configLoader;
        Configuration config;
        Configuration[] autoConfigs;

        autoConfigs = new Configuration[configurationURLs.length];
        configLoader = new Loader();

        // This walks the URLs in reverse so that the eviction rule below lets earlier URLs take
        // precedence. Files named customize.xxe are skipped here because loadUserConfigurations
        // handles them.
        for (int i = configurationURLs.length - 1; i >= 0; --i) {
            url = configurationURLs[i];
            if (!USER_CONFIGURATION_NAME.equals(URLUtil.getRawBaseName(url))) {
                showStatus(Msg.msg("loadingConfig", URLUtil.toLabel(url)), false);

                try {
                    config = configLoader.loadTranslated(url);
                } catch (Exception e) {
                    String reason;
                    if (e instanceof SAXParseException)
                        reason = DocumentLoader.format((SAXParseException) e);
                    else
                        reason = ThrowableUtil.reason(e);
                    addError(configErrors, url, Msg.msg("cannotLoadConfig", 
                                                        URLUtil.toLabel(url),
                                                        reason));
                    continue;
                }

                LoadError[] errors = configLoader.getErrors();
                for (int ii = 0; ii < errors.length; ++ii) {
                    addError(configErrors, url, 
                             errors[ii].getMessageWithLocation());
                }

                // A configuration that reported even one load error is discarded entirely. Its
                // messages were already added to configErrors, so the user sees why it is missing.
                if (config == null || errors.length > 0)
                    continue;

                // A configuration replaces any previously loaded
                // configuration having the same name.
                String configName = config.getName();
                // Only named configurations that contain a "detect" element are kept in
                // autoConfigs. Other configurations that loaded cleanly are still parsed but are
                // dropped here.
                if (configName != null && config.get("detect") != null) {
                    // Configuration URLs are visited from last to first, so any entry at a higher
                    // index j than i has already been loaded. A configuration with the same name
                    // at the lower index i evicts that earlier survivor. The net effect is that,
                    // among same-named configurations, the one listed first in configurationURLs
                    // wins. Example: for URLs [A, B, C] where A and C are both named "x", C is
                    // stored first, then A clears slot 2 and takes slot 0.
                    for (int j = autoConfigs.length - 1; j > i; --j) {
                        Configuration previous = autoConfigs[j];
                        if (previous != null && previous.getName().equals(configName)) {
                            autoConfigs[j] = null;
                            break;
                        }
                    }

                    autoConfigs[i] = config;
                }
            }
        }

        // Fill this.configurations

        int count = 0;
        // This pass compacts autoConfigs, which contains null slots for skipped, failed or evicted
        // entries. Two passes are used so the result array has exactly the right length and keeps
        // URL order.
        for (int i = 0; i < autoConfigs.length; ++i) {
            if (autoConfigs[i] != null)
                ++count;
        }

        this.configurations = new Configuration[count];

        count = 0;
        for (int i = 0; i < autoConfigs.length; ++i) {
            if (autoConfigs[i] != null)
                this.configurations[count++] = autoConfigs[i];
        }

        showStatus("", true);
    }

    protected void showConfigErrors(String[] startErrors,
                                    Map<Object,List<String>> guiErrors,
                                    Map<Object,List<String>> pluginErrors,
                                    Map<Object,List<String>> configErrors)
    {
        showConfigErrors(getDialogParent(), startErrors, 
                         guiErrors, pluginErrors, configErrors);
    }

    /**
     * The HTML is built with escaped text throughout, so error messages containing markup
     * characters are displayed literally.
     */
    public static final void showConfigErrors(Component parent,
                                              String[] startErrors,
                                              Map<Object,List<String>> guiErrors,
                                              Map<Object,List<String>> pluginErrors,
                                              Map<Object,List<String>> configErrors)
    {
        String message = formatConfigErrors(startErrors, guiErrors, 
                                            pluginErrors, configErrors);

        Alert.showWarningHTML(parent, Msg.msg("configurationHasErrors"), 
                              message, 600, 400);
    }

    public static final String formatConfigErrors(String[] startErrors,
                                                  Map<Object,List<String>> guiErrors,
                                                  Map<Object,List<String>> pluginErrors,
                                                  Map<Object,List<String>> configErrors)
    {
        StringBuilder buf = new StringBuilder();

        buf.append("<html><body>\n");

        if (startErrors != null && startErrors.length > 0) {
            buf.append("<h1>" + XMLText.escapeXML(Msg.msg("startErrors")) + "</h1>\n");
            buf.append("<ul>\n");

            for (int i = 0; i < startErrors.length; ++i) {
                String error = startErrors[i];
                buf.append("<li>");
                buf.append(XMLText.escapeXML(error));
                buf.append("</li>\n");
            }

            buf.append("</ul>\n");
        }

        if (guiErrors != null && guiErrors.size() > 0) {
            buf.append("<h1>" + XMLText.escapeXML(Msg.msg("guiErrors")) + "</h1>\n");
            appendConfigErrors(buf, guiErrors);
        }

        if (pluginErrors != null && pluginErrors.size() > 0) {
            buf.append("<h1>" + XMLText.escapeXML(Msg.msg("pluginErrors")) + "</h1>\n");
            appendConfigErrors(buf, pluginErrors);
        }

        if (configErrors != null && configErrors.size() > 0) {
            buf.append("<h1>" + XMLText.escapeXML(Msg.msg("configErrors")) + "</h1>\n");
            appendConfigErrors(buf, configErrors);
        }

        buf.append("</body></html>\n");
        return buf.toString();
    }

    public static final void appendConfigErrors(StringBuilder appendTo,
                                                Map<Object,List<String>> errors)
    {
        Set<Map.Entry<Object,List<String>>> entries = errors.entrySet();

        for (Map.Entry<Object,List<String>> entry : entries) {
            Object object = entry.getKey();
            List<String> objectErrors = entry.getValue();

            // The object key, which can be a URL, a class name or "customize.xxe", is shown
            // through toString() as the heading of its group.
            appendTo.append("<p><b>" + XMLText.escapeXML(object.toString()) + "</b></p>\n");
            appendTo.append("<ul>\n");

            int count = objectErrors.size();
            for (int ii = 0; ii < count; ++ii) {
                String error = objectErrors.get(ii);
                appendTo.append("<li>");
                appendTo.append(XMLText.escapeXML(error));
                appendTo.append("</li>\n");
            }

            appendTo.append("</ul>\n");
        }
    }

    protected ConfigCustomizations createConfigCustomizations()
    {
        return null;
    }

    protected void applyPreferences()
    {
        CachePreference[] cachePrefs = getCachePreferences();
        // Cache preferences are applied before the document loader and the parts read their own
        // preferences.
        for (CachePreference pref : cachePrefs)
            pref.apply(preferences);

        documentLoader.applyOpenPreferences();

        for (int i = 0; i < allParts.length; ++i)
            allParts[i].applyPreferences();
    }

    /**
     * Returns the user preferences.
     */
    public Preferences getPreferences()
    {
        return preferences;
    }

    /**
     * Returns the boolean value associated to the given preference key, or
     * <code>defaultValue</code> when the key is absent.<br/>
     * If {@link com.obdelio.xmleditapp.edition.Edition#IS_RESTRICTED_EDITION IS_RESTRICTED_EDITION}
     * is true, always returns <code>false</code>.
     *
     * @param preferenceKey the preference key to look for
     * @param defaultValue the value to be returned when the preference key
     * cannot be found
     * @return the value associated with the given key, the defaultValue
     * otherwise
     */
    public boolean getURLChooserPreference(String preferenceKey, boolean defaultValue)
    {
        // In the restricted edition, these preferences always read as false, whatever has been
        // stored.
        if (Edition.IS_RESTRICTED_EDITION)
            return false;

        return this.preferences.getBoolean(preferenceKey, defaultValue);
    }

    /**
     * Returns an array of {@link CachePreference} objects used by this App.
     */
    public CachePreference[] getCachePreferences()
    {
        // The three cache preferences are created once and then shared, so getCachePreference
        // always returns the same instances.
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
     * Returns the CachePreference with the given preference key.
     */
    public CachePreference getCachePreference(String key)
    {
        CachePreference[] prefs = getCachePreferences();
        for (CachePreference pref : prefs) {
            if (pref.key.equals(key))
                return pref;
        }

        return null;
    }

    /**
     * Returns the document loader.
     */
    public AppDocumentLoader getDocumentLoader()
    {
        return documentLoader;
    }

    /**
     * Returns the Configuration objects associated with this App.
     */
    public Configuration[] getConfigurations()
    {
        return configurations;
    }

    /**
     * Returns the Configuration objects associated with this App, after
     * having them customized by the ConfigCustomizations, if any.
     */
    public Configuration[] getCustomizedConfigurations()
    {
        Configuration[] configurations = getConfigurations();
        if (configurations == null)
            return null;

        ConfigCustomizations customizations = getConfigCustomizations();
        if (customizations != null) {
            // Each configuration is customized in place. An IOException on one configuration
            // leaves that configuration uncustomized and moves on to the next.
            for (Configuration configuration : configurations) {
                try {
                    customizations.customize(configuration);
                } catch (IOException e) {
                    // Ignored
                }
            }
        }

        return configurations;
    }

    public ConfigCustomizations getConfigCustomizations()
    {
        return configCustomizations;
    }

    public void ensureConfigIsCustomized(Configuration cfg)
    {
        ConfigCustomizations customizations = getConfigCustomizations();
        if (customizations != null) {
            try {
                customizations.customize(cfg);
            } catch (IOException e) {
                // Ignored.
            }
        }
    }

    /**
     * Recreates from scratch all Configuration objects associated with
     * this App.
     */
    public void reloadAllConfigurations() 
    {
        // Caches are cleared first, and each clear reports its result on the status line.
        CachePreference[] cachePreferences = getCachePreferences();
        for (CachePreference cachePref : cachePreferences) {
            if (cachePref.clear())
                showStatus(cachePref.clearedMessage());
            else
                showStatus(cachePref.cannotClearMessage());
        }

        LinkedHashMap<Object,List<String>> configErrors = 
            new LinkedHashMap<Object,List<String>>();

        // Extensions registered by earlier configuration loads are removed so that the reload
        // starts from built-in state. User commands and system properties are applied again by
        // loadUserConfigurations.
        SetAttribute.unregisterAllExtensions();
        ParameterGroups.unregisterAll();
        ImageToolkits.unregisterAllExternal();
        FormulaFunctions.getRegistry().unregisterAllNonPredefined();

        loadUserConfigurations(configErrors);
        compileDefaultBindings(configErrors);
        loadConfigurations(configErrors);

        // Only configuration errors are shown here. Start, GUI and plugin errors are reported only
        // at startup.
        if (configErrors.size() > 0)
            showConfigErrors(null, null, null, configErrors);

        // The customizations are reset so they apply again to the new Configuration objects.
        if (configCustomizations != null)
            configCustomizations.reset();
    }

    /**
     * Returns default key bindings. May return <code>null</code>.
     */
    public Binding[] getDefaultBindings()
    {
        return defaultBindings;
    }

    /**
     * Returns default key bindings as BindingSpec.
     */
    public BindingSpec[] getDefaultBindingSpecs() 
    {
        return defaultBindingSpecs;
    }

    public boolean isReservedKeyStroke(KeyStroke accelerator)
    {
        int keyCode = accelerator.getKeyCode();
        // KeyStrokes built from a typed character carry VK_UNDEFINED. Such keystrokes are never
        // reported as reserved.
        if (keyCode != KeyEvent.VK_UNDEFINED) {
            Binding binding = new Binding(UserInput.get(keyCode, accelerator.getModifiers()),
                                          null, null);
            return reservedUserInput.containsKey(binding);
        }

        return false;
    }

    public boolean isMenuAccelerator(UserInput[] userInputs)
    {
        Binding binding = new Binding(userInputs, null, null);

        // Only entries added by getAccelerator carry MENU_ITEM_PREFIX. Entries from
        // reserveUserInput carry COMMAND_PREFIX and return false here.
        String userData = reservedUserInput.get(binding);
        return (userData != null && userData.startsWith(MENU_ITEM_PREFIX));
    }

    public Map<Binding,String> getReservedUserInput()
    {
        return reservedUserInput;
    }

    public KeyStroke getAccelerator(AppAction action, KeyStroke accelerator)
    {
        KeyStroke menuAccelerator = null;

        if (action instanceof EditAction) {
            EditAction editAction = (EditAction) action;
            KeyStroke defaultAccelerator = null;

            Binding binding = getBinding(editAction);
            if (binding != null) {
                defaultAccelerator = bindingToKeyStroke(binding);
            }

            // The binding of the command has precedence over the given
            // accelerator.
            if (defaultAccelerator != null) {
                menuAccelerator = defaultAccelerator;
                accelerator = null;

                // The put replaces any COMMAND= entry that reserveUserInput stored for this
                // binding.
                reservedUserInput.put(binding, MENU_ITEM_PREFIX + action.getLabel());
            }
        }

        if (accelerator != null) {
            Binding binding = keyStrokeToBinding(accelerator);
            // The caller's accelerator is used only if no binding already reserves the same
            // keystroke. Otherwise no accelerator is returned and the existing reservation stays
            // in place.
            if (binding != null && !reservedUserInput.containsKey(binding)) {
                menuAccelerator = accelerator;
                reservedUserInput.put(binding, MENU_ITEM_PREFIX + action.getLabel());
            }
        }

        return menuAccelerator;
    }

    public Binding getBinding(EditAction editAction)
    {
        StringBuilder buf = new StringBuilder(editAction.getCommandName());
        String parameter = editAction.getParameter();
        if (parameter != null) {
            buf.append(' ');
            buf.append(parameter);
        }

        return commandToUserInput.get(buf.toString());
    }

    /**
     * Example: a binding made of two keystrokes, or of a mouse input, yields null. Callers must
     * therefore handle a missing accelerator.
     */
    public static final KeyStroke bindingToKeyStroke(Binding binding) 
    {
        // Only a binding made of a single user input having a key code
        // can be turned into a KeyStroke.

        UserInput[] userInputs = binding.getUserInputs();

        if (userInputs != null && userInputs.length == 1) {
            int keyCode = userInputs[0].getKeyCode();
            if (keyCode != KeyEvent.VK_UNDEFINED) {
                return KeyStroke.getKeyStroke(keyCode, 
                                              userInputs[0].getModifiers());
            }
        }

        return null;
    }

    public static final Binding keyStrokeToBinding(KeyStroke stroke)
    {
        int keyCode = stroke.getKeyCode();
        // Typed-character keystrokes have no key code, so they cannot be mapped to a Binding.
        if (keyCode == KeyEvent.VK_UNDEFINED)
            return null;

        return new Binding(UserInput.get(keyCode, stroke.getModifiers()),
                           null, null);
    }

    /**
     * Adds an OpenedDocumentHook to this App.
     *
     * @param hook the OpenedDocumentHook to add. Duplicates are not allowed.
     */
    public void addOpenedDocumentHook(OpenedDocumentHook hook)
    {
        // Duplicates are detected by identity, not by equals. Adding the same hook twice is
        // silently ignored.
        if (indexOfHook(hook) >= 0)
            return;

        // A new array is built on every change, so an array returned earlier by
        // getOpenedDocumentHooks is never modified afterwards.
        int len = openedDocumentHooks.length;
        OpenedDocumentHook[] temp = new OpenedDocumentHook[len + 1];

        if (len > 0)
            System.arraycopy(openedDocumentHooks, 0, temp, 0, len);
        temp[len] = hook;

        openedDocumentHooks = temp;
    }

    protected int indexOfHook(OpenedDocumentHook hook)
    {
        int len = openedDocumentHooks.length;
        for (int i = 0; i < len; ++i)
            if (openedDocumentHooks[i] == hook)
                return i;

        return -1;
    }

    /**
     * Removes an OpenedDocumentHook from this App.
     *
     * @param hook the OpenedDocumentHook to remove.
     */
    public void removeOpenedDocumentHook(OpenedDocumentHook hook)
    {
        int index = indexOfHook(hook);
        if (index < 0)
            return;

        int len = openedDocumentHooks.length;
        // Example: removing index 1 from 4 hooks copies element 0, then the 2 elements after index
        // 1, into a 3-slot array.
        OpenedDocumentHook[] temp = new OpenedDocumentHook[len - 1];

        if (index > 0)
            System.arraycopy(openedDocumentHooks, 0, temp, 0, index);

        int rest = len - (index + 1);
        if (rest > 0)
            System.arraycopy(openedDocumentHooks, index + 1, temp, index, rest);

        openedDocumentHooks = temp;
    }

    /**
     * Returns an array of all OpenedDocumentHooks registered with this App.
     */
    public OpenedDocumentHook[] getOpenedDocumentHooks() 
    {
        return openedDocumentHooks;
    }

    /**
     * Adds a PreferencesSheet to this App.
     *
     * @param sheet the sheet. Must have a non-<code>null</code> name.
     * @param parentSheetName name of the parent node of the node to be added
     * in the tree of PreferencesSheets. <code>null</code> if this node must
     * be a top-level node.
     */
    public void addPreferencesSheet(PreferencesSheet sheet, String parentSheetName)
    {
        int len = preferencesSheetInfos.length;
        PreferencesSheetInfo[] temp = new PreferencesSheetInfo[len + 1];
        System.arraycopy(preferencesSheetInfos, 0, temp, 0, len);

        temp[len] = new PreferencesSheetInfo(sheet, parentSheetName);
        preferencesSheetInfos = temp;

        // AppAware sheets initialise themselves from the App. Any other sheet named "addon" gets
        // the localized title instead.
        if (sheet instanceof AppAware)
            ((AppAware) sheet).initApp(this);
        else if ("addon".equals(sheet.getName()))
            sheet.setLabel(Msg.msg("addonOptionsTitle"));
    }

    public static final class PreferencesSheetInfo 
    {
        private PreferencesSheet preferencesSheet;
        private String parentName;

        public PreferencesSheetInfo(PreferencesSheet preferencesSheet,
                                    String parentName)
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
    }

    public PreferencesSheetInfo[] getPreferencesSheetInfo()
    {
        return preferencesSheetInfos;
    }

    /**
     * Returns the PreferencesSheet with the given name. May return
     * <code>null</code>.
     *
     * @see #addPreferencesSheet
     */
    public PreferencesSheet getPreferencesSheet(String name)
    {
        for (int i = 0; i < preferencesSheetInfos.length; ++i) {
            // This compares names with equals on the sheet's name, which relies on the rule that
            // every sheet has a non-null name.
            PreferencesSheet sheet = preferencesSheetInfos[i].preferencesSheet;
            if (sheet.getName().equals(name))
                return sheet;
        }

        return null;
    }

    /**
     * Adds an AppPart to this App. Must be called before the parts of this
     * App are compiled.
     */
    public void addPart(AppPart part, String name) 
    {
        if (allParts != null)
            throw new IllegalStateException();

        // A second part added under the same name replaces the first in the map. The first part
        // has still had initApp called on it.
        parts.put(name, part);
        part.initApp(this, name);
    }

    public AppPart[] getParts() 
    {
        return allParts;
    }

    public AppPart getPart(String name)
    {
        return (AppPart) parts.get(name);
    }

    public AppAction getAction(String name)
    {
        AppPart part = getPart(name);
        if (part != null && part instanceof AppAction)
            return (AppAction) part;
        else
            return null;
    }

    public NewDocumentAction getNewDocumentAction()
    {
        // Like the other well-known actions, this is looked up by a fixed part name and returns
        // null if it is missing or of another type.
        AppPart part = getPart("newAction");
        if (part != null && part instanceof NewDocumentAction)
            return (NewDocumentAction) part;
        else
            return null;
    }

    public OpenDocumentAction getOpenDocumentAction()
    {
        AppPart part = getPart("openAction");
        if (part != null && part instanceof OpenDocumentAction)
            return (OpenDocumentAction) part;
        else
            return null;
    }

    public EditDocumentService getEditDocumentService()
    {
        // This returns null if "XXE.edit" is not registered or if the registered command is not an
        // EditDocumentService.
        Command command = Commands.getCommand("XXE.edit");
        if (command != null && command instanceof EditDocumentService)
            return (EditDocumentService) command;
        else
            return null;
    }

    public SetReadOnlyDocumentAction getSetReadOnlyDocumentAction()
    {
        AppPart part = getPart("setReadOnlyAction");
        if (part != null && part instanceof SetReadOnlyDocumentAction)
            return (SetReadOnlyDocumentAction) part;
        else
            return null;
    }

    public CloseDocumentAction getCloseDocumentAction()
    {
        AppPart part = getPart("closeAction");
        if (part != null && part instanceof CloseDocumentAction)
            return (CloseDocumentAction) part;
        else
            return null;
    }

    public QuitApplicationAction getQuitApplicationAction()
    {
        AppPart part = getPart("quitAction");
        if (part != null && part instanceof QuitApplicationAction)
            return (QuitApplicationAction) part;
        else
            return null;
    }

    public AppPart ensurePartIsVisible(String partName) 
    {
        AppPart part = parts.get(partName);
        if (part != null)
            ensurePartIsVisible(part);

        return part;
    }

    public void ensurePartIsVisible(AppPart part) 
    {
    }

    /**
     * Creates an OpenedDocument.
     */
    public OpenedDocument createOpenedDocument() 
    {
        return new OpenedDocument(this);
    }

    /**
     * Adds an OpenedDocument to this App.
     */
    public void addOpenedDocument(OpenedDocument openedDoc) 
    {
        addOpenedDocument(openedDoc, null);
    }

    public abstract void addOpenedDocument(OpenedDocument openedDoc, 
                                           Object openedDocSettings);

    public abstract Object getOpenedDocumentSettings(OpenedDocument openedDoc);

    /**
     * Removes an OpenedDocument from this App.
     */
    public abstract void removeOpenedDocument(OpenedDocument openedDoc);

    public void removeAllOpenedDocuments()
    {
        OpenedDocument[] openedDocuments = getOpenedDocuments();
        for (int i = 0; i < openedDocuments.length; ++i)
            removeOpenedDocument(openedDocuments[i]);
    }

    public int getOpenedDocumentCount()
    {
        return getOpenedDocuments().length;
    }

    /**
     * Returns an array of all OpenedDocuments added to this App.
     */
    public abstract OpenedDocument[] getOpenedDocuments();

    /**
     * Returns the OpenedDocument with the given location. May return
     * <code>null</code>.
     */
    public OpenedDocument getOpenedDocument(URL location) 
    {
        OpenedDocument[] docs = getOpenedDocuments();
        for (int i = 0; i < docs.length; ++i)
            if (docs[i].getLocation().equals(location))
                return docs[i];

        return null;
    }

    /**
     * Returns the OpenedDocument whose document is doc. May return
     * <code>null</code>.
     */
    public OpenedDocument getOpenedDocument(Document doc)
    {
        OpenedDocument[] docs = getOpenedDocuments();
        for (int i = 0; i < docs.length; ++i)
            if (docs[i].getDocument() == doc)
                return docs[i];

        return null;
    }

    /**
     * Causes an OpenedDocument to become the active OpenedDocument.
     */
    public void setActiveOpenedDocument(OpenedDocument openedDoc) 
    {
        Editor editor = getActiveEditor();
        // If this document is already active, nothing happens. If it has no editor, the active
        // editor is also left unchanged.
        if (editor != null && editor.getOpenedDocument() == openedDoc) {
            // unchanged
            return;
        }

        Editor[] editors = getEditors(openedDoc);
        if (editors.length > 0)
            setActiveEditor(editors[0]);
    }

    /**
     * Returns the active OpenedDocument. May return <code>null</code>.
     */
    public OpenedDocument getActiveOpenedDocument() 
    {
        Editor editor = getActiveEditor();
        return (editor == null) ? null : editor.getOpenedDocument();
    }

    /**
     * Returns the document of the active Editor. May return
     * <code>null</code>.
     */
    public Document getActiveDocument()
    {
        Editor editor = getActiveEditor();
        return (editor == null) ? null : editor.getDocument();
    }

    public abstract void addEditor(Editor editor, Object editorSettings); 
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
        Editor[] editors1 = getEditors();
        // The array is allocated for the worst case and trimmed afterwards. Example: 5 editors of
        // which 2 show openedDoc give a 2-element array.
        Editor[] editors2 = new Editor[editors1.length];

        int count = 0;

        for (int i = 0; i < editors1.length; ++i) {
            Editor editor = editors1[i];
            if (editor.getOpenedDocument() == openedDoc)
                editors2[count++] = editor;
        }

        if (count != editors2.length) {
            Editor[] temp = new Editor[count];
            System.arraycopy(editors2, 0, temp, 0, count);
            editors2 = temp;
        }

        return editors2;
    }

    public abstract void setActiveEditor(Editor editor);
    public abstract Editor getActiveEditor();

    public DocumentView getActiveDocumentView()
    {
        Editor editor = getActiveEditor();
        return (editor == null) ? null : editor.getDocumentView();
    }

    /**
     * Informs all AppParts of this App that the active Editor has changed.
     */
    protected void activeEditorChanged()
    {
        for (int i = 0; i < allParts.length; ++i)
            allParts[i].activeEditorChanged();
    }

    public void setTitle(String t) 
    {
        this.title = t;
    }

    public String getTitle()
    {
        // If no title has been set, the product's full name is used.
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
        // The default icon is loaded on first use and then cached.
        if (defaultIcon == null)
            defaultIcon = ImageResource.get(App.class, "appIcon.png");

        return defaultIcon;
    }

    /**
     * Returns the default parent of dialogs.
     */
    public abstract Component getDialogParent();

    /**
     * Shows or hides the wait cursor.
     *
     * @param b whether showing a wait cursor is required.
     */
    public abstract void waitCursor(boolean b);

    /**
     * Associates the given help ID to the given dialog.
     */
    public void setHelpId(Component dialog, String helpID) 
    {
    }

    /**
     * Shows a status message in this App, which is supposed to
     * ``disappear'' after some time. Invoke this method with a full
     * sentence that begins with a capital letter and ends with a
     * period.
     */
    public void showStatus(String message)
    {
        showStatus(message, true);
    }

    /**
     * Shows a status message in this App.
     *
     * @param message a full sentence that begins with a capital letter
     * and ends with a period.
     * @param withTimeout whether this status must ``disappear'' after
     * ten seconds.
     */
    public void showStatus(String message, boolean withTimeout)
    {
        // Any pending timeout is cancelled first, so an older timer cannot clear this newer
        // message.
        if (statusTimeout != null) {
            statusTimeout.stop();
            statusTimeout = null;
        }

        doShowStatus(message);

        // An empty or null message clears the status without logging it and without starting a
        // timer.
        if (message != null && message.length() > 0) {
            statusLog.info(message);

            if (withTimeout) {
                // The message disappears after 10000 ms, which is ten seconds.
                statusTimeout = new Timer(10000, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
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
        if (statusWindow != null)
            statusWindow.showStatus((message != null) ? message : "");
    }

    /**
     * Returns the log used to record status messages.
     */
    public Log getStatusLog()
    {
        return statusLog;
    }

    /**
     * Returns the name of the log used to record status messages.
     */
    public String getStatusLogName() 
    {
        return Msg.msg("statusLog");
    }

    /**
     * Informs this App (more exactly every AppPart in this App), that
     * the namespace prefixes in effect for some OpenedDocument have changed.
     */
    public void namespacePrefixesChanged(OpenedDocument oDoc)
    {
        int count = allParts.length;

        // Parts learn about documents that are not active only through AppPart2. For the active
        // document, every part is notified through the call that takes no arguments.
        if (oDoc != getActiveOpenedDocument()) {
            for (int i = 0; i < count; ++i) {
                AppPart part = allParts[i];
                if (part instanceof AppPart2)
                    ((AppPart2) part).namespacePrefixesChanged(oDoc);
            }
        } else {
            for (int i = 0; i < count; ++i)
                allParts[i].namespacePrefixesChanged();
        }

        Editor[] editors = getEditors();

        for (int i = 0, len = editors.length; i < len; ++i) {
            Editor editor = editors[i];
            if (editor.getOpenedDocument() == oDoc) {
                DocumentView docView = editor.getDocumentView();
                // Views without a style sheet only need a refresh. Styled views are rebuilt from
                // the root element so that the new prefixes are used.
                if (editor.getStyleSheetInfo() == null) {
                    docView.refresh();
                } else {
                    docView.rebuildView(docView.getDocument().getRootElement());
                }
            }
        }
    }

    /**
     * Informs this App (more exactly every AppPart in this App), that
     * the save state of some OpenedDocument has changed.
     */
    public void saveStateChanged(OpenedDocument oDoc)
    {
        int count = allParts.length;

        if (oDoc != getActiveOpenedDocument()) {
            for (int i = 0; i < count; ++i) {
                AppPart part = allParts[i];
                if (part instanceof AppPart2)
                    ((AppPart2) part).saveStateChanged(oDoc);
            }
        } else {
            for (int i = 0; i < count; ++i)
                allParts[i].saveStateChanged();
        }

        // Inclusions are updated only when the document has just become saved, meaning no save is
        // needed any more.
        if (!oDoc.isSaveNeeded())
            updateInclusions(oDoc);
    }

    protected void updateInclusions(OpenedDocument oDoc)
    {
        if (preferences.getBoolean("updateInclusionsOnSave", true)) {
            // The updater runs once for each batch. It is scheduled only when this document is the
            // first one queued, and later additions join the pending run.
            if (inclusionUpdater.add(oDoc) == 1)
                SwingUtilities.invokeLater(inclusionUpdater);
        }
    }

    /**
     * Informs this App (more exactly every AppPart in this App), that
     * the validity state of some OpenedDocument has changed.
     */
    public void validityStateChanged(OpenedDocument oDoc)
    {
        int count = allParts.length;

        if (oDoc != getActiveOpenedDocument()) {
            for (int i = 0; i < count; ++i) {
                AppPart part = allParts[i];
                if (part instanceof AppPart2)
                    ((AppPart2) part).validityStateChanged(oDoc);
            }
        } else {
            for (int i = 0; i < count; ++i)
                allParts[i].validityStateChanged();
        }
    }

    /**
     * Informs this App (more exactly every AppPart in this App), that
     * the undo state of some OpenedDocument has changed.
     */
    public void undoStateChanged(OpenedDocument oDoc)
    {
        int count = allParts.length;

        if (oDoc != getActiveOpenedDocument()) {
            for (int i = 0; i < count; ++i) {
                AppPart part = allParts[i];
                if (part instanceof AppPart2)
                    ((AppPart2) part).undoStateChanged(oDoc);
            }
        } else {
            for (int i = 0; i < count; ++i)
                allParts[i].undoStateChanged();
        }
    }

    /**
     * Informs this App (more exactly every AppPart in this App), that
     * the editing context of some OpenedDocument has changed.
     */
    public void editingContextChanged(OpenedDocument oDoc)
    {
        int count;

        if (oDoc != getActiveOpenedDocument()) {
            count = allParts.length;
            for (int i = 0; i < count; ++i) {
                AppPart part = allParts[i];
                if (part instanceof AppPart2)
                    ((AppPart2) part).editingContextChanged(oDoc);
            }
        } else {
            // For the active document, only the parts that were marked editing-context sensitive
            // in compileParts are notified, in that list's order.
            count = editingContextSensitiveParts.length;
            for (int i = 0; i < count; ++i)
                editingContextSensitiveParts[i].editingContextChanged();
        }
    }

    public void readOnlyStateChanged(OpenedDocument oDoc)
    {
        DocumentView docView = getActiveDocumentView();
        // Any in-progress element edit in the active view is dropped before parts are told that
        // the editing context has changed.
        if (docView != null)
            docView.getElementEditor().setEditedElement(null);

        editingContextChanged(oDoc);
    }

    /**
     * Disposes of this App.
     */
    public void dispose()
    {
        // Documents are removed before the preferences are saved. Parts are detached last, because
        // flushPreferences still calls on every part.
        removeAllOpenedDocuments();
        savePreferences();
        detachParts();
    }

    /**
     * Flushes then saves the preferences associated with this App.
     */
    public void savePreferences()
    {
        flushPreferences();
        preferences.save();
    }

    public void flushPreferences()
    {
        // This requires compiled parts. Before compileParts, allParts is null.
        for (int i = 0, len = allParts.length; i < len; ++i)
            allParts[i].flushPreferences();
    }
}
