/*
 * Builds two sorted lists of addons on a worker thread: those installed in the user and system
 * addon directories, and those offered by a local addon directory and by remote URLs. run() first
 * queues each source as a pair of the source and the set it fills. It then loads the sources in
 * turn through one Addon.Loader, reporting progress and checking for cancellation. Installed
 * addons get location flags, and available ones are dropped when obsolete, meant for another
 * platform, not newer than an installed copy, or without a location. Results are read through
 * getInstalledAddons and getAvailableAddons after run returns; a cancelled run leaves both null.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.ThreadMonitorDialog;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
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

final class ListAddonsThread extends ProcessAddonsThread
{
    private final File addonDir;
    private final URL[] addonURLs;

    /**
     * Both arrays stay null until run completes, and each is sorted when it holds more than one
     * element.
     */
    private Addon[] installedAddons;
    private Addon[] availableAddons;

    /**
     * addonDir and addonURLs may each be null, in which case that kind of source is skipped.
     */
    public ListAddonsThread(File userAddonDir, File systemAddonDir,
                            File addonDir, URL[] addonURLs,
                            ThreadMonitorDialog monitorDialog)
    {
        super(userAddonDir, systemAddonDir, monitorDialog);

        this.addonDir = addonDir;
        this.addonURLs = addonURLs;
    }

    //--------------------------------------------------------------------
    // Implementation of Thread
    //--------------------------------------------------------------------

    public void run()
    {
        // Installed addons from both directories share one set, and available addons from the
        // directory and every URL share the other, so the later filtering and duplicate removal
        // see all of them together.
        HashSet installedSet = new HashSet();
        HashSet availableSet = new HashSet();
        ArrayList errorList = new ArrayList();

        Addon.Loader addonLoader = new Addon.Loader();

        // Per-directory flag values copied onto each addon loaded from that directory: 1 for user,
        // 2 for system, plus 4 when the directory cannot receive new files.
        int userFlags = 0;
        int systemFlags = 0;

        // Holds pairs of (source, destination set). Room is sized for three directories plus each
        // URL, and ns counts the slots filled, so only the first ns entries are read. Example: two
        // directories and one URL fill 6 of 8 slots.
        Object[] sources =
            new Object[2 * (3 + (addonURLs == null ? 0 : addonURLs.length))];
        int ns = 0;

        if (userAddonDir != null)
        {
            sources[ns++] = userAddonDir;
            sources[ns++] = installedSet;

            // Installed in the user addon directory.
            userFlags = 1;

            if (!canWriteDir(userAddonDir))
            {
                // Not installable.
                userFlags |= 4;
            }
        }

        if (systemAddonDir != null)
        {
            sources[ns++] = systemAddonDir;
            sources[ns++] = installedSet;

            // Installed in the system addon directory.
            systemFlags = 2;

            if (!canWriteDir(systemAddonDir))
            {
                // Not installable.
                systemFlags |= 4;
            }
        }

        if (addonDir != null)
        {
            sources[ns++] = addonDir;
            sources[ns++] = availableSet;
        }

        if (addonURLs != null)
        {
            for (int i = 0; i < addonURLs.length; ++i)
            {
                sources[ns++] = addonURLs[i];
                sources[ns++] = availableSet;
            }
        }

        // n is the number of sources, used as the progress total.
        final int n = ns / 2;
        for (int i = 0; i < ns; i += 2)
        {
            Object source = sources[i];
            HashSet dst = (HashSet) sources[i+1];

            File sourceDir = null;
            URL sourceURL = null;
            String message = null;

            if (source instanceof File)
            {
                sourceDir = (File) source;
                message = Msg.msg("searchingAddonDir", sourceDir);
            }
            else
            {
                sourceURL = (URL) source;
                message = Msg.msg("readingAddonURL", sourceURL);
            }

            feedback(message);
            // Cancellation is checked once per source, before it is loaded; returning here leaves
            // the result arrays and errors unassigned.
            if (monitorDialog != null && monitorDialog.isCanceled())
            {
                return;
            }

            Addon[] addons = null;

            int flags = 0;
            boolean installed = false;
            boolean check = false;

            try
            {
                if (sourceDir != null)
                {
                    // Only directories feeding installedSet get location flags and the symlink and
                    // obsolescence checks in addAll.
                    if (dst == installedSet)
                    {
                        // Identity comparison picks the system flags only when this is the very
                        // File passed as systemAddonDir.
                        flags =
                            (sourceDir == systemAddonDir) ? systemFlags :
                            userFlags;
                        installed = true;
                        check = true;

                        addons = addonLoader.loadAll(sourceDir, false, true, true);
                    }
                    else
                    {
                        addons = addonLoader.loadAll(sourceDir, true, true, false);
                    }
                }
                else
                {
                    addons = load(addonLoader, sourceURL);
                }
            }
            catch (IOException e)
            {
                // A failing source only adds an error entry; the loop goes on with the next
                // source.
                addError(message, ThrowableUtil.reason(e), errorList);
            }

            if (addons != null)
            {
                addAll(dst, addons, flags, installed, check);
            }

            // Progress is reported even after a failure, e.g. 2 of 3 once the second of three
            // sources is done.
            feedback(i/2 + 1, n);
        }

        installedAddons = new Addon[installedSet.size()];
        installedSet.toArray(installedAddons);
        if (installedAddons.length > 1)
        {
            Arrays.sort(installedAddons);
        }

        // Filters availableSet in place, so removal must go through the iterator.
        for (Iterator i = availableSet.iterator(); i.hasNext(); )
        {
            Addon addon = (Addon) (i.next());

            boolean remove = false;

            // Dropped when named in OBSOLETE_ADDONS or when isObsoleteVersion rejects its target
            // version.
            if (StringList.contains(OBSOLETE_ADDONS, addon.name) ||
                isObsoleteVersion(addon))
            {
                remove = true;
            }

            // A null platforms array means no restriction; otherwise at least one entry must
            // match.
            if (!remove && addon.platforms != null)
            {
                remove = true;
                for (int k = 0; k < addon.platforms.length; ++k)
                {
                    if (addon.platforms[k].match())
                    {
                        remove = false;
                        break;
                    }
                }
            }

            if (!remove)
            {
                // Only the first installed addon that isSameAddonAs reports equal is considered: a
                // newer available version is kept and flagged, an equal or older one is removed.
                for (int k = 0; k < installedAddons.length; ++k)
                {
                    Addon installedAddon = installedAddons[k];

                    if (addon.isSameAddonAs(installedAddon))
                    {
                        if (addon.compareTo(installedAddon) > 0)
                        {
                            // A more recent version is available.
                            addon.flags |= 8;
                        }
                        else
                        {
                            remove = true;
                        }

                        break;
                    }
                }
            }

            // Entries with no location are dropped as well.
            if (!remove && addon.location == null)
            {
                remove = true;
            }

            if (remove)
            {
                i.remove();
            }
        }

        availableAddons = new Addon[availableSet.size()];
        availableSet.toArray(availableAddons);
        if (availableAddons.length > 1)
        {
            Arrays.sort(availableAddons);
        }

        // Only neighbours are compared, so a sorted run such as [A 1.0, A 2.0, B 1.0] becomes [A
        // 2.0, B 1.0]: the inner loop advances i to the last entry of each run before copying it.
        Addon[] tmp = new Addon[availableAddons.length];
        int j = 0;
        for (int i = 0; i < availableAddons.length; ++i)
        {
            while (i + 1 < availableAddons.length &&
                   availableAddons[i+1].isSameAddonAs(availableAddons[i]))
            {
                // This "addon" occurs several times. Retain the version having
                // the highest version number.

                ++i;
            }

            tmp[j++] = availableAddons[i];
        }

        // A trimmed copy is made only when duplicates were collapsed.
        if (j != tmp.length)
        {
            availableAddons = new Addon[j];
            System.arraycopy(tmp, 0, availableAddons, 0, j);
        }

        // Copies the collected messages into the errors field, which this class does not declare,
        // one per failed source.
        errors = new String[errorList.size()];
        errorList.toArray(errors);
    }

    /**
     * Returns true if the specified directory is an existing directory where
     * we can create a new file (on Windows, permission <b>canWrite</b> is not
     * enough).
     */

    static boolean canWriteDir(File dir)
    {
        // On Windows the check actually creates and deletes a uniquely named temporary file in
        // dir; any IOException, including one for a missing directory, yields false.
        if (SystemUtil.IS_WINDOWS)
        {
            boolean result = false;

            File test = null;

            try
            {
                test = File.createTempFile("canWriteDir", ".test", dir);
                result = true;
            }
            catch (IOException e)
            {
            }

            if (test != null)
            {
                test.delete();
            }

            return result;
        }
        else
        {
            return dir.canWrite();
        }
    }

    /**
     * Opens url with 30-second connect and read timeouts and parses the whole stream with
     * addonLoader; the stream is closed after parsing, whether it returns or throws.
     */
    private static final Addon[] load(Addon.Loader addonLoader, URL url)
        throws IOException
    {
        InputStream in = null;

        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        in = connection.getInputStream();

        try
        {
            return addonLoader.load(in, url);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * A target version X is accepted when it equals Edition.getVersionNumberNoLevel(), or is lower
     * and labeled plus. Example with that version at 6.0: a 5.1+ addon gives diff < 0 with plus,
     * so it is kept. A 6.1 addon gives diff > 0 and is obsolete. A 4.2+ addon is treated as plain
     * 4.2 and is obsolete. A null target version is never obsolete.
     */
    private static final boolean isObsoleteVersion(Addon addon)
    {
        if (addon.xxeVersion == null)
        {
            return false;
        }

        boolean plus = addon.xxeVersionPlus;

        if (plus && addon.xxeVersion.compareTo(V5) < 0)
        {
            // A labeled addon X.Y+, where X.Y < 5.0, is in fact X.Y labeled.

            plus = false;
        }

        int diff = addon.xxeVersion.compareTo(Edition.getVersionNumberNoLevel());
        return diff != 0 && (diff >= 0 || plus == false);
    }

    /**
     * Overwrites each addon's flags with destFlags before adding bits. run passes true for
     * checkLinks and checkObsoleteAddons only for installed directories.
     */
    private static final void addAll(
        HashSet<Addon> set, Addon[] addons,
        int destFlags, boolean checkLinks, boolean checkObsoleteAddons)
    {
        for (int i = 0; i < addons.length; ++i)
        {
            Addon addon = addons[i];

            addon.flags = destFlags;

            if (checkLinks)
            {
                // Only addons whose location converts to a local File are checked for symlinks;
                // 0x14 sets the not-installable bit 4 together with 0x10.
                File addonFile = URLUtil.urlToFile(addon.location);
                if (addonFile != null && isSymlink(addonFile))
                {
                    // Installed via a symbolic link, hence not installable.
                    addon.flags |= 0x14;
                }
            }

            if (checkObsoleteAddons &&
                (StringList.contains(OBSOLETE_ADDONS, addon.name) ||
                 isObsoleteVersion(addon)))
            {
                // Obsolete.
                addon.flags |= 0x20;
            }

            set.add(addon);
        }
    }

    /**
     * Only on Unix can this return true. There, a file whose absolute and canonical paths differ
     * is checked by running ls -l and looking for "->" in output[0]. An exception, a non-zero
     * exit, or a path equal to its canonical form (also used when canonicalization fails) gives
     * false.
     */
    private static final boolean isSymlink(File file)
    {
        if (SystemUtil.IS_UNIX)
        {
            String absPath = file.getAbsolutePath();

            String canPath = absPath;
            try {canPath = file.getCanonicalPath();} catch (IOException ignored) {}

            if (!absPath.equals(canPath))
            {
                // Ask ls whether the file itself is a symbolic link.

                StringBuilder command = new StringBuilder();
                // Example: the path /opt/a$b becomes the command /bin/ls -l "/opt/a\$b".
                command.append("/bin/ls -l \"");
                // Escape the characters the shell interprets inside double
                // quotes.
                for (int k = 0; k < absPath.length(); ++k)
                {
                    char c = absPath.charAt(k);
                    if (c == '"' || c == '$' || c == '`' || c == '\\')
                    {
                        command.append('\\');
                    }
                    command.append(c);
                }
                command.append('"');

                String[] output = new String[2];
                int exitCode = -1;

                try
                {
                    exitCode = SystemUtil.shellExec(command.toString(), output);
                }
                catch (Exception unused)
                {
                }

                // indexOf > 0 requires the arrow after the first character of the listing.
                return exitCode == 0 && output[0] != null &&
                    output[0].indexOf("->") > 0;
            }
        }

        return false;
    }

    public Addon[] getInstalledAddons()
    {
        return installedAddons;
    }

    public Addon[] getAvailableAddons()
    {
        return availableAddons;
    }

    /**
     * Threshold below which a plus label is ignored by isObsoleteVersion.
     */
    private static final VersionNumber V5;
    static
    {
        V5 = new VersionNumber(5, 0, 0);
    }

    /**
     * Checked by both addAll and run: a listed name is flagged obsolete when installed and removed
     * when available.
     */
    private static final String[] OBSOLETE_ADDONS = StringUtil.EMPTY_LIST;
}
