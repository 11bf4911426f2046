package com.obdelio.xml.xpath;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.LoadDocument;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Default implementation of the DocumentManager interface.
 *
 * <p> Loads and stores the loaded documents into an in-memory most 
 * recently used (MRU) cache. The cache is able to detect that a document 
 * has changed on disk and reloads it transparently.
 */
public class DocumentManagerImpl implements DocumentManager {
    /**
     * A capacity of zero or less is raised to 1, so at least one document is always kept.
     */
    public DocumentManagerImpl(int capacity) {
	if (capacity <= 0) { 
	    capacity = 1;
	}

	this.capacity = capacity;
	checkRemoteFiles = true;
	entries = new LinkedList<Entry>();
    }

    /**
     * Default is "true".
     *
     * <p> If checkRemoteFiles is "true", this cache check the 
     * modification time of <i>every</i> document it contains, even 
     * when the document is retrieved through http:, https: or ftp:.
     */
    public void setCheckRemoteFiles(boolean flag) {
	this.checkRemoteFiles = flag;
    }

    /**
     * @return checkRemoteFiles flag. Default is "true".
     */
    public boolean getCheckRemoteFiles() {
	return checkRemoteFiles;
    }

    public int getCapacity() {
	return capacity;
    }

    /**
     * On a miss or a stale entry the document is reloaded and becomes the most recently used
     * entry.
     */
    public Document get(URL url)
	throws IOException
    {
	Document document = fetch(url);

	if (document == null) {
	    document = load(url);
	    add(url, document);
	}

	return document;
    }

    /**
     * Loads the document specified by URL <code>url</code>.
     *
     * <p> This method is called by the <code>get</code> method when the
     * specified document is not found in cache.
     *
     * <p> The default implementation of this method calls 
     * {@link com.obdelio.xml.load.LoadDocument#load(URL)}.
     *
     * @exception IOException On I/O error.
     */
    protected Document load(URL url)
	throws IOException 
    {
	return LoadDocument.load(url);
    }

    public Document fetch(URL url)
    {
	Entry entry = null;
	int idx = 0;

	// idx is the entry's position in the list, used below to remove or move it.
	for (Entry e: entries) {
	    if (e.location.equals(url)) {
		entry = e;
		break;
	    }

	    ++idx;
	}

	if (entry == null) {
	    trace("document '" + url + "' not cached");
	    return null;
	}

	// Obsolete when the modification date is unknown or not older
	// than the load date (milliseconds).
	long localModified;
	long remoteModified;
	// A document is stale when its modification time is unknown (zero or less) or is not older
	// than the load time. Remote URLs are checked only when checkRemoteFiles is true; otherwise a
	// remote entry never goes stale.
	if ((entry.localFile != null && 
	     ((localModified = entry.localFile.lastModified()) <= 0 || 
	      localModified >= entry.loadDate)) ||
	    (entry.localFile == null && checkRemoteFiles && 
	     ((remoteModified = URLUtil.lastModified(entry.location)) <= 0 ||
	      remoteModified >= entry.loadDate))) {
	    trace("cached document '" + url + "' is obsolete: removing it");
	    // A stale entry is dropped here, so get() reloads it and add() stores a fresh load date.
	    entries.remove(idx);
	    return null;
	}

	// Move to front as most recently used.

	if (idx > 0) {
	    entries.remove(idx);
	    entries.addFirst(entry);
	}

	trace("fetched document '" + url + "' from cache");
	return entry.document;
    }

    protected void add(URL url, Document document)
    {
	// The least recently used entry is at the tail and is evicted before adding, keeping the size
	// at or below capacity.
	if (entries.size() >= capacity) {
	    Entry entry = entries.removeLast();
	    trace("reached cache capacity " + capacity + ":" +
		  " discarding document '" + entry.location + "'");
	}

	Entry entry = new Entry(url, document);
	trace("caching document '" + url + "'");
	entries.addFirst(entry); // Mark as most recently used.
    }

    public Document remove(URL url)
    {
	Iterator<Entry> iter = entries.iterator();
	while (iter.hasNext()) {
	    Entry entry = iter.next();

	    if (entry.location.equals(url)) {
		iter.remove();
		trace("removed document '" + entry.location + "'");
		return entry.document;
	    }
	}

	trace("cannot remove document '" + url + "': not cached");
	return null;
    }

    public void clear()
    {
	entries.clear();
	trace("document cache cleared");
    }

    public Document put(URL url, Document document)
    {
	// Removing first keeps each URL in the list at most once.
	Document oldDocument = remove(url);
	add(url, document);
	return oldDocument;
    }

    protected void trace(String message)
    {
	// Does nothing.
    }

    public Document getDocument(URL url)
	throws EvalException 
    {
	try {
	    return get(url);
	} catch (IOException e) {
	    // I/O failures are turned into EvalException, the only exception the document() function
	    // may throw.
	    throw new EvalException("cannot load document '" + url + "': " +
				    ThrowableUtil.reason(e));
	}
    }

    protected boolean checkRemoteFiles;
    protected int capacity;
    protected LinkedList<Entry> entries;

    protected static final class Entry {
	public final URL location;
	public final Document document;
	public final File localFile;
	public final long loadDate;

	public Entry(URL location, Document document) {
	    this.location = location;
	    this.document = document;
	    this.localFile = URLUtil.urlToFile(location);
	    // The load date is taken after loading, so a file changed during loading has a time older
	    // than this and is not seen as stale.
	    this.loadDate = System.currentTimeMillis();
	}
    }
}
