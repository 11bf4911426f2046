/*
 * Lists the installed addons and the addons that can be downloaded on a background thread, lets
 * the user choose what to remove and install in a modal dialog, then applies those choices on a
 * second thread. init() resolves the user and system addon directories, builds the addon sources
 * from preferences, runs ListAddonsThread under a ThreadMonitorDialog and stores the chosen tasks
 * in installTasks. exec() reads installTasks and the directory fields that init() set, so it
 * depends on init() having run first. Static helpers turn the addonServers and addonDir
 * preferences into URLs and a checked directory.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ThreadMonitorDialog;
import com.obdelio.util.Log;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.app.StandAloneApp;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.CachePreference;
import com.obdelio.xmleditapp.kit.LengthyAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class InstallAddonsAction extends LengthyAction {
    /**
     * Placeholder inside an addon location; getAddonURLs() replaces it with the edition version
     * string, with each dot turned into an underscore.
     */
    public static final String VERSION_VAR = "${XXE_VERSION}";

    /**
     * User Addon directory. Can be null.
     *
     * @see #init();
     */
    private File userAddonDir;

    /**
     * System Addon directory. Can be null.
     *
     * @see #init();
     */
    private File systemAddonDir;

    // Invariant: dialogParent == null || dialog != null.
    private Component dialogParent;
    /**
     * Cached across runs and rebuilt by getInstallTasks() whenever the host component differs from
     * dialogParent.
     */
    private InstallAddonsDialog dialog;

    // Output set by init(), input to exec().
    private Addon[] installTasks;    

    public void actionPerformed(ActionEvent ev) {
        if (wasShiftClick(ev)) {
            // Shift+click runs the Upgrade Addons action instead.

	    AppPart part = app.getPart("upgradeAddonsAction");

            // Delegation happens only when that part exists and has the expected type; otherwise
            // the shift-click falls through to the normal install.
            if (part != null && part instanceof UpgradeAddonsAction) {
		((UpgradeAddonsAction) part).doIt();
                return;
            }
        }

        doIt(); // Calls init() then exec().
    }

    /**
     * Returns false when the user cancels the listing, or when the dialog yields no tasks, which
     * leaves installTasks null or empty.
     */
    protected boolean init() {
        userAddonDir = ((StandAloneApp) app).getUserPreferencesFile("addon");
	if (userAddonDir != null && !userAddonDir.isDirectory()) {
	    userAddonDir = null;
	}

        systemAddonDir = ((StandAloneApp) app).getInstallFile("addon");
	if (systemAddonDir != null && !systemAddonDir.isDirectory()) {
	    systemAddonDir = null;
	}

        // List addons ---------------------------------------------------

        Preferences prefs = app.getPreferences();

	String dialogTitle = getDialogTitle();

	ThreadMonitorDialog tmon = new ThreadMonitorDialog(
	    app.getHostComponent(), dialogTitle, Msg.msg("searchingAddons"),
            10, 70, true);

	// The named log is cleared before the monitor writes to it, so messages from an earlier run
	// are not shown again.
	String messageLog = app.getAppLogName(dialogTitle);
	{
	    Log l = Log.getLog(messageLog);
            l.clear();
	}
	tmon.setMessageLog(messageLog);

        File addonDir = null;
	URL[] addonURLs = null;

        // "directory" uses only the addonDir preference, "servers" only the server URLs, and
        // "both" uses both. Any other value leaves addonDir and addonURLs null, so only the user
        // and system directories are listed.
        String addonSource = prefs.getString("addonSource", "servers");

        if ("directory".equals(addonSource)) {
            addonDir = getAddonDir(prefs);

        } else if ("servers".equals(addonSource)) {
            addonURLs = getAddonURLs(prefs);

        } else if ("both".equals(addonSource)) {
            addonDir = getAddonDir(prefs);
            addonURLs = getAddonURLs(prefs);
        }

	ListAddonsThread lat = new ListAddonsThread(
            userAddonDir, systemAddonDir, addonDir, addonURLs, tmon);

	// startThread returns false when the user cancels the monitor dialog.
	if (!tmon.startThread(lat)) {
	    // Canceled by end-user.
	    Alert.showInfo(app.getHostComponent(),
			   Msg.msg("addonsInstallCanceled"));
	    return false;
	}

	// Warn end-user in case some addons' descriptor failed to be
	// loaded.
	String[] errors = lat.getErrors();
	// Descriptor errors only produce a warning; the addons that did load are still offered.
	if (errors.length > 0) {
	    Alert.showWarning(app.getHostComponent(), 
                              Msg.msg("listAddonsErrors"), 
                              Alert.concatLines(errors), 
                              true, 
                              10, 
                              70);
	}

        Addon[] installedAddons = lat.getInstalledAddons();
        Addon[] availableAddons = lat.getAvailableAddons();

        // Install addons ------------------------------------------------

        installTasks = getInstallTasks(installedAddons, 
                availableAddons, dialogTitle);

        return installTasks != null && installTasks.length > 0;
    }

    /**
     * Returns null when the dialog is canceled. When any tasks are returned, the favoriteAddons
     * preference is updated before returning.
     */
    protected Addon[] getInstallTasks(Addon[] installedAddons,
            Addon[] availableAddons, String dialogTitle) {

        if (dialog == null || dialogParent != app.getHostComponent()) {
            dialogParent = app.getHostComponent();
            dialog = new InstallAddonsDialog(
                    dialogParent, dialogTitle, (StandAloneApp) app);
        }

        Addon[] installTasks = dialog.getInstallTasks(
                installedAddons, availableAddons);

        // Update the favoriteAddons preference. For instance, if end-user
        // chooses an addon, installs it and ends up removing it later,
        // then this addon is no longer a favorite.

        if (installTasks != null && installTasks.length > 0) {
            updateFavoriteAddons(installTasks);
        }

        return installTasks;
    }

    /**
     * Tasks with bit 0x100 are removals and tasks with bit 0x200 are installs, as
     * InstallAddonsDialog.ok() sorts them. The removal pass runs first so that a reinstall wins.
     * Example: favorites ["A"], installed A marked 0x100 and available A marked 0x200; the first
     * pass gives ["(REMOVED)A"] and the second gives ["A"].
     */
    protected void updateFavoriteAddons(Addon[] tasks) {
        Preferences prefs = app.getPreferences();
        String[] favorites = prefs.getStrings(
                "favoriteAddons", StringList.EMPTY_LIST);

        for (Addon task : tasks) {
            int flags = task.flags;

            if ((flags & 0x100) != 0) {
                String name = task.name;
                if (name != null) {
                    favorites = StringList.remove(favorites, name);

                    String rname = REMOVED_PREFIX + name;
                    favorites = StringList.remove(favorites, rname);

                    // The "(REMOVED)" entry is appended only when bit 0x40 is clear.
                    if ((flags & 0x40) == 0) {
                        favorites = StringList.append(favorites, rname);
                    }
                }
            }
        }

        for (Addon task : tasks) {
            if ((task.flags & 0x200) != 0) {
                String name = task.name;
                if (name != null) {
                    favorites = StringList.remove(favorites, REMOVED_PREFIX + name);
                    favorites = StringList.remove(favorites, name);
                    // Removing both forms before appending keeps each name once and moves it to
                    // the end of the list.
                    favorites = StringList.append(favorites, name);
                }
            }
        }

        prefs.putStrings("favoriteAddons", favorites);
    }

    /**
     * Blank and malformed locations are silently skipped. A location that contained VERSION_VAR is
     * kept only if URLUtil.exists() succeeds for the substituted URL, so a missing
     * version-specific list is dropped. Unexpanded locations are kept without that check.
     */
    private static final URL[] getAddonURLs(Preferences prefs)
    {
        String XXE_VERSION = Edition.getVersionString().replace('.', '_');
        String[] locations = getAddonLocations(prefs);
        URL[] urls = new URL[locations.length];
        int n = 0;

        for (String location : locations) {
            location = location.trim();
            if (location.length() == 0) {
                continue;
            }

            boolean versionVar = false;
            if (location.indexOf(VERSION_VAR) >= 0) {
                location = StringUtil.replaceAll(location, VERSION_VAR, 
                        XXE_VERSION);

                versionVar = true;
            }

            URL url = null;
            try {
                url = URLUtil.createURL(location);
            } catch (MalformedURLException ex) {
                // Ignored.
            }

            if (url != null && (!versionVar || URLUtil.exists(url))) {
                urls[n++] = url;
            }
        }

        // Trims the array when entries were skipped. For example, three locations with one blank
        // and one malformed give n=1 and a one-element array.
        if (n != urls.length) {
            URL[] newUrls = new URL[n];
            System.arraycopy(urls, 0, newUrls, 0, n);
            urls = newUrls;
        }

        return urls;
    }

    /**
     * Counts removals (0x100) in n and installs (0x200) in m; the else-if counts a task carrying
     * both bits only as a removal. An install directory mode is needed only when m > 0. With
     * removals only, mode stays UNKNOWN and is passed as is.
     */
    protected void exec() {
        Preferences prefs = app.getPreferences();

        // Calculate number of tasks.

        int n = 0;
        int m = 0;

        for (Addon task : installTasks) {
            int flags = task.flags;

            if ((flags & 0x100) != 0) {
                n++;
            } else if ((flags & 0x200) != 0) {
                m++;
            }
        }

        // Install.
        InstallAddonsThread.Mode mode = InstallAddonsThread.Mode.UNKNOWN;

        if (m > 0) {
            String addonInstallDir = prefs.getString(
                    "addonInstallDir", "best");

            // "user" and "best" both require a writable user addon directory, and "system"
            // requires a writable system one. An unknown preference value or a non-writable
            // directory leaves mode UNKNOWN and aborts with an error.
            if ("user".equals(addonInstallDir) &&
                    userAddonDir != null && 
                    ListAddonsThread.canWriteDir(userAddonDir)) {
                mode = InstallAddonsThread.Mode.USER;

            } else if ("system".equals(addonInstallDir) && 
                    systemAddonDir != null && 
                    ListAddonsThread.canWriteDir(systemAddonDir)) {
                mode = InstallAddonsThread.Mode.SYSTEM;

            } else if ("best".equals(addonInstallDir) && 
                    userAddonDir != null && 
                    ListAddonsThread.canWriteDir(userAddonDir)) {
                mode = InstallAddonsThread.Mode.BEST;
            }

            if (mode == InstallAddonsThread.Mode.UNKNOWN) {
                Alert.showError(app.getHostComponent(),
                                Msg.msg("cannotApplyInstallMode"));
                return;
            }
        }

 	String dialogTitle = getDialogTitle();

	ThreadMonitorDialog tmon = new ThreadMonitorDialog(
	    app.getHostComponent(), dialogTitle,
            Msg.msg("installingAddons", new Integer(n), new Integer(m)),
            10, 70, true);

	tmon.setMessageLog(dialogTitle);

	InstallAddonsThread iat = new InstallAddonsThread(
            installTasks, mode, userAddonDir, systemAddonDir, tmon);

	// On cancel only an info alert is shown; on completion, errors collected by the thread are
	// reported.
	if (!tmon.startThread(iat)) {
	    // Canceled by end-user.
	    Alert.showInfo(app.getHostComponent(),
			   Msg.msg("addonsInstallCanceled"));
	} else {
            String[] errors = iat.getErrors();

            if (errors.length > 0) {
                Alert.showError(app.getHostComponent(), 
                                Msg.msg("installAddonsErrors"), 
                                Alert.concatLines(errors), 
                                true, 
                                10, 
                                50);
            }
        }

        // The report and the cache clearing below run whether the install completed, failed or was
        // canceled.
        showInstallReport(iat);

        // Clear caches ---------------------------------------------------

        for (CachePreference cache : app.getCachePreferences()) {
            // Only the quick-start and schema caches are cleared, each reporting success in the
            // status bar or failure in an alert.
            if (cache.key.equals("quickStartCache") || 
                    cache.key.equals("schemaCache")) {

                if (cache.clear()) {
                    app.showStatus(cache.clearedMessage());
                } else {
                    Alert.showError(app.getHostComponent(),
                                    cache.cannotClearMessage());
                }
            }
        }
    }

    protected void showInstallReport(InstallAddonsThread iat) {

        // Tell end-user something happened. 
        int nOldTasks = iat.getRemovedTasks().size();
        int nNewTasks = iat.getAddedTasks().size();

        // Nothing is shown when the thread reports no removed and no added tasks.
        if (nOldTasks > 0 || nNewTasks > 0) {
            Alert.showInfo(
                app.getHostComponent(),
                Msg.msg("addonsInstalled", new Integer(nOldTasks), 
                        new Integer(nNewTasks)));
        }
    }

    /**
     * Intentionally empty, so this action's enabled state is never changed here.
     */
    public void updateEnabled() {
    }

    /*
      Addon locations.
    */

    public static final String[] getAddonLocations(Preferences prefs) {
	// The defaults are used only when the addonServers preference yields null. An empty list
	// stored in the preference is returned as is.
	String[] locations = prefs.getStrings("addonServers", null);

	if (locations == null) {
	    locations = getDefaultAddonLocations();
	}

	return locations;
    }

    public static final String[] getDefaultAddonLocations() {
	String locations = System.getProperty(
	    "XXE_ADDON_DOWNLOAD_LOCATION");

	// The XXE_ADDON_DOWNLOAD_LOCATION system property, when set and not blank, replaces the
	// built-in list. Both forms are semicolon-separated, and the built-in list contains
	// VERSION_VAR for the version-specific entry.
	if (locations == null || (locations=locations.trim()).length() == 0) {
	    locations =
                // User contributions.
                "http://downloads.example/xmleditor/_usercontrib/list.xxe_addon;" +
                // Version-specific list.
                "http://downloads.example/xmleditor/_download/list-" + 
                    VERSION_VAR + ".xxe_addon;" + 
                // Generic list.
                "http://downloads.example/xmleditor/_download/list.xxe_addon";
	}

	return StringUtil.split(locations, ';');
    }

    public static final File getAddonDir(Preferences prefs) {
        return checkDir(prefs.getString("addonDir", null));
    }
    
    /**
     * Returns a canonical File, or null when dir is null or blank, when canonicalization throws
     * IOException, or when the result is not an existing directory.
     */
    public static final File checkDir(String dir) {
	File file = null;

	if (dir != null && (dir=dir.trim()).length() > 0) {
	    try {
		file = new File(dir).getCanonicalFile();
	    } catch (IOException ex) {
		// Ignored.
	    }

	    if (file != null && !file.isDirectory()) {
		file = null;
	    }
	}

	return file;
    }

    /*
      Fields.
    */

    protected static final String REMOVED_PREFIX = "(REMOVED)";
}
