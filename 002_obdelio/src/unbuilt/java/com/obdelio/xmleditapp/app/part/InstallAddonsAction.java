/*
 * Runs the add-on install and uninstall flow as a lengthy action in two phases. init() finds the
 * user and system addon directories. It then runs a ListAddonsThread under a cancellable progress
 * dialog to collect installed and available addons from a configured directory, from server URLs,
 * or from both, and asks a reused InstallAddonsDialog which tasks to perform. exec() reads the
 * tasks and directories that init() stored, so it depends on init() having run first. It updates
 * the favorite addons preference, picks an install mode, runs an InstallAddonsThread, reports the
 * counts and clears the quick start and schema caches. A Shift-modified action event is redirected
 * to the upgrade action instead.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ThreadMonitorDialog;
import com.obdelio.util.Log;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.CachePreference;
import com.obdelio.xmleditapp.kit.LengthyAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class InstallAddonsAction extends LengthyAction
{
    /**
     * Placeholder allowed in addon server locations; getAddonURLs replaces it with the edition
     * version string, with dots turned into underscores.
     */
    public static final String VERSION_VAR = "${XXE_VERSION}";

    /**
     * Null when there is no user preferences directory or it has no "addon" subdirectory; exec()
     * then cannot use the "user" or "best" install modes.
     */
    private File userAddonDir;
    /**
     * Null when there is no install directory or it has no "addon" subdirectory, which rules out
     * the "system" install mode.
     */
    private File systemAddonDir;
    /**
     * Parent the cached dialog was built for; compared by identity in getInstallTasks to decide
     * whether the dialog must be rebuilt.
     */
    private Component dialogParent;
    private InstallAddonsDialog dialog;
    /**
     * Tasks chosen by the user, uninstall tasks first, as ordered by InstallAddonsDialog.ok();
     * exec() iterates them without a null check.
     */
    private Addon[] installTasks;

    public InstallAddonsAction()
    {}

    /**
     * The action is enabled only when the app is an ApplicationBase that is not a web app;
     * updateEnabled() is empty, so this decision never changes afterwards.
     */
    public void initApp(App app, String key)
    {
        super.initApp(app, key);

        boolean enabled = false;
        if (app instanceof ApplicationBase)
        {
            // Installing addons is not supported in a web application.
            enabled = !((ApplicationBase) app).isWebApp();
        }

        setEnabled(enabled);
    }

    public void actionPerformed(ActionEvent e)
    {
        // With Shift held, the upgrade action runs in place of this one if it is present; if the
        // part is missing or of another type, control falls through to the normal install.
        if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0)
        {
            AppPart part = app.getPart("upgradeAddonsAction");
            if (part != null && part instanceof UpgradeAddonsAction)
            {
                // part could be null if the application has been
                // customized and the part has been "unloaded".

                ((UpgradeAddonsAction) part).doIt();
                return;
            }
        }

        doIt();
    }// actionPerformed()

    // Hooks for this.doIt() ................................................

    protected boolean init()
    {
        // Find user's addon dir ........................................

        userAddonDir = app.getUserPreferencesDirectory();
        // The "addon" subdirectory must already exist: it is not created here, and a missing one
        // makes the field null.
        if (userAddonDir != null)
        {
            userAddonDir = new File(userAddonDir, "addon");

            if (!userAddonDir.isDirectory())
                userAddonDir = null;
        }

        // Find system addon dir ........................................

        systemAddonDir = app.getInstallDirectory();
        if (systemAddonDir != null)
        {
            systemAddonDir = new File(systemAddonDir, "addon");

            if (!systemAddonDir.isDirectory())
                systemAddonDir = null;
        }

        // Get list of installed and available addons. Display progress
        // window with a Cancel button ..................................

        Preferences prefs = app.getPreferences();
        // The dialog title serves both as the progress dialog key and as the name of the message
        // log the listing thread writes to.
        String key = getDialogTitle();

        ThreadMonitorDialog dialog = new ThreadMonitorDialog(
            app.getDialogParent(), key, Msg.msg("searchingAddons"), 
            10, 70, true);

        Log messageLog = Log.getLog(key);
        // Clearing the shared log keeps messages from an earlier run out of this run's progress
        // window.
        messageLog.clear();
        dialog.setMessageLog(key);

        File theAddonDir = null;
        URL[] theAddonURLs = null;
        // addonSource accepts "directory", "servers" (the default) or "both". Any other value
        // leaves both sources null, so the thread only sees the installed addons.
        String source = prefs.getString("addonSource", "servers");
        if ("directory".equals(source))
        {
            theAddonDir = getAddonDir(prefs);
        }
        else if ("servers".equals(source))
        {
            theAddonURLs = getAddonURLs(prefs);
        }
        else if ("both".equals(source))
        {
            theAddonDir = getAddonDir(prefs);
            theAddonURLs = getAddonURLs(prefs);
        }

        ListAddonsThread thread = new ListAddonsThread(
            userAddonDir, systemAddonDir, 
            theAddonDir, theAddonURLs, dialog);

        // startThread returning false means the user pressed Cancel; the whole action then stops,
        // because init() returns false.
        if (!dialog.startThread(thread))
        {
            // Operation was interrupted by the user.

            Alert.showInfo(app.getDialogParent(),
                Msg.msg("addonsInstallCanceled"));
            return false;
        }

        String[] errors = thread.getErrors();

        // Listing errors are only a warning: the dialog still opens with whatever addons the
        // thread managed to collect.
        if (errors.length > 0)
        {
            Alert.showWarning(app.getDialogParent(),
                Msg.msg("listAddonsErrors"), 
                Alert.concatLines(errors), 
                true, 10, 70);
        }

        // Open install addons dialog ...................................

        installTasks = getInstallTasks(
            thread.getInstalledAddons(), thread.getAvailableAddons(), key);

        // Null or empty tasks mean the dialog was cancelled or nothing was selected; returning
        // false then keeps exec() from running.
        return (installTasks != null && installTasks.length > 0);
    }// init()

    protected Addon[] getInstallTasks(
        Addon[] installedAddons, Addon[] availableAddons, String key)
    {
        // The dialog is kept between runs and rebuilt only when the app's dialog parent is a
        // different object than before.
        if (dialog == null || dialogParent != app.getDialogParent())
        {
            // Create a new dialog each time the dialog parent change.
            dialogParent = app.getDialogParent();
            dialog = new InstallAddonsDialog(dialogParent, key);
        }

        return dialog.getInstallTasks(installedAddons, availableAddons);
    }// getInstallTasks()

    private static final URL[] getAddonURLs(Preferences prefs)
    {
        // For example, version "7.2" turns into "7_2", which is substituted for the ${XXE_VERSION}
        // placeholder.
        String version = Edition.getVersionString().replace('.', '_');

        String[] locations = getAddonLocations(prefs);
        // The array is sized for every location and trimmed to the number actually kept once the
        // loop ends.
        URL[] urls = new URL[locations.length];
        int count = 0;

        for (int i = 0; i < locations.length; ++i)
        {
            String location = locations[i].trim();
            // Blank entries are skipped, such as the empty piece left by a trailing semicolon.
            if (location.length() == 0)
                continue;

            boolean versioned = false;
            if (location.indexOf(VERSION_VAR) >= 0)
            {
                location = StringUtil.replaceAll(location, VERSION_VAR,
                                                 version);
                versioned = true;
            }

            URL url = null;
            try
            {
                // A malformed location leaves url null and is dropped without any message.
                url = new URL(location);
            }
            catch (MalformedURLException ignored)
            {
                // Ignored.
            }

            // A location containing the version variable is kept only
            // if it actually exists.
            if (url != null && (!versioned || URLUtil.exists(url)))
                urls[count++] = url;
        }

        // The array is copied only when at least one location was dropped, so it never keeps null
        // slots.
        if (count != urls.length)
        {
            URL[] shrunk = new URL[count];
            System.arraycopy(urls, 0, shrunk, 0, count);
            urls = shrunk;
        }

        return urls;
    }// getAddonURLs()

    protected void exec()
    {
        Preferences prefs = app.getPreferences();
        // Favorites are an ordered list of addon names that this method edits to match the tasks
        // and saves at the end.
        String[] favorites = prefs.getStrings("favoriteAddons", 
                                              new String[0]);

        // How many addons to uninstall / install
        int uninstalled = 0;
        int installed = 0;

        // Adjust favorites
        for (int i = 0; i < installTasks.length; ++i)
        {
            Addon addon = installTasks[i];

            String name = addon.name;
            int flags = addon.flags;

            // The uninstall bit is tested first, so a task carrying both bits counts only as an
            // uninstall.
            if ((flags & 0x100) != 0) // Uninstall.
            {
                ++uninstalled;

                if (name != null)
                    favorites = StringList.remove(favorites, name);
            }
            else if ((flags & 0x200) != 0) // Install.
            {
                ++installed;

                if (name != null)
                {
                    // Removing the name before appending it moves an already present name to the
                    // end instead of duplicating it.
                    favorites = StringList.remove(favorites, name);
                    favorites = StringList.append(favorites, name);
                }
            }
        }

        // Mode stays UNKNOWN when there are only uninstall tasks, since no target directory is
        // needed for them.
        InstallAddonsThread.Mode mode = InstallAddonsThread.Mode.UNKNOWN;

        if (installed > 0)
        {
            // 'user' and 'best' (default value) require the user's addon
            // dir to exist and to be writable; 'system' requires the
            // system addon dir to exist and to be writable. Else -> error.

            String addonInstallDir = prefs.getString("addonInstallDir", 
                                                     "best");

            // addonInstallDir is matched exactly. For example, "system" with no writable system
            // addon directory, or any unrecognised value, leaves mode UNKNOWN. That triggers the
            // error below, and the method returns before running any task or saving favorites.
            if ("user".equals(addonInstallDir) && userAddonDir != null &&
                ListAddonsThread.canWriteDir(userAddonDir))
            {
                mode = InstallAddonsThread.Mode.USER;
            }
            else if ("system".equals(addonInstallDir) &&
                     systemAddonDir != null &&
                     ListAddonsThread.canWriteDir(systemAddonDir))
            {
                mode = InstallAddonsThread.Mode.SYSTEM;
            }
            else if ("best".equals(addonInstallDir) && userAddonDir != 
                    null && ListAddonsThread.canWriteDir(userAddonDir))
            {
                mode = InstallAddonsThread.Mode.BEST;
            }
            
            if (mode == InstallAddonsThread.Mode.UNKNOWN)
            {
                Alert.showError(app.getDialogParent(), 
                                Msg.msg("cannotApplyInstallMode"));
                return;
            }            
        }

        // Display progress window with a Cancel button ..................

        String key = getDialogTitle();

        // The progress message reports the planned counts; the final report uses the counts the
        // thread actually achieved.
        ThreadMonitorDialog dialog = new ThreadMonitorDialog(
            app.getDialogParent(), key, 
            Msg.msg("installingAddons", new Integer(uninstalled), 
                    new Integer(installed)), 
            10, 70, true);

        dialog.setMessageLog(key);

        InstallAddonsThread thread = 
            new InstallAddonsThread(
                    installTasks, mode, userAddonDir, systemAddonDir, dialog);

        if (!dialog.startThread(thread))
        {
            // Operation was interrupted by the user.
            Alert.showInfo(app.getDialogParent(), 
                           Msg.msg("addonsInstallCanceled"));
        }
        else 
        {
            String[] errors = thread.getErrors();
            if (errors.length > 0)
            {
                Alert.showError(app.getDialogParent(), 
                                Msg.msg("installAddonsErrors"), 
                                Alert.concatLines(errors), 
                                true, 10, 50);
            }
        }

        // Favorites are saved even after a cancel or errors, so they reflect the requested tasks
        // rather than the outcome.
        prefs.putStrings("favoriteAddons", favorites);

        // The report is shown after a cancel too, using whatever the thread completed before
        // stopping.
        showInstallReport(thread);

        // Clear the quick start and schema caches ///////////////////////////

        for (CachePreference cacheProf : app.getCachePreferences()) 
        {
            // Only these two caches are cleared, and this happens after every run that reaches
            // this point, whether it was cancelled or not.
            if (cacheProf.key.equals("quickStartCache") || 
                cacheProf.key.equals("schemaCache")) 
            {
                if (cacheProf.clear()) 
                    app.showStatus(cacheProf.clearedMessage());
                else
                    Alert.showError(app.getDialogParent(), 
                                    cacheProf.cannotClearMessage());
            }
        }
    }// exec()

    protected void showInstallReport(InstallAddonsThread thread)
    {
        int uninstalled = thread.getRemovedCount();
        int installed = thread.getAddedCount();

        // No report is shown when the thread removed and added nothing.
        if (uninstalled > 0 || installed > 0)
        {
            Alert.showInfo(app.getDialogParent(),
                    Msg.msg("addonsInstalled", 
                    new Integer(uninstalled), new Integer(installed)));
        }
    }// showInstallReport()

    //// Enabled state is set once and for all in initApp() ////////////////

    public void updateEnabled()
    {}

    //// Default locations of remote addons ////////////////////////////////

    public static final String[] getAddonLocations(Preferences prefs)
    {
        // The addonServers preference, when present, replaces the built-in default locations
        // entirely.
        String[] locations = prefs.getStrings("addonServers", null);
        if (locations == null)
            locations = getDefaultAddonLocations();

        return locations;
    }// getAddonLocations()

    public static final String[] getDefaultAddonLocations()
    {
        // syntax: <folder>/list.xxe_addon
        // zero, one or several locations separated by semicolon.
        // Each location may contain ${XXE_VERSION} variable which
        // evaluates to Edition.getVersionString() '.' replaced by
        // '_'.

        String locations = 
            System.getProperty("XXE_ADDON_DOWNLOAD_LOCATION");

        // The XXE_ADDON_DOWNLOAD_LOCATION system property overrides the defaults; a value that is
        // blank after trimming counts as unset.
        if (locations == null || 
            (locations = locations.trim()).length() == 0)
        {
            locations =
                "http://www.addons-one.example/editor/_usercontrib/list.xxe_addon;" +
                "http://www.addons-two.example/editor/_download/list-${XXE_VERSION}.xxe_addon;" + 
                "http://www.addons-two.example/editor/_download/list.xxe_addon";
        }

        // Pieces are not trimmed here; getAddonURLs trims each one and skips the empty ones.
        return StringUtil.split(locations, ';');
    }// getDefaultAddonLocations()

    //// Addons directory //////////////////////////////////////////////////

    public static final File getAddonDir(Preferences prefs)
    {
        File dir = null;

        // Returns null when addonDir is unset or blank, cannot be made canonical, or does not name
        // an existing directory.
        String path = prefs.getString("addonDir", null);
        if (path != null)
        {
            path = path.trim();
            if (path.length() > 0)
            {
                try
                {
                    dir = new File(path).getCanonicalFile();
                    if (!dir.isDirectory())
                        dir = null;
                }
                catch (IOException ignored)
                {
                    // Ignored.
                }
            }
        }

        return dir;
    }// getAddonDir()

    /**
     * Applies the same checks as getAddonDir to a raw path: it trims, makes the path canonical and
     * returns null unless it names an existing directory.
     */
    public static final File checkDir(String path)
    {
        File dir = null;

        if (path != null && (path = path.trim()).length() > 0)
        {
            try
            {
                dir = new File(path).getCanonicalFile();
            }
            catch (IOException ignored)
            {
                // Ignored.
            }

            if (dir != null && !dir.isDirectory())
                dir = null;
        }

        return dir;
    }// checkDir()
}
