/*
 * Opens and saves a document on a virtual drive while holding a lock on it. Before opening or
 * saving under a new URL, it inspects the existing locks and asks the user how to proceed. It then
 * takes a lock in the mode from getPreferredLockMode and keeps the handle in lockState. Each save
 * renews that lock before writing, and dispose releases it. Every Drive obtained from Drives.get
 * is released in a finally block. checkLock, forceUnlock, lock and save show or report an
 * IOException or other failure and return false.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.PossiblyLengthyTask;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.Lock;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.PropertyList;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * SavedDocument which uses the <code>lock(URL)</code>,
 * <code>doCheckLock(URL, boolean[])</code>, <code>doLock(URL, boolean)</code>
 * and <code>doUnlock(URL)</code> template methods.
 */
public class LockSavedDocument extends SavedDocument {
    public LockSavedDocument(OpenedDocument doc) {
        super(doc);
    }

    /**
     * The steps run in a fixed order: lock inspection, which also fills okReadOnly, then the
     * superclass opening, then locking. A failure at any step returns false at once, so a refused
     * check never leads to a lock.
     */
    public boolean opening(URL url, boolean[] okReadOnly) {
        if (!checkLock(url, okReadOnly)) {
            return false;
        }

        if (!super.opening(url, okReadOnly)) {
            return false;
        }

        return lock(url);
    }    

    /**
     * Leaving okReadOnly untouched keeps what doCheckLock wrote: element 0 tells whether the path
     * exists, element 1 whether it is read-only.
     */
    protected void getDocFlags(URL url, boolean[] okReadOnly) {
        // The flags are set by checkLock(), so do nothing here.
    }

    public boolean saveAs(Document doc, URL url, boolean[] okReadOnly) {
        if (!checkLock(url, okReadOnly)) {
            return false;
        }

        // saveURL is read before super.saveAs runs, so the unlock below targets the location that
        // was locked before this call.
        URL previousURL = saveURL;

        if (!super.saveAs(doc, url, okReadOnly)) {
            return false;
        }

        // The old lock is released only if one was held. The new location is then locked whatever
        // happened to the old one.
        if (lockState != null) {
            unlock(previousURL);
            lockState = null;
        }

        return lock(url);
    }

    /**
     * An IOException from the inspection counts as a refusal: the user sees an error dialog and
     * the open or save-as stops.
     */
    protected boolean checkLock(URL url, boolean[] out_okReadOnly) {
        boolean ok = true;

        try {
            ok = doCheckLock(url, out_okReadOnly);
        } catch (IOException e) {
            ok = false;

            Alert.showError(getApp().getDialogParent(),
                            Msg.msg("cannotCheckLock", URLUtil.toLabel(url),
                                    ThrowableUtil.reason(e)));
        }
                            
        return ok;
    }

    protected boolean doCheckLock(URL url, boolean[] out_okReadOnly)
        throws IOException {
        boolean ok = true;

        // A one-element array that Drives.get fills with the path of url inside the returned
        // drive.
        String[] fullPath = new String[1];
        Drive drive = Drives.get(url, fullPath);
        
        try {
            // If the drive's capability bits include 8, the full lock inspection runs. Otherwise
            // only existence and read-only are read and the result is always true. A null property
            // list means there is no document there, so both flags become false.
            if ((drive.getCapabilities() & 8) != 0) {
                ok = doCheckLock(drive, fullPath[0], out_okReadOnly);
            } else {
                PropertyList plist = drive.getProperties(
                    fullPath[0], EXISTS_PROP_NAMES);
                
                out_okReadOnly[0] = (plist != null);
                out_okReadOnly[1] = (plist != null) && plist.isReadOnly();
            }
        } 
        
        finally {
            Drives.release(drive);
        }

        return ok;
    }
    
