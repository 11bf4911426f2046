/*
 * Runs the interactive file operations of a virtual-drive browser: naming new documents and
 * folders, renaming, deleting, locking and unlocking, transferring between drives, and downloading
 * to local files. Each operation that changes a drive follows one pattern. It asks the user
 * through JOptionPane, sets a status text and the wait cursor, and runs the drive call inside a
 * Runnable handed to PossiblyLengthyTask. There an IOException is rethrown unchecked with a
 * localized message. Cursor and status are restored in a finally block, and a non-null error
 * string from execute is shown with Alert. Batch operations pass confirm a one-element yesToAll
 * array so a single "Yes to all" answer ends further prompts, and transfers within one drive call
 * the drive's move or copy directly, while all others go through FileTransfer.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.PossiblyLengthyTask;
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
 * Holds only the dialog owner and optional MIME types; waitCursor and showStatus are protected so
 * subclasses can route busy feedback into their own UI.
 */
public class FileManager {
    /**
     * The kind of transfer requested; transfer uses it to pick the title and error text, to decide
     * whether sources are moved, and, for COPY_PASTE only, to ask for a new name when an item
     * would be pasted onto itself.
     */
    public static enum Op {
        UPLOAD,
        COPY,
        MOVE,
        COPY_PASTE,
        CUT_PASTE;
        
