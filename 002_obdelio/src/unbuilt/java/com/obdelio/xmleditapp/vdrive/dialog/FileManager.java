/*
 * Runs file operations on a Drive through Swing dialogs: creating folders, renaming, deleting,
 * locking and unlocking, transferring files into a drive and downloading files out of it. Each
 * public operation asks the user first, then calls the Drive between showStatus/waitCursor(true)
 * and a finally block that clears the status and resets the cursor. A failed call shows an alert
 * and makes the method return null, false or a smaller count. askNewFileName is the shared prompt
 * for new, renamed and pasted-copy names. confirm, with a one-element allFlag array, gives "yes to
 * all" behaviour to delete, transfer and download.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.FileInfo;
import com.obdelio.xmleditapp.vdrive.Lock;
import com.obdelio.xmleditapp.vdrive.PathUtil;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Base class for classes implementing various file management operations
 * on a {@link Drive}.<p>
 *
 * <p>Name of a protected method startin with a prefix like show,
 * ask, configure, may be viewed as a recipe for performing whatever
 * action or computing whatever value is announced by the prefixed
 * name.
 */
public class FileManager
{
    /**
     * Kinds of transfer handled by transfer(); MOVE and CUT_PASTE are the ones treated as moves,
     * and both paste kinds share one title and one error message.
     */
    public enum Op {
        UPLOAD, COPY, MOVE, COPY_PASTE, CUT_PASTE;

        /**
         * Gives the localized title used both as the status-bar prefix and as the dialog title
         * during a transfer.
         */
        public String toTitle() {
            switch(this) {
            case UPLOAD:
                return Msg.msg("uploadingFiles");
            case COPY:
                return Msg.msg("copyingFiles");
            case MOVE:
                return Msg.msg("movingFiles");
            case COPY_PASTE:
            case CUT_PASTE:
                return Msg.msg("pastingFiles");
            default:
                return "???";
            }
        }

        /**
         * Wraps the failure reason, as produced by ThrowableUtil.reason, in the message for this
         * kind of operation.
         */
        public String toErrorMessage(String reason) {
            switch(this) {
            case UPLOAD:
                return Msg.msg("cannotUploadFiles", reason);
            case COPY:
                return Msg.msg("cannotCopyFiles", reason);
            case MOVE:
                return Msg.msg("cannotMoveFiles", reason);
            case COPY_PASTE:
            case CUT_PASTE:
                return Msg.msg("cannotPasteFiles", reason);
            default:
                return "???";
            }
        }
    }

    /**
     * Parent component of every dialog and alert shown by this class.
     */
    protected Component dialogOwner;

    public FileManager(Component dialogOwner) {
        this.dialogOwner = dialogOwner;
    }

    //--------------------------------------------------------------------

    /**
     * <p>Shows or hides a wait cursor.</p>
     *
     * @param wait
     */
    protected void waitCursor(boolean wait) {
    }

    /**
     * <p>Prints a (normally quite short) message which is displayed in some
     * sort of status bar.</p>
     *
     * @param message
     */
    protected void showStatus(String message) {
        // Called with an empty string after each drive call to clear the message again.
        ShowStatus.showStatus(message);
    }

    //--------------------------------------------------------------------

    /**
     * <p>Asks name of a new XML document.</p>
     *
     * @param drive
     * @param parentPath
     * @param suggestedName
     * @return <code>null</code> if cancelled
     */
    public String askNewDocumentName(
        Drive drive, String parentPath, String suggestedName)
    {
        // Returns the full normalized path of the new document in drive, not just the typed name,
        // or null on cancel.
        return askNewFileName(drive, parentPath, suggestedName,
            Msg.msg("specifyDocumentName"),
            DialogUtil.dialogTitle(Msg.msg("newDocumentAction")));
    }

