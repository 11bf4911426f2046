/*
 * Builds two sorted add-on lists: installed ones loaded from the user and system add-on
 * directories, and available ones loaded from an optional local directory and from catalog URLs.
 * run visits each source in turn, sets flags on every loaded add-on in addAll, then filters the
 * available set by obsolete name or version, platform match, whether it is newer than an installed
 * copy, and presence of a location. Upgrades are flagged, both arrays are sorted, and consecutive
 * variants of the same available add-on are reduced to the last one. A failing source is reported
 * and the remaining sources are still read.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.ThreadMonitorDialog;
import com.obdelio.util.StringList;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.VersionNumber;
import com.obdelio.xmleditapp.edition.Edition;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

final class ListAddonsThread extends ProcessAddonsThread {
    private final File addonDir;
    private final URL[] addonURLs;
    private Addon[] installedAddons;
    private Addon[] availableAddons;

    public ListAddonsThread(
        File userAddonDir, 
        File systemAddonDir,
        File addonDir,
        URL[] addonURLs,
        ThreadMonitorDialog dialog) 
    {
        super(userAddonDir, systemAddonDir, dialog, "ListAddonsThread");

        this.addonDir = addonDir;
        this.addonURLs = addonURLs;
    }

    public void run() {
        HashSet<Addon> installed = new HashSet<Addon>();
        HashSet<Addon> available = new HashSet<Addon>();

        ArrayList<String> errorList = new ArrayList<String>();
        Addon.Loader al = new Addon.Loader();

        // Computed once per directory and applied to every add-on loaded from it.
        int installedFlags = 0;
        int systemFlags = 0;

        // Build a list of pairs (dir, flags), so that the search for addons
        // can be done once for all.
        Object[] paired = new Object[2 * (3 + 
            (addonURLs == null ? 0 : addonURLs.length))];

        int w = 0;

        if (userAddonDir != null) {
            paired[w++] = userAddonDir;
            paired[w++] = installed;

            installedFlags = 1; // user addon

            if (canWriteDir(userAddonDir) == false)
                installedFlags |= 4; // not writable
        }

        if (systemAddonDir != null) {
            paired[w++] = systemAddonDir;
            paired[w++] = installed;                   

            systemFlags = 2; // system addon

            if (canWriteDir(systemAddonDir) == false)
                systemFlags |= 4; // not writable
        }

        if (addonDir != null) {
            paired[w++] = addonDir;
            paired[w++] = available;
        }

        if (addonURLs != null) {
            for (int i = 0; i < addonURLs.length; ++i) {
                paired[w++] = addonURLs[i];
                paired[w++] = available;
            }
        }

        // One progress step per source pair.
        int totalSteps = w / 2;
        for (int i = 0; i < w; i += 2) {
            Object o = paired[i];
            HashSet<Addon> addons = (HashSet<Addon>) paired[i + 1];

            File dir;
            URL url;
            String msg;

            if (o instanceof File) {
                dir = (File) o;
                url = null;
                msg = Msg.msg("searchingAddonDir", dir);
            } else {
                dir = null;
                url = (URL) o;
                msg = Msg.msg("readingAddonURL", url);
            }
            feedback(msg);

            // Cancelling leaves both result arrays null and errors unset.
            if (monitorDialog != null && monitorDialog.isCanceled())
                return;

            Addon[] arr = null;
            int flags = 0;
            boolean isInstalledDir = false; // true if loading installed addons

            try {
                if (dir != null) {
                    if (addons == installed) {
                        // The system flags are chosen by comparing against the systemAddonDir
                        // reference itself.
                        flags = dir == systemAddonDir ? systemFlags : installedFlags;

                        isInstalledDir = true;

                        arr = al.loadAll(dir, false, true, true);
                    } else
                        arr = al.loadAll(dir, true, true, false);
                } else
                    arr = load(al, url);
            } catch (Exception e) {
                // The failing source is skipped and the loop moves on to the next one.
                addError(msg, ThrowableUtil.reason(e), errorList);
            }

            // HashSet.add keeps an existing equal element, so the first source listing an add-on
            // wins; user add-ons are read before system ones.
            if (arr != null)
                addAll(addons, arr, flags, isInstalledDir);

            feedback(i/2 + 1, totalSteps);
        }

        installedAddons = new Addon[installed.size()];
        installed.toArray(installedAddons);
        if (installedAddons.length > 1)
            Arrays.sort(installedAddons); // according to compareTo(Addon)

        for (Iterator<Addon> i = available.iterator(); i.hasNext(); ) {
            Addon addon = i.next();
            boolean obsolete = false;

            if (obsolete == false) {
                obsolete = 
                    StringList.contains(OBSOLETE_ADDONS, addon.name) ||
                    isObsoleteVersion(addon);
            }

            // No declared platforms means no restriction; otherwise at least one platform must
            // match the current one.
            if (obsolete == false && addon.platforms != null) {
                obsolete = true;
                for (Addon.Platform platform : addon.platforms) {
                    if (platform.match()) {
                        obsolete = false;
                        break;
                    }
                }
            }

            if (obsolete == false) {
                boolean isUpgrade = false;
                boolean nonUpdatableUpgrade = false;

                // An available add-on is dropped if any installed copy of the same add-on is equal
                // or newer, and becomes an upgrade if it is newer than one.
                for (Addon addon2 : installedAddons) {
                    if (addon.isSameAddonAs(addon2)) {
                        if (addon.compareTo(addon2) > 0) { // addon > addon2
                            isUpgrade = true;

                            // Bit 4 is also part of the 0x24 symlink flag, so upgrading a
                            // symlinked installed add-on counts as non-updatable too.
                            if ((addon2.flags & 4) != 0)
                                nonUpdatableUpgrade = true;
                        } else
                            obsolete = true;
                    }
                }

                if (obsolete == false && isUpgrade) {
                    addon.flags |= 8; // upgrade
                    if (nonUpdatableUpgrade)
                        addon.flags |= 0x10; // upgrade of a non-writable addon
                }
            }

            // Without a location, an add-on has nothing to download or copy.
            if (obsolete == false && addon.location == null)
                obsolete = true;

            if (obsolete)
                i.remove();
        }

        availableAddons = new Addon[available.size()];
        available.toArray(availableAddons);
        if (availableAddons.length > 1)
            Arrays.sort(availableAddons); // according to compareTo(Addon)

        // An addon may be provided in several variants. See
        // Addon.isSameAddonAs(Addon). Keep only the last occurrence of each
        // in the sorted availableAddons.
        int len = availableAddons.length;
        Addon[] tmp = new Addon[len];
        int found = 0;

        // Example: sorted [A1, A2, B] with A1 and A2 being variants of one add-on keeps A2 and B,
        // giving found = 2.
        for (int i = 0; i < len; ++i) {
            while (i + 1 < len && 
                availableAddons[i+1].isSameAddonAs(availableAddons[i])) 
                ++i;
            tmp[found++] = availableAddons[i];
        }

        // The array is shrunk only when some variants were dropped.
        if (found != tmp.length) {
            availableAddons = new Addon[found];
            System.arraycopy(tmp, 0, availableAddons, 0, found);
        }

        errors = new String[errorList.size()];
        errorList.toArray(errors);
    }

    static boolean canWriteDir(File dir) {
        // On Windows, write access is tested by actually creating, then deleting, a temporary file
        // in dir; elsewhere File.canWrite decides.
        if (SystemUtil.IS_WINDOWS) {
            // Try to create a temp file in 'dir'.
            File f = null;
            boolean canWrite = false;

            try {
                f = File.createTempFile("canWriteDir", ".test", dir);
                canWrite = true;
            } catch (IOException e) {
                // Nothing.
            }

            if (f != null)
                f.delete();

            return canWrite;
        } else
            return dir.canWrite();
    }

    // -------------------------------------------------------------------
    // Addon loading
    // -------------------------------------------------------------------

    private static final Addon[] load(Addon.Loader al, URL url) 
        throws IOException
    {
        Addon[] addons = null;

        // Both timeouts are 30 seconds, so an unresponsive catalog URL ends in an exception
        // reported for that source.
        URLConnection con = url.openConnection();
        con.setConnectTimeout(30000); // 30 seconds
        con.setReadTimeout(30000); // 30 seconds
        InputStream is = con.getInputStream();
        try {
            addons = al.load(is, url);
        } finally {
            // The stream is closed even if parsing the catalog fails.
            is.close();
        }

        return addons;
    }

    /**
     * Returns true if the XXE version required by given addon is not
     * compatible with the running XXE version.
     */
    private static final boolean isObsoleteVersion(Addon addon) {
        // An add-on with no version requirement is never obsolete by version.
        if (addon.xxeVersion == null)
            return false;

        boolean xxeVersionPlus = addon.xxeVersionPlus;
        // Example: a plus requirement of 5.2 is below 6.0.0, so it is treated as requiring exactly
        // 5.2.
        if (xxeVersionPlus && addon.xxeVersion.compareTo(CURRENT_MAJOR_VERSION) < 0)
            // Treat such 'plus' addons as requiring exactly their version.
            xxeVersionPlus = false;

        int diff = addon.xxeVersion.compareTo(Edition.getVersionNumberNoLevel());	

        // Equal versions always pass; a lower requirement passes only when it is a plus one; a
        // higher requirement is always obsolete.
        if (diff == 0)
            return false;
        else if (diff < 0 && xxeVersionPlus)
            return false;
        else
            return true;
    }

    private static final void addAll(
        HashSet<Addon> addons, Addon[] arr, int flags, boolean isInstalledDir)
    {
        for (Addon addon : arr) {
            // Replaces whatever flags the loader set with the flags chosen for this source.
            addon.flags = flags;

            if (StringList.contains(STOCK_CONFIGS, addon.name))
                addon.flags |= 0x80; // stock configuration

            // The symlink check is done only for installed add-ons, whose locations are local
            // directories.
            if (isInstalledDir) {
                File af = URLUtil.urlToFile(addon.location);
                if (af != null && isSymlink(af))
                    addon.flags |= 0x24; // symlinked addon
            }

            // Obsolete add-ons found in installed directories are kept but flagged, whereas
            // obsolete available ones are removed later in run.
            if (isInstalledDir &&
                (StringList.contains(OBSOLETE_ADDONS, addon.name) || 
                 isObsoleteVersion(addon)))
            {
                addon.flags |= 0x40; // obsolete
            }

            addons.add(addon);
        }
    }

    private static final boolean isSymlink(File af) {
        // Only Unix is checked; everywhere else the result is false.
        if (SystemUtil.IS_UNIX) {
            String absolutePath = af.getAbsolutePath();

            // If the canonical path cannot be obtained, both paths stay equal and the answer is
            // false.
            String canonicalPath = absolutePath;
            try {
                canonicalPath = af.getCanonicalPath();
            } catch (IOException e) {
                // Nothing.
            }
            
            // Paths can differ because a parent directory is a link, so ls -l on the entry itself
            // decides: it prints an arrow only when the entry is a link.
            if (absolutePath.equals(canonicalPath) == false) {
                StringBuilder buf = new StringBuilder();
                buf.append("/bin/ls -l \"");
                buf.append(absolutePath);
                buf.append('"');

                int exitStatus = -1;

                String[] output = new String[2];

                try {
                    exitStatus = SystemUtil.shellExec(buf.toString(), output);
                } catch (Exception e) {
                    // Nothing.
                }

                return exitStatus == 0 && output[0] != null && 
                    output[0].indexOf("->") > 0;
            }
        }

        return false;
    }

    // -------------------------------------------------------------------
    // Accessors & Mutators
    // -------------------------------------------------------------------

    public Addon[] getInstalledAddons() {
        // Null until run has completed without cancellation.
        return installedAddons;
    }

    public Addon[] getAvailableAddons() {
        // Null until run has completed without cancellation.
        return availableAddons;
    }

    /**
     * 'Plus' addons requiring an XXE version lower than this one are
     * treated as requiring exactly their version.
     * See isObsoleteVersion(Addon). 
     */
    private static final VersionNumber CURRENT_MAJOR_VERSION = new VersionNumber(6, 0, 0);

    /**
     * Names of add-ons known to be obsolete.
     */
    private static final String[] OBSOLETE_ADDONS = new String[] {
        "Simplified DocBook configuration",
        "Slides configuration"
    };

    /**
     * Names of the stock configurations. Such addons are flagged as
     * containing configurations.
     */
    private static final String[] STOCK_CONFIGS = new String[] {
        "DITA configuration",
        "DocBook configuration",
        "DocBook v5+ configuration",
        "XHTML configuration"
    };
}
