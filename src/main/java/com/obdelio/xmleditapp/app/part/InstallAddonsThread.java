/*
 * Applies a batch of add-on tasks in three phases. First, remote .zip archives are downloaded into
 * a temporary directory. Next, tasks flagged 0x100 are marked as removed through ScanFiles. Last,
 * tasks flagged 0x200 are unzipped or copied into a chosen add-on directory, and then their
 * post-install shell command runs. run creates the temporary directory and always deletes it after
 * doRun, progress and cancel checks go through feedback and the optional monitor dialog, and any
 * error in the download or removal phase stops work before the next phase.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.ThreadMonitorDialog;
import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.VersionNumber;
import com.obdelio.util.Zip;
import com.obdelio.xmleditapp.app.ScanFiles;
import com.obdelio.xmleditapp.edition.Edition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Errors end up in the inherited errors array, while tasks that were actually removed or installed
 * are collected for the caller to read after run returns.
 */
final class InstallAddonsThread extends ProcessAddonsThread {
    /**
     * Tasks are read by flag: bit 0x200 selects download (when remote) and installation, bit 0x100
     * selects removal.
     */
    private final Addon[] installTasks;
    /**
     * Decides the destination directory in Phase 3.1.
     */
    private final Mode installMode;
    /**
     * Filled only by successful installations, in task order.
     */
    private ArrayList<Addon> addedTasks;
    /**
     * Filled only by successful removals, in task order.
     */
    private ArrayList<Addon> removedTasks;

    /**
     * USER and SYSTEM force a destination directory; BEST and UNKNOWN both fall to the default
     * branch of the Phase 3.1 switch.
     */
    public enum Mode {
        UNKNOWN,
        BEST,
        USER,
        SYSTEM
    }

    public InstallAddonsThread(
        Addon[] installTasks,
        Mode installMode,
        File userAddonDir,
        File systemAddonDir,
        ThreadMonitorDialog dialog) 
    {
        super(userAddonDir, systemAddonDir, dialog, "InstallAddonsThread");
        this.installTasks = installTasks;
        this.installMode = installMode;

        this.addedTasks = new ArrayList<Addon>();
        this.removedTasks = new ArrayList<Addon>();
    }

    public void run() {
        File tempDir = null;

        try {
            // createTempFile reserves a unique name; deleting that file and creating a directory
            // at the same path turns it into a unique directory.
            tempDir = File.createTempFile("xxedownload", "");
            tempDir = tempDir.getCanonicalFile();
            tempDir.delete();

            // If mkdir fails, for instance because the path was taken in the meantime, the run
            // reports a single error and does nothing else.
            if (tempDir.mkdir() == false)
                tempDir = null;
        }
        catch (IOException e) {
            tempDir = null;
        }

        ArrayList<String> errorList = new ArrayList<String>();

        if (tempDir == null) {
            errorList.add(Msg.msg("cannotCreateDir", tempDir));
        } else {
            try {
                doRun(tempDir, errorList);
            } finally {
                // Runs even if doRun throws, so downloaded archives never outlive the run.
                FileUtil.doDeleteFileOrDir(tempDir);
            }
        }

        // doRun returns early on cancel or phase errors without setting errors, so the array is
        // built here from the shared list in every case.
        errors = new String[errorList.size()];
        errorList.toArray(errors);
    }