    /**
     * Keeps prompting until the user cancels or enters a name that is valid and not already
     * present under parentPath, then returns parentPath resolved with that name and normalized. An
     * invalid entry reopens the dialog with the same message. A name that is taken reopens it with
     * an "already exists" message.
     */
    protected String askNewFileName(
        Drive drive, String parentPath, String suggestedName,
        String message, String title)
    {
        // Holds the last input so a re-prompt shows what the user typed instead of the original
        // suggestion.
        String name = suggestedName;
        String newPath = null;

        for(;;) {
            // null if cancelled.
            name = (String) JOptionPane.showInputDialog(
                dialogOwner, message, title, JOptionPane.QUESTION_MESSAGE,
                null, null, name);

            if(name == null)
                // Cancelled.
                return null;

            name = name.trim();
            // The name is trimmed first, so " a.xml " is checked as "a.xml". An empty name or one
            // containing '/' could name a path outside parentPath, so it is rejected.
            if(name.length() == 0 || name.indexOf('/') >= 0)
                // Invalid file name.
                continue;

            // PathUtil signals a name it cannot resolve or normalize with
            // IllegalArgumentException, which is handled like any other invalid name.
            try {
                newPath = PathUtil.normalize(PathUtil.resolve(parentPath, name));
            } catch(IllegalArgumentException ignored) {
                // Invalid file name.
                continue;
            }

            // exists() reports false when the drive fails, so a name is accepted on error and the
            // later drive call reports the problem.
            if(!exists(drive, newPath))
                break;

            // From here on, the prompt keeps this message, even for later invalid entries.
            message = Msg.msg("dstFileAlreadyExists", toLabel(drive, newPath));
        }

        return newPath;
    }

    /**
     * Checks existence under a wait cursor; an IOException counts as "does not exist".
     */
    protected boolean exists(Drive drive, String path) {
        waitCursor(true);

        try {
            return drive.exists(path);
        } catch(IOException ignored) {
            return false;
        } finally {
            waitCursor(false);
        }
    }

    //--------------------------------------------------------------------

    /**
     * <p>Asks name of a new directory and creates it.</p>
     *
     * @param drive
     * @param parentPath
     * @return <code>null</code> if cancelled or if the directory could
     * not be created.
     */
    public String createFolder(Drive drive, String parentPath) {
        // A null suggestion starts the dialog with an empty field.
        String folderPath = askNewFileName(drive, parentPath, null,
            Msg.msg("specifyFolderName"),
            DialogUtil.dialogTitle(Msg.msg("newFolderAction")));

        if(folderPath != null) {
            showStatus(Msg.msg("creatingDir", toLabel(drive, folderPath)));
            waitCursor(true);

            try {
                // mkdirs also creates missing intermediate directories of folderPath.
                drive.mkdirs(folderPath);
            } catch(IOException e) {
                Alert.showError(dialogOwner,
                    Msg.msg("cannotCreateDir", toLabel(drive, folderPath),
                        ThrowableUtil.reason(e)));

                // Returning null tells the caller that nothing was created, just as for a cancel.
                folderPath = null;
            } finally {
                waitCursor(false);
                showStatus("");
            }
        }

        return folderPath;
    }

    /**
     * Builds the user-visible form of a drive path by placing it under the drive's root URI, for
     * use in status and error messages.
     */
    protected static String toLabel(Drive drive, String path) {
        URL url = PathUtil.toURL(path, drive.getRootURI());
        return URLUtil.toLabel(url);
    }

    //--------------------------------------------------------------------

