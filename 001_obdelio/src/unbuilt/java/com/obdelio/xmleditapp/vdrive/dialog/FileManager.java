/*
 * Runs the file actions of a drive browser (new document or folder names, folder creation, rename,
 * delete, lock and unlock, transfer between locations, and download to local files) as modal
 * dialogs anchored on one parent component. Every drive operation follows the same sequence: show
 * a status message, call waitCursor(true), run a Runnable through PossiblyLengthyTask, then reset
 * the cursor and status in a finally block. The Runnable turns an IOException into a
 * RuntimeException carrying the localized error text. A non-null result from execute is shown with
 * Alert.showError, and the action then reports failure as null, false or a smaller count.
 * Confirmations across several items share a one-element yesToAll array with confirm.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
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

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

/**
 * Provides file-related actions.
 */
public class FileManager
{
    public FileManager(Component dialogParent)
    {
        this.dialogParent = dialogParent;
    }
    
    /**
     * The value is handed to each FileTransfer created by transfer and download, so it stays null
     * in those transfers until this is called.
     */
    public void setKnownMIMETypes(KnownMIMETypes knownMIMETypes)
    {
        this.knownMIMETypes = knownMIMETypes;
    }
    
    public KnownMIMETypes getKnownMIMETypes()
    {
        return knownMIMETypes;
    }

    /**
     * Does nothing here; callers still pair waitCursor(true) with waitCursor(false) in a finally
     * block around every drive call.
     */
    protected void waitCursor(boolean on)
    {
    }
    
    protected void showStatus(String message)
    {
        ShowStatus.showStatus(dialogParent, message);
    }
    
    /**
     * Returns a normalized absolute path inside dir that did not exist when checked, or null if
     * the user cancels.
     */
    public String askNewDocumentName(Drive drive, String dir, String initialName)
    {
        return askNewFileName(drive, dir, initialName,
                              Msg.msg("specifyDocumentName"),
                              DialogUtil.dialogTitle(Msg.msg("newDocumentAction")));
    }
    
    /**
     * Keeps prompting until the user cancels or enters a usable, unused name. Empty names, names
     * containing '/', and names the path resolver rejects all re-prompt without any error text. An
     * existing name re-prompts with the "already exists" message in place of msg.
     */
    protected String askNewFileName(final Drive drive, String dir, String name,
                                    String msg, String title)
    {
        String dstPath = null;

        while (true) {
            Object r =
                JOptionPane.showInputDialog(DialogUtil.getDialogAnchor(dialogParent),
                                            msg, title,
                                            JOptionPane.QUESTION_MESSAGE,
                                            new IconResource(Alert.class, "question.png"),
                                            null,
                                            name);
            if (r == null) {
                // User cancelled the dialog.
                break;
            }

            // The trimmed input becomes the dialog's default value on the next round, so a
            // rejected entry is shown again for editing.
            name = ((String) r).trim();
            
            if (name.length() == 0) {
                continue;
            }

            // Limits input to a single name directly inside dir, so a user cannot reach into
            // subfolders or sibling folders.
            if (name.indexOf('/') >= 0) {
                continue;
            }

            try {
                // An IllegalArgumentException from resolve or normalize marks the name as invalid
                // and re-asks.
                dstPath = PathUtil.normalize(PathUtil.resolve(dir, name));
            } catch (IllegalArgumentException e) {
                continue;
            }

            // exists() reports false when the drive throws, so a name whose check failed is
            // accepted.
            if (!exists(drive, dstPath)) {
                break;
            }
            
            // dstPath is reset so that cancelling the next prompt returns null rather than the
            // taken path.
            msg = Msg.msg("dstFileAlreadyExists", toLabel(drive, dstPath));
            dstPath = null;
        }
        
        return dstPath;
    }

    /**
     * Wraps drive.exists in the cursor hooks and treats an IOException as "does not exist".
     */
    protected boolean exists(Drive drive, String path)
    {
        waitCursor(true);

        try {
            return drive.exists(path);
        } catch (IOException e) {
            return false;
        } finally {
            waitCursor(false);
        }
    }
    
