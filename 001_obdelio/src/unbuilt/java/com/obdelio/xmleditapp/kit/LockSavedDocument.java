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

// This class adds to its parent the following features:
// * locking of documents (see Drive.lock);
// * a hook for backing up existing saved documents before writing them.
public class LockSavedDocument extends SavedDocument
{
    // The lock currently held on the saved document, if any.
    protected Lock lockState;
    
    // ---
    
    public LockSavedDocument(OpenedDocument openedDocument) 
    {
	super(openedDocument);
    }
    
    // ---
    
    /**
     * @see OpenedDocument#opening
     */
    public boolean opening(URL url, boolean[] flags)
    {
	// The lock check runs first so that flags are filled and the user can refuse before the parent
	// opens anything.
	if (!checkLock(url, flags)) {
	    // User cancellation or error.
	    return false;
	}
	
	if (!super.opening(url, flags)) {
	    return false;
	}
	
	// Will acquire a lock on success.
	return lock(url);
    }
    
    /**
     * Left empty on purpose: flags were already filled by checkLock, and recomputing them would
     * repeat the drive query.
     */
    protected void getDocFlags(URL url, boolean[] flags)
    {
	// Flags are set by checkLock.
    }
    
    /**
     * @see OpenedDocument#saveAs
     */
    public boolean saveAs(Document document, URL url, boolean[] flags)
    {
	// Checked against the target URL, not the current one, since that is what will be overwritten
	// and locked.
	if (!checkLock(url, flags)) {
	    return false;
	}
	
	URL previousURL = saveURL;
	
	if (!super.saveAs(document, url, flags)) {
	    return false;
	}
	
	if (lockState != null) {
	    unlock(previousURL);
	    lockState = null;
	}
	
	// Will acquire a lock on success.
	return lock(url);
    }
    
    // ---
    
    protected boolean checkLock(URL url, boolean[] flags)
    {
	boolean ok;
	try {
	    ok = doCheckLock(url, flags); 
	} catch (IOException e) {
	    ok = false;

	    Alert.showError(getApp().getHostComponent(),
			    Msg.msg("cannotCheckLock",
				    URLUtil.toLabel(url),
				    ThrowableUtil.reason(e)));
	}

	return ok;
    }
    
    // Do as less as possible (metadata query) before and after locking the
    // document.
    // The return value indicates whether open / save should continue.
    // flags[0] gets whether "url" exists.
    // flags[1] gets whether "url" is read-only.
    protected boolean doCheckLock(URL url, boolean[] flags)
	throws IOException
    {
	boolean ok = true;
	
	String[] path = new String[1];
	// The drive must always be released, hence the finally below, even when the query throws.
	Drive drive = Drives.get(url, path);
	try {
	    // 8: the drive supports locking.
	    if ((drive.getCapabilities() & 8) != 0) {
		ok = doCheckLock(drive, path[0], flags);
	    } else {
		// The document's file or collection exists or will be created.
		// Need to get its "isReadOnly" flag.
		PropertyList props = 
		    drive.getProperties(path[0], EXISTS_PROP_NAMES);
		
		// A null property list means the path does not exist yet; it is then not read-only either.
		flags[0] = props != null;
		flags[1] = props != null && props.isReadOnly();
	    }
	} finally {
	    Drives.release(drive);
	}

	return ok;
    }
    