    /**
     * <p>Asks a new name for the specified file and renames it.</p>
     *
     * @param drive
     * @param path
     * @return <code>null</code> if cancelled or if <code>path</code>
     * could not be renamed.
     */
    public String rename(Drive drive, String path) {
        // The new name is resolved against the parent, so a path without a parent (such as the
        // root) cannot be renamed.
        String parentPath = PathUtil.getParent(path);
        if(parentPath == null) {
            // Should not happen.
            internalError("cannot rename '" + path + "'");
            return null;
        }

        // The current name is suggested, but askNewFileName rejects names that exist. Confirming
        // the unchanged name therefore re-prompts with "already exists" instead of renaming a file
        // onto itself.
        String newPath = askNewFileName(drive, parentPath, PathUtil.getName(path),
            Msg.msg("specifyNewName"),
            DialogUtil.dialogTitle(Msg.msg("renameAction")));

        if(newPath != null) {
            showStatus(Msg.msg("renamingFile", toLabel(drive, path),
                    toLabel(drive, newPath)));
            waitCursor(true);

            try {
                // Passes false as the third move argument, whereas transfer() passes true.
                drive.move(path, newPath, false);
            } catch(IOException e) {
                Alert.showError(dialogOwner,
                    Msg.msg("cannotRenameFile", toLabel(drive, path),
                        toLabel(drive, newPath), ThrowableUtil.reason(e)));

                newPath = null;
            } finally {
                waitCursor(false);
                showStatus("");
            }
        }

        return newPath;
    }

    protected void internalError(String message) {
        Alert.showError(dialogOwner, Msg.msg("internalError", message));
    }

    //--------------------------------------------------------------------

    /**
     * <p>Deletes the specified file after asking for confirmation.</p>
     *
     * @param drive
     * @param path
     * @return <code>true</code> if the file has been deleted.
     */
    public boolean delete(Drive drive, String path) {
        // A single path means confirm() is called without allFlag, so the user sees only Yes and
        // Cancel.
        return delete(drive, new String[] { path }) > 0;
    }

    /**
     * <p>Deletes the specified files after asking for confirmation.</p>
     *
     * @param drive
     * @param paths
     * @return the number of deleted files.
     */
    public int delete(Drive drive, String[] paths) {
        // Deletes paths in order and returns how many succeeded. Cancel stops the loop, but files
        // already deleted stay deleted. For example, with three paths, answering Yes then Cancel
        // returns 1.
        int deleted = 0;
        int nfiles = paths.length;

        boolean[] allFlag = null;
        // The extra "Yes to all" choice is offered only when there is more than one file.
        if(nfiles > 1)
            allFlag = new boolean[1];

        boolean confirm = true;
        for(int i = 0; i < nfiles; i++) {
            String path = paths[i];

            if(confirm) {
                if(!confirm(Msg.msg("confirmDeleteFile", toLabel(drive, path)),
                        allFlag))
                    break;

                // Once "Yes to all" is chosen, confirm stays false and the remaining files are
                // deleted without asking.
                if(allFlag != null)
                    confirm = !allFlag[0];
            }

            showStatus(Msg.msg("deletingFile", toLabel(drive, path)));
            waitCursor(true);

            try {
                drive.delete(path);
                ++deleted;
            } catch(IOException e) {
                // A failure on one file is reported, and the loop goes on with the next file.
                Alert.showError(dialogOwner,
                    Msg.msg("cannotDeleteFile", toLabel(drive, path),
                        ThrowableUtil.reason(e)));
            } finally {
                waitCursor(false);
                showStatus("");
            }
        }

        return deleted;
    }

    /**
     * Shows Yes/Cancel, or Yes/Yes to all/Cancel when allFlag is given, with Cancel as the default
     * button. Returns true for Yes or Yes to all. allFlag[0] is set to true only by Yes to all and
     * is reset to false by Yes.
     */
    protected boolean confirm(String message, boolean[] allFlag) {
        Object[] options;
        Object initialValue;

        if(allFlag == null) {
            options = new Object[] { Msg.msg("yes"), Msg.msg("cancel") };
            initialValue = options[1];
        } else {
            options = new Object[] { Msg.msg("yes"), Msg.msg("yesToAll"),
                Msg.msg("cancel") };
            initialValue = options[2];
        }

        // Returns the index of the chosen option, or JOptionPane.CLOSED_OPTION (-1) when the
        // dialog is closed, which falls to "not confirmed".
        int b = JOptionPane.showOptionDialog(dialogOwner,
            message,
            Msg.msg("confirm"),
            JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
            null, options, initialValue);

        boolean yes = false;

        if(allFlag == null) {
            if(b == 0)
                yes = true;
        } else {
            // Indices follow the three-option array: 0 Yes, 1 Yes to all, anything else is Cancel
            // or closed.
            switch(b) {
            case 0:
                allFlag[0] = false;
                yes = true;
                break;
            case 1:
                allFlag[0] = true;
                yes = true;
                break;
            default:
                break;
            }
        }

        return yes;
    }

