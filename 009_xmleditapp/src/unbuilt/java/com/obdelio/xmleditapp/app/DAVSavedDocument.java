/*
 * Saved document kept on a WebDAV server. Opening checks that the server speaks DAV and that
 * existing locks fit the preferred lock scope, then takes a lock. The lock token is released
 * before each save and taken again after, and released on dispose. uploadClient is set only around
 * the superclass save or move, so copy can hand that DAV client to DAVUpload.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.structformat.StructuredFormat;
import com.obdelio.xmleditapp.upload.DAVClient;
import com.obdelio.xmleditapp.upload.DAVLock;
import com.obdelio.xmleditapp.upload.DAVProperties;
import com.obdelio.xmleditapp.upload.DAVUpload;

import java.net.URL;

import javax.swing.JOptionPane;

public class DAVSavedDocument extends SavedDocument {

    /**
     * Chosen once, from DAVClient's default, the first time a client is made, and reused for every
     * later client and lock comparison.
     */
    private String lockOwner = null;
    /**
     * 32 for exclusive, 16 for shared, -1 when no lock is wanted.
     */
    private int lockScope = -1;
    private String lockToken = null;
    private DAVClient uploadClient = null;

    public DAVSavedDocument(App app, Document document,
	StructuredFormat format, Configuration configuration) {
	super(app, document, format, configuration);
    }

    public void dispose() {
	if (lockToken != null) {
	    // No error dialogs here; if the server cannot be reached, the token is kept and nothing is
	    // released.
	    DAVClient dav = getDAVClient(url, false);
	    if (dav == null) {
		return;
	    }

	    // Release lock before closing document.
	    try {
		dav.unlock(url.getPath(), lockToken);
	    } catch (Exception ex) {
	    }

	    lockToken = null;
	}
    }

    private DAVClient getDAVClient(URL url, boolean showErrors) {
	DAVClient dav = null;
	String reason = null;

	try {
	    dav = new DAVClient(
		url.getProtocol(), url.getHost(), url.getPort());

	    // A server that is not DAV-enabled gives null without an exception, which selects the
	    // notDAVEnabled message below.
	    if (!dav.isDAVEnabled(url.getPath())) {
		dav = null;
	    }
	} catch (Exception ex) {
	    reason = MiscUtil.reason(ex);
	}

	if (dav == null) {
	    if (showErrors) {
		if (reason != null) {
		    CommonDialog.showError(app.getFrame(),
			Msg.msg("cannotConnectToServer",
			    URLUtil.getRoot(url, true).toExternalForm(),
			    reason));
		} else {
		    CommonDialog.showError(app.getFrame(),
			Msg.msg("notDAVEnabled", URLUtil.toDisplayForm(url)));
		}
	    }
	} else {
	    if (lockOwner == null) {
		lockOwner = DAVClient.getDefaultLockOwner();
	    }
	    dav.setLockOwner(lockOwner);
	}

	return dav;
    }

    public boolean initialize() {
	super.initialize();

	// A null client means the error was already shown, so opening fails quietly.
	DAVClient dav = getDAVClient(url, true);
	if (dav == null) {
	    return false;
	}

	// Only FAIL stops opening; NOT_FOUND, meaning the resource has no properties yet, goes on like
	// OK.
	if (initLock(dav, url) == FAIL) {
	    return false;
	}

	// Any exception from this token-less unlock is dropped so it never blocks opening.
	try {
	    dav.unlock(url.getPath());
	} catch (Exception ex) {
	    // Ignored.
	}

	if (lockScope != -1) {
	    if (!lock(dav, url)) {
		return false;
	    }
	}

	return true;
    }

    /**
     * Results of initLock; callers only compare against FAIL.
     */
    private final static int FAIL       = 0;
    private final static int NOT_FOUND  = 1;
    private final static int OK         = 2;

    private int initLock(DAVClient dav, URL url) {
	String reason = null;
	int status = FAIL;

	try {
	    // Both the wanted scope and lockToken are reset inside, so they change even when this
	    // returns FAIL.
	    status = doInitLock(dav, url);
	} catch (Exception ex) {
	    reason = MiscUtil.reason(ex);
	}

	if (reason != null) {
	    CommonDialog.showError(app.getFrame(),
		Msg.msg("cannotCheckLock",
		    URLUtil.toDisplayForm(url), reason));
	    return FAIL;
	} else {
	    return status;
	}
    }

    private int doInitLock(DAVClient dav, URL url) throws Exception {
	lockScope = -1;
	lockToken = null;

	String scope = app.getPreferences().getString(
	    "davLockScope", "exclusive");
	// 32: exclusive, 16: shared.
	if ("exclusive".equals(scope)) {
	    lockScope = 32;
	} else if ("shared".equals(scope)) {
	    lockScope = 16;
	}

	if (lockScope == 32 || lockScope == 16) {
	    DAVProperties props = null;
	    boolean supported = false;

	    // Walks up through parent paths until some level returns properties, or parentPath yields
	    // null.
	    for (String path = url.getPath(); path != null; 
		 path = DAVClient.parentPath(path)) {
		// Possibly on the ancestors of the resource as well.
		props = dav.getProperties(path, 128);
		if (props != null) {
		    break;
		}
	    }

	    if (props != null && props.supportedlock != null) {
		byte[] a = props.supportedlock;
		for (int i = 0; i < a.length; ++i) {
		    // Supported when any byte of supportedlock has the wanted scope bit; for example, with
		    // lockScope 16, a byte 0x30 matches.
		    if ((a[i] & lockScope) != 0) {
			supported = true;
			break;
		    }
		}
	    }

	    if (!supported) {
		CommonDialog.showInfo(app.getFrame(),
		    Msg.msg("lockNotSupported", scope,
			URLUtil.toDisplayForm(url)));
		return FAIL;
	    }
	}

	// Is resource unlocked?

	DAVProperties props = dav.getProperties(url.getPath(), 256);
	if (props == null) {
	    return NOT_FOUND;
	}

	DAVLock[] locks = props.lockdiscovery;

	// No locks, or none reported, means the resource is free.
	if (locks == null || locks.length == 0) {
	    return OK;
	} else {
	    StringBuffer buf = new StringBuffer();
	    boolean exclusive = false;

	    for (int i = 0; i < locks.length; ++i) {
		// Different than our lock? [good]
		if (!lockOwner.equals(locks[i].owner)) {
		    if (buf.length() > 0) {
			buf.append('\n');
		    }

		    buf.append(locks[i].owner);

		    // 0x20 is 32, the exclusive bit used for lockScope above.
		    if ((locks[i].lockscope & 0x20) != 0) {
			exclusive = true;
		    }
		}
	    }

	    if (exclusive) {
		// Exclusively locked? [not good]
		CommonDialog.showInfo(app.getFrame(),
		    Msg.msg("exclusivelyLockedDocument",
			URLUtil.toDisplayForm(url), buf.toString()));
		return FAIL;
	    } else if (buf.length() > 0) {
		// Other locks? [possibly good]
		if (lockScope != 16) {
		    // We want to use exclusive lock. [not good]
		    CommonDialog.showInfo(app.getFrame(),
			Msg.msg("cannotShareLock",
			    URLUtil.toDisplayForm(url), buf.toString(), scope));
		    return FAIL;
		} else {
		    // We want to share locks. [possibly good]
		    int r = JOptionPane.showConfirmDialog(app.getFrame(),
			Msg.msg("sharedLockedDocument",
			    URLUtil.toDisplayForm(url), buf.toString()),
			Msg.msg("confirm"),
			JOptionPane.YES_NO_OPTION);

		    if (r == JOptionPane.YES_OPTION) {
			return OK;
		    } else {
			return FAIL;
		    }
		}
	    } else {
		// Other locks? [good]
		return OK;
	    }
	}
    }

    private boolean lock(DAVClient dav, URL url) {
	lockToken = null;

	String reason = null;

	try {
	    // On exception, lockToken stays null and the error is shown.
	    lockToken =
		dav.lock(url.getPath(), 1, lockScope, 0, -1).locktoken;
	} catch (Exception ex) {
	    reason = MiscUtil.reason(ex);
	}

	if (reason != null) {
	    CommonDialog.showError(app.getFrame(),
		Msg.msg("cannotLock", URLUtil.toDisplayForm(url), reason));
	    return false;
	} else {
	    return true;
	}
    }

    public boolean update() {
	DAVClient dav = getDAVClient(url, true);
	if (dav == null) {
	    return false;
	}

	if (lockToken != null) {
	    // Release lock before saving document.
	    try {
		dav.unlock(url.getPath(), lockToken);
	    } catch (Exception ex) {
	    }

	    lockToken = null;
	}

	uploadClient = dav;
	// The superclass save reaches copy(), which uses uploadClient as its DAV client.
	boolean r = super.update();
	uploadClient = null;

	if (!r) {
	    return false;
	}

	// Re-acquire lock after saving document.
	if (lockScope != -1) {
	    // A relock failure shows its own error, but the save still counts as done.
	    lock(dav, url);
	}

	return true;
    }

    public boolean initialize(URL newUrl) {
	DAVClient dav = getDAVClient(newUrl, true);
	if (dav == null) {
	    return false;
	}

	URL oldUrl = url;
	// initLock clears lockToken, so the old token is kept to restore on failure and to unlock the
	// old URL after a successful move.
	String oldLockToken = lockToken;

	if (initLock(dav, newUrl) == FAIL) {
	    lockToken = oldLockToken;
	    return false;
	}

	try {
	    dav.unlock(newUrl.getPath());
	} catch (Exception ex) {
	    // Ignored.
	}

	uploadClient = dav;
	boolean r = super.initialize(newUrl);
	uploadClient = null;

	if (!r) {
	    lockToken = oldLockToken;
	    return false;
	}

	if (oldLockToken != null) {
	    // Release lock on the old resource now that the document has moved.
	    DAVClient oldDav = getDAVClient(oldUrl, false);
	    if (oldDav != null) {
		try {
		    oldDav.unlock(oldUrl.getPath(), oldLockToken);
		} catch (Exception ex) {
		}
	    }
	}

	if (lockScope != -1) {
	    if (!lock(dav, newUrl)) {
		return false;
	    }
	}

	return true;
    }

    protected boolean copy(URL[] urls) {
	DAVUpload upload = new DAVUpload();
	// uploadClient is null unless copy runs inside update or initialize(URL).
	upload.setDAVClient(uploadClient);

	String error;
	// Two URLs upload directly with this document as invoker; other counts go through the upload
	// dialog.
	if (urls.length == 2) {
	    // Upload Invoker is this DAVSavedDocument.
	    upload.setInvoker(this);
	    error = upload.upload(urls, true);
	} else {
	    error = newUploadDialog().upload(upload, urls, true);
	}

	if (error != null) {
	    CommonDialog.showError(app.getFrame(), error);
	    return false;
	} else {
	    return true;
	}
    }
}