    /**
     * Returns the new folder's path, or null on cancel or when mkdirs fails (the failure is shown
     * to the user).
     */
    public String createFolder(final Drive drive, String dir)
    {
        final String newFolder =
            askNewFileName(drive, dir, null,
                           Msg.msg("specifyFolderName"),
                           DialogUtil.dialogTitle(Msg.msg("newFolderAction")));
        if (newFolder != null) {
            String msg = Msg.msg("creatingDir", toLabel(drive, newFolder));
            showStatus(msg);
            waitCursor(true);

            try {
                Runnable t = new Runnable() {
                        public void run() {
                            try {
                                drive.mkdirs(newFolder);
                            } catch (IOException e) {
                                // The RuntimeException message is the complete localized error
                                // text, which is what gets displayed when execute returns
                                // non-null.
                                throw new RuntimeException(Msg.msg("cannotCreateDir",
                                                                   toLabel(drive, newFolder),
                                                                   ThrowableUtil.reason(e)));
                            }
                        }
                    };
                msg = new PossiblyLengthyTask(dialogParent, msg, t, 1000).execute();
            } finally {
                waitCursor(false);
                showStatus("");
            }

            // A non-null msg at this point is the error text, no longer the status text assigned
            // earlier.
            if (msg != null) {
                Alert.showError(dialogParent, msg);
                return null;
            }

            return newFolder;
        }
        
        return null;
    }
    
    /**
     * Builds the user-visible label for a drive path by resolving it against the drive's root URI
     * into a URL; all progress and error messages use it.
     */
    protected static String toLabel(Drive drive, String path)
    {
        return URLUtil.toLabel(PathUtil.toURL(path, drive.getRootURI()));
    }

    /**
     * Asks for a new name in the same parent folder, prefilled with the current name. It returns
     * the new path, or null on cancel, failure, or a path with no parent.
     */
    public String rename(final Drive drive, final String path)
    {
        String dir = PathUtil.getParent(path);
        // A path without a parent cannot be renamed within its folder, so this is reported as an
        // internal error.
        if (dir == null) {
            internalError("cannot rename '" + path + "'");
            return null;
        }

        String newPath =
            askNewFileName(drive, dir, PathUtil.getName(path),
                           Msg.msg("specifyNewName"),
                           DialogUtil.dialogTitle(Msg.msg("renameAction")));
        if (newPath != null) {
            String msg = Msg.msg("renamingFile", toLabel(drive, path),
                                 toLabel(drive, newPath));
            showStatus(msg);
            waitCursor(true);

            try {
                final String newPath_ = newPath;
                Runnable t = new Runnable() {
                        public void run() {
                            try {
                                drive.move(path, newPath_, false);
                            } catch (IOException e) {
                                throw new RuntimeException(Msg.msg("cannotRenameFile",
                                                                   toLabel(drive, path),
                                                                   toLabel(drive, newPath_),
                                                                   ThrowableUtil.reason(e)));
                            }
                        }
                    };

                msg = new PossiblyLengthyTask(dialogParent, msg, t, 1000).execute();
            } finally {
                waitCursor(false);
                showStatus("");
            }

            if (msg != null) {
                Alert.showError(dialogParent, msg);
                return null;
            }

            return newPath;
        }

        return null;
    }

    protected void internalError(String error)
    {
        Alert.showError(dialogParent, Msg.msg("internalError", error));
    }
    
    /**
     * Returns true when the single path was confirmed and deleted.
     */
    public boolean delete(final Drive drive, final String path)
    {
        return delete(drive, new String [] {path}) > 0;
    }
    