    //--------------------------------------------------------------------

    /**
     * <p>Sets the label and enabled state of a lock button.</p>
     *
     * @param button
     * @param drive
     * @param fileInfo
     */
    public void configureLockButton(AbstractButton button,
        Drive drive, FileInfo fileInfo)
    {
        // Follows the same decision as lock(drive, fileInfo). Capability bit 0x10 is required for
        // directories and bit 8 for files. With no locks the button is enabled. With the user's
        // own lock it is enabled, and relabeled "relock", only if bit 0x100 is set. With other
        // owners' locks it is enabled only when the first lock is shared.
        boolean enabled = false;
        String label = getText("lockAction");

        if(drive != null && fileInfo != null) {
            boolean isDir = fileInfo.isDirectory();
            int capabilities = drive.getCapabilities();

            if((isDir && (capabilities & 0x10) != 0)
               || (!isDir && (capabilities & 8) != 0)) {
                Lock[] locks = fileInfo.getLocks();

                if(locks != null && locks.length > 0) {
                    if(findOwnLock(locks) != null) {
                        enabled = (capabilities & 0x100) != 0;

                        if(enabled)
                            label = getText("relockAction");
                    } else {
                        enabled = areSharedLocks(locks);
                    }
                } else {
                    enabled = true;
                }
            }
        }

        button.setText(label);
        button.setEnabled(enabled);
    }

    /**
     * Returns the first lock whose owner equals the preferred lock owner, or null. Calling equals
     * on owner means a lock with a null owner never matches.
     */
    private static Lock findOwnLock(Lock[] locks) {
        String owner = Drive.getPreferredLockOwner();

        if(locks != null) {
            for(Lock lock : locks) {
                if(owner.equals(lock.getOwner()))
                    return lock;
            }
        }

        return null;
    }

    private static boolean areSharedLocks(Lock[] locks) {
        // Only the first lock is examined.
        return locks != null && locks.length > 0 && locks[0].isShared();
    }

    /**
     * <p>Locks, relocks or adds a shared lock to the specified file.</p>
     *
     * @param drive
     * @param fileInfo
     * @return <code>true</code> only if the lock operation was
     * successful.
     */
    public boolean lock(Drive drive, FileInfo fileInfo) {
        // Returns false without any dialog when nothing can be done: no drive or file info, a
        // missing capability bit, or existing locks that are neither the user's own (with bit
        // 0x100) nor shared.
        if(drive == null || fileInfo == null)
            return false;

        boolean isDir = fileInfo.isDirectory();
        int capabilities = drive.getCapabilities();
        if(isDir && (capabilities & 0x10) == 0)
            return false;

        if(!isDir && (capabilities & 8) == 0)
            return false;

        Lock[] locks = fileInfo.getLocks();
        // With no existing lock, the lock mode is chosen from preferences by passing shared as
        // null.
        if(locks == null || locks.length <= 0)
            return lock(drive, fileInfo, null);

        if(findOwnLock(locks) != null) {
            if((capabilities & 0x100) != 0)
                return relock(drive, fileInfo.getPath());
        } else if(areSharedLocks(locks)) {
            // Another owner's shared lock exists, so only a shared lock can be added next to it.
            return lock(drive, fileInfo, Boolean.TRUE);
        }

        return false;
    }