    private void doRun(
        File tempDir, ArrayList<String> errorList)
    {
        int done = 0;
        // One step per task plus DOWNLOAD_STEPS per remote archive; for example 3 tasks of which
        // one is remote give 3 + 10 = 13 steps.
        int totalSteps = installTasks.length;

        boolean downloading = false; // true if there remains some URL to download

        for (Addon task : installTasks) {
            // Archives whose URL already uses the file protocol are read in place and need no
            // download.
            if ((task.flags & 0x200) != 0 &&
                "file".equals(task.location.getProtocol()) == false)
            {
                downloading = true;
                totalSteps += DOWNLOAD_STEPS;
            }
        }

        // The download phase is skipped entirely when every task is local or not flagged for
        // installation.
        if (downloading) {
            // -------
            // Phase 1 : download all addons not found locally.
            // -------

            for (Addon task : installTasks) {
                if ((task.flags & 0x200) != 0 &&
                    "file".equals(task.location.getProtocol()) == false) 
                {
                    String msg = Msg.msg(
                        "downloadingAddon", 
                        URLUtil.toDisplayForm(task.location));
                    feedback(msg);

                    // Cancelling returns without touching removal or installation, leaving
                    // anything already downloaded to be deleted by run.
                    if (monitorDialog != null && monitorDialog.isCanceled())
                        return;

                    // Computed before the download so progress advances by a full DOWNLOAD_STEPS
                    // even when the download fails.
                    int nextDone = done + DOWNLOAD_STEPS;		

                    String baseName = URLUtil.getBaseName(task.location);
                    // Only names ending in .zip, in any letter case, are fetched; the archive
                    // keeps its base name inside the temporary directory.
                    if (baseName != null && baseName.toLowerCase().endsWith(".zip")) {
                        File tempFile = new File(tempDir, baseName);
                        try {
                            downloadFile(task.location, tempFile, done, totalSteps);
                            // Pointing the task at the downloaded copy lets Phase 3 treat it as a
                            // local archive.
                            task.location = FileUtil.fileToURL(tempFile);
                        } catch (IOException e) {
                            addError(
                                msg, 
                                Msg.msg(
                                    "cannotDownloadAddon",
                                    URLUtil.toDisplayForm(task.location),
                                    tempFile, 
                                    ThrowableUtil.reason(e)),
                                errorList);
                        }
                    } else {
                        addError(
                            msg,
                            Msg.msg("notAZip", URLUtil.toDisplayForm(task.location)),
                            errorList);
                    }

                    done = nextDone;
                    feedback(done, totalSteps);
                }
            }

            // Any download failure stops the run before anything is removed or installed.
            if (errorList.size() > 0)
                return;
        }

        if (monitorDialog != null) 
            monitorDialog.setCancelMaxDuration(-1);

        // -------
        // Phase 2 : uninstall all addons marked for removal
        // -------

        for (Addon task : installTasks) {
            if ((task.flags & 0x100) != 0) {
                String msg = Msg.msg(
                    "uninstallingAddon", 
                    task.name, task.version, 
                    URLUtil.toLabel(task.location));
                feedback(msg);

                if (monitorDialog != null && monitorDialog.isCanceled())
                    return;

                // A URL that does not map to an existing local directory is reported as notADir.
                File addonDir = URLUtil.urlToFile(task.location);
                if (addonDir != null && addonDir.isDirectory()) {
                    // Only tasks that ScanFiles accepts are recorded as removed; a refusal becomes
                    // an error naming the add-on and its directory.
                    if (ScanFiles.markAsRemoved(addonDir, task.specFileName))
                        removedTasks.add(task);
                    else
                        addError(
                            msg, 
                            Msg.msg(
                                "cannotUninstallAddon",
                                task.name, 
                                task.version, 
                                addonDir), 
                            errorList);
                } else {
                    addError(
                        msg, 
                        Msg.msg("notADir", URLUtil.toDisplayForm(task.location)), 
                        errorList);
                }

                ++done;
                feedback(done, totalSteps);
            }
        }

        // Removal errors stop the run before any installation begins.
        if (errorList.size() > 0)
            return;

        // -------
        // Phase 3 : install all addons marked for installation
        // -------

        // -------
        // Phase 3.1 : choose destination dir.
        // -------

        VersionNumber xxeVersionNoLevel = Edition.getVersionNumberNoLevel();

        // The done counter keeps advancing by one per processed task, continuing from the download
        // and removal steps.
        for (Addon task : installTasks) {
            if ((task.flags & 0x200) != 0) {
                File destDir = null;

                // The default branch picks the system directory only when the task requires
                // exactly the running version (not a plus requirement), the system directory is
                // set, and it is writable; otherwise it falls back to the user directory.
                switch (installMode) {
                case USER:
                    destDir = userAddonDir;
                    break;

                case SYSTEM:
                    destDir = systemAddonDir;
                    break;

                default:
                    // Install into <config> (if addon contains configuration style)
                    // or into <system-addons> (if addon compatible with installed
                    // version and <system-addons>.canWrite) or into <user-addons>

                    if (task.xxeVersion != null &&
                        task.xxeVersion.equals(xxeVersionNoLevel) && 
                        task.xxeVersionPlus == false &&
                        systemAddonDir != null && 
                        ListAddonsThread.canWriteDir(systemAddonDir))
                    {
                        destDir = systemAddonDir;

                        // Bit 0x80 is the stock-configuration flag set by ListAddonsThread.addAll;
                        // such add-ons go into the config subdirectory when it exists and is
                        // writable, otherwise into the system directory itself.
                        if ((task.flags & 0x80) != 0) {
                            File configDir = new File(systemAddonDir, "config");
                            if (configDir.isDirectory() &&
                                ListAddonsThread.canWriteDir(configDir))
                                destDir = configDir;
                        }
                    } else {
                        destDir = userAddonDir;
                    }
                    break;
                }

                // -------
                // Phase 3.2 : find out how to copy/unzip the selected addon.
                // -------

                File newAddonDir = null;
                boolean unzip = false;
                String problem = null;

                // When the URL maps to no local file, newAddonDir stays null with no problem set,
                // so the generic cannotCreateAddonDir error is reported.
                File location = URLUtil.urlToFile(task.location);
                if (location != null) {
                    if (location.isDirectory()) {
                        // Source is a directory which is hopefully an addon
                        // directory.
                        String[] kids = location.list();

                        // A source directory with zero or one entry is rejected; an accepted one
                        // is recreated under destDir with the same name.
                        if (kids != null && kids.length > 1) {
                            newAddonDir = new File(destDir, location.getName());
                        } else {
                            problem = Msg.msg("notAnAddonDir", location);
                        }
                    } else {
                        // Source is hopefully a .zip file or the addon directory
                        // zipped.
                        String rootDirName[] = new String[1];

                        Addon zipAddon = null;
                        try {
                            // The one-element array lets the loader hand back the root directory
                            // name used below for the new add-on directory.
                            zipAddon = new Addon.Loader().loadFromZipFile(location, rootDirName);
                        } catch (Exception e) {
                            zipAddon = null;
                            problem = Msg.msg(
                                "notAnAddon", 
                                location, 
                                ThrowableUtil.reason(e));
                        }

                        // The archive must describe the same add-on as the task; a null result
                        // also fails this check and is reported as unexpectedAddon.
                        if (problem == null && task.equals(zipAddon) == false) {
                            problem = Msg.msg(
                                "unexpectedAddon",
                                location, 
                                task.name,
                                task.version);
                        }

                        if (problem == null) {
                            newAddonDir = new File(destDir, rootDirName[0]);
                            unzip = true;
                        }
                    }
                }

                // Tries name-2 through name-100; for example if addons/foo exists, addons/foo-2 is
                // used, then addons/foo-3, and if all 99 are taken no directory is created.
                if (newAddonDir != null && newAddonDir.exists()) {
                    // Get a unique directory.
                    String dirPath = newAddonDir.getPath();
                    newAddonDir = null;
                    for (int i = 1; i < 100; ++i) {
                        File dir = new File(dirPath + "-" + Integer.toString(i + 1));
                        if (dir.exists() == false) {
                            newAddonDir = dir;
                            break;
                        }
                    }
                }

                // A failed mkdir is reported the same way as a missing or unavailable directory
                // name.
                if (newAddonDir != null && newAddonDir.mkdir() == false) {
                    newAddonDir = null;
                }

                // -------
                // Phase 3.3 : unzip the addon in newAddonDir or copy location
                // to newAddonDir.
                // -------

                String msg = Msg.msg(
                    "installingAddon", 
                    task.name,
                    task.version,
                    URLUtil.toLabel(task.location),
                    (newAddonDir == null ? destDir : newAddonDir));
                feedback(msg);

                // On cancel, the still-empty directory created above is removed before returning.
                if (monitorDialog != null && monitorDialog.isCanceled()) {
                    if (newAddonDir != null)
                        newAddonDir.delete();
                    return;
                }

                // A specific problem found in Phase 3.2 takes precedence over the generic
                // cannotCreateAddonDir message.
                if (newAddonDir == null) {
                    String problem2 = problem;
                    if (problem2 == null) {
                        problem2 = Msg.msg(
                            "cannotCreateAddonDir", 
                            destDir,
                            task.name, 
                            task.version);
                    }
                    addError(msg, problem2, errorList);
                } else {
                    try {
                        if (unzip)
                            unzipAddon(location, newAddonDir);
                        else
                            copyAllFiles(location, newAddonDir);

                        // The post-install command runs only after all files are in place; a
                        // nonzero exit throws, so the task is reported as failed and not recorded
                        // as added.
                        postInstall(task, newAddonDir);
                        addedTasks.add(task);
                    } catch (Exception e) {
                        addError(
                            msg, 
                            Msg.msg("cannotInstallAddon", 
                                task.name, 
                                task.version, 
                                location, 
                                newAddonDir, 
                                ThrowableUtil.reason(e)),
                            errorList);
                        // Removes the partially installed directory so a failed installation
                        // leaves nothing behind.
                        FileUtil.doDeleteFileOrDir(newAddonDir);
                    }
                }

                ++done;
                feedback(done, totalSteps);
            }
        }

        // Reached only when no early return happened; run rebuilds the same array from the same
        // list afterwards.
        errors = new String[errorList.size()];
        errorList.toArray(errors);
    }