    /**
     * Deletes paths in order after confirmation and returns how many succeeded. Example with 3
     * paths: Yes, then Yes to all on the second, skips the question for the third. If all three
     * deletes succeed the result is 3.
     */
    public int delete(final Drive drive, String[] paths)
    {
        int n = 0;

        int length = paths.length;
        // The "Yes to all" choice is offered only when there is more than one path; a null array
        // gives confirm its two-button form.
        boolean[] yesToAll = null;
        if (length > 1) {
            yesToAll = new boolean[1];
        }
        
        // Stays true while each item still needs its own confirmation.
        boolean yes = true;

        for (int i = 0; i < length; ++i) {
            final String path = paths[i];

            if (yes) {
                String msg = Msg.msg("confirmDeleteFile", toLabel(drive, path));
                // Cancel stops the whole loop; items already deleted are still counted in the
                // result.
                if (!confirm(msg, yesToAll)) {
                    break;
                }
                if (yesToAll != null) {
                    // After "Yes to all" the remaining items are deleted without asking.
                    yes = !yesToAll[0];
                }
            }

            String msg = Msg.msg("deletingFile", toLabel(drive, path));
            showStatus(msg);
            waitCursor(true);

            try {
                Runnable t = new Runnable() {
                        public void run() {
                            try {
                                drive.delete(path);
                            } catch (IOException e) {
                                throw new RuntimeException(Msg.msg("cannotDeleteFile",
                                                                   toLabel(drive, path),
                                                                   ThrowableUtil.reason(e)));
                            }
                        }
                    };
                msg = new PossiblyLengthyTask(dialogParent, msg, t, 1000).execute();
            } finally {
                waitCursor(false);
                showStatus("");
            }

            // A failed delete is reported, and the loop continues with the next path.
            if (msg != null) {
                Alert.showError(dialogParent, msg);
            } else {
                ++n;
            }
        }

        return n;
    }

    /**
     * Shows Yes/Cancel, or Yes/Yes to all/Cancel when yesToAll is non-null. It returns true for
     * either yes choice and records in yesToAll[0] whether "Yes to all" was picked.
     */
    protected boolean confirm(String msg, boolean[] yesToAll)
    {
        boolean yes;
        Object[] options;
        Object dflt;

        if (yesToAll == null) {
            options = new Object[] {
                Msg.msg("yes"),
                Msg.msg("cancel")
            };
            // Cancel is the default button, so pressing Enter does not confirm a destructive
            // action.
            dflt = options[1];
        } else {
            options = new Object[] {
                Msg.msg("yes"),
                Msg.msg("yesToAll"),
                Msg.msg("cancel")
            };
            dflt = options[2];
        }

        // Closing the dialog yields JOptionPane.CLOSED_OPTION (-1), which falls into the "not yes"
        // cases below.
        int r = JOptionPane.showOptionDialog(DialogUtil.getDialogAnchor(dialogParent),
                                             msg,
                                             Msg.msg("confirm"),
                                             JOptionPane.DEFAULT_OPTION,
                                             JOptionPane.QUESTION_MESSAGE,
                                             new IconResource(Alert.class, 
                                                              "question.png"),
                                             options,
                                             dflt);
        if (yesToAll == null) {
            yes = (r == 0);
        } else {
            switch (r) {
            case 0:
                yesToAll[0] = false;
                yes = true;
                break;
            case 1:
                yesToAll[0] = true;
                yes = true;
                break;
            default:
                yes = false;
                break;
            }
        }

        return yes;
    }

    // Operations on locks

    // configureXxxButton methods update the text of the button and
    // enable/disable it depending on drive capabilities, fileInfo, etc.