    /**
     * Renews the lock on path with the preferred timeout; errors are shown, and false is returned.
     */
    private boolean relock(Drive drive, String path) {
        boolean succeeded = true;

        showStatus(Msg.msg("relockingFile", toLabel(drive, path)));
        waitCursor(true);

        int timeout = Drive.getPreferredLockTimeout();

        try {
            drive.relock(path, timeout);
        } catch(IOException e) {
            Alert.showError(dialogOwner,
                Msg.msg("cannotRelockFile", toLabel(drive, path),
                    ThrowableUtil.reason(e)));
            return false;
        } finally {
            waitCursor(false);
            showStatus("");
        }

        return succeeded;
    }

    /**
     * shared set to null means "choose the mode". The preferred mode is used if the drive supports
     * it (bit 0x20 for shared, 0x40 for non-shared); otherwise the other mode is used. For
     * example, with a SHARED preference and no bit 0x20, a non-shared lock is requested.
     */
    private boolean lock(Drive drive, FileInfo fileInfo, Boolean shared) {
        boolean succeeded = true;
        String path = fileInfo.getPath();

        showStatus(Msg.msg("lockingFile", toLabel(drive, path)));
        waitCursor(true);

        int capabilities = drive.getCapabilities();

        if(shared == null) {
            shared = (Drive.getPreferredLockMode() == Drive.LockMode.SHARED) ?
                Boolean.TRUE : Boolean.FALSE;

            // Comparing by reference works here because shared was just set to one of the
            // Boolean.TRUE or Boolean.FALSE constants.
            if(shared == Boolean.TRUE) {
                if((capabilities & 0x20) == 0)
                    shared = Boolean.FALSE;
            } else {
                if((capabilities & 0x40) == 0)
                    shared = Boolean.TRUE;
            }
        }

        boolean recursive = false;

        // A recursive lock is requested only for a directory, and only when the drive has bit
        // 0x80.
        if((capabilities & 0x80) != 0)
            recursive = fileInfo.isDirectory();

        int timeout = Drive.getPreferredLockTimeout();
        String owner = Drive.getPreferredLockOwner();

        try {
            drive.lock(path, shared, recursive, timeout, owner);
        } catch(IOException e) {
            Alert.showError(dialogOwner,
                Msg.msg("cannotLockFile", toLabel(drive, path),
                    ThrowableUtil.reason(e)));
            return false;
        } finally {
            waitCursor(false);
            showStatus("");
        }

        return succeeded;
    }

    //--------------------------------------------------------------------

    /**
     * <p>Sets the label and enabled state of an unlock button.</p>
     *
     * @param button
     * @param drive
     * @param fileInfo
     */
    public void configureUnlockButton(AbstractButton button,
        Drive drive, FileInfo fileInfo)
    {
        boolean enabled = false;
        // Enabled whenever the file has any lock. When none of its locks is the user's own, the
        // label becomes "force unlock".
        String label = getText("unlockAction");

        if(drive != null && fileInfo != null) {
            Lock[] locks = fileInfo.getLocks();

            if(locks != null && locks.length > 0) {
                enabled = true;
                if(findOwnLock(locks) == null)
                    label = getText("forceUnlockAction");
            }
        }

        button.setText(label);
        button.setEnabled(enabled);
    }

    /**
     * <p>Removes the own lock of the specified file or, failing that,
     * its first lock.</p>
     *
     * @param drive
     * @param fileInfo
     * @return <code>true</code> only if the unlock operation was
     * successful.
     */
    public boolean unlock(Drive drive, FileInfo fileInfo) {
        if(drive ==  null || fileInfo == null)
            return false;

        Lock[] locks = fileInfo.getLocks();
        if(locks == null || locks.length <= 0)
            return false;

        // The user's own lock is preferred; otherwise the first lock is removed.
        Lock lock = findOwnLock(locks);
        boolean ownLock;

        if(lock == null) {
            lock = locks[0];
            ownLock = false;
        } else {
            ownLock = true;
        }

        return unlock(drive, fileInfo.getPath(), lock, ownLock);
    }