    // -------------------------------------------------------------------
    // Download
    // -------------------------------------------------------------------

    // Total number of steps required to download one addon.
    private static final int DOWNLOAD_STEPS = 10;

    private void downloadFile(
        URL url, File destFile, int firstStep, int totalSteps) 
        throws IOException
    {
        // When the server does not announce a length, getContentLength returns -1 and no byte
        // counts are shown.
        URLConnection con = url.openConnection();
        int contentLength = con.getContentLength();

        InputStream is = con.getInputStream();

        try {
            doDownloadFile(
                is, contentLength/*maxLength*/, destFile,
                firstStep, totalSteps);
        } finally {
            // The stream is closed even if writing the file fails.
            is.close();
        }
    }

    private void doDownloadFile(
        InputStream is, int maxLength, File destFile,
        int firstStep, int totalSteps)
        throws IOException
    {
        // Opened before the try so the finally block can always close it.
        FileOutputStream os = new FileOutputStream(destFile);

        byte[] buffer = new byte[64 * 1024];
        int bytes; // number of bytes read in one read() call
        int bytesDone = 0; // total number of bytes read
        NumberFormat numberFormat = null;
        String strMaxSize = null;
        long startTime = 0L;

        // Byte progress and time estimates are shown only when the total length is known and
        // positive.
        if (maxLength > 0) {
            numberFormat = NumberFormat.getIntegerInstance();

            // The total is shown in KiB; anything up to 1024 bytes shows as 1, and 2,500,000 bytes
            // shows as 2,441.
            strMaxSize = "1";
            if (maxLength > 1024)
                strMaxSize = numberFormat.format(maxLength / 1024L);

            if (monitorDialog != null)
            monitorDialog.animateLastLine(
                Msg.msg(
                    "bytesDownloaded", "0", strMaxSize, "0", "00:00"),
                true);

            startTime = System.currentTimeMillis();
        }

        try {
            while ((bytes = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytes);
                bytesDone += bytes;

                // Updates stop once more bytes arrive than announced, so progress never passes
                // this task's DOWNLOAD_STEPS range; for example half the bytes advance firstStep
                // by 5.
                if (maxLength > 0 && bytesDone > 0 && bytesDone <= maxLength) {
                    feedback(
                        firstStep + (bytesDone * DOWNLOAD_STEPS) / maxLength,
                        totalSteps);

                    long duration = System.currentTimeMillis() - startTime;
                    if (duration > 0L) {
                        // Rounded KiB per second; 512,000 bytes in 2,000 ms gives 500 / 2 = 250.
                        int throughput = (int)
                            ((bytesDone / 1024.0) / (duration / 1000.0) + 0.5);

                        StringBuilder buf = new StringBuilder();

                        // Estimated remaining time, in seconds.
                        int seconds =
                            (int) (((maxLength * duration) / bytesDone - duration) / 1000L);
                        // An hours field is added only above one hour; 3,725 seconds become
                        // 01:02:05.
                        if (seconds > 3600) {
                            String s = Integer.toString(seconds / 3600);
                            if (s.length() < 2)
                                buf.append('0');
                            buf.append(s);
                            buf.append(':');
                            seconds %= 3600;
                        }

                        String s = Integer.toString(seconds / 60);
                        if (s.length() < 2)
                            buf.append('0');
                        buf.append(s);

                        buf.append(':');
                        s = Integer.toString(seconds % 60);
                        if (s.length() < 2)
                            buf.append('0');
                        buf.append(s);

                        if (monitorDialog != null)
                        monitorDialog.animateLastLine(
                            Msg.msg(
                                "bytesDownloaded", 
                                numberFormat.format(bytesDone / 1024L), 
                                strMaxSize,
                                numberFormat.format((long) throughput),
                                buf.toString()),
                            false);
                    }
                }
            }

            os.flush();
        } finally {
            os.close();
            // Passing null clears the animated progress line whether the download succeeded or
            // failed.
            if (monitorDialog != null)
            monitorDialog.animateLastLine(
                null,
                false);
        }
    }

