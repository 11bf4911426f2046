/*
 * Lists addons and then installs or removes them, in two background phases that each run under a
 * ThreadMonitorDialog. init finds the user and system addon directories, gathers addon sources
 * from preferences and runs a ListAddonsThread. It then asks an InstallAddonsDialog which tasks to
 * perform. exec runs an InstallAddonsThread on those tasks, with an install mode chosen from
 * preferences. The directories and task list are kept in fields that init sets and exec reads.
 * Static helpers resolve addon server URLs and directories from preferences.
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
    public static final String VERSION_VAR = "${XXE_VERSION}";

    /**
     * @see LengthyAction
     */
    @Override public void initApp(App app, String group)
    {
	super.initApp(app, group);

	/*
 	 * Disable installing addons inside a web application.
	 */
	boolean enable = false;

	// Only an ApplicationBase that is not a web app enables the action; updateEnabled is empty, so
	// this state is kept.
	if (app instanceof ApplicationBase) {
	    enable = !((ApplicationBase)app).isWebApp();
	}

	setEnabled(enable);
    }

    /**
     * @see LengthyAction
     */
    @Override public void actionPerformed(ActionEvent e)
    {
	// A shift-click runs the upgradeAddonsAction part instead when it exists; otherwise it falls
	// back to a plain install.
	if (wasShiftClick(e)) {
	    AppPart p = app.getPart("upgradeAddonsAction");
	    if (p != null && p instanceof UpgradeAddonsAction) {
		((UpgradeAddonsAction)p).doIt();
		return;
	    }
	}

	doIt();
    }

    /**
     * @see LengthyAction
     */
    @Override protected boolean init()
    {
	// userAddonDir -------------------------------------------

	userAddonDir = app.getUserPreferencesDirectory();
	// The user directory counts only if its "addon" subdirectory already exists; otherwise
	// userAddonDir stays null.
	if (userAddonDir != null) {
	    userAddonDir = new File(userAddonDir, "addon");
	    if (!userAddonDir.isDirectory()) {
		userAddonDir = null;
	    }
	}

	// systemAddonDir -----------------------------------------

	systemAddonDir = app.getInstallSubdirectory("addon");

	Preferences prefs = app.getPreferences();
	String dialogTitle = getDialogTitle();

	ThreadMonitorDialog dialog = new ThreadMonitorDialog(
	    app.getDialogParent(), dialogTitle, 
	    Msg.msg("searchingAddons"), 10, 70, true);

	Log log = Log.getLog(dialogTitle);
	log.clear();
	dialog.setMessageLog(dialogTitle);

	File addonDir = null;
	URL[] addonURLs = null;

	// "directory" reads only addonDir, "servers" (the default) reads only the server list, and
	// "both" reads both; any other value leaves both sources null.
	String source = prefs.getString("addonSource", "servers");

	if ("directory".equals(source)) {
	    /* Search addon directory */
	    addonDir = getAddonDir(prefs);
	} else if ("servers".equals(source)) {
	    /* Search addon servers */
	    addonURLs = getAddonURLs(prefs);
	} else if ("both".equals(source)) {
	    /* Search addon directory + servers */
	    addonDir = getAddonDir(prefs);
	    addonURLs = getAddonURLs(prefs);
	}

	ListAddonsThread thread = new ListAddonsThread(userAddonDir,
	    systemAddonDir, addonDir, addonURLs, dialog);

	// A canceled listing shows a notice and returns false; listing errors below only produce a
	// warning and do not stop the install.
	if (!dialog.startThread(thread)) {
	    Alert.showInfo(app.getDialogParent(), 
		Msg.msg("addonsInstallCanceled"));
	    return false;
	}

	String[] errors = thread.getErrors();
	if (errors.length > 0) {
	    Alert.showWarning(app.getDialogParent(),
		Msg.msg("listAddonsErrors"), Alert.concatLines(errors),
		true, 10, 70);
	}

	installTasks = getInstallTasks(
	    thread.getInstalledAddons(), thread.getAvailableAddons(),
	    dialogTitle);

	// True only when at least one task was chosen.
	return (installTasks != null && installTasks.length > 0);
    }

    /**
     * @see LengthyAction
     */
    @Override public void updateEnabled() 
    {
    }

    protected Addon[] getInstallTasks(
	Addon[] installedAddons, Addon[] availableAddons, String dialogTitle) 
    {
	// The dialog is cached and rebuilt only when the app's dialog parent has changed.
	if (dialog == null || dialogParent != app.getDialogParent()) {
	    dialogParent = app.getDialogParent();
	    dialog = new InstallAddonsDialog(dialogParent, dialogTitle, app);
	}

	Addon[] tasks = dialog.getInstallTasks(installedAddons, availableAddons);

	if (tasks != null && tasks.length > 0) {
	    updateFavoriteAddons(tasks);
	}

	return tasks;
    }

    protected void updateFavoriteAddons(Addon[] tasks)
    {
	Preferences prefs = app.getPreferences();
	// Removals are handled in a first pass and installs in a second, so a name touched by both
	// ends up as a plain favorite at the end of the list.
	String[] names = prefs.getStrings("favoriteAddons", StringList.EMPTY_LIST);

	// Removal tasks.
	for (Addon task : tasks) {
	    int flags = task.flags;

	    if ((flags & 0x100) != 0) {
		String name = task.name;

		if (name != null) {
		    names = StringList.remove(names, name);
		    String removedName = REMOVED_PREFIX + name;
		    names = StringList.remove(names, removedName);

		    // Example: removing "foo" without bit 0x40 turns ["foo"] into ["(REMOVED)foo"]; with
		    // bit 0x40 set, the name is simply dropped.
		    if ((flags & 0x40) == 0) {
			names = StringList.append(names, removedName);
		    }
		}
	    }
	}

	// Install tasks.
	for (Addon task : tasks) {
	    int flags = task.flags;

	    if ((flags & 0x200) != 0) {
		String name = task.name;

		if (name != null) {
		    // Both forms are removed first, so the name appears once and moves to the end.
		    names = StringList.remove(names, name);
		    String removedName = REMOVED_PREFIX + name;
		    names = StringList.remove(names, removedName);
		    // An installed addon is a favorite one.
		    names = StringList.append(names, name);
		}
	    }
	}

	prefs.putStrings("favoriteAddons", names);
    }

    private static final URL[] getAddonURLs(Preferences prefs)
    {
	// The version string with every '.' replaced by '_', substituted for the VERSION_VAR macro.
	String xxeVersion = 
	    Edition.getVersionString().replace('.', '_');

	String[] locs = getAddonLocations(prefs);
	URL[] urls = new URL[locs.length];

	int n = 0;

	for (String loc : locs) {
	    loc = loc.trim();
	    if (loc.length() == 0) {
		continue;
	    }

	    boolean containsMacro = false;
	    if (loc.indexOf(VERSION_VAR) >= 0) {
		containsMacro = true;
		loc = StringUtil.replaceAll(loc, VERSION_VAR, xxeVersion);
	    }

	    URL url = null;
	    try {
		url = URLUtil.createURL(loc);
	    } catch (MalformedURLException e) {
		// Ignore.
		continue;
	    }

	    // A location built from the macro is kept only if URLUtil reports that it exists; blank
	    // and malformed entries are skipped.
	    if (containsMacro && !URLUtil.exists(url)) {
		continue;
	    }

	    urls[n++] = url;
	}

	// Copies into an exactly sized array when entries were skipped.
	if (n != urls.length) {
	    URL[] tmp = new URL[n];
	    System.arraycopy(urls, 0, tmp, 0, n);
	    urls = tmp;
	}

	return urls;
    }

    /**
     * @see LengthyAction
     */
    @Override protected void exec()
    {
	Preferences prefs = app.getPreferences();

	int nremove = 0; int ninstall = 0;

	for (Addon task : installTasks) {
	    int flags = task.flags;
	    // A task with bit 0x100 counts as a removal even if bit 0x200 is also set.
	    if ((flags & 0x100) != 0) {
		++nremove;
	    } else if ((flags & 0x200) != 0) {
		++ninstall;
	    }
	}

	InstallAddonsThread.Mode mode = InstallAddonsThread.Mode.UNKNOWN;

	// An install mode is needed only when something is installed; with removals only, the mode
	// stays UNKNOWN.
	if (ninstall > 0) {
	    String prefval = prefs.getString("addonInstallDir", "best");
	    
	    // "best" needs a writable user directory; if the chosen directory is missing or not
	    // writable, the mode stays UNKNOWN and nothing is run.
	    if ("user".equals(prefval) && userAddonDir != null &&
		ListAddonsThread.canWriteDir(userAddonDir)) {
		mode = InstallAddonsThread.Mode.USER;
	    } else if ("system".equals(prefval) && systemAddonDir != null &&
		ListAddonsThread.canWriteDir(systemAddonDir)) {
		mode = InstallAddonsThread.Mode.SYSTEM;
	    } else if ("best".equals(prefval) && userAddonDir != null &&
		ListAddonsThread.canWriteDir(userAddonDir)) {
		mode = InstallAddonsThread.Mode.BEST;
	    }

	    if (mode == InstallAddonsThread.Mode.UNKNOWN) {
		Alert.showError(app.getDialogParent(), 
		    Msg.msg("cannotApplyInstallMode"));
		return;
	    }
	}

	String dialogTitle = getDialogTitle();

	// This local dialog shadows the dialog field, which holds the InstallAddonsDialog.
	ThreadMonitorDialog dialog = new ThreadMonitorDialog(
	    app.getDialogParent(), dialogTitle, 
	    Msg.msg("installingAddons", 
                Integer.valueOf(nremove), Integer.valueOf(ninstall)),
	    10, 70, true);
	dialog.setMessageLog(dialogTitle);

	InstallAddonsThread thread = new InstallAddonsThread(
	    installTasks, mode, userAddonDir, systemAddonDir, dialog);

	if (!dialog.startThread(thread)) {
	    Alert.showInfo(app.getDialogParent(), 
		Msg.msg("addonsInstallCanceled"));
	} else {
	    String[] errors = thread.getErrors();
	    if (errors.length > 0) {
		Alert.showError(app.getDialogParent(),
		    Msg.msg("installAddonsErrors"), Alert.concatLines(errors),
		    true, 10, 50);
	    }
	}

	// The report and the cache clearing below also run after a cancel; the report uses the counts
	// the thread recorded and shows nothing when both are zero.
	showInstallReport(thread);

	// Only the quickStartCache and schemaCache entries are cleared; success goes to the status bar
	// and failure to an error dialog.
	for (CachePreference cache : app.getCachePreferences()) {
	    if (cache.key.equals("quickStartCache") || 
		cache.key.equals("schemaCache")) {
		if (cache.clear()) {
		    app.showStatus(cache.clearedMessage());
		} else {
		    Alert.showError(app.getDialogParent(), 
			cache.cannotClearMessage());
		}
	    }
	}
    }

    protected void showInstallReport(InstallAddonsThread thread)
    {
	int nremove = thread.getRemovedTasks().size();
	int ninstall = thread.getAddedTasks().size();

	if (nremove > 0 || ninstall > 0) {
	    Alert.showInfo(app.getDialogParent(), 
		Msg.msg("addonsInstalled", 
		    Integer.valueOf(nremove), Integer.valueOf(ninstall)));
	}
    }

    public static final String[] getAddonLocations(Preferences prefs)
    {
	String[] locs = prefs.getStrings("addonServers", null);

	// A missing preference falls back to the defaults; an existing list has one host name
	// rewritten in every entry.
	if (locs == null) {
	    // Preference addonServers is missing.
	    locs = getDefaultAddonLocations();
	} else {
	    // Replace the old server host.
	    for (int i = 0; i < locs.length; ++i) {
		locs[i] = StringUtil.replaceAll(locs[i], 
		    "www.addons-old.example", "www.addons.example");
	    }
	}

	return locs;
    }

    public static final String[] getDefaultAddonLocations()
    {
	String locs = System.getProperty("XXE_ADDON_DOWNLOAD_LOCATION");

	// A blank system property is treated as missing; the value, default or not, is a
	// semicolon-separated list.
	if (locs == null || (locs = locs.trim()).length() == 0) {
	    locs = "http://www.addons.example/xmleditor/_usercontrib/list.xxe_addon;" +
		"http://www.addons.example/xmleditor/_download/list-${XXE_VERSION}.xxe_addon;" +
		"http://www.addons.example/xmleditor/_download/list.xxe_addon";
	}

	return StringUtil.split(locs, /*delim=*/';');
    }

    // When reading a list of addons to install from a directory. 
    public static final File getAddonDir(Preferences prefs)
    {
	return checkDir(prefs.getString("addonDir", null));
    }

    public static final File checkDir(String dirName)
    {
	File dir = null;

	// Returns null for a null or blank name, a path that cannot be made canonical, or one that is
	// not a directory.
	if (dirName != null) {
	    dirName = dirName.trim();
	    if (dirName.length() > 0) {
		try {
		    dir = new File(dirName).getCanonicalFile();
		} catch (IOException e) {
		    // Ignore
		}

		if (dir != null && !dir.isDirectory()) {
		    dir = null;
		}
	    }
	}

	return dir;
    }

    /**
     * Set by init and read by exec to choose and apply the install mode.
     */
    private File userAddonDir;
    private File systemAddonDir;

    private Component dialogParent;
    private InstallAddonsDialog dialog;

    /**
     * Tasks chosen in init and run by exec.
     */
    private Addon[] installTasks;

    protected static final String REMOVED_PREFIX = "(REMOVED)";
}