    /**
     * For the user's own lock, it first calls drive.unlock(path, null). A non-null result counts
     * as done, and the second call is skipped. A null result or an IOException from that first
     * attempt is ignored, and the specific lock is then removed with the second call, whose
     * failure is the only one reported.
     */
    private boolean unlock(Drive drive, String path, Lock lock, boolean ownLock) {
        boolean succeeded = true;

        showStatus(Msg.msg("unlockingFile", toLabel(drive, path)));
        waitCursor(true);

        if(ownLock) {
            try {
                // I can manage my locks.
                if(drive.unlock(path, null) != null)
                    lock = null;
            } catch(IOException ignored) {
            }
        }

        try {
            if(lock != null)
                drive.unlock(path, lock);
        } catch(IOException e) {
            Alert.showError(dialogOwner,
                Msg.msg("cannotUnlockFile", toLabel(drive, path),
                    ThrowableUtil.reason(e)));
            return false;
        } finally {
            waitCursor(false);
            showStatus("");
        }

        return succeeded;
    }

    //--------------------------------------------------------------------

    /**
     * <p>Uploads/copies/moves/pastes (depending on <b>op</b> argument) files
     * to the specified drive and target directory.</p>
     *
     * @param op
     * @param fileUris the URI of the source files.
     * @param drive the target drive.
     * @param targetDir path of the directory in <b>drive</b> receiving the
     * files.
     * @return the URI of the transferred files if successful.
     * <code>null</code> if cancelled, if an error occurred or if no file
     * was transferred.
     */
    public URI[] transfer(Op op,
        URI[] fileUris, Drive drive, String targetDir)
    {
        // Used when all the source files reside in drive.
        boolean moving = (op == Op.MOVE || op == Op.CUT_PASTE);

        // Whether all the source files reside in drive.
        boolean dstInDrive;

        // STEP 1: Check whether all the source files reside in drive.
        //........................................................................

        int nfiles = fileUris.length;

        // Stays true only if drive contains every source URI; an empty fileUris array leaves it
        // true.
        dstInDrive = true;

        for(int i = 0; i < nfiles; i++) {
            if(!Drives.contains(drive, fileUris[i])) {
                dstInDrive = false;
                break;
            }
        }

        //........................................................................
        // STEP 2: Check whether there is some files to overwrite.
        //........................................................................

        URI[] fileUris2 = new URI[nfiles];
        // Destination paths are turned back into URIs under this root, so fileUris2[i] is always
        // the target of fileUris[i].
        URI rootURI = drive.getRootURI();

        boolean[] allFlag = null;
        if(nfiles > 1)
            allFlag = new boolean[1];

        boolean confirm = true;
        for(int i = 0; i < nfiles; i++) {
            URI fileUri = fileUris[i];

            // Filled by getName with whether the source URI ends in '/', so the destination keeps
            // the source's directory form.
            boolean[] isDir = new boolean[1];
            String name = getName(fileUri, isDir);
            // An opaque URI, or a path without '/', yields no name. The whole transfer is then
            // aborted before anything is copied.
            if(name == null) {
                internalError("'" + fileUri + "', unsupported URI");
                return null;
            }

            // A source that is a root path maps onto targetDir itself instead of onto a child
            // named "/".
            String dstPath = "/".equals(name) ? targetDir : // root path.
                PathUtil.resolve(targetDir, name);

            // After "Yes to all", existence is still checked for in-drive sources, because a
            // destination equal to its source must still be detected.
            if((dstInDrive || confirm) && exists(drive, dstPath)) {
                // True when an in-drive source would land on its own path, for example pasting
                // /a/x.xml into /a.
                boolean checkForMoving = dstInDrive &&
                    dstPath.equals(PathUtil.fromURI(fileUri, rootURI));

                if(checkForMoving) {
                    // Only COPY_PASTE asks for a new name, suggesting a "copy of" name. For other
                    // ops dstPath stays equal to the source, and step 3 skips that file.
                    if(op == Op.COPY_PASTE) {
                        dstPath = askNewFileName(drive, targetDir,
                            Msg.msg("copyOf", name),
                            Msg.msg("specifyCopyName", name),
                            DialogUtil.dialogTitle(op.toTitle()));
                        if(dstPath == null)
                            // Cancelled.
                            return null;
                    }

                } else {
                    if(confirm) {
                        // Cancelling an overwrite aborts the whole transfer; nothing has been
                        // copied yet at this point.
                        if(!confirm(
                                Msg.msg("confirmOverwriteFile", toLabel(drive, dstPath)),
                                allFlag))
                            // Cancelled.
                            return null;
                        if(allFlag != null)
                            confirm = !allFlag[0];
                    }
                }
            }

            // Records the destination URI for index i. Step 3 reads it back for the drive copy or
            // move, or passes it to FileTransfer.
            fileUris2[i] = PathUtil.toURI(dstPath, isDir[0], rootURI);
        }

        //........................................................................
        // STEP 3: Copy or move selected files to drive.
        //........................................................................

        int nOpedFiles = nfiles;
        String errorMessage = null;

        // Counts only files actually copied or moved. If every source already sits at its
        // destination, the count stays 0, and null is returned.
        if(dstInDrive) {
            // We can bypass file transfers - use Drive.copy() or Drive.move()
            // instead.

            nOpedFiles = 0;

            showStatus(op.toTitle() + ' ' + Msg.msg("wait"));
            waitCursor(true);

            try {
                for(int i = 0; i < nfiles; i++) {
                    // A URI that fromURI cannot map to a drive path yields null, and that entry is
                    // skipped.
                    String srcPath = PathUtil.fromURI(fileUris[i], rootURI);
                    String dstPath = PathUtil.fromURI(fileUris2[i], rootURI);

                    if(srcPath == null || dstPath == null)
                        continue;

                    if(!dstPath.equals(srcPath)) {
                        try {
                            if(moving) {
                                // Overwriting was already confirmed in step 2, so true is passed
                                // here.
                                drive.move(srcPath, dstPath, true);
                            } else {
                                drive.copy(srcPath, dstPath, true, true);
                            }

                            ++nOpedFiles;

                        } catch(Exception e) {
                            // The first failure stops the loop. Files done before it stay done,
                            // but the method then alerts and returns null.
                            errorMessage = op.toErrorMessage(ThrowableUtil.reason(e));
                            break;
                        }
                    } // if

                } // for
            } finally {
                waitCursor(false);
                showStatus("");
            }

        } else {
            // Copy/move file by file.

            int flags = 2;
            // MOVE and CUT_PASTE add bit 4 to flags; both paste kinds use the PASTE label. The
            // default branch covers CUT_PASTE.
            FileTransfer.Label label;

            switch(op) {
            case UPLOAD:
                label = FileTransfer.Label.UPLOAD;
                break;
            case COPY:
                label = FileTransfer.Label.COPY;
                break;
            case MOVE:
                label = FileTransfer.Label.MOVE;
                flags |= 4;
                break;
            case COPY_PASTE:
                label = FileTransfer.Label.PASTE;
                break;
            default:
                label = FileTransfer.Label.PASTE;
                flags |= 4;
                break;
            }

            // Source and destination arrays are parallel: FileTransfer receives fileUris[i] paired
            // with fileUris2[i].
            FileTransfer fileTransfer = new FileTransfer(
                fileUris, fileUris2, null, flags, label);

            // Returns an error message, or null on success. On this path nOpedFiles stays at
            // nfiles, so success returns fileUris2.
            errorMessage = fileTransfer.execute(dialogOwner,
                1000, null);
        }

        if(errorMessage != null) {
            Alert.showError(dialogOwner, errorMessage);
            return null;
        }

        // Null also results from an empty fileUris array, since nOpedFiles is 0 then.
        return (nOpedFiles ==  0) ? null : fileUris2;
    }