        /**
         * COPY_PASTE and CUT_PASTE share the pasting title; the default branch gives every path
         * through the switch a return value.
         */
        public String toTitle() {
            switch (this) {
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
         * Wraps a reason string, as produced by ThrowableUtil.reason in transfer's same-drive
         * loop, in the operation-specific failure message.
         */
        public String toErrorMessage(String reason) {
            switch (this) {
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
     * Parent for every input dialog, confirmation, alert and PossiblyLengthyTask this class opens.
     */
    protected Component dialogOwner;
    /**
     * May stay null; it is handed as is to each FileTransfer created by transfer and download.
     */
    protected KnownMIMETypes knownMIMETypes;

    public FileManager(Component dialogOwner) {
        this.dialogOwner = dialogOwner;
    }

    public void setKnownMIMETypes(KnownMIMETypes knownMIMETypes) {
        this.knownMIMETypes = knownMIMETypes;
    }

    public KnownMIMETypes getKnownMIMETypes() {
        return knownMIMETypes;
    }
    
    /**
     * Does nothing here; callers set it true before drive work and set it false again in a finally
     * block.
     */
    protected void waitCursor(boolean enable) {
    }
    
    /**
     * Operations set a status before their work and reset it to the empty string afterwards.
     */
    protected void showStatus(String status) {
        ShowStatus.showStatus(status);
    }
    
    /**
     * Returns a normalized path in parent for a name that does not exist yet, or null when the
     * user cancels.
     */
    public String askNewDocumentName(Drive drive, String parent, 
                                     String defaultName) {
        return askNewFileName(
            drive, parent, defaultName,
            Msg.msg("specifyDocumentName"),
            DialogUtil.dialogTitle(Msg.msg("newDocumentAction")));
    }
    
    /**
     * Loops until the user cancels, which returns null, or enters a usable name whose resolved
     * path does not exist. For example, parent /docs and answer " a.xml " is trimmed to "a.xml",
     * resolved against /docs and normalized; if that path exists, the dialog is shown again with
     * the already-exists message instead of returning.
     */
    protected String askNewFileName(Drive drive, String parent, 
                                    String defaultName,
                                    String msg, String dialogTitle) {
        String path = null;
        
        do {
            String answer = (String) JOptionPane.showInputDialog(
                dialogOwner, msg, dialogTitle, JOptionPane.QUESTION_MESSAGE, 
                null, null, defaultName);
            if (answer == null) {
                break;
            }
            
            // The trimmed answer becomes the next default, so a rejected entry is shown again for
            // editing rather than the original name.
            defaultName = answer = answer.trim();
            
            // Only a single path segment is accepted: blank names and names containing '/' re-show
            // the dialog with the same message.
            if (answer.length() == 0 || answer.indexOf('/') >= 0) {
                // Try again.
                continue;
            }
            
            try {
                path = PathUtil.normalize(PathUtil.resolve(parent, answer));
            } catch (IllegalArgumentException e) {
                // Try again.
                continue;
            }
            
            // exists reports false on an IOException, so a drive error lets the name through here.
            if (!exists(drive, path)) {
                break;
            }
            
            // From now on the prompt explains the clash; path is cleared so a cancel on the next
            // prompt returns null and not the existing path.
            msg = Msg.msg("dstFileAlreadyExists", toLabel(drive, path));
            path = null;
        } while (true);
        
        return path;
    }
    
    /**
     * Swallows IOException and returns false, so callers cannot tell a missing path from a failed
     * check.
     */
    protected boolean exists(Drive drive, String path) {
        boolean exists = false;
        
        waitCursor(true);
        try {
            exists = drive.exists(path);
        } catch (IOException e) {
            // Ignored.
        } finally {
            waitCursor(false);
        }
        
        return exists;            
    }
    
    /**
     * Asks for a folder name in parent, then runs drive.mkdirs on that path; returns the created
     * path, or null on cancel or failure after the error has been shown.
     */
    public String createFolder(final Drive drive, String parent) {
        String answer = askNewFileName(
            drive, parent, null,
            Msg.msg("specifyFolderName"),
            DialogUtil.dialogTitle(Msg.msg("newFolderAction")));
        if (answer == null) {
            return null;
        }

        final String dirPath = answer;
        String msg = Msg.msg("creatingDir", toLabel(drive, dirPath));

        showStatus(msg);
        waitCursor(true);

        String error;
        try {
            // run() cannot throw IOException, so the failure is rethrown unchecked with the
            // complete localized message; execute's non-null result is then shown as the error.
            Runnable work = new Runnable() {
                public void run() {
                    try {
                        drive.mkdirs(dirPath);
                    } catch (IOException e) {
                        String reason = ThrowableUtil.reason(e);
                        throw new RuntimeException(
                            Msg.msg(
                            "cannotCreateDir", toLabel(drive, dirPath), reason));
                    }
                }
            };

            // A non-null result marks failure and holds the text to display.
            error = 
                new PossiblyLengthyTask(dialogOwner, msg, work, 1000).execute();
        } finally {
            // Placed in finally so the busy cursor and status are also cleared when execute itself
            // throws.
            waitCursor(false);
            showStatus("");
        }

        if (error != null) {
            Alert.showError(dialogOwner, error);
            // Null tells the caller that no folder was created.
            answer = null;
        }
        
        return answer;
    }
    
    /**
     * Turns a drive path into a URL under the drive's root URI and then into the display label
     * used in every message of this class.
     */
    protected static String toLabel(Drive drive, String path) {
        URI rootURI = drive.getRootURI();
        URL url = PathUtil.toURL(path, rootURI);
        return URLUtil.toLabel(url);
    }
    
    /**
     * Renames within the same parent: the dialog starts with the current name, and the move call
     * passes false as its third argument, unlike transfer's same-drive move, which passes true.
     * Returns the new path, or null on cancel or failure.
     */
    public String rename(final Drive drive, String path) {
        String parent = PathUtil.getParent(path);
        // A path for which PathUtil.getParent returns null cannot be renamed and is reported as an
        // internal error.
        if (parent == null) {
            internalError("cannot rename '" + path + "'");
            return null;
        }
        
        // Because askNewFileName rejects existing paths, keeping the current name unchanged
        // re-prompts with the already-exists message rather than returning.
        String answer = askNewFileName(
            drive, parent, PathUtil.getName(path),
            Msg.msg("specifyNewName"),
            DialogUtil.dialogTitle(Msg.msg("renameAction")));
        if (answer == null) {
            return null;
        }
        
        final String srcPath = path;
        final String dstPath = answer;
        String msg = Msg.msg(
            "renamingFile", toLabel(drive, srcPath), toLabel(drive, dstPath));

        showStatus(msg);
        waitCursor(true);

        String error;
        try {
            Runnable work = new Runnable() {
                public void run() {
                    try {
                        drive.move(srcPath, dstPath, false);
                    } catch (IOException e) {
                        String reason = ThrowableUtil.reason(e);
                        throw new RuntimeException(
                            Msg.msg("cannotRenameFile", 
                                    toLabel(drive, srcPath), 
                                    toLabel(drive, dstPath),
                                    reason));
                    }
                }
            };

            error = 
                new PossiblyLengthyTask(dialogOwner, msg, work, 1000).execute();
        } finally {
            waitCursor(false);
            showStatus("");
        }

        if (error != null) {
            Alert.showError(dialogOwner, error);
            answer = null;
        }
        
        return answer;
    }
    
    /**
     * Wraps the unlocalized detail text in the localized internal-error message.
     */
    protected void internalError(String msg) {
        Alert.showError(dialogOwner, Msg.msg("internalError", msg));
    }
    
    /**
     * True only if the one path was confirmed and then deleted without error.
     */
    public boolean delete(Drive drive, String path) {
        return delete(drive, new String[] { path }) > 0;
    }
    
    /**
     * Deletes the paths one at a time and returns how many succeeded; an empty array returns 0
     * without prompting. yesToAll is allocated only for two or more paths, which makes confirm
     * offer the extra button. Cancel stops the loop, but earlier deletions stand. With three
     * paths, Yes on the first and Yes to all on the second deletes all three with no third prompt
     * and returns 3 if none fails.
     */
    public int delete(final Drive drive, String[] paths) {
        int count = 0;
        
        final int size = paths.length;
        
        boolean[] yesToAll = null;
        if (size > 1) {
            yesToAll = new boolean[1];
        }

        boolean askConfirmation = true;

        for (int i = 0; i < size; ++i) {
            final String path = paths[i];
            
            if (askConfirmation) {
                String msg = Msg.msg("confirmDeleteFile", toLabel(drive, path));
                if (!confirm(msg, yesToAll)) {
                    break;
                }
                
                if (yesToAll != null) {
                    // askConfirmation is only reassigned inside this branch, so once Yes to all is
                    // chosen no further prompt appears in this loop.
                    askConfirmation = !yesToAll[0];
                }
            }

            String msg = Msg.msg("deletingFile", toLabel(drive, path));

            showStatus(msg);
            waitCursor(true);

            String error;
            try {
                Runnable work = new Runnable() {
                    public void run() {
                        try {
                            drive.delete(path);
                        } catch (IOException e) {
                            String reason = ThrowableUtil.reason(e);
                            throw new RuntimeException(
                                Msg.msg("cannotDeleteFile", 
                                        toLabel(drive, path), reason));
                        }
                    }
                };

                error = 
                    new PossiblyLengthyTask(dialogOwner, msg, work, 1000).execute();
            } finally {
                waitCursor(false);
                showStatus("");
            }

            if (error != null) {
                // A failed deletion is reported and the loop continues with the next path without
                // counting it.
                Alert.showError(dialogOwner, error);
            } else {
                ++count;
            }
        }
        
        return count;
    }
    
    /**
     * Returns true for Yes and, when yesToAll is given, for Yes to all, storing in yesToAll[0]
     * which of the two was picked. Cancel is the initial selection. Closing the dialog returns
     * JOptionPane.CLOSED_OPTION (-1), which falls into the not-confirmed case like Cancel.
     */
    protected boolean confirm(String msg, boolean[] yesToAll) {
        final Object options[];
        Object initialValue;

        if (yesToAll == null) {
            options = new Object[] {
                Msg.msg("yes"), Msg.msg("cancel")
            };
            initialValue = options[1];
        } else {
            options = new Object[] {
                Msg.msg("yes"), Msg.msg("yesToAll"), Msg.msg("cancel")
            };
            initialValue = options[2];
        }

        int answer = JOptionPane.showOptionDialog(
            dialogOwner, msg, Msg.msg("confirm"), 
            JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, 
            null, options, initialValue);

        boolean confirmed = false;

        if (yesToAll == null) {
            if (answer == 0) { // Yes? 
                confirmed = true;
            }
        } else {
            switch(answer) {
            case 0:  // Yes?
                confirmed = true;
                // Written on every confirmed answer, so the caller reads the choice made at this
                // prompt.
                yesToAll[0] = false;
                break;
            case 1: // Yes to all?
                confirmed = true;
                yesToAll[0] = true;
                break;
            default: // Cancel?
                // Ignored.
                break;
            }
        }

        return confirmed;
    }
    
    /**
     * Applies the same decision as lock(Drive, FileInfo), so the button is enabled exactly when
     * lock would call the drive. The label switches to relock when the preferred owner already
     * holds a lock and the drive can refresh locks.
     */
    public void configureLockButton(AbstractButton button, Drive drive, 
                                    FileInfo info) {
        boolean enable = false;
        
        String label = Msg.msg("lockAction");
        
        if (drive != null && info != null) {
            boolean canLock;

            boolean isDir = info.isDirectory();
            int caps = drive.getCapabilities();
            
            // 0x10: can lock directories, 0x08: can lock files.
            if ((isDir && ((caps & Drive.LOCK_DIRECTORY) != 0)) ||
                (!isDir && ((caps & Drive.LOCK_FILE) !=0))) {
                Lock[] locks = info.getLocks();
                // With no locks any new lock is allowed; with another owner's locks the button is
                // enabled only if the first lock is shared.
                if (locks != null && locks.length > 0) {
                    Lock ownLock = findOwnLock(locks);
                    if (ownLock != null) {
                        // 0x100: can refresh a lock.
                        canLock = (caps & Drive.TIMEOUT_LOCK) != 0;
                        if (canLock) {
                            enable = true;
                            label = Msg.msg("relockAction");
                        }
                    } else {
                        enable = areSharedLocks(locks);
                    }
                } else {
                    enable = true;
                }
            }
        }
        
        button.setText(label);
        button.setEnabled(enable);
    }
    
    /**
     * Returns the first lock whose owner equals the preferred lock owner, or null when locks is
     * null or none match.
     */
    private static Lock findOwnLock(Lock[] locks) {
        String lockOwner = Drive.getPreferredLockOwner();
        
        if (locks != null) {
            for (Lock lock : locks) {
                if (lockOwner.equals(lock.getOwner())) {
                    return lock;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Only locks[0] is inspected.
     */
    private static boolean areSharedLocks(Lock[] locks) {
        return locks != null && locks.length > 0 && locks[0].isShared();
    }
    
    /**
     * Returns true only if a lock or relock call was made and succeeded; false also when the
     * capabilities or the existing locks rule out any attempt.
     */
    public boolean lock(Drive drive, FileInfo info) {
        boolean success = false;
        
        if (drive != null && info != null) {
            boolean canLock;
            
            boolean isDir = info.isDirectory();
            int caps = drive.getCapabilities();
            
            if ((isDir && ((caps & Drive.LOCK_DIRECTORY) != 0)) ||
                (!isDir && ((caps & Drive.LOCK_FILE) !=0))) {
                Lock[] locks = info.getLocks();
                if (locks == null || locks.length <= 0) {
                    // Null lets the private lock choose the mode from the preferred mode and the
                    // drive's capabilities.
                    success = lock(drive, info, null);
                } else {
                    Lock ownLock = findOwnLock(locks);
                    if (ownLock != null) {
                        canLock = (caps & Drive.TIMEOUT_LOCK) != 0;
                        if (canLock) {
                            success = relock(drive, info.getPath());
                        }
                    } else if (areSharedLocks(locks)) {
                        // Boolean.TRUE forces a shared lock to join the existing shared one.
                        success = lock(drive, info, Boolean.TRUE);
                    }
                }
            }
        }
        
        return success;        
    }
    
    /**
     * Refreshes the preferred owner's lock on path with the preferred timeout; shows the error and
     * returns false on failure.
     */
    private boolean relock(Drive drive, String path) {
        boolean success = true;
        
        String msg = Msg.msg("relockingFile", toLabel(drive, path));
        
        showStatus(msg);
        waitCursor(true);
        
        int timeout = Drive.getPreferredLockTimeout();
        
        String error;
        try {
            Runnable work = new Runnable() {
                public void run() {
                    try {
                        drive.relock(path, timeout);
                    } 
                    
                    catch (IOException e) {
                        String reason = ThrowableUtil.reason(e);
                        throw new RuntimeException(
                            Msg.msg("cannotRelockFile", 
                                    toLabel(drive, path), reason));
                    }
                }
            };

            error = 
                new PossiblyLengthyTask(dialogOwner, msg, work, 1000).execute();
        } finally {
            waitCursor(false);
            showStatus("");
        }

        if (error != null) {
            Alert.showError(dialogOwner, error);
            success = false;
        }
        
        return success;        
    }
    
    /**
     * A null shared means the preferred mode is used, switched to the other mode when the drive
     * cannot create the preferred kind. Example: a preference for SHARED on a drive without
     * CREATE_SHARED_LOCK gives an exclusive lock, and CREATE_EXCLUSIVE_LOCK is not checked for
     * that fallback. A non-null value is used as given.
     */
    private boolean lock(Drive drive, FileInfo info, Boolean shared) {
        boolean success = true;
        
        final String path = info.getPath();
        
        String msg = Msg.msg("lockingFile", toLabel(drive, path));
        
        showStatus(msg);
        waitCursor(true);

        final int caps = drive.getCapabilities();
        
        if (shared == null) {
            shared = Drive.getPreferredLockMode() == Drive.LockMode.SHARED;
            if (shared) {
                if ((caps & Drive.CREATE_SHARED_LOCK) == 0) { // no shared locks; fallback
                    shared = false; 
                }
            } else {
                if ((caps & Drive.CREATE_EXCLUSIVE_LOCK) == 0) { // no exclusive locks; fallback
                    shared = true;
                }
            }
        }
        
        // Copied into a final local because shared is reassigned above and the anonymous Runnable
        // needs a fixed value; isDeep below is true only for directories on drives with
        // CREATE_DEEP_LOCK.
        final boolean isShared = shared;
        
        // 0x80: can lock a directory deeply.
        final boolean isDeep =
            ((caps & Drive.CREATE_DEEP_LOCK) != 0) && info.isDirectory();
        
        final int timeout = Drive.getPreferredLockTimeout();
        
        final String owner = Drive.getPreferredLockOwner();
        
        String error;
        try {
            Runnable work = new Runnable() {
                public void run() {
                    try {
                        drive.lock(path, isShared, isDeep, timeout, owner);
                    } catch (IOException e) {
                        String reason = ThrowableUtil.reason(e);
                        throw new RuntimeException(
                            Msg.msg("cannotLockFile", 
                                    toLabel(drive, path), reason));
                    }
                }
            };

            error = 
                new PossiblyLengthyTask(dialogOwner, msg, work, 1000).execute();
        } finally {
            waitCursor(false);
            showStatus("");
        }

        if (error != null) {
            Alert.showError(dialogOwner, error);
            success = false;
        }
        
        return success;        
    }
    
    /**
     * Enabled whenever the file has any lock; the label becomes force-unlock when none belongs to
     * the preferred owner, matching unlock, which then removes the first lock.
     */
    public void configureUnlockButton(AbstractButton button, Drive drive, 
                                      FileInfo info) {
        boolean enable = false;
        
        String label = Msg.msg("unlockAction");
        
        if (drive != null && info != null) { 
            Lock[] locks = info.getLocks();
            if (locks != null && locks.length > 0) {
                enable = true;
                Lock ownLock = findOwnLock(locks);
                if (ownLock == null) {
                    label = Msg.msg("forceUnlockAction");
                }
            }
        }
        
        button.setText(label);
        button.setEnabled(enable);
    }
    
    /**
     * Chooses the preferred owner's lock if present, otherwise locks[0], and passes isOwn so the
     * private unlock knows which route to try.
     */
    public boolean unlock(Drive drive, FileInfo info) {
        boolean success = false;
        
        if (drive != null && info != null) { 
            Lock[] locks = info.getLocks();
            if (locks != null && locks.length > 0) {
                Lock ownLock = findOwnLock(locks);
                boolean isOwn;
                if (ownLock == null) {
                    isOwn = false;
                    ownLock = locks[0];
                } else {
                    isOwn = true;
                }
                success = unlock(drive, info.getPath(), ownLock, isOwn);
            }
        }
        
        return success;        
    }
    
    /**
     * Returns false after showing the error if the final unlock attempt fails.
     */
    private boolean unlock(Drive drive, String path, Lock lock, boolean isOwn) {
        boolean success = true;
        
        String msg = Msg.msg("unlockingFile", toLabel(drive, path));
        
        showStatus(msg);
        waitCursor(true);
        
        String error;
        try {
            Runnable work = new Runnable() {
                public void run() {
                    // For an own lock, drive.unlock is first called with a null lock; a non-null
                    // result ends the work. A null result or an IOException falls through to
                    // unlocking with the explicit lock, and only that second failure is reported.
                    // Other owners' locks go straight to the explicit unlock.
                    Lock toGoodLock = lock;
                    
                    if (isOwn) {
                        try {
                            Lock l = drive.unlock(path, null);
                            if (l != null) {
                                toGoodLock = null; // everything done
                            }
                        } catch (IOException e) {
                            // Fall-through.
                        }
                    }
                    
                    if (toGoodLock != null) {
                        try {
                            drive.unlock(path, toGoodLock);
                        } 
                        
                        catch (IOException e) {
                            String reason = ThrowableUtil.reason(e);
                            throw new RuntimeException(
                                Msg.msg("cannotUnlockFile", 
                                        toLabel(drive, path), reason));
                        }
                    }
                }
            };

            error = 
                new PossiblyLengthyTask(dialogOwner, msg, work, 1000).execute();
        } finally {
            waitCursor(false);
            showStatus("");
        }

        if (error != null) {
            Alert.showError(dialogOwner, error);
            success = false;
        }
        
        return success;        
    }
    
    /**
     * Returns the destination URIs in source order, or null on cancel, on error, or when a
     * same-drive run performed nothing. All naming and overwrite prompts finish before any data
     * moves, so a cancel aborts without side effects. Sources all on dstDrive are handled by the
     * drive itself; anything else is passed to FileTransfer.
     */
    public URI[] transfer(Op op, URI[] srcURIs, final Drive dstDrive, 
                          String dstDir) {
        final int size = srcURIs.length;
        
        // sameDrive stays true only if every source lies on dstDrive; an empty array keeps it true
        // and then returns null because succeeded stays 0.
        boolean sameDrive = true;
        for (int i = 0; i < size; ++i) {
            if (!Drives.contains(dstDrive, srcURIs[i])) {
                sameDrive = false;
                break;
            }
        }
        
        URI[] dstURIs = new URI[size];
        URI dstRootURI = dstDrive.getRootURI();
        
        boolean[] yesToAll = null;
        if (size > 1) {
            yesToAll = new boolean[1];
        }
        
        boolean askConfirmation = true;
        
        // Reused across iterations; getName overwrites it with whether the source ended in '/',
        // and that flag is passed on when building the destination URI.
        boolean[] trailingSlash = new boolean[1];
        
        for (int i = 0; i < size; ++i) {
            URI srcURI = srcURIs[i];
            String name = getName(srcURI, trailingSlash);
                // /dir/xxx.txt -> xxx.txt
                // /dir/ -> dir
                // / -> /
            
            if (name == null) {
                internalError("'" + srcURI + "', unsupported URI");
                return null;
            }
            
            String dstPath;
            // A root source maps onto dstDir itself rather than onto a child of it.
            if ("/".equals(name)) {
                dstPath = dstDir;
            } else {
                dstPath = PathUtil.resolve(dstDir, name);
            }
            
            // Same-drive runs check existence even after Yes to all, because the self-target case
            // below must still be found.
            if (sameDrive || askConfirmation) {
                // /a/b/c => /x/y/z [regardless of trailingSlash]
                // /a/b/c => /x/y0/ [regardless of trailingSlash]
                
                boolean dstPathExists = exists(dstDrive, dstPath);
                
                // Source and destination are the same path: COPY_PASTE asks for another name
                // defaulting to the copy-of text, while the other operations keep dstPath and the
                // execution loop later skips that item.
                if (sameDrive && dstPathExists && 
                    dstPath.equals(PathUtil.fromURI(srcURI, dstRootURI))) {
                    // /a/b/c => /a/b/c
                    // /a/b/c => /a/b/c/
                    if (op == Op.COPY_PASTE) {
                        // Force user to use another name.
                        dstPath = askNewFileName(
                            dstDrive, dstDir, Msg.msg("copyOf", name),
                            Msg.msg("specifyCopyName", name), 
                            DialogUtil.dialogTitle(op.toTitle()));
                        if (dstPath == null) {
                            // Cancels.
                            return null;
                        }
                    }
                } else if (askConfirmation && dstPathExists) {
                    String msg = Msg.msg(
                        "confirmOverwriteFile", toLabel(dstDrive, dstPath)); 
                    if (!confirm(msg, yesToAll)) {
                        return null;
                    }
                    
                    if (yesToAll != null) {
                        askConfirmation = !yesToAll[0];
                    }
                }
            }
            
            // The destination URI is built with the source's trailing-slash flag under the
            // destination drive's root.
            dstURIs[i] = PathUtil.toURI(dstPath, trailingSlash[0], dstRootURI);
        }

        String error = null;
        
        // Stays at size for cross-drive transfers, where FileTransfer reports only an error
        // string, so a cross-drive run without error always returns dstURIs.
        int succeeded = size;
        
        if (sameDrive) { // it is enough to modify dstDrive.
            succeeded = 0;
            
            // MOVE and CUT_PASTE move the source; UPLOAD, COPY and COPY_PASTE copy it.
            final boolean move = op == Op.MOVE || op == Op.CUT_PASTE;
            
            final String msg = op.toTitle();
            
            showStatus(msg + " " + Msg.msg("wait"));
            waitCursor(true);
            
            try {
                for (int i = 0; i < size; ++i) { // for each file...
                    URI srcURI = srcURIs[i];
                    URI dstURI = dstURIs[i];
                    
                    final String srcPath = PathUtil.fromURI(srcURI, dstRootURI);
                    final String dstPath = PathUtil.fromURI(dstURI, dstRootURI);
                    
                    // Self-targets and paths outside the drive root are skipped without counting,
                    // so cutting and pasting a single item onto its own place returns null.
                    if (srcPath == null || dstPath == null ||
                        dstPath.equals(srcPath)) {
                        continue;
                    }
                    
                    Runnable work = new Runnable() {
                        public void run() {
                            try {
                                if (move) {
                                    dstDrive.move(srcPath, dstPath, true);
                                } else {
                                    dstDrive.copy(srcPath, dstPath, true, true);
                                }
                            } catch (IOException e) {
                                String reason = ThrowableUtil.reason(e);
                                throw new RuntimeException(
                                    op.toErrorMessage(reason));
                            }                  
                        }        
                    };
                    
                    error = new PossiblyLengthyTask(
                        dialogOwner, msg, work, 1000).execute();    
                    // The first failure stops the remaining items; items already done are not
                    // undone, and transfer returns null after the error is shown.
                    if (error != null) {
                        break; // for(dstPath)
                    }

                     ++succeeded;
                }
            } finally {
                waitCursor(false);
                showStatus("");
            }
        } else {
            // Overwriting is always allowed here because overwrites were confirmed in the prompt
            // loop; DELETE_SOURCE is added for MOVE and CUT_PASTE.
            int flags = FileTransfer.OVERWRITE_TARGET;
            
            FileTransfer.Label label;
            
            switch (op) {
            case UPLOAD:
                label = FileTransfer.Label.UPLOAD;
                break;
            case MOVE:
                label = FileTransfer.Label.MOVE;
                flags |= FileTransfer.DELETE_SOURCE;
                break;                
            case COPY_PASTE:
                label = FileTransfer.Label.PASTE;
                break;
            case CUT_PASTE:
                label =  FileTransfer.Label.PASTE;
                flags |= FileTransfer.DELETE_SOURCE;
                break;
            case COPY:
            default: 
                label = FileTransfer.Label.COPY;
                break;
            }
            
            FileTransfer transfer = 
                new FileTransfer(srcURIs, dstURIs, null, flags, label);
            transfer.setKnownMIMETypes(knownMIMETypes);
            
            // A non-null result is the error text, shown below.
            error = transfer.execute(dialogOwner, 1000, null);
        }
            
        if (error != null) {
            Alert.showError(dialogOwner, error);
            return null;
        }

        if (succeeded == 0) {
            return null;
        }
        
        return dstURIs;
    }
    
    /**
     * Returns the decoded last segment of the raw path, or null for a URI without a path
     * (getRawPath is null for opaque URIs) or a path with no slash. Splitting before decoding
     * keeps an encoded slash inside a name from being read as a separator; for example
     * "/dir/a%20b.txt" splits to "a%20b.txt" before decoding, with trailing false.
     */
    public static String getName(URI uri, boolean[] trailingSlash) {
        String name = null;
        boolean trailing = false;
        
        // Manipulate the raw path; the name is decoded afterwards.
        
        String path = uri.getRawPath();
        if (path != null) {
            if ("/".equals(path)) {
                name = "/";
                trailing = true;
            } else {
                if (path.endsWith("/")) {
                    trailing = true;
                    path = path.substring(0, path.length() - 1);
                } else {
                    trailing = false;
                }
                
                int i = path.lastIndexOf('/');
                if (i >= 0) {
                    name = path.substring(i + 1);
                }
            }
        }
        
        // trailingSlash may be null when only the name is wanted.
        if (trailingSlash != null) {
            trailingSlash[0] = trailing;
        }
        
        if (name != null) {
            name = URIComponent.decode(name);
        }
        
        return name;
    }
    
    /**
     * Single-item form: dstFile is the exact target.
     */
    public boolean download(Drive drive, FileInfo info, File dstFile) {
        return download(drive, new FileInfo[] { info }, dstFile);
    }
    
    /**
     * With several infos dstFile must be an existing directory, and each item goes to a child
     * named after its last path segment, with a root item going to dstFile itself; with one info
     * dstFile is the target as given. Overwrite prompts use the same Yes / Yes to all scheme as
     * delete, and a cancel returns false before anything is transferred.
     */
    public boolean download(Drive drive, FileInfo[] infos, File dstFile) {
        final int size = infos.length;
        
        if (size > 1) {
            if (!dstFile.isDirectory()) {
                internalError("'" + dstFile + "', not a directory");
                return false;
            }
        }
        
        URI[] srcURIs = new URI[size];
        URI[] dstURIs = new URI[size];
        URI rootURI = drive.getRootURI();

        boolean[] yesToAll = null;
        if (size > 1) {
            yesToAll = new boolean[1];
        }
        
        boolean askConfirmation = true;

        for (int i = 0; i < size; ++i) {
            FileInfo info = infos[i];

            String path = info.getPath();
            
            File file;
            if (size > 1) {
                if ("/".equals(path)) {
                    file = dstFile;
                } else {
                    file = new File(dstFile, PathUtil.getName(path));
                }
            } else {
                file = dstFile;
            }
            
            if (askConfirmation && file.exists()) {
                String msg = Msg.msg("confirmOverwriteFile", file); 
                if (!confirm(msg, yesToAll)) {
                    return false;
                }
                
                if (yesToAll != null) {
                    askConfirmation = !yesToAll[0];
                }
            }
            
            // isDirectory is passed as the trailing-slash flag, just as transfer passes getName's
            // result.
            srcURIs[i] = PathUtil.toURI(path, info.isDirectory(), rootURI);
            dstURIs[i] = FileUtil.fileToURI(file);
        }

        FileTransfer transfer = 
            new FileTransfer(
                srcURIs, dstURIs, null, FileTransfer.OVERWRITE_TARGET,
                FileTransfer.Label.DOWNLOAD);
        transfer.setKnownMIMETypes(knownMIMETypes);
            
        String error = transfer.execute(dialogOwner, 1000, null);
        if (error != null) {
            Alert.showError(dialogOwner, error);
            return false;
        }

        return true;
    }
    
    /**
     * Resolves name + ".png" relative to this class's package.
     */
    public static ImageIcon getIcon(String name) {
        return new ImageIcon(FileManager.class.getResource(name + ".png"));
    }    
    
    /**
     * Public access to the same Msg lookup used for every text in this class.
     */
    public static String getText(String key) {
        return Msg.msg(key);
    }    
}