    public void configureLockButton(AbstractButton action,
                                    Drive drive, FileInfo fileInfo)
    {
        // The button stays disabled unless the file is writable and the drive supports locks for
        // files or folders as applicable. It is then enabled for an unlocked item, as "relock" for
        // the user's own lock if bit 0x100 is set, or when the existing lock is shared.
        boolean enable = false;
        String text = Msg.msg("lockAction");

        if (drive != null && fileInfo != null && !fileInfo.isReadOnly()) {
            final boolean isDir = fileInfo.isDirectory();
            int driveCaps = drive.getCapabilities();

            // 0x10: directory locks, 0x08: file locks.
            if (((isDir && (driveCaps & 0x10) != 0)
                 || (!isDir && (driveCaps & 0x08) != 0))) {
                // A null array and an empty array both mean the item is unlocked.
                Lock[] locks = fileInfo.getLocks();
                if (locks == null || locks.length == 0) {
                    enable = true;
                } else {
                    if (findOwnLock(locks) != null) {
                        // 0x100: relock supported.
                        enable = ((driveCaps & 0x100) != 0);
                        if (enable) {
                            text = Msg.msg("relockAction");
                        }
                    } else {
                        // Someone else holds the lock, so locking is offered only to join a shared
                        // lock.
                        enable = areSharedLocks(locks);
                    }
                }
            }
        }
        
        action.setText(text);
        action.setEnabled(enable);
    }

    
    /**
     * Returns the first lock whose owner equals the preferred lock owner name, or null if none
     * matches.
     */
    private static Lock findOwnLock(Lock[] locks)
    {
        Lock ownLock = null;

        String self = Drive.getPreferredLockOwner();
            
        if (locks != null) {
            for (int i = 0; i < locks.length; ++i) {
                if (self.equals(locks[i].getOwner())) {
                    ownLock = locks[i];
                    break;
                }
            }
        }

        return ownLock;
    }

    /**
     * Only the first lock's shared flag is examined.
     */
    private static boolean areSharedLocks(Lock[] locks)
    {
        return (locks != null && locks.length > 0 && locks[0].isShared());
    }
    
    /**
     * Applies the same capability and lock-state tests as configureLockButton, then picks one of
     * three outcomes. An unlocked item is locked in the preferred mode, the user's own lock is
     * refreshed, or a shared lock held by others is joined with another shared lock. It returns
     * false when no case applies.
     */
    public boolean lock(Drive drive, FileInfo fileInfo)
    {
        boolean ok = false;

        if (drive != null && fileInfo != null) {
            final boolean isDir = fileInfo.isDirectory();
            int driveCaps = drive.getCapabilities();

            if (((isDir && (driveCaps & 0x10) != 0)
                 || (!isDir && (driveCaps & 0x08) != 0))) {
                Lock[] locks = fileInfo.getLocks();

                if (locks == null || locks.length == 0) {
                    ok = lock(drive, fileInfo, null);
                } else {
                    if (findOwnLock(locks) != null) {
                        if ((driveCaps & 0x100) != 0) {
                            ok = relock(drive, fileInfo.getPath());
                        }
                    } else {
                        if (areSharedLocks(locks)) {
                            // Boolean.TRUE forces a shared lock and bypasses the preferred-mode
                            // selection in the private lock method.
                            ok = lock(drive, fileInfo, Boolean.TRUE);
                        }
                    }
                }
            }
        }
        
        return ok;
    }

    /**
     * Refreshes the user's existing lock using the preferred lock timeout. It returns false after
     * showing the error if the drive call fails.
     */
    private boolean relock(final Drive drive, final String path)
    {
        String msg = Msg.msg("relockingFile", toLabel(drive, path));
        showStatus(msg);
        waitCursor(true);

        try {
            final int timeout = Drive.getPreferredLockTimeout();

            Runnable t = new Runnable() {
                    public void run() {
                        try {
                            drive.relock(path, timeout);
                        } catch (IOException e) {
                            throw new RuntimeException(Msg.msg("cannotRelockFile",
                                                               toLabel(drive, path),
                                                               ThrowableUtil.reason(e)));
                        }
                    }
                };
            msg = new PossiblyLengthyTask(dialogParent, msg, t, 1000).execute();
        } finally {
            waitCursor(false);
            showStatus("");
        }

        boolean ok;

        if (msg != null) {
            Alert.showError(dialogParent, msg);
            ok = false;
        } else {
            ok = true;
        }

        return ok;
    }

