/*
 * Runs in the background to uninstall and install add-ons, reporting progress and collecting error
 * messages. run creates a private temporary download directory, hands it to doRun, deletes it
 * afterwards, and then publishes the collected messages in the inherited errors field. doRun works
 * in three phases that must stay in this order. First, remote .zip add-ons flagged for install are
 * downloaded, and each task's location is rewritten to its local copy. Second, add-ons flagged for
 * uninstall are marked as removed by renaming their spec file; third, each install task is
 * unzipped or copied into a fresh directory under the user or system add-on directory and its
 * post-install command is run, with errors in the first or second phase stopping the later ones.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.ThreadMonitorDialog;
import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.VersionNumber;
import com.obdelio.util.Zip;
import com.obdelio.xmleditapp.edition.Edition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;

final class InstallAddonsThread extends ProcessAddonsThread
{
    /**
     * Chooses which add-on directory receives new installs; doRun's switch treats UNKNOWN the same
     * as BEST.
     */
    public static enum Mode {
        UNKNOWN,

        /**
         * Install operates on the system add-on directory when possible,
         * otherwise on the user add-on directory.
         * */
        BEST,

        /**
         * Install operates on the user add-on directory.
         * */
        USER,

        /**
         * Install operates on the system add-on directory.
         * */
        SYSTEM
    }

    /**
     * Every phase reads these tasks through their flags, and step 1 replaces a downloaded task's
     * location with the URL of its local copy, so later phases read the local file.
     */
    private final Addon[] installTasks;
    private final Mode installMode;

    /**
     * Counts of add-ons marked as removed and of add-ons fully installed, read back through
     * getRemovedCount and getAddedCount.
     */
    private int removedCount;
    private int addedCount;

    public InstallAddonsThread(
        Addon[] installTasks, Mode installMode,
        File userAddonDir, File systemAddonDir, ThreadMonitorDialog monitorDialog)
    {
        super(userAddonDir, systemAddonDir, 
            monitorDialog);

        this.installTasks = installTasks;
        this.installMode = installMode;
    }

    @Override
    public void run()
    {
        File downloadDir = null;

        try {
            // createTempFile reserves a unique name, and deleting that file and creating a
            // directory under the same name yields a private download directory; if mkdir fails
            // the name is dropped.
            downloadDir = File.createTempFile("xxedownload", "").getCanonicalFile();

            downloadDir.delete();

            if (!downloadDir.mkdir()) {
                downloadDir = null;
            }
        } catch (java.io.IOException e) {
            //ignore
        }

        ArrayList<String> errors = new ArrayList<String>();

        // With no download directory, nothing is removed or installed and only this error is
        // returned.
        if (downloadDir == null) {
            errors.add(Msg.msg("cannotCreateDir", downloadDir));
        } else {
            try {
                doRun(downloadDir, errors);
            } finally {
                // The download directory and every downloaded .zip are deleted even when doRun
                // returns early or throws; by then the archives have already been unpacked into
                // their add-on directories.
                FileUtil.doDeleteFileOrDir(downloadDir);    
            }
        }

        // Messages become visible only here, after all phases; an empty array results when every
        // task succeeded or when the run was cancelled before any error.
        this.errors = new String[errors.size()];
        errors.toArray(this.errors);
    }

    /**
     * Each phase appends to errors instead of throwing, so one failing task does not hide failures
     * of the other tasks in the same phase.
     */
    private void doRun(File downloadDir, ArrayList<String> errors)
    {
        //----------------------------------------------------------------------
        // Step1: if an install task installs a remote add-on then download it first
        // and set the task location to the downloaded file.

        int totalStepCount = installTasks.length;
        int currStepCount = 0;

        boolean download = false;

        for (int i0 = 0; i0 < installTasks.length; i0++) {
            Addon task = installTasks[i0];

            // 0x200: install flag.
            if ((task.flags & 0x200) != 0
                && !"file".equals(task.location.getProtocol())) 
            {
                // Each remote download is worth 10 progress steps so byte progress can advance in
                // tenths; for example, three tasks with one remote install give totalStepCount 3 +
                // 10 = 13.
                totalStepCount += 10;
                download = true;
            }
        }

        if (download) {
            for (int i0 = 0; i0 < installTasks.length; i0++) {
                Addon task = installTasks[i0];

                if ((task.flags & 0x200) != 0
                    && !"file".equals(task.location.getProtocol())) 
                {
                    String currStepMsg = 
                        Msg.msg("downloadingAddon", URLUtil.toDisplayForm(task.location));
                    feedback(currStepMsg);

                    if (monitorDialog != null && monitorDialog.isCanceled()) {
                        return;
                    }

                    currStepCount += 10;

                    // Only URLs whose base name ends in .zip, in any letter case, are downloaded,
                    // into the temporary directory under that same name; anything else is reported
                    // as notAZip.
                    String fileName = URLUtil.getBaseName(task.location);

                    if (fileName != null && fileName.toLowerCase().endsWith(".zip")) {
                        File downloadedFile = new File(downloadDir, fileName);

                        try {
                            // Passes the step count at the start of this download, so
                            // doDownloadFile advances progress from there by up to 10.
                            downloadFile(
                                task.location, 
                                downloadedFile, 
                                currStepCount - 10,
                                totalStepCount);

                            // The install phase reads the add-on from this local file URL instead
                            // of the remote one.
                            task.location = FileUtil.fileToURL(downloadedFile);
                        } catch (IOException ex) {
                            addError(currStepMsg, 
                                Msg.msg("cannotDownloadAddon", 
                                    URLUtil.toDisplayForm(task.location), 
                                    downloadedFile, 
                                    ThrowableUtil.reason(ex)), errors);
                        }
                    } else {
                        addError(currStepMsg, 
                            Msg.msg("notAZip", URLUtil.toDisplayForm(task.location)), errors);
                    }

                    feedback(currStepCount, totalStepCount);
                }
            }

            // One failed download ends the run before anything is uninstalled, so no old add-on is
            // marked removed while a new archive is missing.
            if (errors.size() > 0) {
                return;
            }
        }

        //----------------------------------------------------------------------
        // Step2: mark as removed those add-ons to be uninstalled.

        if (monitorDialog != null) {
            monitorDialog.setCancelMaxDuration(-1);
        }

        for (int i0 = 0; i0 < installTasks.length; i0++) {
            Addon task = installTasks[i0];

            // 0x100: uninstall flag.
            if ((task.flags & 0x100) != 0) {
                String currStepMsg = 
                    Msg.msg("uninstallingAddon", 
                        task.name, task.version, URLUtil.toLabel(task.location));
                feedback(currStepMsg);

                if (monitorDialog != null && monitorDialog.isCanceled()) {
                    return;
                }

                // Uninstall requires the location to resolve to an existing local directory;
                // markAsRemoved then renames only its spec file and leaves the directory contents
                // in place.
                File addonDir = URLUtil.urlToFile(task.location);

                if (addonDir != null && addonDir.isDirectory()) {
                    if (markAsRemoved(addonDir, task.specFileName)) {
                        removedCount++;
                    } else {
                        addError(currStepMsg,
                            Msg.msg("cannotUninstallAddon", 
                                task.name, task.version, addonDir), errors);
                    }
                } else {
                    addError(currStepMsg,
                        Msg.msg("notADir", URLUtil.toDisplayForm(task.location)), errors);
                }

                // Each uninstall task adds one step, whether or not it succeeded.
                currStepCount++;
                feedback(currStepCount, totalStepCount);
            }
        }

        //----------------------------------------------------------------------

        if (errors.size() > 0) {
            // Any uninstall error also prevents every install.
            return;
        }

        // The editor version without its level, compared with each add-on's declared version when
        // choosing a directory in BEST mode.
        VersionNumber eversion = Edition.getVersionNumberNoLevel();

        for (int i0 = 0; i0 < installTasks.length; i0++) {
            Addon task = installTasks[i0];

            if ((task.flags & 0x200) != 0) {
                //--------------------------------------------------------------

                File parentDir = null;

                switch (installMode) {
                case SYSTEM:
                    parentDir = this.systemAddonDir;
                    break;
                case USER:
                    parentDir = this.userAddonDir;
                    break;
                default: // BEST or UNKNOWN
                    // The system directory is preferred only for an add-on declaring exactly this
                    // editor version and not flagged xxeVersionPlus, and only when the system
                    // directory is set and writable; otherwise the user directory is used.
                    boolean preferSystemDir = 
                        task.xxeVersion != null && 
                        task.xxeVersion.equals(eversion) &&
                        !task.xxeVersionPlus &&
                        systemAddonDir != null &&
                        ListAddonsThread.canWriteDir(systemAddonDir);

                    parentDir = preferSystemDir ?  this.systemAddonDir : this.userAddonDir;
                    break;
                }

                //--------------------------------------------------------------

                File addonDir = null;
                boolean unzip = false;
                String cannotInstallAddon = null;

                // A null result leaves both addonDir and cannotInstallAddon null, which later
                // produces the cannotCreateAddonDir message.
                File addon = URLUtil.urlToFile(task.location);

                if (addon != null) {
                    if (addon.isDirectory()) {
                        // A directory add-on is accepted only with more than one entry, and it is
                        // copied into a directory of the same name under parentDir.
                        String[] specFilePaths = addon.list();
                        if (specFilePaths != null && specFilePaths.length > 1) {
                            addonDir = new File(parentDir, addon.getName());
                            unzip = false;
                        } else {
                            cannotInstallAddon = Msg.msg("notAnAddonDir", addon);
                        }
                    } else { // isFile
                        String[] filename = new String[1];
                        Addon a = null;
                        try {
                            // Loading the archive's description also fills filename[0], which
                            // becomes the name of the new add-on directory; the archive must
                            // describe the same add-on as the task.
                            a = new Addon.Loader().loadFromZipFile(addon, filename);
                        } catch (IOException ex) {
                            cannotInstallAddon = Msg.msg("notAnAddon", 
                                addon, ThrowableUtil.reason(ex));
                        }

                        if (cannotInstallAddon == null && !task.equals(a)) {
                            cannotInstallAddon = Msg.msg("unexpectedAddon", 
                                addon, task.name, task.version);
                        }

                        if (cannotInstallAddon == null) {
                            addonDir = new File(parentDir, filename[0]);
                            unzip = true;
                        }
                    }
                }

                //--------------------------------------------------------------

                if (addonDir != null && addonDir.exists()) {
                    // Look for a free directory name by appending a numeric
                    // suffix.

                    String baseDirPath = addonDir.getPath();
                    addonDir = null;

                    // Suffixes -2 through -100 are tried in turn; for example, with foo and foo-2
                    // present the add-on goes to foo-3, and if all are taken addonDir stays null
                    // and an error is reported.
                    for (int iter = 1; iter < 100; iter++) {
                        File candidateAddonDir = new File(baseDirPath + "-" + Integer.toString(1 + iter));
                        if (!candidateAddonDir.exists()) {
                            addonDir = candidateAddonDir;
                            break;
                        }
                    }
                }

                if (addonDir != null) {
                    // Create the add-on directory.
                    if (!addonDir.mkdir()) {
                        addonDir = null;
                    }
                }

                //--------------------------------------------------------------

                String currStepMsg = 
                    Msg.msg("installingAddon", task.name, task.version, URLUtil.toLabel(task.location), 
                        addonDir == null ? parentDir : addonDir);
                feedback(currStepMsg);

                if (monitorDialog != null && monitorDialog.isCanceled()) {
                    if (addonDir != null) {
                        // The directory created above is still empty at this point, so a plain
                        // delete removes it.
                        addonDir.delete();
                    }
                    return;
                }

                if (addonDir == null) {
                    addError(currStepMsg, cannotInstallAddon != null ? cannotInstallAddon : 
                        Msg.msg("cannotCreateAddonDir", parentDir, task.name, task.version), 
                        errors);
                } else {
                    try {
                        if (unzip) {
                            // An archive that passed the checks above is unpacked, while a
                            // directory add-on is copied entry by entry.
                            unzipAddon(addon, addonDir);
                        } else {
                            copyAllFiles(addon, addonDir);
                        }

                        postInstall(task, addonDir);
                        addedCount++;
                    } catch (Exception ex) {
                        addError(currStepMsg,
                            Msg.msg("cannotInstallAddon", task.name, task.version, addon, 
                                addonDir, ThrowableUtil.reason(ex)), errors);
                        // A failure in unpacking, copying or the post-install command deletes the
                        // partly filled directory, and addedCount is not incremented.
                        FileUtil.doDeleteFileOrDir(addonDir);
                    }
                }

                currStepCount++;
                feedback(currStepCount, totalStepCount);
            }
        }

        this.errors = new String[errors.size()];
        errors.toArray(this.errors);
    }

    //--------------------------------------------------------------------------
    // Downloads
    //--------------------------------------------------------------------------

    private void downloadFile(URL location, File file, int stepCount, int totalStepCount)
        throws IOException
    {
        int length;

        URLConnection connection = location.openConnection();
        // getContentLength returns -1 when the size is not reported, and doDownloadFile then
        // copies the bytes without progress or speed display.
        length = connection.getContentLength();
       
        InputStream istream = connection.getInputStream();
        try {
            doDownloadFile(istream, length, file, stepCount, totalStepCount);
        } finally {
            // The input stream is closed even if writing fails, while doDownloadFile closes the
            // output file itself.
            istream.close();
        }
    }

    private void doDownloadFile(InputStream istream, int length, File file, 
        int stepCount, int totalStepCount)
        throws IOException
    {
        FileOutputStream ostream = new FileOutputStream(file);

        // Copies in 64 KiB chunks until read reports end of stream.
        byte[] buffer = new byte[64 * 1024];
        int offset = 0;

        NumberFormat nf = null;
        String lengthKb = null;

        long startMs = 0;

        if (length > 0) {
            nf = NumberFormat.getIntegerInstance();
            // The total is shown in KiB and is at least 1; for example, 3,500,000 bytes are shown
            // as 3417 after integer division.
            lengthKb = "1";
            if (length > 1024) {
                lengthKb = nf.format((long) length / 1024);
            }

            if (monitorDialog != null)
            monitorDialog.animateLastLine(Msg.msg("bytesDownloaded", "0", lengthKb, "0", "00:00"), true);
            startMs = System.currentTimeMillis();
        }

        try {
            for (;;) {
                int count = istream.read(buffer);
                if (count == -1) {
                    break;
                }

                ostream.write(buffer, 0, count);

                if (length > 0) {
                    offset += count;

                    if (offset > 0 && offset <= length) {
                        // Progress moves from stepCount toward stepCount + 10 in whole steps; for
                        // example, 500,000 of 2,000,000 bytes adds 10 * 500000 / 2000000 = 2.
                        feedback(stepCount + ((10 * offset) / length), 
                            totalStepCount);

                        long elapsedMs = System.currentTimeMillis() - startMs;
                        if (elapsedMs > 0) {
                            // Speed is in KiB per second, and adding 0.5 makes the later cast to
                            // long round to the nearest whole number.
                            double speed = 
                                (((double) offset) / 1024d) / (((double) elapsedMs) / 1000d) + 0.5;

                            // Remaining time extrapolates the elapsed time; for example, 250,000
                            // of 1,000,000 bytes after 2000 ms gives 1000000 * 2000 / 250000 -
                            // 2000 = 6000 ms, that is 6 s.
                            int remainingTime = 
                                (int) (((((long) length * elapsedMs) / offset) - elapsedMs) / 1000L);

                            StringBuilder builder = new StringBuilder();

                            // An hours field appears only above one hour, giving hh:mm:ss; for
                            // example, 3725 s shows 01:02:05 and 6 s shows 00:06.
                            if (remainingTime > 60 * 60) {
                                String t = Integer.toString(remainingTime / 3600);

                                if (t.length() < 2) {
                                    builder.append('0');
                                }

                                builder.append(t);
                                builder.append(':');

                                remainingTime = remainingTime % 3600;
                            }

                            {
                                String t = Integer.toString(remainingTime / 60);

                                if (t.length() < 2) {
                                    builder.append('0');
                                }

                                builder.append(t);
                                builder.append(':');
                            }

                            {
                                String t = Integer.toString(remainingTime % 60);

                                if (t.length() < 2) {
                                    builder.append('0');
                                }

                                builder.append(t);
                            }

                            if (monitorDialog != null)
                            monitorDialog.animateLastLine(
                                Msg.msg("bytesDownloaded", 
                                    nf.format((long) offset / 1024), lengthKb, 
                                    nf.format((long) speed), builder.toString()), 
                                false);
                        }
                    }
                }
            }

            ostream.flush();
        } finally {
            // The file is closed and animateLastLine is called with null whether the copy ends
            // normally or by an exception.
            ostream.close();
            if (monitorDialog != null)
            monitorDialog.animateLastLine(null, false);
        }
    }

    //--------------------------------------------------------------------------
    // Remove
    //--------------------------------------------------------------------------

    /**
     * Renames the spec file of the specified addon folder as 
     * __REMOVED_XXE_ADDON__.
     * 
     * @param addonFolder the addon folder
     * @param specFileName file name of the spec file
     * @return true on success
     * */
    private static boolean markAsRemoved(File addonFolder, String specFileName)
    {
        boolean removed = false;

        // Returns false when specFileName is null or the spec file is missing or not a regular
        // file, which doRun reports as cannotUninstallAddon.
        if (specFileName != null) {
            File specFile = new File(addonFolder, specFileName);

            if (specFile.isFile()) {
                removed = rename(specFile, new File(addonFolder, "__REMOVED_XXE_ADDON__"));
            }
        }

        return removed;
    }

    /**
     * Used both to mark removals and to move unpacked entries; it returns the outcome of the last
     * renameTo attempt, and an interrupted wait still goes on to the retry.
     */
    private static boolean rename(File file1, File file2)
    {
        boolean ok = file1.renameTo(file2);

        if (ok) {
            return true;
        } 

        if (SystemUtil.IS_WINDOWS && !file2.exists()) {
            // On Windows, retry once after waiting one second.
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ex) {
            }

            ok = file1.renameTo(file2);
        }

        return ok;
    }

    //--------------------------------------------------------------------------
    // Install
    //--------------------------------------------------------------------------

    /**
     * Unzips an addon file into the specified addon folder.
     * */
    private static void unzipAddon(File addonFile, File addonFolder) throws IOException
    {
        Zip.unzip(addonFile, addonFolder);

        // The archive must unpack to exactly one top-level directory; anything else, including
        // loose files beside it, throws, and doRun then deletes the add-on directory.
        File[] list = addonFolder.listFiles();
        if (list == null) {
            throw new IOException("cannot list directory '" + addonFolder + "'");
        }

        if (list.length == 1 && list[0].isDirectory()) {
            // The ZIP archive contains a single top-level folder. Rename it to
            // a temporary name and then move its content into the addon folder.

            File baseFolder = list[0];
            // The temporary name is built from the current time in base 36, so a child with the
            // same name as the top folder does not collide with it when moved up.
            File extractFolder = new File(addonFolder, "__UNZIP__" + Long.toString(System.currentTimeMillis(), 36));
            
            if (!rename(baseFolder, extractFolder)) {
                throw new IOException(
                    "cannot rename '" + baseFolder + "' to '" + extractFolder + "'");
            }

            list = extractFolder.listFiles();
            if (list == null) {
                throw new IOException("cannot list directory '" + extractFolder + "'");
            }

            for (int i0 = 0; i0 < list.length; i0++) {
                File file1 = list[i0];
                File file2 = new File(addonFolder, file1.getName());

                // Each entry moves up one level into the add-on directory, and the first failure
                // aborts, leaving the moves already done in place.
                if (!rename(file1, file2)) {
                    throw new IOException(
                        "cannot rename '" + file1 + "' to '" + file2 + "'");
                }
            }

            // The emptied temporary folder must be deletable, otherwise the install counts as
            // failed.
            if (!extractFolder.delete()) {
                throw new IOException(
                    "cannot delete directory '" + extractFolder + "'");
            }
        } else {
            throw new IOException("expected '" + addonFile + "' to contain a single directory");
        }
    }

    private static void copyAllFiles(File inDirectory, File outDirectory)
        throws IOException
    {
        // Copies each top-level entry of the source add-on directory into the new directory,
        // keeping its name.
        File[] list = FileUtil.checkedListFiles(inDirectory);

        for (int i0 = 0; i0 < list.length; i0++) {
            File inFile = list[i0];
            File outFile = new File(outDirectory, inFile.getName());
            FileUtil.copyFileOrDir(inFile, outFile, false);
        }   
    }

    //--------------------------------------------------------------------------

    private void postInstall(Addon task, File addonDir)
        throws IOException, InterruptedException
    {
        if (task.platforms == null) {
            // No platform specific additional tasks.
            return;
        }

        String postInstallShell = null;

        // Only the first platform whose match() succeeds is used, even if later entries also
        // match; a matching platform without a command runs nothing.
        for (Addon.Platform platform : task.platforms) {
            if (platform.match()) {
                postInstallShell = platform.postInstallShell;
                break;
            }
        }

        if (postInstallShell == null) {
            return;
        }

        feedback(Msg.msg("executingPostInstallShell", postInstallShell));

        String[] result = new String[2];
        // addonDir is passed as the directory argument, and both texts returned in result are
        // echoed to the monitor, result[1] first.
        int status = 
            SystemUtil.shellExec(postInstallShell, null, addonDir, result);

        if (result[1] != null && result[1].length() > 0) {
            feedback(result[1]);
        }
        if (result[0] != null && result[0].length() > 0) {
            feedback(result[0]);
        }

        // A non-zero exit status throws, which doRun turns into an error message and the removal
        // of the new add-on directory.
        if (status != 0) {
            throw new IOException(Msg.msg("postInstallShellFailed", 
                    postInstallShell, new Integer(status)));
        }
    }

    //--------------------------------------------------------------------------

    public int getRemovedCount()
    {
        return removedCount;
    }

    public int getAddedCount()
    {
        return addedCount;
    }

    //--------------------------------------------------------------------------

    private static final int DOWNLOAD_STEPS = 10;
}