    /**
     * Reads the existence, read-only and lock properties. A missing document sets both flags false
     * and returns true. Otherwise the locks are sorted into three groups: the shared lock owned by
     * the preferred lock owner (myLock), the display names of other shared-lock owners one per
     * line, and the last non-shared lock seen (exclLock).
     */
    protected boolean doCheckLock(Drive drive, String fullPath, 
                                  boolean[] out_okReadOnly) 
        throws IOException {
        boolean ok = true;

        PropertyList plist = drive.getProperties(fullPath, LOCKS_PROP_NAMES);
        
        if (plist == null) {
            out_okReadOnly[0] = false;
            out_okReadOnly[1] = false;
        } else {
            out_okReadOnly[0] = true;
            out_okReadOnly[1] = plist.isReadOnly();
            
            Lock[] locks = plist.getLocks();
            
            if (locks != null && locks.length != 0) {
                String me = Drive.getPreferredLockOwner();

                StringBuilder otherOwners = new StringBuilder();
                Lock myLock = null;
                Lock exclLock = null;

                for (Lock lock : locks) {
                    if (lock.isShared()) {
                        String owner = lock.getOwner();
                        
                        if (me.equals(owner)) {
                            myLock = lock;
                        } else {
                            if (otherOwners.length() > 0) {
                                otherOwners.append('\n');
                            }

                            otherOwners.append(Drive.getLockOwner(owner));
                        }
                    } else {
                        exclLock = lock;
                    }
                }

                // Once any lock exists the default is refusal; only a user approval or a
                // successful forced unlock turns ok back to true.
                ok = false;

                // An exclusive lock overrides any shared ones. If it is the user's own lock, they
                // may force-unlock it. If it belongs to someone else, an error is shown and false
                // is returned.
                if (exclLock != null) {
                    String owner = exclLock.getOwner();
                    
                    if (me.equals(owner)) {
                        boolean yes = Alert.approve(
                            getApp().getDialogParent(),
                            Msg.msg("alreadyLockedByYou", 
                                    toLabel(drive, fullPath), me));

                        if (yes) {
                            ok = forceUnlock(drive, fullPath, exclLock);
                        }
                    } else {    
                        String stringifiedOwner = Drive.getLockOwner(owner);
                        
                        Alert.showError(getApp().getDialogParent(),
                            Msg.msg("exclusivelyLockedDocument",
                                    toLabel(drive, fullPath), stringifiedOwner));
                    }
                } else {
                    // With shared locks held by others, the user is asked whether to go ahead. If
                    // they also hold one, their own name is added to the list. For example, shared
                    // locks by owner X and by me give the text "X" then newline then me. Approving
                    // sets ok to true and leads to the next dialog.
                    if (otherOwners.length() > 0) {
                        if (myLock != null) {
                            otherOwners.append('\n');
                            otherOwners.append(me);
                        }
                        
                        boolean yes = Alert.approve(
                            getApp().getDialogParent(),
                            Msg.msg("sharedLockedDocument",
                                    toLabel(drive, fullPath), otherOwners.toString()));
                
                        if (yes) { ok = true; }
                    }
                    
                    // The own-lock dialog appears when others' locks were approved or when only
                    // the user's own shared lock exists. If the user declined the first dialog, ok
                    // is false and others exist, so this dialog is skipped and false is returned.
                    if (myLock != null && (ok || otherOwners.length() == 0)) {
                        ok = false;
                        
                        boolean yes = Alert.approve(
                            getApp().getDialogParent(),
                            Msg.msg("alreadyLockedByYou", toLabel(drive, fullPath), me));
                        
                        if (yes) {
                            ok = forceUnlock(drive, fullPath, myLock);
                        }
                    } 
                }
            }
        }

        return ok;
    }
    
    /**
     * Rebuilds the document URL from the path and the drive's root URI, so that dialogs can show a
     * readable label.
     */
    protected static String toLabel(Drive drive, String fullPath) {
        URL documentURL = 
            PathUtil.toURL(fullPath, drive.getRootURI());
        
        return URLUtil.toLabel(documentURL);
    }
    
    /**
     * Releases one specific lock. A failure is shown to the user and reported as false, which
     * makes the open or save-as stop.
     */
    protected boolean forceUnlock(Drive drive, String fullPath, Lock lock) {
        boolean ok = true;
        
        try {
            drive.unlock(fullPath, lock);
        } catch (IOException e) {
            ok = false;
            
            Alert.showError(getApp().getDialogParent(),
                            Msg.msg("cannotUnlock", toLabel(drive, fullPath),
                                    ThrowableUtil.reason(e)));
        }
        
        return ok;
    }