    /**
     * Passing null for shared means the mode comes from user preferences, adjusted to what the
     * drive supports. Deep locking applies only to directories on drives with bit 0x80.
     */
    private boolean lock(final Drive drive, final FileInfo fileInfo,
                         Boolean shared)
    {
        final String path = fileInfo.getPath();

        String msg = Msg.msg("lockingFile", toLabel(drive, path));
        showStatus(msg);
        waitCursor(true);

        final int driveCaps = drive.getCapabilities();

        // Example: if the preferred mode is SHARED but bit 0x20 is clear, shared becomes FALSE. If
        // the preferred mode is not SHARED and bit 0x40 is clear, shared becomes TRUE.
        if (shared == null) {
            Drive.LockMode lockMode = Drive.getPreferredLockMode();
            shared = (lockMode == Drive.LockMode.SHARED)? Boolean.TRUE : Boolean.FALSE;

            if (shared == Boolean.TRUE) {
                // Fall back to an exclusive lock.
                if ((driveCaps & 0x20) == 0) {
                    shared = Boolean.FALSE;
                }
            } else {
                // Fall back to a shared lock.
                if ((driveCaps & 0x40) == 0) {
                    shared = Boolean.TRUE;
                }
            }
        }

        // The value is copied into a final primitive so the anonymous Runnable can read it.
        final boolean shared_ = shared.booleanValue();
        final boolean deep = (((driveCaps & 0x80) != 0)
                              && fileInfo.isDirectory());
        final int timeout = Drive.getPreferredLockTimeout();
        final String owner = Drive.getPreferredLockOwner();

        try {
            Runnable t = new Runnable() {
                    public void run() {
                        try {
                            drive.lock(path, shared_, deep, timeout, owner);
                        } catch (IOException e) {
                            throw new RuntimeException(Msg.msg("cannotLockFile",
                                                               toLabel(drive, path),
                                                               ThrowableUtil.reason(e)));
                        }
                    }
                };
            msg = new PossiblyLengthyTask(dialogParent, msg, t, 1000).execute();
        } finally {
            waitCursor(false);
            showStatus("");
        }

        boolean ok;

        if (msg != null) {
            Alert.showError(dialogParent, msg);
            ok = false;
        } else {
            ok = true;
        }

        return ok;
    }

    /**
     * Enabled for any writable item that carries at least one lock. The label becomes "force
     * unlock" when none of the locks belongs to the preferred owner.
     */
    public void configureUnlockButton(AbstractButton action,
                                      Drive drive, FileInfo fileInfo)
    {
        boolean enable = false;
        String text = Msg.msg("unlockAction");

        if (drive != null && fileInfo != null && !fileInfo.isReadOnly()) {
            Lock[] locks = fileInfo.getLocks();
            if (locks != null && locks.length > 0) {
                enable = true;

                if (findOwnLock(locks) == null) {
                    // Lock owned by someone else.
                    text = Msg.msg("forceUnlockAction");
                }
            }
        }
        
        action.setText(text);
        action.setEnabled(enable);
    }

    /**
     * Removes the user's own lock if present, otherwise the first lock in the list. It returns
     * false when there are no locks or the unlock fails.
     */
    public boolean unlock(Drive drive, FileInfo fileInfo)
    {
        boolean ok = false;

        if (drive != null && fileInfo != null) {
            Lock[] locks = fileInfo.getLocks();
            if (locks != null && locks.length > 0) {
                Lock lock = findOwnLock(locks);
                boolean self;

                if (lock == null) {
                    lock = locks[0];
                    self = false;
                } else {
                    self = true;
                }

                ok = unlock(drive, fileInfo.getPath(), lock, self);
            }
        }

        return ok;
    }
    