    protected boolean doCheckLock(Drive drive, String path, boolean[] flags)
	throws IOException
    {
	PropertyList props = drive.getProperties(path, LOCKS_PROP_NAMES);
	if (props == null) {
	    // path does not exist.
	    flags[0] = false;
	    flags[1] = false;
	    return true;
	}
	
	flags[0] = true;
	flags[1] = props.isReadOnly();
	
	Lock[] locks = props.getLocks();
	if (locks == null || locks.length == 0) {
	    // Not locked at all.
	    return true;
	}
	
	// From here on the default is to refuse, and only an approval or a successful unlock turns it
	// to true.
	boolean ok = false;
	
	// Within shared locks, we separate those owned by us 
	// from those owned by other users.
	String preferredOwner = Drive.getPreferredLockOwner();

	StringBuilder owners = new StringBuilder();
	Lock exclusiveLock = null;
	Lock sharedOwnerLock = null;
	for (Lock lock : locks) {
	    if (lock.isShared()) {
		String owner = lock.getOwner();	    

		// Any shared lock held by another owner is listed by name for the confirmation dialog.
		if (preferredOwner.equals(owner)) {
		    // Shared lock already owned by this user.
		    sharedOwnerLock = lock;
		} else {
		    if (owners.length() > 0) {
			owners.append('\n');
		    }
		    owners.append(Drive.getLockOwner(owner));
		}
	    } else {
		// If several exclusive locks are reported, only the last one is kept.
		exclusiveLock = lock;
	    }
	}
	    
	// Cannot allow two exclusive locks or two shared lock belonging
	// to the same preferredOwner. This is what the "if" condition 
	// below checks.
	    
	if (exclusiveLock != null) {
	    String owner = exclusiveLock.getOwner();
	    
	    // An exclusive lock of our own is left from an earlier session; the user may break it and
	    // continue.
	    if (preferredOwner.equals(owner)) {
		// User abort. Else okay we can use path
		if (Alert.approve(getApp().getHostComponent(), 
				  Msg.msg("alreadyLockedByYou", 
					  toLabel(drive, path),
					  preferredOwner))) {
		    ok = forceUnlock(drive, path, exclusiveLock);
		}
	    } else {
		owner = Drive.getLockOwner(owner);
		
		Alert.showError(getApp().getHostComponent(),
				Msg.msg("exclusivelyLockedDocument",
					toLabel(drive, path),
					owner));
	    }
	} else {
	    // Ask the user whether to continue despite the locks
	    // held by other users.
	    if (owners.length() > 0) {
		// Adds our own name to the owner list so the dialog shows every holder.
		if (sharedOwnerLock != null) {
		    owners.append('\n');
		    owners.append(preferredOwner);
		}
		
		if (Alert.approve(getApp().getHostComponent(),
				  Msg.msg("sharedLockedDocument",
					  toLabel(drive, path),
					  owners.toString()))) {
		    ok = true;
		}
	    }
		
	    if (sharedOwnerLock != null && (ok || owners.length() == 0)) {
		// Our own stale shared lock overrides an earlier approval; continuing requires removing
		// it.
		ok = false;
		if (Alert.approve(getApp().getHostComponent(),
				  Msg.msg("alreadyLockedByYou", 
					  toLabel(drive, path),
					  preferredOwner))) {
		    ok = forceUnlock(drive, path, sharedOwnerLock);
		}
	    }
	}

	return ok;
    }
    
    protected static String toLabel(Drive drive, String path)
    {
	URL url = PathUtil.toURL(path, drive.getRootURI());
	return URLUtil.toLabel(url);
    }
    
    protected boolean forceUnlock(Drive drive, String path, Lock lock)
    {
	boolean ok = true;
	
	try {
	    drive.unlock(path, lock);
	} catch (IOException e) {
	    ok = false;

	    Alert.showError(getApp().getHostComponent(),
			    Msg.msg("cannotUnlock",
				    toLabel(drive, path),
				    ThrowableUtil.reason(e)));
	}

	return ok;
    }
    
    protected static final String[] EXISTS_PROP_NAMES = {
	"IS_DIRECTORY",
	"IS_READ_ONLY",
    };
    
    protected static final String[] LOCKS_PROP_NAMES = {
	"IS_DIRECTORY",
	"IS_READ_ONLY",
	"LOCKS",
    };

    // ---
    
    // "url" is the url we've just opened or saved.

    protected boolean lock(URL url)
    {
	boolean ok = true;
	
	// Cleared first so a failed or skipped lock never leaves a stale lock that dispose would
	// release.
	lockState = null;
	
	Drive.LockMode mode = getPreferredLockMode();
	if (mode != Drive.LockMode.NONE) {
	    try {
		lockState = doLock(url, mode == Drive.LockMode.SHARED);
	    } catch (IOException e) {
		ok = false;

		Alert.showError(getApp().getHostComponent(),
				Msg.msg("cannotLock",
					URLUtil.toLabel(url),
					ThrowableUtil.reason(e)));
	    }
	}

	return ok;
    }
    
    protected Drive.LockMode getPreferredLockMode()
    {
	return Drive.getPreferredLockMode();
    }
    
    protected Lock doLock(URL url, boolean shared)
	throws IOException
    {
	Lock lock = null;
	
	String[] path = new String[1];
	Drive drive = Drives.get(url, path);
	try {
	    // 8: the drive supports locking.
	    if ((drive.getCapabilities() & 8) != 0) {
		lock = doLock(drive, path[0], shared);
	    }
	} finally {
	    Drives.release(drive);
	}

	return lock;
    }

    protected Lock doLock(Drive drive, String path, boolean shared)
	throws IOException
    {
	// Note: We know that there is no exclusive lock. 
	// See doCheckLock.
	
	// Important. Try to keep locks scope homogeneous...
	Object locks = drive.getProperty(path, "LOCKS");
	// If existing locks are shared, ours is forced shared too, since an exclusive lock could not
	// coexist with them.
	if (locks != null && locks instanceof Lock[]) {
	    Lock[] l = (Lock[])locks;
	    if (l.length > 0 && l[0].isShared()) {
		shared = true;
	    }
	}
	
	return drive.lock(path, shared, false, 
			  Drive.getPreferredLockTimeout(), 
			  Drive.getPreferredLockOwner());
    }
    