    // -------------------------------------------------------------------
    // Unzip
    // -------------------------------------------------------------------

    /**
     * Unzips an addon found in a .zip file into given directory.
     * <p>
     * The unzipping process get a bit complicated by the fact that the 
     * addon could be archived either with or without a redundant level of 
     * directory. This depends on how the addon was zipped ("cd addon; zip
     * -r plugins/addon.zip *" versus "cd plugins; zip -r addon.zip addon/*"). 
     *
     * @param zipFile the .zip file containing the archived add-on.
     * @param dir addon directory where zipFile is to be unzipped.
     * @exception IOException on I/O error.
     */
    private static void unzipAddon(File zipFile, File dir) 
        throws IOException
    {
        Zip.unzip(zipFile, dir);

        File[] kids = dir.listFiles();
        if (kids == null)
            throw new IOException("cannot list directory '" + dir + "'");

        File unzipRoot = null;
        // Only an archive whose unzipped content is a single directory is accepted; that
        // directory's contents are then moved up one level.
        if (kids.length == 1 && (unzipRoot = kids[0]).isDirectory()) {
            // Need to remove a redundant level of directory (which was added
            // by the zip process).
            File tmpDir = new File(dir, "__UNZIP__" +
                Long.toString(System.currentTimeMillis(), 36));

            // Renaming the root to a unique temporary name first avoids a clash when the root
            // contains an entry with the root's own name, such as foo/foo.
            if (ScanFiles.retryRename(unzipRoot, tmpDir) == false)
                throw new IOException("cannot rename '" + unzipRoot + "' to '" + tmpDir + "'");

            kids = tmpDir.listFiles();
            if (kids == null)
                throw new IOException("cannot list directory '" + tmpDir + "'");

            for (File kid : kids) {
                File f = new File(dir, kid.getName());
                if (ScanFiles.retryRename(kid, f) == false)
                    throw new IOException("cannot rename '" + kid + "' to '" + f + "'");
            }

            if (tmpDir.delete() == false)
                throw new IOException("cannot delete directory '" + tmpDir + "'");
        } else {
            // Several top-level entries or a single plain file are refused; doRun then reports the
            // error and deletes the directory.
            throw new IOException("expected '" + zipFile + "' to contain a " +
                "single directory");
        }
    }