    /**
     * isOwner tells the task whether a lock-less unlock may be tried first.
     */
    private boolean unlock(final Drive drive, 
                           final String path, final Lock lock, 
                           final boolean isOwner)
    {
        String msg = Msg.msg("unlockingFile", toLabel(drive, path));
        showStatus(msg);
        waitCursor(true);

        try {
            Runnable t = new Runnable() {
                    public void run() {
                        Lock lock_ = lock;

                        // The first attempt calls drive.unlock with a null lock. A non-null result
                        // counts as success; a null result or an IOException falls through to
                        // unlocking with the explicit lock.
                        if (isOwner) {
                            // Try self-unlock first.
                            try {
                                if (drive.unlock(path, null) != null) {
                                    lock_ = null;
                                }
                            } catch (IOException e) {
                                // Fall through to the unlock below.
                            }
                        }

                        if (lock_ != null) {
                            try {
                                drive.unlock(path, lock_);
                            } catch (IOException e) {
                                throw new RuntimeException(Msg.msg("cannotUnlockFile",
                                                                   toLabel(drive, path),
                                                                   ThrowableUtil.reason(e)));
                            }
                        }
                    }
                };
            msg = new PossiblyLengthyTask(dialogParent, msg, t, 1000).execute();
        } finally {
            waitCursor(false);
            showStatus("");
        }

        boolean ok;

        if (msg != null) {
            Alert.showError(dialogParent, msg);
            ok = false;
        } else {
            ok = true;
        }

        return ok;
    }

    // Upload / Copy / Move / Paste URIs

    public static enum Op {
        /**
         * Identifies the kind of transfer so that progress titles and error messages can be
         * chosen; both paste kinds share the same paste texts.
         */
        UPLOAD, COPY, MOVE, COPY_PASTE, CUT_PASTE;

        public String toTitle()
        {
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
                // Every constant is handled above, so this branch is reached only if a new
                // constant is added without text.
                return "???";
            }
        }