    public boolean isLocked()
    {
	return lockState != null;
    }
    
    public void dispose()
    {
	// Unlocks saveURL, so this relies on saveURL still naming the locked document.
	if (lockState != null) {
	    unlock(saveURL);
	    lockState = null;
	}
    }
    
    protected void unlock(URL url)
    {
	// Unlock errors are swallowed on dispose; there is nothing left to report them to.
	try {
	    doUnlock(url);
	} catch (IOException e) {
	}
    }
    
    protected void doUnlock(URL url)
	throws IOException
    {
	String[] path = new String[1];
	Drive drive = Drives.get(url, path);
	try {
	    drive.unlock(path[0], null);
	} finally {
	    Drives.release(drive);
	}
    }

    // ---

    /**
     * @see OpenedDocument#save
     */
    public boolean save(boolean interactive)
    {
	boolean ok;

	try {
	    doSave(interactive);
	    ok = true;
	} catch (Exception e) {
	    ok = false;

	    reportError(Msg.msg("cannotSaveDocument", 
				URLUtil.toLabel(saveURL),
				ThrowableUtil.reason(e)), interactive);
	}
	
	if (ok) {
	    // firstSave is cleared only after a successful save.
	    firstSave = false;
	}
	
	return ok;
    }

    protected void doSave(boolean showProgress)
	throws IOException
    {
	if (!showProgress) {
	    saveDocument();
	} else {
	    Runnable task = new Runnable() {
		    public void run() {
		        try {
			    saveDocument();
			} catch (Exception e) {
			    // Wrapped because Runnable.run cannot throw checked exceptions; the reason becomes
			    // the task's error string.
			    throw new RuntimeException(ThrowableUtil.reason(e),
						       e);
			}
		    }
	    	};

	    String error = new PossiblyLengthyTask(getApp().getHostComponent(),
						   Msg.msg("savingDocument", 
							   URLUtil.toLabel(saveURL)),
						   task, 1000).execute(); 
	    if (error != null) {
		throw new IOException(error);
	    }
	}
    }

    // This method may be called from a thread other than the
    // event dispatching thread.
    protected void saveDocument()
	throws IOException
    {
	String[] path = new String[1];
	Drive drive = Drives.get(saveURL, path);
	try {
	    // Backup comes before relocking and writing, so the old content is captured before it is
	    // overwritten.
	    backupDocument(drive, path[0]);
	    relockDocument(drive, path[0]);
	    writeDocument(drive, path[0]);
	} finally {
	    Drives.release(drive);
	}
    }
    
    // Does nothing by default. Subclasses may back up the existing
    // document before it is overwritten.
    protected void backupDocument(Drive drive, String path)
	throws IOException
    {
    }
    
    // Refreshes lockState before writing the document.
    protected void relockDocument(Drive drive, String path)
	throws IOException
    {
	// 0x100: the drive supports relocking.
	if ((drive.getCapabilities() & 0x100) == 0) {
	    return;
	}
	
	// Only locks with a positive timeout can expire, so only they are refreshed.
	if (lockState != null && lockState.getTimeout() > 0) {
	    boolean shared = lockState.isShared();
	    String owner = lockState.getOwner();
	    
	    int timeout = Drive.getPreferredLockTimeout();
	    Lock newLock = null;

	    // First try to refresh the existing lock.
	    try {
		newLock = drive.relock(path, timeout);
	    } catch (Exception e) {
		getApp().getStatusLog().debug("Cannot relock " + lockState 
					      + " : " +
					      ThrowableUtil.reason(e));
	    }

	    // Refresh failed; a fresh lock with the same scope and owner is tried instead.
	    if (newLock == null) {
		getApp().getStatusLog().
		    debug("Recreating lock " + lockState + "...");
		
		// Relocking failed. Acquire a new regular lock.
		String reason = null;
		try {
		    newLock = drive.lock(path, shared, false, timeout, owner);
		} catch (Exception e) {
		    reason = ThrowableUtil.reason(e);
		}
		
		// Writing without a lock is refused: the save fails with the lock error reason.
		if (newLock == null) {
		    throw new IOException(Msg.msg("cannotRelock", 
						  toLabel(drive, path), 
						  reason));
		}
	    }
	    
	    lockState = newLock;
	}
    }

    protected void writeDocument(Drive drive, String path)
	throws IOException
    {
	OutputStream output = drive.openOutputStream(path, getContentType());
	try {
	    saveDocumentWithOptions(getDocument(), output);
	} finally {
	    // Closed even when serialization fails so the drive stream is not leaked.
	    output.close();
	}
    }
}