    protected boolean lock(URL url) {
        boolean ok = true;
        
        // lockState is cleared first, so a skipped or failed attempt leaves isLocked false instead
        // of keeping a stale handle.
        lockState = null;
        Drive.LockMode mode = getPreferredLockMode();

        // Mode NONE takes no lock and still returns true. Only SHARED asks for a shared lock; any
        // other mode asks for an exclusive one.
        if (mode != Drive.LockMode.NONE) {
            try {
                lockState = doLock(url, (mode == Drive.LockMode.SHARED));
            } catch (IOException e) {
                ok = false;

                Alert.showError(getApp().getDialogParent(),
                    Msg.msg("cannotLock", URLUtil.toLabel(url),
                            ThrowableUtil.reason(e)));
            }
        }
        
        return ok;
    }

    /**
     * Returns the lock mode used to lock every opened/saved document.
     * The default implementation returns
     * {@link Drive#getPreferredLockMode()}.
     *
     * @return The preferred lock mode. 
     */
    protected Drive.LockMode getPreferredLockMode() {
        return Drive.getPreferredLockMode();
    }
    
    /**
     * Acquires a shared lock or an exclusive lock on the document at specified 
     * URL.
     *
     * @param shared Whether a shared lock or an exclusive lock should be 
     * acquired.
     * @return Handle of lock acquired or null if no locking mechanism is
     * available for documents on <code>url</code>'s drive.
     * @throws IOException If error occurs while acquiring the lock.
     */
    protected Lock doLock(URL url, boolean shared) throws IOException {
        // Returns null, so that lockState stays null, when the drive's capabilities lack bit 8.
        Lock lock = null;
        
        String[] fullPath = new String[1];
        Drive drive = Drives.get(url, fullPath);

        try {
            if ((drive.getCapabilities() & 8) != 0) {
                lock = doLock(drive, fullPath[0], shared);
            } 
        }

        finally {
            Drives.release(drive);
        }
        
        return lock;
    }
    
    /**
     * Implementation of the {@link #doLock} method.
     */
    protected Lock doLock(Drive drive, String fullPath, boolean shared) 
        throws IOException {
        // If document is already locked with a shared lock then we have no
        // choice but to force a shared lock.
        
        Object locks = drive.getProperty(fullPath, "LOCKS");
        
        if (locks != null && locks instanceof Lock[]) {
            Lock[] existingLocks = (Lock[]) locks;
            
            // Only the first existing lock is examined. If it is shared, the request becomes
            // shared even when an exclusive lock was asked for.
            if (existingLocks.length > 0 && existingLocks[0].isShared()) {
                shared = true;
            }
        }
                        
        // The owner passed here is the same preferred owner that doCheckLock compares against,
        // which is how this application's own locks are recognised later.
        return drive.lock(fullPath, shared, false,
                          Drive.getPreferredLockTimeout(),
                          Drive.getPreferredLockOwner());
    }
    
    public boolean isLocked() {
        return (lockState != null);
    }

    public void dispose() {
        // Clearing lockState after the release keeps a second dispose call from trying to unlock
        // again.
        if (lockState != null) {
            unlock(saveURL);
            lockState = null;
        }
    }

    /**
     * Unlocks the locked document at specified URL.
     *
     * @param url URL of the document.
     */
    protected void unlock(URL url) {
        // saveAs and dispose clear lockState after calling this, whether or not the release
        // succeeded.
        try {
            doUnlock(url);
        } catch (IOException e) {
            // Ignore any error.
        }
    }

    /**
     * Unlocks (any) locked document at specified URL.
     *
     * @param url URL of the document.
     * @throws IOException If error occurs while unlocking document.
     */
    protected void doUnlock(URL url) throws IOException {
        String[] fullPath = new String[1];
        Drive drive = Drives.get(url, fullPath);

        try {
            drive.unlock(fullPath[0], null);
        } 
        
        finally {
            Drives.release(drive);
        }
    }
    
    /**
     * Any Exception from doSave is caught, including a RuntimeException from the background task,
     * and reported through reportError. firstSave is cleared only after a successful save.
     */
    public boolean save(boolean interactive) {
        boolean ok = true;

        try {
            doSave(interactive);
        } catch (Exception e) {
            ok = false;

            reportError(Msg.msg("cannotSaveDocument", 
                                URLUtil.toLabel(saveURL),
                                ThrowableUtil.reason(e)), 
                        interactive);
        }

        if (ok) {
            firstSave = false;
        }

        return ok;
    }