    /**
     * Returns the last segment of the raw path, passed through URIComponent.decode, and stores in
     * isDir[0] whether the path ends in '/'. The trailing '/' is removed before the segment is
     * taken, so "/a/b%20c/" gives directory true and segment "b%20c". "/" yields "/" as a
     * directory, and a null path yields null with isDir false.
     */
    public static String getName(URI uri, boolean[] isDir) {
        String path = uri.getRawPath();
        boolean isDir0 = false;
        String name = null;

        if(path != null) {
            if("/".equals(path)) {
                isDir0 = true;
                name = "/";
            } else {
                if(path.endsWith("/")) {
                    isDir0 = true;
                    path = path.substring(0, path.length() - 1);
                } else {
                    isDir0 = false;
                }

                // Splitting happens on the raw path, before decoding, so an encoded slash inside a
                // segment does not split it.
                int i = path.lastIndexOf('/');
                if(i >= 0)
                    name = path.substring(i + 1);
            }
        }

        if(isDir != null)
            isDir[0] = isDir0;

        if(name != null)
            name = URIComponent.decode(name);

        return name;
    }

    //--------------------------------------------------------------------

    /**
     * <p>Downloads the specified drive file to a local file.</p>
     *
     * @param drive
     * @param fileInfo
     * @param targetDir
     * @return <code>true</code> if successful.
     */
    public boolean download(Drive drive, FileInfo fileInfo, File targetDir) {
        // With a single file, targetDir is the destination file itself, not a directory to put it
        // in.
        return download(drive, new FileInfo[] { fileInfo }, targetDir);
    }

