/*
 * Desktop flavour of the standalone application. It adds a quick-start cache in the user's
 * cache/start preferences directory, a single-instance service shared by all apps in the process,
 * handling for first runs and upgrades, and evaluation-edition notices. doInitServices and dispose
 * dereference singleInstanceSupport, so forwardToOtherInstance must have run before them.
 * doProcessCommandLine reads freshlyUpgraded as set by setPreferences. State that spans the
 * process lives in sharedObjects under a class name or a fixed string, so work such as detector
 * caching happens once even when several apps are created.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.VersionNumber;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppList;
import com.obdelio.xmleditapp.kit.CachePreference;
import com.obdelio.xmleditapp.kit.InitErrors;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class DesktopApp extends StandAloneApp
{
    /**
     * Set by setPreferences when the stored version is older than the running edition. It makes
     * doProcessCommandLine offer an add-on upgrade and skip the evaluation notice.
     */
    protected boolean freshlyUpgraded;
    /**
     * The instance shared through sharedObjects; it stays null until forwardToOtherInstance runs.
     */
    protected SingleInstanceSupport singleInstanceSupport;

    // Ctor.
    // ---------------------------------------------------------------------

    public DesktopApp(Map<String,Object> appSpecs)
    {
        super(appSpecs);

        // Makes this class's loader the context class loader of the constructing thread. Lookups
        // through the context loader on this thread then search the same place the application was
        // loaded from.
        Thread.currentThread().setContextClassLoader(
            DesktopApp.class.getClassLoader()
            );
    }

    // initGUI
    // ---------------------------------------------------------------------

    @Override
    protected String getDefaultGUISpecLocation()
    {
        return "xxe-gui:DesktopApp.xxe_gui";
    }

    // initPreferencesDir
    // ---------------------------------------------------------------------

    protected CachePreference[] desktopAppCachePrefs;

    /**
     * Runs the superclass setup, then manages the cache/start directory, but only when
     * doInitPreferencesDir(dir) returns true. If quick start is preferred, quick-start info is
     * written to start.ser only when that file is not already there; a failed save is logged on
     * the status log and startup continues. If quick start is not preferred, the directory is
     * emptied.
     */
    @Override
    protected void doInitPreferencesDir()
    {
        super.doInitPreferencesDir();

        File dir = getUserPreferencesFile("cache", "start");

        if ( dir != null && doInitPreferencesDir(dir) )
        {
            if ( preferQuickStart() )
            {
                File file = new File(dir, "start.ser");

                if ( file != null && ! file.isFile() )
                {
                    try
                    {
                        QuickScanFiles.saveQuickStartInfo(appSpecs, file);
                        statusLog.info(Msg.msg("quickStartInfoSaved", file));
                    }
                    catch (Exception e)
                    {
                        statusLog.error(Msg.msg("cannotSaveQuickStartInfo", 
                            file, ThrowableUtil.reason(e)));
                    }
                }
            }
            else
            {
                if ( dir != null && dir.isDirectory() )
                    FileUtil.doEmptyDir(dir);
            }
        }
    }

    /**
     * Uses the properties cached in appSpecs under preferenceProperties. Otherwise it loads
     * preferences.properties and caches the result there for later calls. No preferences at all
     * gives false. A missing quickStartCache property gives true, and only the exact string "true"
     * counts: "false" and "TRUE" both give false.
     */
    protected boolean preferQuickStart()
    {
        Properties props = (Properties) 
            appSpecs.get("preferenceProperties");

        if ( props == null )
        {
            File file = getUserPreferencesFile("preferences.properties");

            if ( file != null && file.isFile() )
            {
                Preferences prefsObj = new Preferences();

                if ( prefsObj.load(file) )
                    props = prefsObj.properties;
            }

            if ( props != null )
                appSpecs.put("preferenceProperties", props);
        }

        // No preferences found...
        if ( props == null )
            return false;

        String p = props.getProperty("quickStartCache");
        return (p == null || "true".equals(p));
    }

    /**
     * A preferences file that does not exist yet means a first run, so the demo documents are
     * stored as the last opened files. Otherwise the stored version is read, with 3.7 when it is
     * absent. For example, 3.7 compared with a newer edition version is below zero, so
     * freshlyUpgraded becomes true. An unparseable version leaves it false, and so does a null
     * preferences file, which is treated as not fresh.
     */
    @Override
    protected void setPreferences(Preferences prefs)
    {
        super.setPreferences(prefs);

        File prefsFile = getUserPreferencesFile("preferences.properties");

        boolean freshlyCreated = false;

        if ( prefsFile != null )
        {
            // If preferences.properties does not exist yet, then it is
            // being freshly created.
            freshlyCreated = ! prefsFile.isFile();
        }

        freshlyUpgraded = false;

        if ( freshlyCreated )
        {
            initLastOpenedFiles(prefs);
        }
        else
        {
            VersionNumber v = VersionNumber.fromString(
                prefs.getString("xxeVersion", "3.7"));

            if ( v != null && v.compareTo(Edition.getVersionNumber()) < 0 )
                freshlyUpgraded = true;
        }

    }

    /**
     * Keeps only the listed demo files that exist in the installation's demo directory, in list
     * order. For example, if 7 of the 9 exist, the array is trimmed from 9 to 7 entries before it
     * is stored under lastOpenedFiles. When none exist, the preference is left untouched.
     */
    protected void initLastOpenedFiles(Preferences prefs)
    {
        String[] names = {
            "dita-sample.ditamap",
            "docbook5-sample.xml",
            "docbook-image.xml",
            "docbook-table.xml",
            "docbook-modular-book.xml",
            "xhtml5-objects.html",
            "xhtml-table.xhtml",
            "form-sampler.xml",
            "bugreport.xml",
        };

        URL[] urls = new URL[names.length];
        int count = 0;

        for ( int i = 0; i < names.length; ++i )
        {
            File file = getInstallFile("demo", names[i]);

            if ( file != null && file.isFile() )
                urls[count++] = FileUtil.fileToURL(file);
        }

        if ( count > 0 )
        {
            if ( count != urls.length )
                urls = ArrayUtil.trimToSize(urls, count);

            prefs.putURLs("lastOpenedFiles", urls);
        }
    }

    // forwardToOtherInstance
    // ---------------------------------------------------------------------

    @Override
    protected void forwardToOtherInstance()
    {
        // The SingleInstanceSupport is created once and then shared
        // through sharedObjects.

        String key = SingleInstanceSupport.class.getName();
        // On the first call in the process, this app is registered in AppList before the support
        // is created, because the support is built from that app list. The command-line arguments
        // are then forwarded, and the instance is stored so later apps reuse it without forwarding
        // again.
        SingleInstanceSupport ssi = 
            (SingleInstanceSupport) sharedObjects.get(key);

        if ( ssi == null )
        {
            AppList.addApp(this, null);

            ssi = new SingleInstanceSupport(AppList.getAppList(this));

            ssi.forwardToOtherInstance(
                (String[]) appSpecs.get("commandLineArguments"),
                this
                );

            sharedObjects.put(key, ssi);
        }

        singleInstanceSupport = ssi;
    }

    // Configurations
    // ---------------------------------------------------------------------

    @Override
    protected void initConfigurations(InitErrors errors)
    {
        // Loading runs at most once per process and always before the superclass builds
        // configurations. A second app in the same process finds both keys already present, so it
        // neither loads nor saves.
        boolean compoundTypeDetectorLoaded = false;

        String key = "loadDetectors";

        if ( ! sharedObjects.containsKey(key) )
        {
            compoundTypeDetectorLoaded = loadDetectors();
            sharedObjects.put(key, Boolean.TRUE);
        }

        super.initConfigurations(errors);

        key = "saveDetectors";

        // Detectors are saved at most once, and only if they could not be
        // loaded from the cache.
        if ( ! sharedObjects.containsKey(key) )
        {
            if ( ! compoundTypeDetectorLoaded )
            {
                saveDetectors();
            }

            sharedObjects.put(key, Boolean.TRUE);
        }
    }

    /**
     * With quickStartCache turned off (it is on when unset), the cached file is deleted and
     * nothing loads. Otherwise each loaded configuration goes into sharedObjects under its URL,
     * and sharedConfigurations is cleared. A file that exists but loads as null is deleted.
     * Returns true only when configurations were loaded.
     */
    protected boolean loadDetectors()
    {
        boolean loaded = false;

        File file = getDetectorsFile();

        if ( file != null )
        {
            if ( preferences.getBoolean("quickStartCache", true) == false )
            {
                file.delete();
            }
            else
            {
                if ( file.isFile() )
                {
                    Configuration[] configs = 
                        CustomizableConfig.loadDetectors(this, file);

                    if ( configs != null )
                    {
                        for ( int i = 0; i < configs.length; ++i )
                        {
                            Configuration config = configs[i];
                            sharedObjects.put(config.getURL(), config);
                        }

                        sharedConfigurations = null;
                        loaded = true;
                    }
                    else
                    {
                        file.delete();
                    }
                }
            }
        }

        return loaded;
    }

    protected File getDetectorsFile()
    {
        return getUserPreferencesFile("cache", "start", "detect.incl");
    }

    /**
     * Writes the detectors of the current configurations to the cache file when quickStartCache is
     * on. With caching off, or when the save reports failure, the file is deleted instead. Returns
     * true only on a successful save.
     */
    protected boolean saveDetectors()
    {
        boolean saved = false;

        File file = getDetectorsFile();

        if ( file != null )
        {
            if ( preferences.getBoolean("quickStartCache", true) == false )
            {
                file.delete();
            }
            else
            {
                if ( CustomizableConfig.saveDetectors(
                         this, configurations, file) )
                    saved = true;
                else
                    file.delete();
            }
        }

        return saved;
    }

    // initServices
    // ---------------------------------------------------------------------

    @Override
    protected void doInitServices()
    {
        super.doInitServices();

        // Dereferences singleInstanceSupport, so forwardToOtherInstance must already have set it.
        singleInstanceSupport.setupService(this);
    }

    // doProcessCommandLine
    // ---------------------------------------------------------------------

    @Override
    protected void doProcessCommandLine(boolean showInitErrors)
    {
        // After an upgrade, accepting the add-on upgrade ends processing here. When init errors
        // are to be shown, nothing more is processed. The evaluation notice is skipped right after
        // an upgrade, and the superclass is always called with false.
        if ( freshlyUpgraded )
        {
            if ( upgradeAddons() )
                return;
        }

        if ( showInitErrors )
            return;

        if ( ! freshlyUpgraded )
            informAboutEvaluation();

        super.doProcessCommandLine(false);
    }

    /**
     * Asks with a yes/no dialog whose first button is yes. showOptionDialog returns the index of
     * the chosen button, so 0 means yes, while no (1) or closing the dialog (-1) gives false. It
     * also returns false when there is no upgradeAddonsAction. True means the upgrade action has
     * run.
     */
    protected boolean upgradeAddons()
    {
        AppAction upgradeAction = getAction("upgradeAddonsAction");

        if ( upgradeAction != null )
        {
            String yes = Msg.msg("yesUpgradeAddons");
            String no = Msg.msg("noDoNotUpgradeAddons");
            String message = Msg.msg("confirmUpgradeAddons", 
                Edition.getVersionString());

            Icon icon = new IconResource(Alert.class, "question.png");

            int choice = JOptionPane.showOptionDialog(hostComponent,
                message, Alert.CONFIRM_LABEL, JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, icon,
                new String[] { yes, no }, yes
                );
            if ( choice == 0 /*yes*/ )
            {
                upgradeAction.doIt();
                return true;
            }
        }

        return false;
    }

    // evaluation
    // ---------------------------------------------------------------------

    protected void informAboutEvaluation()
    {
        // Only the evaluation edition shows anything. evaluationTimeLeft is in milliseconds and is
        // divided by 86,400,000, the length of one day. For example, 129,600,000 ms (a day and a
        // half) gives 1 and the evalEnd2 message with "1"; anything under a day gives 0 and
        // evalEnd1. At zero or less, an error is shown, the app is disposed with any failure
        // ignored, and the process exits with status 0.
        if ( Edition.IS_EVALUATION_EDITION )
        {
            String toBuyMessage = "\n" + 
                Msg.msg("evalInfo", "http://www.product.example/editor/");

            if ( evaluationTimeLeft <= 0 )
            {
                Alert.showError(hostComponent,
                    Msg.msg("evalExpired") + toBuyMessage);

                try
                {
                    dispose();
                }
                catch (Throwable t)
                {
                }

                System.exit(0);
            }
            else
            {
                String msg;

                long remainingDays = evaluationTimeLeft/(24L*60L*60L*1000L);
                if ( remainingDays <= 0L )
                    msg = Msg.msg("evalEnd1");
                else
                    msg = Msg.msg("evalEnd2", Long.toString(remainingDays));
                Alert.showInfo(hostComponent, msg + toBuyMessage);
            }
        }
    }

    // SingleInstanceSupport
    // ---------------------------------------------------------------------

    public SingleInstanceSupport getSingleInstanceSupport()
    {
        return singleInstanceSupport;
    }

    // getCachePreferences
    // ---------------------------------------------------------------------

    @Override
    public CachePreference[] getCachePreferences()
    {
        // Built once and then cached. The quick-start preference always comes first: it is
        // inserted at index 0 ahead of the superclass preferences, or stands alone when the
        // superclass returns null.
        if ( desktopAppCachePrefs == null )
        {
            QuickStartCachePref quickStart = new QuickStartCachePref(this);
            CachePreference[] standAloneCachePrefs = 
                super.getCachePreferences();

            if ( standAloneCachePrefs == null )
            {
                desktopAppCachePrefs = new CachePreference[] { quickStart };
            }
            else
            {
                desktopAppCachePrefs = 
                    ArrayUtil.insert(standAloneCachePrefs, 0, quickStart);
            }
        }

        return desktopAppCachePrefs;
    }

    // Cleanup
    // ---------------------------------------------------------------------

    @Override
    public void dispose()
    {
        // Single-instance support is stopped before the superclass disposes the app.
        stopSingleInstanceSupport();

        super.dispose();
    }

    /**
     * Removes this app from AppList, then stops the shared service only when no app is left in the
     * list. Closing one of several apps therefore keeps the service running.
     */
    protected void stopSingleInstanceSupport()
    {
        AppList.removeApp(this);

        List list = AppList.getAppList(this);

        // Stop the service once the last app is gone.
        if ( list == null || list.size() == 0 )
            singleInstanceSupport.stopService();
    }
}