    protected void doSave(boolean interactive) throws IOException {
        // When interactive, the save runs as a PossiblyLengthyTask (1000 is passed as its delay),
        // and any error it reports is rethrown as an IOException so save() handles both paths
        // alike.
        if (! interactive) {
            saveDocument();
        } else {
            Runnable saveTask = new Runnable() {
                public void run() {
                    try {
                        saveDocument();
                    } catch (Exception e) {
                        // Runnable.run cannot throw checked exceptions, so the failure is wrapped;
                        // its reason becomes the message of the wrapping exception.
                        throw new RuntimeException(
                            ThrowableUtil.reason(e), e);
                    }
                }
            };
            
            String error = new PossiblyLengthyTask(
                getApp().getDialogParent(), 
                Msg.msg("savingDocument", URLUtil.toLabel(saveURL)),
                saveTask, 1000).execute();

            // A null result means the task finished without error.
            if (error != null) {
                throw new IOException(error);
            }
        }
    }

    protected void saveDocument() throws IOException {
        String[] fullPath = new String[1];
        Drive drive = Drives.get(saveURL, fullPath);
        
        try {
            // The order matters: backup, then lock renewal, then writing. A lock that cannot be
            // renewed throws before writeDocument runs, so the stored document is not overwritten.
            backupDocument(drive, fullPath[0]);
            relockDocument(drive, fullPath[0]);
            
            writeDocument(drive, fullPath[0]);
        } 
        
        finally {
            Drives.release(drive);
        }
    }
    
    /**
     * An empty hook. An override receives the resolved drive and path before the lock is renewed
     * and the content is written.
     */
    protected void backupDocument(Drive drive, String fullPath) 
        throws IOException {
        // Do nothing.
    }

    protected void relockDocument(Drive drive, String fullPath) 
        throws IOException {
        // Nothing is renewed when the drive's capability bits lack 0x100, when no lock is held, or
        // when the held lock reports a timeout of zero or less.
        if ((drive.getCapabilities() & 0x100) == 0
            || lockState == null || lockState.getTimeout() <= 0) {
            return;
        }
        
        // Whether a shared lock or an exclusive lock.
        boolean shared = lockState.isShared();
        // Lock owner.
        String owner = lockState.getOwner();
        int timeoutInSeconds = Drive.getPreferredLockTimeout();     
        
        // Try to simply extend lockState's timeout.
        Lock newLockState = null;
        
        try {
            // A failure to extend the lock is only logged at debug level; the fallback below then
            // recreates the lock.
            newLockState = drive.relock(fullPath, timeoutInSeconds);
        } catch (Exception e) {
            getApp().getStatusLog().debug("Cannot relock " +
                lockState + " : " + ThrowableUtil.reason(e));
        }
        
        // Try to recreate lockState from scratch.
        if (newLockState == null) {
            getApp().getStatusLog().debug("Recreating lock " +
                lockState + "...");

            String reason = null;
            
            try {
                // The recreated lock keeps the old lock's mode and owner but uses the current
                // preferred timeout.
                newLockState = drive.lock(fullPath, shared, 
                    false, timeoutInSeconds, owner);
            } catch (Exception e) {
                reason = ThrowableUtil.reason(e);
            }

            if (newLockState == null) {
                // If drive.lock returned null without throwing, reason is still null when it
                // reaches the message.
                throw new IOException(
                    Msg.msg("cannotRelock", toLabel(drive, fullPath), reason));
            }
        }
        
        // From here on the renewed handle replaces the old one, so a later dispose or saveAs
        // releases the current lock.
        lockState = newLockState;
    }
    
    protected void writeDocument(Drive drive, String fullPath) 
        throws IOException {
        OutputStream stream = 
            drive.openOutputStream(fullPath, getContentType());

        try {
            saveDocumentWithOptions(getDocument(), stream);
        } 

        finally {
            // The stream is closed even when serialization throws, and the original exception
            // still propagates.
            stream.close();
        }
    }

    /**
     * Handle of the lock held on the document at saveURL, or null when none is held; isLocked,
     * relockDocument, saveAs and dispose all test it.
     */
    protected Lock lockState;

    /**
     * Properties read when the drive cannot report locks. LOCKS_PROP_NAMES adds LOCKS for the full
     * inspection.
     */
    protected static final String[] EXISTS_PROP_NAMES = 
        { "IS_DIRECTORY", "IS_READ_ONLY" };
    
    protected static final String[] LOCKS_PROP_NAMES = 
        { "IS_DIRECTORY", "IS_READ_ONLY", "LOCKS" };
}
