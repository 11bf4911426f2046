/*
 * Adds drive-side locking to a saved document. Initialization checks the locks already on the
 * document and asks the user what to do with them. It then takes a shared or exclusive lock
 * according to the preferred lock mode and keeps it in lockState. A save runs on a background
 * thread with a cancel dialog, and the lock is renewed between the backup and write steps when the
 * drive allows it. dispose releases the lock. Each URL-based step gets a Drive from Drives and
 * releases it in a finally block.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.Lock;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.PropertyList;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class LockSavedDocument extends SavedDocument
{
    /**
     * Holds the lock taken by lock() or renewed by relockDocument. It is null when no lock is
     * held, which is what isLocked reports and what makes dispose skip unlocking.
     */
    protected Lock lockState;

    /**
     * The property names that doCheckLock asks the drive for; the answer is read back through
     * PropertyList.getLocks.
     */
    protected static final String[] LOCKS_PROP_NAMES = 
    {
        "LOCKS"
    };

    public LockSavedDocument(App app, Document doc, Configuration config)
    {
        super(app, doc, config);
    }

    // SavedDocument
    // --------------------------------------------------------------------

    public boolean initialize()
    {
        // The superclass initializes the current URL first, then the lock check and the lock
        // follow. Any false result stops the sequence.
        if (!super.initialize()) {
            return false;
        }
        if (!checkLock(documentURL)) {
            return false;
        }

        return lock(documentURL);
    }

    public boolean initialize(URL newURL)
    {
        // Here the lock check comes before super.initialize, so a refused or failed check returns
        // false without switching the superclass to newURL.
        if (!checkLock(newURL)) {
            return false;
        }

        if (!super.initialize(newURL)) {
            return false;
        }

        return lock(newURL);
    }

    // protected
    // ---------------------------------------------------------------------

    protected boolean checkLock(URL docURL)
    {
        boolean ok;

        try {
            // An IOException while reading locks is reported to the user and counts as a refusal,
            // so initialization stops.
            ok = doCheckLock(docURL);
        } catch (IOException e) {
            ok = false;
            Alert.showError(app.getDialogParent(),
                            Msg.msg("cannotCheckLock",
                                    // ---
                                    URLUtil.toLabel(docURL), 
                                    ThrowableUtil.reason(e)));
        }

        return ok;
    }

    protected boolean doCheckLock(URL docURL)
        throws IOException
    {
        boolean ok = true;

        String[] pathRef = new String[1];
        // Drives.get resolves the URL to a drive and stores the path within that drive in
        // pathRef[0].
        Drive drive = Drives.get(docURL, pathRef);
        try {
            // Drive supports locking.
            if ((drive.getCapabilities() & 8) != 0) {
                // A drive without that capability leaves ok true, so the document opens with no
                // lock check.
                ok = doCheckLock(drive, pathRef[0]);
            }
        } finally {
            Drives.release(drive);
        }

        return ok;
    }

    protected boolean doCheckLock(Drive drive, String path)
        throws IOException
    {
        boolean ok = true;

        PropertyList pl = drive.getProperties(path, LOCKS_PROP_NAMES);
        // With no property list, or with no locks, nothing stops the document from opening.
        if (pl == null) {
            return ok;
        }

        Lock[] locks = pl.getLocks();
        if (locks == null || locks.length == 0) {
            return ok;
        }

        // Locks are matched to the current owner by plain string equality.
        String owner = Drive.getPreferredLockOwner();

        StringBuilder sharingOwners = new StringBuilder();
        Lock exclusiveLock = null;
        Lock mySharedLock = null;

        // Sorts the locks into three groups. Other owners' shared locks go into a
        // newline-separated list of display names. The current owner's shared lock is kept in
        // mySharedLock. Any non-shared lock becomes exclusiveLock, and the last one wins if there
        // are several.
        for (Lock lk : locks) {
            if (lk.isShared()) {
                String o = lk.getOwner();
                if (owner.equals(o)) {
                    mySharedLock = lk;
                } else {
                    if (sharingOwners.length() > 0) {
                        sharingOwners.append('\n');
                    }
                    sharingOwners.append(Drive.getLockOwner(o));
                }
            } else {
                exclusiveLock = lk;
            }
        }

        // An exclusive lock takes precedence over shared ones. If it is the current owner's, the
        // user may approve force-unlocking it. Declining, or a failed unlock, refuses the open,
        // and another owner's exclusive lock refuses it with an error.
        if (exclusiveLock != null) {
            String o = exclusiveLock.getOwner();
            if (owner.equals(o)) {
                String docLabel = toLabel(drive, path);
                if (Alert.approve(app.getDialogParent(),
                                  Msg.msg("alreadyLockedByYou",
                                          docLabel, owner))) {
                    if (forceUnlock(drive, path, exclusiveLock)) {
                        ok = true;
                    } else {
                        ok = false;
                    }
                } else {
                    ok = false;
                }
            } else {
                String s = Drive.getLockOwner(o);
                ok = false;
                Alert.showError(app.getDialogParent(),
                                Msg.msg("exclusivelyLockedDocument",
                                        toLabel(drive, path), s));
            }
        } else {
            // Example: shared locks held by another owner and by the current owner give a list of
            // that owner's name followed by the current owner. The user first approves sharing,
            // then is asked about their own lock below.
            if (sharingOwners.length() > 0) {
                if (mySharedLock != null) {
                    sharingOwners.append('\n');
                    sharingOwners.append(owner);
                }

                if (Alert.approve(app.getDialogParent(),
                                  Msg.msg("sharedLockedDocument",
                                          toLabel(drive, path),
                                          sharingOwners.toString()))) {
                    ok = true;
                } else {
                    ok = false;
                }
            }

            // The current owner's own shared lock must also be approved and force-unlocked, and
            // declining leaves ok false. This step is skipped when the user declined sharing
            // above.
            if (mySharedLock != null && ok) {
                ok = false;

                String docLabel = toLabel(drive, path);
                if (Alert.approve(app.getDialogParent(),
                                  Msg.msg("alreadyLockedByYou",
                                          docLabel, owner))) {
                    if (forceUnlock(drive, path, mySharedLock)) {
                        ok = true;
                    } else {
                        ok = false;
                    }
                }
            }
        }

        return ok;
    }

    protected static String toLabel(Drive drive, String path)
    {
        // Builds a display label by resolving the drive-relative path against the drive's root
        // URI.
        return URLUtil.toLabel(PathUtil.toURL(path,drive.getRootURI()));
    }

    protected boolean forceUnlock(Drive drive, String path, Lock lock)
    {
        boolean ok = true;

        try {
            // A failed unlock is reported and returns false, which makes doCheckLock refuse the
            // open.
            drive.unlock(path, lock);
        } catch (IOException e) {
            ok = false;
            Alert.showError(app.getDialogParent(),
                            Msg.msg("cannotUnlock",
                                    // ---
                                    toLabel(drive, path),
                                    ThrowableUtil.reason(e)));
        }

        return ok;
    }

    protected boolean lock(URL docURL)
    {
        boolean ok = true;

        // Cleared first so that a failed or skipped lock leaves isLocked false.
        lockState = null;
        Drive.LockMode lockMode = getPreferredLockMode();
        // With lock mode NONE no lock is taken, yet the call still succeeds.
        if (lockMode == Drive.LockMode.NONE) {
            return ok;
        }

        try {
            // Any mode other than SHARED asks for an exclusive lock. If the drive lacks the
            // locking capability, doLock returns null, which also leaves lockState null while this
            // method returns true.
            lockState = doLock(docURL, 
                               (lockMode == Drive.LockMode.SHARED));
        } catch (IOException e) {
            ok = false;
            Alert.showError(app.getDialogParent(),
                            Msg.msg("cannotLock", 
                                    // ---
                                    URLUtil.toLabel(docURL), 
                                    ThrowableUtil.reason(e)));
        }

        return ok;
    }

    /**
     * Subclasses can override this to choose a mode per document; by default the drive-wide
     * preference is used.
     */
    protected Drive.LockMode getPreferredLockMode()
    {
        return Drive.getPreferredLockMode();
    }

    protected Lock doLock(URL docURL, boolean shared)
        throws IOException
    {
        Lock lock = null;

        String[] pathRef = new String[1];
        Drive drive = Drives.get(docURL, pathRef);
        try {
            // Drive supports locking.
            if ((drive.getCapabilities() & 8) != 0) {
                lock = doLock(drive, pathRef[0], shared);
            }
        } finally {
            Drives.release(drive);
        }

        return lock;
    }

    protected Lock doLock(Drive drive, String path, boolean shared)
        throws IOException
    {
        // Only the first entry of an existing lock array is looked at. A missing, non-array or
        // empty value leaves the requested mode unchanged.
        Object obj = drive.getProperty(path, "LOCKS");
        if (obj != null && obj instanceof Lock[]) {
            Lock[] locks = (Lock[]) obj;
            if (locks.length > 0 && locks[0].isShared()) {
                // Inherit isShared state of any existing lock.
                shared = true;
            }
        }

        // The preferred timeout and owner are used here, and relockDocument later reuses this
        // lock's owner and shared flag.
        return drive.lock(path, shared, false, 
                          Drive.getPreferredLockTimeout(), 
                          Drive.getPreferredLockOwner());
    }

    public boolean isLocked()
    {
        return (lockState != null);
    }

    public void dispose()
    {
        // Unlocks only when a lock is held. lockState is cleared afterwards even if unlocking
        // failed, since unlock ignores IOExceptions.
        if (lockState != null) {
            unlock(documentURL);
            lockState = null;
        }
    }

    protected void unlock(URL docURL)
    {
        try {
            doUnlock(docURL);
        } catch (IOException e) {
            // Ignore.
        }
    }

    protected void doUnlock(URL docURL)
        throws IOException
    {
        String[] pathRef = new String[1];
        Drive drive = Drives.get(docURL, pathRef);
        try {
            // A null lock is passed here, whereas forceUnlock passes the specific lock it found.
            drive.unlock(pathRef[0], null);
        } finally {
            Drives.release(drive);
        }
    }

    public boolean update()
    {
        boolean ok;

        // Any exception is shown as a save error, including the IOException built from a
        // background failure or a cancel.
        try {
            doUpdate();
            ok = true;
        } catch (Exception e) {
            ok = false;
            Alert.showError(app.getDialogParent(),
                            Msg.msg("cannotSaveDocument",
                                    // ---
                                    URLUtil.toLabel(documentURL), 
                                    ThrowableUtil.reason(e)));
        }

        if (ok) {
            // firstUpdate is cleared only after a successful save.
            firstUpdate = false;
        }

        return ok;
    }

    protected void doUpdate()
        throws IOException
    {
       // Runnable.run cannot throw checked exceptions, so saveDocument's failures are wrapped in a
       // RuntimeException carrying the reason. PossiblyLengthyTask catches it and returns that
       // reason as text.
       Runnable r = new Runnable() {
                public void run()
                {
                    try {
                        saveDocument();
                    } catch (Exception e) {
                        throw new RuntimeException(ThrowableUtil.reason(e),e);
                    }
                }
            };

        // The save runs on a background thread, and a cancel dialog appears if it lasts more than
        // 1000 ms. A non-null result is either the error reason or a cancellation message, and it
        // is rethrown as an IOException.
        String s = new PossiblyLengthyTask
            (
                app.getDialogParent(),
                Msg.msg("savingDocument", URLUtil.toLabel(documentURL)),
                r, 1000
            ).execute();
        if (s != null) {
            throw new IOException(s);
        }
    }

    protected void saveDocument()
        throws IOException
    {
        String[] pathRef = new String[1];
        Drive drive = Drives.get(documentURL, pathRef);
        try {
            // Order matters here. The lock is renewed after the backup and before writing, and an
            // exception from either earlier step means nothing is written.
            backupDocument(drive, pathRef[0]);
            relockDocument(drive, pathRef[0]);
            writeDocument(drive, pathRef[0]);
        } finally {
            Drives.release(drive);
        }
    }

    /**
     * Empty hook called before relocking and writing; subclasses can override it.
     */
    protected void backupDocument(Drive drive, String path)
        throws IOException
    {
        // Nothing.
    }

    protected void relockDocument(Drive drive, String path)
        throws IOException
    {
        // Renewal needs the drive capability, a held lock and a positive timeout on that lock.
        // Otherwise lockState is left as it is.
        if ((drive.getCapabilities() & 0x100) != 0 &&
            lockState != null && lockState.getTimeout() > 0) {
            // Drive supports lock renewal: Renew the existing lock.

            boolean shared = lockState.isShared();
            String owner = lockState.getOwner();

            Lock lock;
            int timeout = Drive.getPreferredLockTimeout();

            try {
                // relock is given the current preferred timeout, not the old lock's timeout.
                lock = drive.relock(path, timeout);

                if (lock == null) {
                    // Could not renew: create a new lock having the same
                    // attributes as the existing one.

                    lock = drive.lock(path, shared, false, timeout, owner);
                }
            } catch (Exception e) {
                // A failure from relock or lock becomes an IOException. The save then fails before
                // writing, and lockState keeps the old lock.
                throw new IOException
                    (
                        Msg.msg("cannotRelock",
                                // ---
                                toLabel(drive, path), 
                                ThrowableUtil.reason(e))
                     );
            }

            lockState = lock;
        }
    }

    protected void writeDocument(Drive drive, String path)
        throws IOException
    {
        // The stream is closed in finally even if SaveDocument.save throws, so a failed save does
        // not leave it open.
        OutputStream out = drive.openOutputStream(path, getContentType());
        try {
            SaveDocument.save(document, out, getSaveOptions());
        } finally {
            out.close();
        }
    }
}