    /**
     * <p>Downloads the specified drive files to a local file or, when there
     * are several files, to a local directory.</p>
     *
     * @param drive
     * @param fileInfos
     * @param targetDir
     * @return <code>true</code> if successful.
     */
    public boolean download(Drive drive, FileInfo[] fileInfos, File targetDir) {
        int nfiles = fileInfos.length;

        // Several files need an existing directory to receive them.
        if(nfiles > 1 && !targetDir.isDirectory()) {
            internalError("'" + targetDir + "', not a directory");
            return false;
        }

        URI[] fileUris = new URI[nfiles];
        URI[] fileUris2 = new URI[nfiles];
        URI rootURI = drive.getRootURI();

        boolean[] allFlag = null;
        if(nfiles > 1)
            allFlag = new boolean[1];

        boolean confirm = true;
        for(int i = 0; i < nfiles; i++) {
            FileInfo fileInfo = fileInfos[i];
            String path = fileInfo.getPath();

            // With several files, each goes to a child of targetDir named after the drive file,
            // and a root path goes to targetDir itself. A single file goes to targetDir.
            File file = (nfiles > 1) ?
                ("/".equals(path) ? // root path.
                    targetDir : new File(targetDir, PathUtil.getName(path))) :
                targetDir;

            if(confirm && file.exists()) {
                // Cancel aborts before any download starts; "Yes to all" stops further overwrite
                // prompts.
                if(!confirm(Msg.msg("confirmOverwriteFile", file), allFlag))
                    // Cancelled.
                    return false;

                if(allFlag != null)
                    confirm = !allFlag[0];
            }

            // Source URIs are rebuilt from drive paths under the root URI, keeping each file's
            // directory flag.
            fileUris[i] = PathUtil.toURI(path, fileInfo.isDirectory(), rootURI);
            fileUris2[i] = FileUtil.fileToURI(file);
        }

        // Passes flags 2 without bit 4, the same as the non-move transfers.
        FileTransfer fileTransfer = new FileTransfer(
            fileUris, fileUris2, null, 2,
            FileTransfer.Label.DOWNLOAD);

        String errorMessage = fileTransfer.execute(dialogOwner,
            1000, null);

        if(errorMessage != null) {
            Alert.showError(dialogOwner, errorMessage);
            return false;
        }

        return true;
    }

    //--------------------------------------------------------------------

    public static ImageIcon getIcon(String name) {
        // Loads name + ".png" relative to this class's package.
        return new ImageIcon(FileManager.class.getResource(name + ".png"));
    }

    /**
     * Returns the localized string for the given key, such as the button labels above.
     */
    public static String getText(String name) {
        return Msg.msg(name);
    }
}