    /**
     * Copies the contents of one addon directory into the specified directory.
     *
     * @param src addon directory to copy.
     * @param dir where to copy addon directory.
     * @exception IOException on I/O error.
     */
    private static void copyAllFiles(File src, File dir) 
        throws IOException
    {
        File[] kids = FileUtil.checkedListFiles(src);
        // Entries are copied one by one, so src's contents land directly in dir rather than in a
        // src-named subdirectory.
        for (File kid : kids)
            FileUtil.copyFileOrDir(kid, new File(dir, kid.getName()), false);
    }

    /**
     * Runs, in the addon directory, the post-install shell command of the
     * first platform matching the current one, if any.
     */
    private void postInstall(Addon addon, File addonDir) 
        throws IOException, InterruptedException
    {
        // An add-on with no platforms declared has no post-install command.
        if (addon.platforms == null)
            return;

        String postInstallShell = null;

        for (Addon.Platform platform : addon.platforms) {
            if (platform.match()) {
                postInstallShell = platform.postInstallShell;
                break;
            }
        }

        if (postInstallShell == null)
            return;

        feedback(Msg.msg(
            "executingPostInstallShell", postInstallShell));

        // The two slots receive the command's outputs, which are reported index 1 first and then
        // index 0.
        String[] output = new String[2];
        
        // The command runs with the new add-on directory as its working directory.
        int exitStatus = SystemUtil.shellExec(
            postInstallShell, 
            null, 
            addonDir, 
            output);
    
        if (output[1] != null && output[1].length() > 0)
            feedback(output[1]);

        if (output[0] != null && output[0].length() > 0)
            feedback(output[0]);

        // A nonzero exit status becomes an IOException, which doRun turns into an installation
        // error.
        if (exitStatus != 0) {
            throw new IOException(Msg.msg(
                "postInstallShellFailed",
                postInstallShell,
                new Integer(exitStatus)));
        }
    }

    // -------------------------------------------------------------------
    // Accessors & Mutators
    // -------------------------------------------------------------------

    public List<Addon> getRemovedTasks() {
        // Returns the internal list itself, complete only once run has finished.
        return removedTasks;
    }

    public List<Addon> getAddedTasks() {
        // Returns the internal list itself, complete only once run has finished.
        return addedTasks;
    }
}
