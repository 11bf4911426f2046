/*
 * Keeps a document saved on a WebDAV server and holds a server-side lock on it while it stays
 * open. Each entry point (initialize, initialize with a new URL, update) first gets a DAVClient
 * from getDAVClient and checks existing locks through initLock. It then takes a fresh lock when a
 * scope is configured, and dispose releases the held token. The lock state in lockOwner, lockScope
 * and lockToken is shared by these methods and overwritten in turn. copy uploads with whatever
 * uploadClient holds, which update and initialize(URL) set only around their superclass calls.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.Preferences;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.structformat.StructuredFormat;
import com.obdelio.xmleditapp.upload.DAVClient;
import com.obdelio.xmleditapp.upload.DAVLock;
import com.obdelio.xmleditapp.upload.DAVProperties;
import com.obdelio.xmleditapp.upload.DAVUpload;

import java.net.URL;

import javax.swing.JOptionPane;

public class DAVSavedDocument extends SavedDocumentBase {
    /**
     * Filled from DAVClient's default owner on the first successful connection and then reused, so
     * one document keeps one owner name; doInitLock compares it with each existing lock's owner.
     */
    private String lockOwner = null;
    /**
     * doInitLock sets this from the davLockScope preference: 32 for "exclusive", 16 for "shared",
     * and -1 for any other value, which turns locking off.
     */
    private int lockScope = -1; // -1 means no lock
    /**
     * Token of the lock this document holds, or null; lock sets it, and dispose, update and
     * initialize(URL) release it by token.
     */
    private String lockToken = null;
    // Client handed to DAVUpload while saving.
    private DAVClient uploadClient = null;

    /**
     * Results of initLock. Callers only test for FAIL, so NOT_FOUND (resource not on the server
     * yet) proceeds like OK.
     */
    private static final int FAIL = 0;
    private static final int NOT_FOUND = 1;
    private static final int OK = 2;
    
    public DAVSavedDocument(App app, Document doc, StructuredFormat format,
                            Configuration cfg) {
        super(app, doc, format, cfg);
    }
    
    /**
     * Once a client is obtained, the token is cleared whether or not the unlock succeeds; with no
     * client it is left as is.
     */
    public void dispose() {
        if (lockToken != null) {
            DAVClient client = getDAVClient(url, false);
            if (client == null) {
                return;
            }

            try {
                client.unlock(url.getPath(), lockToken);
            } catch (Exception ignored) {
            }

            lockToken = null;
        }
    }
    
    /**
     * Returns null when connecting throws or when the server does not report the path as DAV
     * enabled. With showErrors, a thrown exception is shown as a failure to reach the server root,
     * and a non-DAV path gets its own message. Every returned client carries lockOwner.
     */
    private DAVClient getDAVClient(URL url, boolean showErrors) {
        DAVClient client = null;
        String reason = null;
        
        try {
            client = new DAVClient(url.getProtocol(), 
                                   url.getHost(),
                                   url.getPort());
            if (! client.isDAVEnabled(url.getPath())) {
                client = null;
            }
        } catch (Exception e) {
            reason = MiscUtil.reason(e);
        }
        
        if (client == null) {
            if (showErrors) {
                if (reason != null) {
                    Alert.showError(
                        app.getDialogParent(),
                        Msg.msg(
                            "cannotConnectToServer",
                            URLUtil.getRoot(url, true).toExternalForm(),
                            reason));
                } else {
                    Alert.showError(
                        app.getDialogParent(),
                        Msg.msg("notDAVEnabled", URLUtil.toDisplayForm(url)));
                }
            }
        } else {
            if (lockOwner == null) {
                lockOwner = DAVClient.getDefaultLockOwner();
            }
            client.setLockOwner(lockOwner);
        }
        
        return client;
    }
    
    /**
     * Any failed step returns false: no DAV client, a FAIL from the lock check, or a failed lock
     * when a scope is configured.
     */
    public boolean initialize() {
        super.initialize();	    
        
        // Check if provided URL is a DAV enabled url
        DAVClient client = getDAVClient(url, true);
        if (client == null) {
            return false;
        }
        
        int status = initLock(client, url);
        if (status == FAIL) {
            return false;
        }
        
        try {
            client.unlock(url.getPath()); // unlock any previous lock
        } catch (Exception ignored) {
        }
        
        if (lockScope != -1) {
            boolean ok = lock(client, url);
            if (! ok) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Turns any exception from doInitLock into a cannotCheckLock dialog and FAIL; otherwise
     * doInitLock's status and its own dialogs pass through.
     */
    private int initLock(DAVClient client, URL url) {
        int status = FAIL;
        String reason1 = null;
        
        try {
            status = doInitLock(client, url);
        } catch (Exception e) {
            reason1 = MiscUtil.reason(e);
        }
        
        if (reason1 != null) {
            Alert.showError(app.getDialogParent(),
                            Msg.msg("cannotCheckLock", 
                                    URLUtil.toDisplayForm(url), reason1));
            return FAIL;
        }
        
        return status;
    }
        
    /**
     * Resets lockScope and lockToken first, so a caller that must keep an earlier token saves it
     * beforehand. With locking off (scope -1) the server-support check is skipped, but existing
     * locks are still examined.
     */
    private int doInitLock(DAVClient client, URL url) throws Exception {
        // Using HTTP based locking ? (WebDAV style locking).
        lockScope = -1;
        lockToken = null;
        
        Preferences prefs = app.getPreferences();
        String value = prefs.getString("davLockScope", "exclusive");
        if ("exclusive".equals(value)) {
            lockScope = 32;
        } else if ("shared".equals(value)) {
            lockScope = 16;
        }
        
        if (lockScope == 32 ||
                lockScope == 16) {
            
            // Look up the supported locks on the nearest existing ancestor.
            DAVProperties prop = null;
            boolean lockscopeSupported = false;
            
            String path = url.getPath();
            // Stops at the first path with properties. If parentPath yields null first, prop stays
            // null and the scope counts as unsupported.
            while (path != null) {
                prop = client.getProperties(path, 128);
                if (prop != null) {
                    break;
                }
                path = DAVClient.parentPath(path);
            }
            
            if (prop != null && prop.supportedlock != null) {
                byte[] supportedlock = prop.supportedlock;
                // An entry sharing any bit with lockScope counts. With lockScope 16, entries {32}
                // give 32 & 16 = 0 (unsupported), while {32, 16} match on the second.
                for (int i = 0; i < supportedlock.length; ++i) {
                    if ((supportedlock[i] & lockScope) != 0) {
                        lockscopeSupported = true;
                        break;
                    }
                }
            }
            
            if (! lockscopeSupported) {
                Alert.showInfo(app.getDialogParent(),
                               Msg.msg("lockNotSupported", value,
                                       URLUtil.toDisplayForm(url)));
                return FAIL;
            }
        }
        
        DAVProperties prop = client.getProperties(url.getPath(), 256);
        if (prop == null) {
            // document doesn't exist yet on server (so it can't be locked)
            return NOT_FOUND;
        }
        
        DAVLock[] locks = prop.lockdiscovery;
        if (locks == null || locks.length == 0) {
            return OK;
        }
        
        StringBuffer buffer = new StringBuffer();
        boolean exclusive = false;
        
        for (int i = 0; i < locks.length; ++i) {
            String owner = locks[i].owner;
            // A missing or blank owner is shown as ???. If this user's own owner name is ???
            // itself, the placeholder is quoted so that such locks are not taken for the user's
            // own and skipped.
            if (owner == null || (owner = owner.trim()).length() == 0) {
                owner = "???".equals(lockOwner) ? "\"???\"" : "???";
            }
            
            // lockOwner is non-null here because getDAVClient sets it before returning the client
            // used for this check.
            if (lockOwner.equals(owner)) {
                // current user has obviously locked this document at 
                // some point in the past...
                continue;
            }
            
            if (buffer.length() > 0) {
                buffer.append('\n');
            }
            buffer.append(owner);
            
            // 0x20 is 32, the value used for an exclusive lockScope; a single exclusive lock by
            // another owner is enough to refuse.
            if ((locks[i].lockscope & 0x20) != 0) {
                exclusive = true;
            }
        }
        
        if (exclusive) {
            Alert.showInfo(app.getDialogParent(), 
                           Msg.msg("exclusivelyLockedDocument", 
                                   URLUtil.toDisplayForm(url), 
                                   buffer.toString()));
            return FAIL;
        }
        
        // Only shared locks by other owners remain. If the preference is "shared", the user is
        // asked and yes gives OK. With "exclusive" or locking off, the document is refused with
        // cannotShareLock.
        if (buffer.length() > 0) {
            if (lockScope == 16) {
                // User has explicitly requested a shared lock.
                int answer = JOptionPane.showConfirmDialog(
                    app.getDialogParent(),
                    Msg.msg("sharedLockedDocument",
                            URLUtil.toDisplayForm(url),
                            buffer.toString()),
                    Msg.msg("confirm"),
                    JOptionPane.YES_NO_OPTION);
                return answer == JOptionPane.YES_OPTION ? OK : FAIL;
            } else {
                // User has not explicitly requested a shared lock.
                Alert.showInfo(app.getDialogParent(), 
                               Msg.msg("cannotShareLock",
                                       URLUtil.toDisplayForm(url),
                                       buffer.toString(),
                                       value));
                return FAIL;
            }
        }
        
        return OK;
    }
    
    /**
     * The token is cleared first, so a failed request leaves it null and is shown as a cannotLock
     * error.
     */
    private boolean lock(DAVClient client, URL url) {
        lockToken = null;
        String reason1 = null;
        
        try {
            DAVLock dl = client.lock(url.getPath(), 1, 
                                     lockScope, 0, -1);

            lockToken = dl.locktoken;
        } catch (Exception e) {
            reason1 = MiscUtil.reason(e);
        }
        
        if (reason1 != null) {
            Alert.showError(app.getDialogParent(),
                            Msg.msg("cannotLock", 
                                    URLUtil.toDisplayForm(url), reason1));
                                                    
            return false;
        }
        
        return true;
    }
    
    /**
     * The held lock is released before the superclass save, and a new lock is taken afterwards
     * whether or not the save worked. Only the save result is returned; a failed relock is shown
     * but does not change it.
     */
    public boolean update() {
        // Check if provided URL is a DAV enabled url
        DAVClient client = getDAVClient(url, true);
        if (client == null) {
            return false;
        }
        
        if (lockToken != null) {
            try {
                client.unlock(url.getPath(), lockToken);
            } catch (Exception ignored) {
            }
            lockToken = null;
        }
        
        uploadClient = client;
        boolean ok = super.update();
        uploadClient = null;

        if (! ok) {
            if (lockScope != -1) {
                lock(client, url);
            }
            return false;
        }
        
        if (lockScope != -1) {
            lock(client, url);
        }
        
        return true;
    }
    
    /**
     * doInitLock clears lockToken, so the old token is saved and put back if the check or the
     * superclass save fails. Only after success is the old lock released, through a client for the
     * old URL with errors hidden, and a new lock taken on newURL.
     */
    public boolean initialize(URL newURL) {
        // Check if provided URL is a DAV enabled url
        DAVClient client = getDAVClient(newURL, true);
        if (client == null) {
            return false;
        }
        
        String oldLockToken = lockToken;
        URL oldURL = url;
        int status = initLock(client, newURL);
        if (status == FAIL) {
            lockToken = oldLockToken;
            return false;
        }
        
        try {
            client.unlock(newURL.getPath());
        } catch (Exception ignored) {
        }
                
        uploadClient = client;
        boolean ok = super.initialize(newURL);
        uploadClient = null;
        
        if (! ok) {
            lockToken = oldLockToken;
            return false;
        }
        
        if (oldLockToken != null) {
            DAVClient oldClient = getDAVClient(oldURL, false);
            if (oldClient != null) {
                try {
                    oldClient.unlock(oldURL.getPath(), oldLockToken);
                } catch (Exception ignored) {
                }
            }
        }
        
        if (lockScope != -1) {
            ok = lock(client, newURL);
            if (! ok) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Exactly two URLs upload directly with this document as invoker; any other count goes through
     * an upload dialog. A non-null string from either path is an error message, shown and turned
     * into false.
     */
    protected boolean copy(URL[] urls) {
        DAVUpload upload = new DAVUpload();
        String reason1;
        
        upload.setDAVClient(uploadClient);

        if (urls.length == 2) {
            upload.setInvoker(this);        
            reason1 = upload.upload(urls, true);
        } else {
            reason1 = newUploadDialog().upload(upload, urls, true);
        }

        if (reason1 != null) {
            Alert.showError(app.getDialogParent(), reason1);
            return false;
        }
	    
        return true;
    }
}
