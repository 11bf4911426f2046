/*
 * Runs the multi-document editor as a stand-alone application in its own top-level window. Startup
 * is split into two phases: the first creates the per-user preferences directory and applies
 * locale, look-and-feel and feature preferences before the GUI is built, and the second finishes
 * setup once the GUI exists. Several setup steps are guarded by keys in sharedObjects, so each
 * runs at most once while that map holds its key. When the host is a JFrame, the frame is sized
 * and placed from saved geometry, and its listeners write the geometry back whenever the window
 * moves or is resized. Preferences and customized configurations are loaded from and saved to
 * files under the user preferences directory.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.HelpSystem;
import com.obdelio.guiutil.InitLAF;
import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmledit.cmd.namespace.DeclareNamespace;
import com.obdelio.xmledit.cmd.xsearch.XPathSearch;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppList;
import com.obdelio.xmleditapp.kit.InitErrors;
import com.obdelio.xmleditapp.kit.QuitApplicationService;
import com.obdelio.xmleditapp.xkit.MultiDocApp;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JFrame;

public class StandAloneApp extends MultiDocApp
{
    public StandAloneApp(Map<String, Object> appSpecs)
    {
        super(appSpecs);
    }

    //

    protected void initialize1(
        InitErrors configErrors, InitErrors guiErrors)
    {
        // The preferences directory is created before preferences are initialized, because
        // loadPreferences and storePreferences only read and write files inside that directory.
        initSystemProperties();

        initPreferencesDir();
        initPreferences();
        forwardToOtherInstance();
        applyGUIPreferences();

        initFileChooser();
        initNetworking();
        initXMLCatalogs();
        initLoadDocument();
        initCommands();

        initUserConfigurations(configErrors);
        initBindingSpecs();
        initHelp();
        initGUI(guiErrors);
    }

    protected void initialize2(
        InitErrors configErrors, InitErrors guiErrors)
    {
        initParts();
        initBindings(configErrors);
        initAuthentication();

        // Plugin errors get their own section so that reportConfigErrors can report them together
        // with the configuration and GUI errors.
        InitErrors plgErrors = new InitErrors(
            InitErrors.sectionTitle("pluginErrors"));

        initPlugins(plgErrors);
        initConfigurations(configErrors);
        applyPreferences();
        initServices();
        activeEditorChanged();

        boolean hasUserConfigurationError =
            reportConfigErrors(configErrors, guiErrors, plgErrors);
        // The state becomes INITIALIZED only after errors are reported, and the command line is
        // processed last, knowing whether a user configuration failed.
        state = App.State.INITIALIZED;

        processCommandLine(hasUserConfigurationError);
    }

    //

    protected void initPreferencesDir()
    {
        // The key is stored only after the call returns, so if doInitPreferencesDir throws, a
        // later call tries again.
        if (!sharedObjects.containsKey("initPreferencesDir")) {
            doInitPreferencesDir();
            sharedObjects.put("initPreferencesDir", Boolean.TRUE);
        }
    }

    protected void doInitPreferencesDir()
    {
        File userPreferencesDir = (File)
            appSpecs.get("userPreferencesDirectory");

        // Without a user preferences directory nothing is created, and getUserPreferencesFile
        // returns null for every request.
        if (userPreferencesDir == null)
            return;

        // The empty entry stands for the root directory itself, so the root is handled first, and
        // "cache" comes before "cache/schema".
        String[] subdirs = {
            "",
            "addon",
            "spell",
            "custom",
            "cache",
            "cache/schema"
        };

        for (String subdir : subdirs) {
            File dir;
            if (subdir.length() == 0) {
                dir = userPreferencesDir;
            } else {
                // Entries are written with '/' and converted to the platform separator, so
                // "cache/schema" becomes "cache\schema" on Windows.
                if (File.separatorChar != '/') {
                    if (subdir.indexOf('/') >= 0) {
                        subdir = subdir.replace('/', File.separatorChar);
                    }
                }
                dir = new File(userPreferencesDir, subdir);
            }

            // Stops at the first failure, after which userPreferencesDirectory is no longer in
            // appSpecs and the loop creates nothing more.
            if (!doInitPreferencesDir(dir)) {
                break;
            }
        }
    }

    /**
     * Returns true when dir is a directory at the end. On an IOException it logs the reason and
     * drops userPreferencesDirectory from appSpecs, so later getUserPreferencesFile calls return
     * null and preferences are neither loaded nor stored.
     */
    protected boolean doInitPreferencesDir(File dir)
    {
        if (dir.isDirectory()) {
            return true;
        } else {
            boolean ok = true;
            try {
                if (dir.exists()) {
                    // A plain file is in the way of the directory.
                    FileUtil.deleteFileOrDir(dir);
                }
                FileUtil.checkedMkdirs(dir);
            } catch (IOException e) {
                statusLog.error(
                    ThrowableUtil.reason(e) + 
                    "\n(No persistent user preferences.)");

                appSpecs.remove("userPreferencesDirectory");
                ok = false;
            }
            return ok;
        }
    }

    protected void setPreferences(Preferences preferences)
    {
        // The checksum is checked, and possibly rewritten, before the superclass receives the
        // preferences, and the stored locale is applied last.
        verifyChecksum(preferences);
        super.setPreferences(preferences);
        applyLocalePreferences(preferences);
    }

    // Computes the time left in the evaluation period from the timestamp
    // stored in the user preferences.
    protected void verifyChecksum(Preferences preferences)
    {
        // In the evaluation edition, the period restarts through resetChecksum when the checksum
        // is missing, cannot be parsed or is negative, or when the stored version differs; a
        // missing version key counts as the current version.
        if (Edition.IS_EVALUATION_EDITION) {
            final String ChecksumKey = "checksum";
            String myChecksum = preferences.getString(ChecksumKey, null);
            if (myChecksum == null) {
                resetChecksum(preferences);
                return;
            }

            final String VersionKey = "xxeVersion";
            String version = Edition.getVersionString();
            String xxeVersion = preferences.getString(VersionKey, version);

            if (!xxeVersion.equals(version)) {
                resetChecksum(preferences);
                return;
            }

            long otherChecksum = -1;
            try {
                // The value is parsed in base 36, the radix that resetChecksum writes with; a
                // parse failure leaves -1, which sends control to the reset below.
                otherChecksum = Long.parseLong(myChecksum, 36);
            } catch (NumberFormatException ignored) {
            }
            if (otherChecksum < 0) {
                resetChecksum(preferences);
                return;
            }

            // Example: a checksum holding start time T gives an expiration of T + 2,592,000,000 ms
            // (30 days). That expiration is capped at a fixed constant before now is subtracted,
            // so the result is negative once the period has passed.
            long myExpirationTimestamp = otherChecksum + MONTH_MILLIS;
            evaluationTimeLeft =
                Math.min(myExpirationTimestamp, 1461170786071L) - 
                System.currentTimeMillis();
        } else {
            // Outside the evaluation edition, any stored checksum is removed and
            // evaluationTimeLeft is not set.
            preferences.remove("checksum");
        }
    }

    protected void resetChecksum(Preferences preferences)
    {
        long now = System.currentTimeMillis();
        // Stores the current time in base 36; for example, 1000 ms would be written as "rs". A
        // full 30-day period is then granted.
        preferences.putString("checksum", Long.toString(now, 36));
        evaluationTimeLeft = MONTH_MILLIS;
    }

    protected void applyLocalePreferences(Preferences preferences)
    {
        // The default "-" means no locale preference. Any other value must equal Locale.toString()
        // of an installed locale, such as "fr_FR"; otherwise it is ignored.
        String localeString = preferences.getString("locale", "-");
        if (!"-".equals(localeString)) {
            Locale[] locales = Locale.getAvailableLocales();

            Locale locale = null;
            for (Locale l : locales) {
                if (l.toString().equals(localeString)) {
                    locale = l;
                    break;
                }
            }

            if (locale != null) {
                setDefaultLocale(locale);
            }
        }
    }

    /**
     * Does nothing here. It runs after preferences are initialized and before the GUI preferences
     * are applied.
     */
    protected void forwardToOtherInstance()
    {
    }

    protected void applyGUIPreferences()
    {
        // Uses the same run-once guard on sharedObjects as initPreferencesDir.
        if (!sharedObjects.containsKey("applyGUIPreferences")) {
            doApplyGUIPreferences();
            sharedObjects.put("applyGUIPreferences", Boolean.TRUE);
        }
    }

    protected void doApplyGUIPreferences()
    {
        InitLAF.init(preferences, getStatusLogName());
        applyFeaturesPreferences();
    }

    protected void applyFeaturesPreferences()
    {
        // Features are on by default: each name in FeatureList.ALL that is missing from the
        // "unselectedFeatures" preference (default FeatureList.UNSELECTED) gets a system property
        // set to "1". Properties are only ever set here, never cleared.
        String[] unselectedFeatures = preferences.getStrings(
            "unselectedFeatures", FeatureList.UNSELECTED);

        for (String feature : FeatureList.ALL) {
            if (!StringList.contains(unselectedFeatures, feature)) {
                System.setProperty("XXE.Feature." + feature, "1");
            }
        }
    }

    //

    protected boolean needInitNetworking()
    {
        // Returns true unconditionally, so networking is always initialized for this application.
        return true;
    }

    protected void doInitHelp()
    {
        // The app registers itself in the app list first, because the help service is built from
        // that list.
        AppList.addApp(this, null);

        // Help is optional: any failure to set up JavaHelp is ignored.
        try {
            HelpSystem.setService(new JavaHelpService(AppList.getAppList(
                                                          this)));

            // Help buttons are turned on for these dialogs only if the help service was installed
            // without throwing.
            DeclareNamespace.setDialogHasHelp(true);
            XPathSearch.setDialogHasHelp(true);
        } catch (Throwable ignored) {
        }
    }

    //

    protected void realizeGUISpec(InitErrors errors)
    {
        // After the superclass builds the GUI, the document tabs are tagged with a help topic. A
        // JFrame host is then configured and shown; hosts of any other type are left alone.
        super.realizeGUISpec(errors);

        setHelpId(openedDocumentPane, "openedDocumentTabs");

        JFrame frame = getFrameHost();
        if (frame != null) {
            configureFrame(frame);
            showFrame(frame);
        }
    }

    protected JFrame getFrameHost()
    {
        // Returns null when there is no host or the host is not a JFrame, which skips the title,
        // geometry and Mac integration steps that need a frame.
        if (hostComponent != null && hostComponent instanceof JFrame) {
            return (JFrame) hostComponent;
        } else {
            return null;
        }
    }

    protected TabbedSplitPane createOpenedDocumentTabs()
    {
        String text = null;
        // Beta and alpha builds always carry a stamp, while other builds carry one only in the
        // evaluation edition. With no stamp text, a plain TabbedSplitPane is used.
        switch (Edition.VERSION_LEVEL_TYPE) {
        case BETA :
            text = "Beta 0";
            break;
        case ALPHA :
            text = "Alpha 0";
            break;
        default :
            // Only display for the Evaluation Edition.
            if (Edition.IS_EVALUATION_EDITION) {
                text = "Evaluation Edition";
            }
            break;
        }

        TabbedSplitPane pane;
        if (text == null) {
            pane = new TabbedSplitPane();
        } else {
            pane = new StampedTabbedSplitPane(text);
        }
        return pane;
    }

    protected void configureFrame(final JFrame frame)
    {
        frame.setTitle(getTitle());
        frame.setIconImage(getIcon());
        // Closing is handled by windowClosing() below.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent event)
                {
                    // Quitting goes through the QuitApplicationService, passing false. Without
                    // that service the app is disposed and the JVM exits with status 0, even if
                    // dispose throws.
                    QuitApplicationService service =
                        getQuitApplicationService();
                    if (service != null) {
                        service.quitApplication(false);
                    } else {
                        System.err.println(
                            "No QuitApplicationService; dispose and exit.");
                        try {
                            dispose();
                        } catch (Throwable ignored) {
                        }
                        System.exit(0);
                    }
                }
            });

        // If the window is resized or moved, we can immediately save its
        // new geometry.
        frame.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent event)
                {
                    updatePreferences();
                }

                public void componentMoved(ComponentEvent event)
                {
                    updatePreferences();
                }

                private void updatePreferences()
                {
                    // if normal size...
                    if (frame.getExtendedState() == 0) {
                        // Bounds are saved only while the frame is in normal state (extended state
                        // 0), so a maximized size never replaces the restored geometry.
                        preferences.putRectangle("geometry", 
                            frame.getBounds());
                    }
                }
            });
    }

    protected void showFrame(JFrame frame)
    {
        // The clipped bounds are set before the frame becomes visible, and the saved maximized
        // state is applied only after it is shown.
        applyGeometryPreferences(frame);
        frame.setVisible(true); // !
        applyWindowPreferences(frame);
    }

    protected void applyGeometryPreferences(JFrame frame)
    {
        // Falls back to 900x700 when the GUI spec gives no positive size; both values pass through
        // AWTUtil.px before use.
        if (guiLayoutInfo.width <= 0 || guiLayoutInfo.height <= 0) {
            guiLayoutInfo.width = 900;
            guiLayoutInfo.height = 700;
        }

        Rectangle defaultGeometry = new Rectangle(0, 0, 
            AWTUtil.px(guiLayoutInfo.width), AWTUtil.px(guiLayoutInfo.height));
        Rectangle geometry = preferences.getRectangle("geometry", 
            defaultGeometry);

        // Clip geometry.
        Rectangle screenGeometry = 
            frame.getGraphicsConfiguration().getBounds();
        // Example: a saved 2000x1200 window on a 1920x1080 screen shrinks to 1920x1080. A zero or
        // negative size falls back to the default size instead.
        if (geometry.width <= 0) {
            geometry.width = defaultGeometry.width;
        }
        if (geometry.width > screenGeometry.width) {
            geometry.width = screenGeometry.width;
        }
        if (geometry.height <= 0) {
            geometry.height = defaultGeometry.height;
        }
        if (geometry.height > screenGeometry.height) {
            geometry.height = screenGeometry.height;
        }

        // Cascading happens before the position is clipped, so an offset window still stays on
        // screen. Example: with a screen at x=0 that is 1920 wide, a 400-wide window at x=1800
        // overflows (2200 > 1920), so x becomes 1520.
        setLocationRelativeToPreviousApp(geometry);
        if (geometry.x < screenGeometry.x) {
            geometry.x = screenGeometry.x;
        } else {
            if (geometry.x + geometry.width >
                screenGeometry.x + screenGeometry.width) {
                geometry.x = screenGeometry.x + screenGeometry.width - 
                    geometry.width;
            }
        }
        if (geometry.y < screenGeometry.y) {
            geometry.y = screenGeometry.y;
        } else {
            if (geometry.y + geometry.height > 
                screenGeometry.y + screenGeometry.height) {
                geometry.y = screenGeometry.y + screenGeometry.height - 
                    geometry.height;
            }
        }

        frame.setBounds(geometry);
        // The clipped geometry is saved back, so the next launch starts from on-screen values.
        preferences.putRectangle("geometry", geometry);
    }

    // Cascade the window relative to the previous application window.
    protected void setLocationRelativeToPreviousApp(Rectangle geometry)
    {
        // The labeled block gives an early exit. Only the most recently registered app cascades:
        // it searches backwards for the nearest StandAloneApp that has a JFrame and offsets 10
        // pixels from that frame's corner, so a frame at (100,50) gives (110,60). Nothing changes
        // when this app is alone or is not the last one in the list.
        right_now:
        {
            List appList = AppList.getAppList(this);
            int size;

            if (appList == null || (size = appList.size()) <= 1) {
                break right_now;
            }

            if (this != appList.get(size - 1)) {
                break right_now;
            }

            for (int i = size - 2; i >= 0; --i) {
                App app = (App) appList.get(i);

                if (app == null || !(app instanceof StandAloneApp)) {
                    continue;
                }

                JFrame frame = ((StandAloneApp) app).getFrameHost();
                if (frame != null) {
                    int delta = 10;
                    geometry.x = frame.getX() + delta;
                    geometry.y = frame.getY() + delta;
                    break right_now;
                }
            }
        }
    }

    protected void applyWindowPreferences(JFrame frame)
    {
        // Reads the values written by flushWindowPreferences. "both", "vertical" and "horizontal"
        // map to maximized states, and anything else leaves the frame in its shown normal state.
        String maximized = preferences.getString("maximized", "no");

        int state = Frame.NORMAL;
        if ("both".equals(maximized)) {
            state = Frame.MAXIMIZED_BOTH; // == Frame.MAXIMIZED_VERT + Frame.MAXIMIZED_HORIZ
        } else if ("vertical".equals(maximized)) {
            state = Frame.MAXIMIZED_VERT;
        } else if ("horizontal".equals(maximized)) {
            state = Frame.MAXIMIZED_HORIZ;
        }

        if (state != Frame.NORMAL) {
            frame.setExtendedState(state);
        }
    }

    //

    protected Configuration loadConfiguration(
        URL url, Loader loader, InitErrors errors)
    {
        // Each loaded configuration is wrapped in CustomizableConfig so that
        // storeCustomizedConfiguration can later save it; null is returned unchanged.
        Configuration config = super.loadConfiguration(url, loader, errors);
        if (config != null) {
            config = new CustomizableConfig(config);
        }
        return config;
    }

    protected void initServices()
    {
        if (!sharedObjects.containsKey("initServices")) {
            doInitServices();
            sharedObjects.put("initServices", Boolean.TRUE);
        }
    }

    protected void doInitServices()
    {
        addPlatformDependentSupport();
    }

    protected void addPlatformDependentSupport()
    {
        // Desktop integration is added only on Mac OS with a JFrame host. The app is registered
        // first, as in doInitHelp, because the integration receives the app list.
        if (SystemUtil.IS_MAC_OS && getFrameHost() != null) {
            AppList.addApp(this, null);
            new DesktopIntegration(AppList.getAppList(this));
        }
    }

    //

    public void setHelpId(final Component component, final String topicId)
    {
        HelpSystem.setHelpTopicId(component, topicId);
    }

    protected void showTitle(String title)
    {
        JFrame frame = getFrameHost();
        if (frame != null) {
            frame.setTitle(title);
        }
    }

    //

    protected void loadPreferences(Preferences preferences)
    {
        // If there is no preferences directory or file, the preferences object is left unchanged.
        File file = getUserPreferencesFile("preferences.properties");
        if (file != null && file.isFile()) {
            preferences.load(file);
        }
    }

    public void storePreferences(Preferences preferences)
    {
        File dir = getUserPreferencesFile();
        // Writes preferences.properties only when the preferences directory exists, passing the
        // product's full name to save.
        if (dir != null && dir.isDirectory()) {
            File file = new File(dir, "preferences.properties");
            preferences.save(file, Edition.getProductFullName());
        }
    }

    public boolean storeCustomizedConfiguration(Configuration config)
    {
        // Only configurations wrapped by loadConfiguration can be saved; any other configuration,
        // or null, returns false.
        if (config != null && config instanceof CustomizableConfig) {
            return ((CustomizableConfig) config).saveCustomization(this);
        }
        return false;
    }

    //

    /**
     * {@inheritDoc}
     *
     * <p>Returns the <code>spell</code> subdirectory of the user
     * preferences directory, or null if there is no such directory.
     */
    public File getPersonalDictionariesDirectory()
    {
        return getUserPreferencesFile("spell");
    }

    //

    public File getSchemaCacheDirectory()
    {
        // Resolves to the cache/schema subdirectory that doInitPreferencesDir creates, or null
        // when there is no preferences directory.
        return getUserPreferencesFile("cache", "schema");
    }

    //

    /**
     * Returns the directory where this application is installed
     * followed by a sequence of zero or more path components,
     * if any.
     *
     * @return the requested file or null if the install directory
     * is not known.
     */
    public File getInstallFile(String... names)
    {
        File dir = (File) appSpecs.get("installDirectory");
        if (dir == null) {
            return null;
        }

        // With no names, the install directory itself is returned.
        if (names.length == 0) {
            return dir;
        } else {
            return new File(dir, 
                StringUtil.join(File.separatorChar, names));
        }
    }

    /**
     * Returns the directory where this application stores personal files 
     * followed by a sequence of zero or more path components, if any.
     *
     * @return the requested file or null if there is no user preferences
     * directory.
     */
    public File getUserPreferencesFile(String... names)
    {
        File dir = (File) appSpecs.get("userPreferencesDirectory");
        if (dir == null) {
            return null;
        }

        if (names.length == 0) {
            return dir;
        } else {
            // Names are joined with the platform separator, so ("cache", "schema") gives
            // dir/cache/schema on systems that use '/'.
            return new File(dir, 
                StringUtil.join(File.separatorChar, names));
        }
    }

    public void flushPreferences()
    {
        // Records the running version so that verifyChecksum can later detect preferences written
        // by another version. The window state is stored before the superclass flush runs.
        preferences.putString("xxeVersion", Edition.getVersionString());

        JFrame frame = getFrameHost();
        if (frame != null) {
            flushWindowPreferences(frame);
        }
        super.flushPreferences();
    }

    protected void flushWindowPreferences(final JFrame frame)
    {
        // Decodes the state bits: MAXIMIZED_BOTH sets both bits and gives "both", while a normal
        // or iconified frame gives "no".
        int state = frame.getExtendedState();

        String maximized = "no";
        if ((state & Frame.MAXIMIZED_HORIZ) != 0) {
            // maximized horizontally
            if ((state & Frame.MAXIMIZED_VERT) != 0) {
                maximized = "both";
            } else {
                maximized = "horizontal";
            }
        } else {
            if ((state & Frame.MAXIMIZED_VERT) != 0) {
                maximized = "vertical";
            }
        }
        preferences.putString("maximized", maximized);
    }

    /**
     * DAY_MILLIS is computed in int arithmetic as 86,400,000, which fits. MONTH_MILLIS is
     * 2,592,000,000, which would overflow int, but multiplying by the long DAY_MILLIS is done in
     * long arithmetic.
     */
    protected static final long DAY_MILLIS = 24*60*60*1000;
    protected static final long MONTH_MILLIS = 30*DAY_MILLIS;

    /**
     * Milliseconds left in the evaluation period, set by verifyChecksum or resetChecksum; it may
     * be negative once expired.
     */
    protected long evaluationTimeLeft;
}