        public String toErrorMessage(String reason)
        {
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
     * Computes a destination URI in dir for each source, resolving name clashes with the user,
     * then performs the transfer. Direct drive copy or move is used only when every source lies on
     * this drive; otherwise a FileTransfer runs. It returns the destination URIs, or null on
     * cancel, error, or when nothing was transferred locally.
     */
    public URI[] transfer(Op op, URI[] srcUris, Drive drive, String dir)
    {
        // See if all srcUris are from drive.
        boolean sameDrive = true;
        // A single source from another drive sends the whole batch through FileTransfer.
        int length = srcUris.length;
        for (int i = 0; i < length; ++i) {
            if (sameDrive && !Drives.contains(drive, srcUris[i])) {
                sameDrive = false;
                break;
            }
        }

        URI[] dstUris = new URI[length];
        URI rootUri = drive.getRootURI();
        
        boolean[] yesToAll = null;
        if (length > 1) {
            yesToAll = new boolean[1];
        }
        
        boolean askConfirm = true;
        // A one-element array that getName fills with whether the current source is a folder; it
        // is reused for every item.
        boolean isDir_[] = new boolean[1];

        for (int i=0; i < length; ++i) {
            final URI srcUri = srcUris[i];

            String name = getName(srcUri, isDir_);
            if (name == null) {
                internalError("'" + srcUri + "', unsupported URI");
                return null;
            }

            String dstPath;
            // A source that is the root of its location has no own name, so its contents target
            // dir itself.
            if ("/".equals(name)) {
                dstPath = dir;
            } else {
                dstPath = PathUtil.resolve(dir, name);
            }

            // When sources come from elsewhere and the user chose "Yes to all", the existence
            // check is skipped entirely.
            if ((sameDrive || askConfirm) && exists(drive, dstPath)) {
                // The source would land on itself, for example when pasting into the folder it
                // came from. COPY_PASTE then asks for another name defaulting to "copy of" the
                // name. Other ops keep dstPath equal to the source, and the local loop below skips
                // that item.
                if (sameDrive 
                    && dstPath.equals(PathUtil.fromURI(srcUri, rootUri))) {
                    if (op == Op.COPY_PASTE) {
                        String defaultName = Msg.msg("copyOf", name);
                        String msg = Msg.msg("specifyCopyName", name);
                        String title = DialogUtil.dialogTitle(op.toTitle());
                        dstPath = askNewFileName(drive, dir, defaultName,
                                                 msg, title);
                        if (dstPath == null) {
                            // User cancelled file paste dialog.
                            return null;
                        }
                    }
                } else {
                    // The destination exists but is a different item, so overwriting needs
                    // confirmation unless "Yes to all" was chosen earlier.
                    if (askConfirm) {
                        String msg = Msg.msg("confirmOverwriteFile", 
                                             toLabel(drive, dstPath));
                        if (!confirm(msg, yesToAll)) {
                            // User cancelled file transfer dialog.
                            return null;
                        }
                        if (yesToAll != null) {
                            askConfirm = !yesToAll[0];
                        }
                    }
                }
            }

            // The destination URI carries the source's folder flag.
            dstUris[i] = PathUtil.toURI(dstPath, isDir_[0], rootUri);
        }

        String err = null;

        // Check whether transfer can be performed locally, by
        // Drive.copy/move.
        int n = length;

        if (sameDrive) {
            n = 0;
            
            // MOVE and CUT_PASTE move the items; every other op copies.
            final boolean move = (op == Op.MOVE || op == Op.CUT_PASTE);
            final String msg = op.toTitle();

            showStatus(msg + " " + Msg.msg("wait"));
            waitCursor(true);

            try {
                for (int i = 0; i < length; ++i) {
                    final String srcPath = PathUtil.fromURI(srcUris[i], rootUri);
                    final String dstPath = PathUtil.fromURI(dstUris[i], rootUri);
                    
                    // Items whose destination equals the source are skipped and not counted, so
                    // moving items onto themselves leaves n at 0.
                    if (srcPath != null && dstPath != null &&
                        !dstPath.equals(srcPath)) {
                        Runnable t = new Runnable() {
                                public void run() {
                                    try {
                                        if (move) {
                                            drive.move(srcPath, dstPath, true);
                                        } else {
                                            drive.copy(srcPath, dstPath, true,
                                                       true);
                                        }
                                    } catch (IOException e) {
                                        throw new RuntimeException(op.toErrorMessage(ThrowableUtil.reason(e)));
                                    }
                                }
                            };
                        err = new PossiblyLengthyTask(dialogParent, msg, t, 1000).execute();
                        // The first failure stops the batch; items already transferred stay where
                        // they are.
                        if (err != null) {
                            break;
                        }
                        
                        ++n;
                    }
                }
            } finally {
                waitCursor(false);
                showStatus("");
            }
        } else {
            // 0x02 is always set; 0x04, the move flag, is added for MOVE and CUT_PASTE.
            int flags = 0x02;
            FileTransfer.Label label;

            switch (op) {
            case UPLOAD:
                label = FileTransfer.Label.UPLOAD;
                break;
            case MOVE:
                label = FileTransfer.Label.MOVE;
                // Move flag.
                flags |= 0x04;
                break;
            case COPY_PASTE:
                label = FileTransfer.Label.PASTE;
                break;
            case CUT_PASTE:
                label = FileTransfer.Label.PASTE;
                flags |= 0x04;
                break;
            case COPY:
            default:
                label = FileTransfer.Label.COPY;
                break;
            }

            FileTransfer l = new FileTransfer(srcUris, dstUris, null, 
                                              flags, label);
            l.setKnownMIMETypes(knownMIMETypes);
            err = l.execute(dialogParent, 1000, null);
        }

        if (err != null) {
            Alert.showError(dialogParent, err);
            return null;
        }

        // Example: a MOVE of two items into their own folder skips both, n is 0, and the result is
        // null.
        return n == 0? null : dstUris;
    }

    // URI utilities

    public static String getName(URI uri, boolean[] isDir_)
    {
        // Returns the decoded last path segment of uri, "/" for a root path, or null when no
        // segment can be found. Example: a raw path of "/docs/a%20b/" sets isDir_[0] to true and
        // yields the decoded form of "a%20b".
        boolean isDir = false;
        String name = null;
        String path = null;

        // For jar URIs the path is the part after "!", including its leading slash. A jar URI
        // without "!/" leaves path null, so null is returned.
        if ("jar".equals(uri.getScheme())) {
            String uriAsString = uri.toASCIIString();
            int pos = uriAsString.indexOf("!/");
            if (pos > 0) {
                path = uriAsString.substring(pos+1);
            }
        } else {
            path = uri.getRawPath();
        }

        if (path != null) {
            if ("/".equals(path)) {
                isDir = true;
                name = "/";
            } else {
                // A trailing slash marks a folder and is stripped so that the last segment can be
                // found.
                if (path.endsWith("/")) {
                    isDir = true;
                    path = path.substring(0, path.length()-1);
                }

                int pos = path.lastIndexOf('/');
                // A path with no slash at all, such as a relative raw path, leaves name null.
                if (pos >= 0) {
                    name = path.substring(pos+1);
                }
            }
        }

        if (isDir_ != null) {
            isDir_[0] = isDir;
        }

        // Decoding happens after splitting, so an encoded %2F inside a segment cannot be taken as
        // a separator.
        if (name != null) {
            name = URIComponent.decode(name);
        }

        return name;
    }

    /**
     * Downloads one drive item to dst, which is used directly as the target file or folder.
     */
    public boolean download(Drive drive, FileInfo src, File dst)
    {
        return download(drive, new FileInfo [] {src}, dst);
    }

    /**
     * Copies drive items to the local file system and returns false on cancel or error. With
     * several sources dst must be an existing directory and each item goes to dst/name; with one
     * source dst is the target itself.
     */
    public boolean download(Drive drive, FileInfo[] srcs, File dst)
    {
        int length = srcs.length;
        
        if (length > 1 && !dst.isDirectory()) {
            internalError("'" + dst + "', not a directory");
            return false;
        }

        URI[] srcUris = new URI[length];
        URI[] dstUris = new URI[length];
        URI rootUri = drive.getRootURI();

        boolean[] yesToAll = null;
        if (length > 1) {
            yesToAll = new boolean[1];
        }
        
        boolean askConfirm = true;

        for (int i=0; i < length; ++i) {
            FileInfo src = srcs[i];
            String path = src.getPath();

            File file;
            // A root item among several maps onto dst itself, since it has no name of its own.
            if (length > 1) {
                if ("/".equals(path)) {
                    file = dst;
                } else {
                    file = new File(dst, PathUtil.getName(path));
                }
            } else {
                file = dst;
            }

            // Overwrite confirmation works as in transfer: "Yes to all" stops later checks, and
            // Cancel aborts before anything is copied.
            if (askConfirm && file.exists()) {
                String msg = Msg.msg("confirmOverwriteFile", file);
                if (!confirm(msg, yesToAll)) {
                    // User cancelled file transfer dialog.
                    return false;
                }
                if (yesToAll != null) {
                    askConfirm = !yesToAll[0];
                }
            }

            srcUris[i] = PathUtil.toURI(path, src.isDirectory(), rootUri);
            dstUris[i] = FileUtil.fileToURI(file);
        }     

        // 0x02 is the same flag transfer always passes; the move flag is never set, so sources are
        // kept.
        FileTransfer l = new FileTransfer(srcUris, dstUris, null,
                                          0x02, 
                                          FileTransfer.Label.DOWNLOAD);
        l.setKnownMIMETypes(knownMIMETypes);
        String err = l.execute(dialogParent, 1000, null);
        
        if (err != null) {
            Alert.showError(dialogParent, err);
            return false;
        }

        return true;
    }

    /**
     * Loads name plus ".png" as a resource relative to this class.
     */
    public static IconResource getIcon(String name)
    {
        return new IconResource(FileManager.class, name + ".png");
    }
    
    public static String getText(String propertyName)
    {
        return Msg.msg(propertyName);
    }

    /**
     * Anchor for every dialog, status message and lengthy-task display in this class.
     */
    protected Component dialogParent;
    
    protected KnownMIMETypes knownMIMETypes;
}
