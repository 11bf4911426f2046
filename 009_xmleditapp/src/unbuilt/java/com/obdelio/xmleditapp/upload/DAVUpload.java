/*
 * Uploads (source, target) URL pairs to a WebDAV server through a DAVClient, connecting on first
 * use from the first target URL. For each pair it calls uploading, creates missing parent
 * collections, then reads the source through a URLConnection and PUTs its bytes. Failures come
 * back as a message string; null means every pair was copied or skipped.
 */
package com.obdelio.xmleditapp.upload;

import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DAVUpload extends Upload {
    // Null until connected to the server.
    private DAVClient davClient;

    public DAVUpload() {}

    /**
     * A client set here makes doUpload skip connect, but it must be connected to the root of the
     * first target URL.
     */
    public void setDAVClient(DAVClient davClient) {
	this.davClient = davClient;
    }

    public DAVClient getDAVClient() {
	return davClient;
    }

    /**
     * uris[1] is the first target; connect runs only while no client is set, so later uploads
     * reuse the connection.
     */
    protected String doUpload(URL[] uris, boolean skipMissingSources) {
	if (davClient == null) {
	    String fault = connect(uris[1]);
	    if (fault != null) {
		return fault;
	    }
	}

	return doUpload(davClient, uris, skipMissingSources);
    }

    /**
     * Any failure, including the isDAVEnabled check thrown here, becomes a cannotConnectToServer
     * message naming the server root; null means success.
     */
    private String connect(URL targetURL) {
	String reason = null;
	
	try {
	    davClient = new DAVClient(
		targetURL.getProtocol(), targetURL.getHost(),
		targetURL.getPort());
	
	    if (!davClient.isDAVEnabled(targetURL.getPath())) {
		throw new IOException(
		    Msg.msg(
			"notDAVEnabled", URLUtil.toDisplayForm(targetURL)));
	    }
	} catch (Exception e) {
	    reason = MiscUtil.reason(e);
	}

	if (reason != null) {
	    return Msg.msg(
		"cannotConnectToServer", 
		URLUtil.getRoot(targetURL, true).toExternalForm(),
		reason);
	} else {
	    return null;
	}
    }
    
    private String doUpload(
	DAVClient davClient, URL[] uris, boolean skipMissingSources)
    {
        // The client's server plus "/" must equal the root of the first target; a malformed server
        // string leaves clientURL null, which also fails.
        URL targetURL = URLUtil.getRoot(uris[1], true);
        URL clientURL = null;
        try {
            clientURL = new URL(davClient.getServer() + "/");
        } catch (MalformedURLException e) {
        }
        if (!targetURL.equals(clientURL)) {
            throw new IllegalArgumentException(
                "expected uploadClient to be connected to " + targetURL +
                ", found it connected to " + clientURL);
        }

	this.davClient = davClient;
	this.davClient.setInteractive(interactive);

	trace("lock owner '" + this.davClient.getLockOwner() + "'");

        // One slot through which put hands back its error message beside its boolean result.
        String[] errorMsg = new String[1]; 
	String result = null;

	// uris holds (source, target) pairs.
	for (int i = 0; i < uris.length; i += 2) {
	    URL sourceURL = uris[i];
	    URL targetURL2 = uris[i+1];
	    
	    // Pair i/2 of uris.length/2 is reported; with six URLs the second pair reports 1 of 3. Any
	    // non-null result stops the loop.
	    result = uploading(sourceURL, targetURL2, i/2, uris.length/2);
	    if (result != null) {
		break;
	    }

	    String path = targetURL2.getPath();

	    result = mkcols(path);
	    if (result != null) {
		break;
	    }

	    trace("put '" + sourceURL + "' '" + path + "'");
            // copied is false with no message only when skipMissingSources is set and the source
            // could not be opened; missingSource then decides whether to abort.
            boolean copied = put(sourceURL, path, skipMissingSources, errorMsg);
            result = errorMsg[0];
            if (result != null) {
                break;
            } else if (!copied) {
                result = missingSource(sourceURL);
                if (result != null) {
                    return result;
                }
            }
	}

	return result;
    }

    // Tracing is disabled.
    private static final void trace(String msg) {
    }

    /**
     * Walks up from path's parent, treating null properties as a missing collection, until an
     * existing collection or "/". Missing ancestors go to the front so they are created top-down:
     * for /a/b/c/f.xml with only /a present the list is [/a/b, /a/b/c]. An existing non-collection
     * ancestor gives invalidFilePath.
     */
    private String mkcols(String path) {
	// 1. Find the "highest" existing ancestor of path and build the 
	// list of intermediate (to be created) ancestors (null when none).

	ArrayList mkcols = null;
	String ancestor = DAVClient.parentPath(path);
	while (ancestor != null && !ancestor.equals("/")) {
	    String fault = null;
	    DAVProperties props = null;

	    try {
		props = davClient.getProperties(ancestor, 0);
	    } catch (Exception e) {
		fault = MiscUtil.reason(e);
	    }

	    if (fault != null) {
		return Msg.msg("cannotCreateDirectory2", ancestor, fault);
	    } else if (props == null) {
		// Add at beginning.
		if (mkcols == null) {
		    mkcols = new ArrayList();
		}
		mkcols.add(0, ancestor);

		ancestor = DAVClient.parentPath(ancestor);
	    } else if (!props.isCollection) {
		return Msg.msg("invalidFilePath", path, ancestor);
	    } else {
		// OK, found "highest" existing ancestor.
		break;
	    }
	}

	// 2. Create intermediate ancestors.

	if (mkcols != null) {
	    int mkcolsLength = mkcols.size();
	    for (int j = 0; j < mkcolsLength; ++j) {
		String mkcol = (String) mkcols.get(j);

		trace("mkdir '" + mkcol + "'");

		String fault = null;

		try {
		    davClient.mkcol(mkcol, /*lock*/ null);
		} catch (Exception e) {
		    fault = MiscUtil.reason(e);
		}

		if (fault != null) {
		    return Msg.msg("cannotCreateDirectory2", mkcol, fault);
		}
	    }
	}

	return null;
    }

    /**
     * Opens the source bypassing caches, loads all its bytes and PUTs them to path. With
     * skipMissingSource, a failed open returns false with errorMsg[0] still null; other failures
     * set cannotCopyFile2 and return false.
     */
    private boolean put(
        URL sourceURL, String path, boolean skipMissingSource, String[] errorMsg)
    {
        errorMsg[0] = null;
        String error = null;
        InputStream is = null;

	try {
	    URLConnection urlc = sourceURL.openConnection();
            urlc.setAllowUserInteraction(interactive);
            urlc.setUseCaches(false);
            urlc.setIfModifiedSince(0);

	    is =  urlc.getInputStream();

        } catch (Exception e) {
            if (skipMissingSource) {
                return false;
            }
            error = MiscUtil.reason(e);
        }

	if (is != null) {
            try {
		davClient.put(DAVClient.loadBytes(is), path, /*lock*/ null);
	    } catch (Exception e) {
		error = MiscUtil.reason(e);
	    }

	    // The stream is closed even after a failed PUT, and close errors are ignored so the PUT
	    // error is kept.
	    try {
		is.close();
	    } catch (Exception e) {
		// Ignored.
	    }
	}

	if (error != null) {
            errorMsg[0] = Msg.msg(
				  "cannotCopyFile2", sourceURL, path, error);
            return false;
	}

        return true;
    }
}
