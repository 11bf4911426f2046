package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.xpath.DocumentManager;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.SimpleExprContext;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A cache of Documents. The least recently used Documents are eliminated first
 * to honor the capacity of this cache.
 */
public final class SimpleDocumentCache implements DocumentManager
{
	private static final class Entry
	{
		public URL location;
		public Document document;
		public File source;
		public long loadDate;
	}

	private int capacity;
	private LoaderBase loader;
	/**
	 * Entries run from most to least recently used. Lookup scans the list linearly, and eviction
	 * takes the tail.
	 */
	private LinkedList entries;

	// **********************************************************************
	// Constructor and misc
	// **********************************************************************

	/**
	 * Constructor. The cache is empty when constructing a SimpleDocumentCache.
	 * A new internal Loader is created.
	 */
	public SimpleDocumentCache(int capacity)
	{
	    this(capacity, null);
	}

	/**
	 * Constructor. The cache is empty when constructing a SimpleDocumentCache.
	 * If loader is null, a new internal Loader is created.
	 */
	public SimpleDocumentCache(int capacity, LoaderBase loader)
	{
		// A capacity of zero or less is treated as 1.
		if (capacity <= 0) {
			capacity = 1;
		}
		this.capacity = capacity;
		
		// The default loader adds no properties and processes XInclude.
		if (loader == null) {
			Loader indiv = new Loader();
			indiv.setAddedProperties(0);
			indiv.setXIncludeAware(true);
			loader = indiv;
		}
		this.loader = loader;
		
		entries = new LinkedList();
	}

	/**
	 * Returns the maximum number of Documents this SimpleDocumentCache can hold.
	 */
	public int getCapacity()
	{
		return capacity;
	}

	/**
	 * Returns the underlying LoaderBase.
	 */
	public LoaderBase getLoader()
	{
		return loader;
	}
	
	// **********************************************************************
	// Methods accessing the cache
	// **********************************************************************

	/**
	 * Get a Document from the cache. If the specified URL has already been
	 * loaded and is still cached, the corresponding Document is returned
	 * as is, otherwise the corresponding file is loaded and added to the
	 * cache.
	 */
	public Document get(URL location) throws IOException
	{
		Document document = fetch(location);
		if (document == null) {
			// A load failure propagates as IOException and nothing is cached. fetch has already
			// dropped any stale entry for location, so add() never creates a duplicate.
			document = loader.load(location);
			add(location, document);
		}

		return document;
	}

	private Document fetch(URL location)
	{
		Entry entry = null;
		int pos = 0;
		
		// pos advances only when the loop continues, so after break it is the index of entry.
		for (Iterator i = entries.iterator(); i.hasNext(); ++pos) {
			Entry e = (Entry)i.next();
			if  (e.location.equals(location)) {
				entry = e;
				break;
			}
		}

		if (entry == null) {
			trace("document '" + location + "' not cached");
			return null;
		}

		// Only entries backed by a local file can go stale. A timestamp equal to or after the load
		// time forces a reload. File.lastModified() returns 0 for a missing file, so such an entry
		// is still returned.
		if (entry.source != null && entry.source.lastModified() >= entry.loadDate) {
			trace("cached document '" + location + "' is obsolete: removing it");
			entries.remove(pos);
			return null;
		}

		// Moving the hit to the head keeps the list in recency order.
		if (pos > 0) {
			entries.remove(pos);
			entries.addFirst(entry); // pos: 0
		}

		trace("fetched document '" + location + "' from cache");
		return entry.document;
	}

	private void add(URL location, Document document)
	{
		if (entries.size() >= capacity) {
			// Eliminate the least recently used Document.
			Entry oldest = (Entry)entries.removeLast();
			trace("reached cache capacity " + capacity + ":" +
				  " discarding document '" + oldest.location + "'");
		}

		Entry newEntry = new Entry();
		newEntry.location = location;
		newEntry.document = document;
		newEntry.source = FileUtil.urlToFile(location);
		// Entries without a source file keep loadDate 0 and are never checked for staleness.
		if (newEntry.source != null) {
			newEntry.loadDate = System.currentTimeMillis();
		}

		trace("caching document '" + location + "'");
		entries.addFirst(newEntry); // pos: 0
	}

	/**
	 * Remove a Document from the cache. If the specified URL has already been
	 * loaded and is still cached, the corresponding Document is removed
	 * from the cache and returned. Otherwise (not cached), null is returned.
	 */
	public Document remove(URL location)
	{
		for (Iterator i = entries.iterator(); i.hasNext(); ) {
			Entry e = (Entry)i.next();
			if  (e.location.equals(location)) {
				i.remove();
				trace("removed document '" + e.location + "'");
				return e.document;
			}
		}

		trace("cannot remove document '" + location + "': not cached");
		return null;
	}

	/**
	 * Clear the SimpleDocumentCache, by discarding all the Documents in the
	 * cache.
	 */
	public void clear()
	{
		entries.clear();

		trace("document cache cleared");
	}

	// Tracing is disabled.
	private static final void trace(String msg)
	{
	}

	// **********************************************************************
	// DocumentManager
	// **********************************************************************
	
	public Document getDocument(URL location) throws EvalException
	{
		try {
			return get(location);
		} catch (IOException e) {
			// The IOException is rethrown as EvalException carrying its reason, as DocumentManager
			// requires.
			throw new EvalException("cannot load document '" + location + "': "  +
									MiscUtil.reason(e));
		}		
	}

	/**
	 * Sets the DefaultDocumentManager of SimpleExprContext. If the current
	 * default DocumentManager is null, a SimpleDocumentCache with capacity 10
	 * is created and made the default DocumentManager. Otherwise, nothing
	 * happens.
	 */
	public static void installDefaultDocumentManager()
	{
		if (SimpleExprContext.getDefaultDocumentManager() == null) {
			SimpleExprContext.setDefaultDocumentManager(new SimpleDocumentCache(10));
		}
	}
}
