package com.obdelio.xml.load;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Log;
import com.obdelio.util.PropertySet;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Cache from URL to LoadOptions+Document. "In-memory" (all Documents are
 * accessible instantaneously) but weakly connected (coherence between each
 * Document and its actual URL is checked each time getEntry or fetchEntry is
 * called). All public methods are thread safe.
 *
 */
public class DocumentCache extends PropertySet implements DocumentManager {
	/**
	 * Supported listener event types.
	 *
	 */
	public static enum EventType {
		/**
		 * Issued by fetch(URL) and fetchEntry(URL) after access to the cache
		 * but before issuing the actual network I/O.
		 */

		FETCHING_DOCUMENT,

		/**
		 * Issued by get(URL) and getEntry(URL) after access to the cache but
		 * before issuing the actual network I/O.
		 */

		GETTING_DOCUMENT,

		/** Issued before loading a document. */

		LOADING_DOCUMENT,

		/** Issued after removing an entry. */

		REMOVED_ENTRY,

		/** Issued after adding an entry. */

		ADDED_ENTRY,

		/**
		 * Issued by fetch(URL) and fetchEntry(URL) *after* issuing the actual
		 * network I/O.
		 */

		FETCHED_ENTRY,

		/**
		 * Issued by get(URL) and getEntry(URL) *after* issuing the actual
		 * network I/O.
		 */

		GOT_ENTRY,

		/**
		 * Issued when a document has been loaded. In case this document could
		 * not be loaded, getDocument and getEntry are null, while ioError may
		 * be non-null.
		 */

		LOADED_DOCUMENT;
	}

	/**
	 * Listener event issued by DocumentCache.
	 *
	 */
	public static class Event {
		public final DocumentCache documentCache;

		private EventType type;
		private URL url;
		private Document document;
		private String ioError;
		private List<LoadError> loadErrors;
		private List<LoadError> loadWarnings;
		private Entry entry;

		public Event(DocumentCache documentCache) {
			this.documentCache = documentCache;
		}

		/**
		 * @return The type of this event.
		 */

		public EventType getType() {
			return type;
		}

		/**
		 * @return The URL the DocumentCache.Entry pertains to. Also returned
		 *         for event types GETTING_DOCUMENT and FETCHING_DOCUMENT.
		 */

		public URL getURL() {
			return url;
		}

		/**
		 * @return The cache entry associated with this event. Always null for
		 *         events issued before *actual* I/O. Also null in the following
		 *         cases:
		 *         <ul>
		 *         <li>when a document could not be loaded;</li>
		 *         <li>when doing a fetch(URL) or a fetchEntry(URL) and no
		 *         document has been previously loaded by a get(URL) or by a
		 *         getEntry(URL).</li>
		 *         </ul>
		 */

		public Entry getEntry() {
			return entry;
		}

		/**
		 * @return The document that got loaded. Non-null only for
		 *         LOADED_DOCUMENT event.
		 */

		public Document getDocument() {
			return document;
		}

		/**
		 * @return An I/O error having occurred while reading or parsing the
		 *         document, or null if no I/O error occurred. Non-null value
		 *         only for LOADED_DOCUMENT event.
		 */

		public String getIOError() {
			return ioError;
		}

		/**
		 * @return The fatal errors found while reading or parsing the document,
		 *         or null if the document is fine. Non-null value only for
		 *         LOADED_DOCUMENT event.
		 */

		public List<LoadError> getLoadErrors() {
			return loadErrors;
		}

		/**
		 * @return The warnings reported while reading or parsing the document,
		 *         or null. Non-null value only for LOADED_DOCUMENT event.
		 */

		public List<LoadError> getLoadWarnings() {
			return loadWarnings;
		}

		////////////////////////////////////////////////////////////////

		/*
		 * To avoid creating new Event objects each time an event is broadcasted
		 * to listeners. Watch out for what you're doing!
		 */

		/**
		 * For any event but LOADED_DOCUMENT.
		 */

		private void init(EventType type, URL url, Entry entry) {
			this.type = type;
			this.url = url;
			this.document = null;
			this.ioError = null;
			this.loadErrors = null;
			this.loadWarnings = null;
			this.entry = entry;
		}

		/**
		 * For LOADED_DOCUMENT.
		 */

		private void init(URL url, Document document, String ioError,
				List<LoadError> loadErrors, List<LoadError> loadWarnings) {
			this.type = EventType.LOADED_DOCUMENT;
			this.url = url;
			this.document = document;
			this.ioError = ioError;
			this.loadErrors = loadErrors;
			this.loadWarnings = loadWarnings;
			this.entry = null;
		}

		////////////////////////////////////////////////////////////////

		/**
		 * Debugging info.
		 */

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("Event[type=");
			buf.append(type);

			if (url != null) {
				buf.append(",url=");
				buf.append(url);
			}

			if (document != null) {
				buf.append(",document=");
				buf.append(document.getSourceURL());
			}

			if (ioError != null) {
				buf.append(",ioError=");
				buf.append(ioError);
			}

			if (loadErrors != null) {
				for (LoadError e : loadErrors) {
					buf.append(",loadError=");
					buf.append(LoadErrorImpl.format(e, false));
				}
			}

			if (loadWarnings != null) {
				for (LoadError e : loadWarnings) {
					buf.append(",loadWarning=");
					buf.append(LoadErrorImpl.format(e, true));
				}
			}

			if (entry != null) {
				buf.append(",entry=");
				buf.append(entry);
			}

			buf.append(']');

			return buf.toString();
		}

		/**
		 * Writes this Event "in plain English" into log.
		 */

		public void log(Log log) {
			log.debug(getMessage());

			if (type == EventType.LOADED_DOCUMENT) {
				if (ioError != null)
					log.error(ioError);

				if (loadErrors != null) {
					for (LoadError e : loadErrors)
						log.error(LoadErrorImpl.format(e, false));
				}

				if (loadWarnings != null) {
					for (LoadError e : loadWarnings)
						log.warning(LoadErrorImpl.format(e, true));
				}
			}
		}

		/**
		 * @return A string containing the same info as log(Log). Useful for a
		 *         status bar.
		 */

		public String getMessage() {
			switch (type) {
			case FETCHING_DOCUMENT:
				return "Fetching \"" + url + "\"...";

			case GETTING_DOCUMENT:
				return "Getting \"" + url + "\"...";

			case LOADING_DOCUMENT:
				return "Loading \"" + url + "\"...";

			case REMOVED_ENTRY:
				return "Discarded \"" + url + "\"" + entryInfo() + ".";

			case ADDED_ENTRY:
				return "Cached \"" + url + "\"" + entryInfo() + ".";

			case FETCHED_ENTRY:
				if (entry == null)
					return "Did not fetch \"" + url + "\".";
				else
					return "Fetched \"" + url + "\"" + entryInfo() + ".";

			case GOT_ENTRY:
				if (entry == null)
					return "Did not get \"" + url + "\".";
				else
					return "Got \"" + url + "\"" + entryInfo() + ".";

			case LOADED_DOCUMENT:
				if (document == null)
					return "Did not load \"" + url + "\".";
				else
					return "Loaded \"" + url + "\".";
			}

			return toString();
		}

		/**
		 * Called only for events that carry a non-null entry. Size is shown when it is 0 or more,
		 * and date when it is above 0. For example, size 2048 with an unknown date gives "
		 * (2048bytes)".
		 */
		private String entryInfo() {
			StringBuilder buf = new StringBuilder();
			buf.append(" (");

			if (entry.size >= 0) {
				buf.append(Long.toString(entry.size));
				buf.append("bytes");
			}

			if (entry.lastModified > 0) {
				if (entry.size >= 0)
					buf.append(", ");

				// The formatter and Date are static and shared by all caches. They are created
				// lazily on first use.
				if (dateFormat == null) {
					dateFormat = DateFormat.getDateTimeInstance(
							DateFormat.SHORT, DateFormat.MEDIUM);
					date = new Date();
				}

				date.setTime(entry.lastModified);
				buf.append(dateFormat.format(date));
			}

			buf.append(')');

			return buf.toString();
		}
	}

	private static DateFormat dateFormat = null;
	private static Date date = null;

	////////////////////////////////////////////////////////////////

	/**
	 * Callback interface for DocumentCache events.
	 *
	 *
	 */
	public static interface Listener {
		/**
		 * Triggered when an event occurs.
		 *
		 * @param event
		 *            The event being triggered.
		 */
		void documentCacheEvent(Event event);
	}

	////////////////////////////////////////////////////////////////
	//
	// Entry
	//
	////////////////////////////////////////////////////////////////

	/**
	 * DocumentCache entry. One entry directly maps to one Document object.
	 *
	 *
	 */
	public static class Entry extends PropertySet {
		/**
		 * Document source URL.
		 */

		public final URL url;

		/**
		 * Loaded document.
		 */

		public final Document document;

		/**
		 * The options (ORed) used to load this document.
		 */

		public final int loadOptions;

		/**
		 * If non-null, this URL maps to a local file. Otherwise, this entry
		 * maps to a remote document.
		 */

		public final File file;

		/**
		 * Last modification as returned by URLConnection.getLastModified().
		 */

		public final long lastModified;

		/**
		 * Content length as returned by URLConnection.getContentLength() or -1
		 * if unknown.
		 */

		public final long size;

		private Entry previous;

		private Entry next;

		public Entry(URL url, Document document, int loadOptions, File file,
				long lastModified, long size) {
			this.url = url;
			this.document = document;
			this.loadOptions = loadOptions;
			this.file = file;
			this.lastModified = lastModified;
			this.size = size;
		}

		@Override
		public String toString() {
			final StringBuilder buf = new StringBuilder();
			buf.append("Entry[");
			buf.append("url=");
			buf.append(url);
			buf.append(",document=");
			buf.append(System.identityHashCode(document));
			buf.append(",loadOptions=0x");
			buf.append(Integer.toHexString(loadOptions));
			if (file != null) {
				buf.append(",file=");
				buf.append(file);
			}
			buf.append(",lastModified=");
			buf.append(lastModified);
			buf.append(",size=");
			buf.append(size);
			buf.append(']');
			return buf.toString();
		}
	}

	////////////////////////////////////////////////////////////////
	//
	// DocumentCache
	//
	////////////////////////////////////////////////////////////////

	/**
	 * Default capacity (100 entries).
	 */
	public static final int DEFAULT_CAPACITY = 100;

	/**
	 * Default XML load options.
	 */
	public static final int DEFAULT_LOAD_OPTIONS = 4352;

	/**
	 * XML load options that will be used by get(URL).
	 */
	protected int defaultLoadOptions;

	/**
	 * Maximum number of entries in this cache.
	 */
	protected int capacity;

	/**
	 * Number of entries in this cache.
	 */
	protected int size;

	/**
	 * Maps URLs to DocumentCache.Entry objects.
	 */
	protected HashMap<URL, Entry> entries;

	/**
	 * First entry in chronological (= "fetched access") order.
	 */
	protected Entry first;

	/**
	 * Last (most recently) fetched entry.
	 */
	protected Entry last;

	protected Listener[] listeners;

	protected Event event;

	////////////////////////////////////////////////////////////////

	/**
	 * Creates a DocumentCache of capacity DocumentCache.DEFAULT_CAPACITY.
	 */
	public DocumentCache() {
		this(DEFAULT_CAPACITY, DEFAULT_LOAD_OPTIONS);
	}

	/**
	 * @param capacity
	 *            Maximum number of entries in the new cache.
	 * @param defaultLoadOptions
	 *            The XML load options (ORed) that will be used by get(URL).
	 */
	public DocumentCache(int capacity, int defaultLoadOptions) {
		// A negative capacity is clamped to 0, meaning nothing is ever kept.
		if (capacity < 0)
			capacity = 0;
		this.capacity = capacity;
		this.defaultLoadOptions = defaultLoadOptions;

		// The map is sized one above capacity so it can hold every entry without growing.
		this.entries = new HashMap<URL, Entry>(capacity + 1);

		this.listeners = new Listener[0];
		this.event = new Event(this);
	}

	////////////////////////////////////////////////////////////////

	/**
	 * Sets the max capacity of this cache. Entries are removed if needed.
	 */
	public synchronized void setCapacity(int capacity) {
		// Shrinking evicts the least recently accessed entries first, one REMOVED_ENTRY each.
		if (capacity < 0)
			capacity = 0;
		this.capacity = capacity;

		// Decrease in case capacity has changed
		while (size > capacity)
			removeEntry(first);
	}

	/**
	 * @return The max capacity of this cache.
	 */
	public synchronized int getCapacity() {
		return capacity;
	}

	/**
	 * Sets the default value used for XML loading by get(URL).
	 */
	public synchronized void setDefaultLoadOptions(int defaultLoadOptions) {
		this.defaultLoadOptions = defaultLoadOptions;
	}

	/**
	 * @return The default value used for XML loading by get(URL).
	 */
	public synchronized int getDefaultLoadOptions() {
		return defaultLoadOptions;
	}

	////////////////////////////////////////////////////////////////
	//
	// Listeners
	//
	////////////////////////////////////////////////////////////////

	/**
	 * @param listener The listener to add. Nothing happens if it has already
	 * been added.
	 */

	public synchronized void addListener(Listener listener) {
		final int index = ArrayUtil.find(listeners, listener);

		if (index < 0)
			listeners = ArrayUtil.append(listeners, listener);
	}

	/**
	 * @param listener The listener to remove. Nothing happens if it does not
	 * exist.
	 */

	public synchronized void removeListener(Listener listener) {
		final int index = ArrayUtil.find(listeners, listener);

		if (index >= 0)
			listeners = ArrayUtil.removeAt(listeners, index);
	}

	/**
	 * @return The array of listeners currently registered.
	 */

	public synchronized Listener[] getListeners() {
		return listeners;
	}

	////////////////////////////////////////////////////////////////

	/**
	 * Broadcasts the DocumentCache.Event object (pointed to by DocumentCache
	 * field "event") to listeners registered on this DocumentManager.
	 * <p>
	 * Note: The last listener added gets the event first; the first listener
	 * added gets the event last.
	 */

	protected void notifyListeners() {
		// Copies the reference so that a listener added or removed during the broadcast does not
		// disturb this loop. addListener and removeListener replace the array rather than changing
		// it in place.
		final Listener[] array = listeners;

		for (int i = array.length - 1; i >= 0; --i)
			array[i].documentCacheEvent(event);
	}

	////////////////////////////////////////////////////////////////
	//
	// DocumentManager
	//
	////////////////////////////////////////////////////////////////

	/**
	 * Same as <code>get(url)</code>. Provided to support the DocumentManager
	 * interface.
	 */

	public Document getDocument(URL url) throws IOException {
		return get(url);
	}

	////////////////////////////////////////////////////////////////

	/**
	 * Returns the Document XML-loaded from the specified URL. If this Document
	 * is already in the cache and if the remote (or local) document has not
	 * been modified since, then it is returned from the cache. Otherwise, it is
	 * reloaded using the default XML load options.
	 */

	public Document get(URL url) throws IOException {
		return get(url, defaultLoadOptions);
	}

	/**
	 * Returns the Document XML-loaded from the specified URL using the
	 * specified XML load options. If this Document is already in the cache and
	 * if the remote (or local) document has not been modified since and if it
	 * was loaded using the same options, then it is returned from the cache.
	 * Otherwise, it is reloaded using the specified XML load options.
	 */

	public Document get(URL url, int loadOptions) throws IOException {
		Entry entry = getEntry(url, loadOptions);

		return entry == null ? null : entry.document;
	}

	/**
	 * Like get(URL), but returns the DocumentCache Entry.
	 */

	public Entry getEntry(URL url) throws IOException {
		return getEntry(url, defaultLoadOptions);
	}

	/**
	 * Like get(URL, int), but returns the DocumentCache Entry.
	 */

	public Entry getEntry(URL url, int loadOptions) throws IOException {
		return accessEntry(url, true, loadOptions);
	}

	////////////////////////////////////////////////////////////////

	/**
	 * Like get(URL) but either returns null or returns the Document that is
	 * guaranteed to be in the cache.
	 */

	public Document fetch(URL url) {
		Entry entry = fetchEntry(url);

		return entry == null ? null : entry.document;
	}

	/**
	 * Like fetch(URL), but returns the DocumentCache Entry.
	 */

	public Entry fetchEntry(URL url) {
		// Any failure, including a malformed URL, yields null, because fetch must never load or
		// throw.
		try {
			return accessEntry(url, false, 0);
		} catch (Exception exc) {
			return null;
		}
	}

	////////////////////////////////////////////////////////////////

	protected synchronized Entry accessEntry(URL url, boolean load,
			int loadOptions) throws IOException {
		// Strip fragment id, if any.
		if (url.getRef() != null)
			url = URLUtil.setFragment(url, null);

		// The shared event object is reinitialized and broadcast while the cache lock is held.
		// Listeners must not keep it, because the next event overwrites it.
		if (listeners.length > 0) {
			event.init(load ? EventType.GETTING_DOCUMENT
					: EventType.FETCHING_DOCUMENT, url, null);
			notifyListeners();
		}

		Entry entry = null;

		try {
			entry = doAccessEntry(url, load, loadOptions);
		} finally {
			// Runs in finally, so GOT_ENTRY or FETCHED_ENTRY is sent even when loading throws. In
			// that case entry is still null.
			if (listeners.length > 0) {
				event.init(
						load ? EventType.GOT_ENTRY : EventType.FETCHED_ENTRY,
						url, entry);
				notifyListeners();
			}
		}

		return entry;
	}

	/**
	 * Checks a cached entry against its source and discards it when stale, then reloads it or
	 * re-queues it. An entry is kept only if it has a positive lastModified, a non-negative size
	 * and both still match. With load true, an entry loaded with other options is also discarded.
	 * Runs under the lock held by accessEntry.
	 */
	protected Entry doAccessEntry(URL url, boolean load, int loadOptions)
			throws IOException {
		Document document = null;
		File file = null;
		long lastModified = -1;
		long size = -1;

		Entry entry = entries.get(url);

		if (entry != null) {
			boolean discard = false;

			// An entry whose date or length was unknown when cached can never be shown to be
			// current, so it is always dropped.
			if (entry.lastModified <= 0 || entry.size < 0)
				discard = true;
			else if (load && entry.loadOptions != loadOptions)
				discard = true;
			else if (entry.file != null) {
				if (!entry.file.isFile()
						|| entry.file.lastModified() != entry.lastModified
						|| entry.file.length() != entry.size)
					discard = true;
			} else {
				// For a remote entry, load=true does a full GET and keeps the parsed document, so
				// a stale entry needs no second request. load=false sends only a HEAD for HTTP, so
				// the entry is checked but never parsed.
				try {
					URLConnection conn = URLUtil.openConnectionNoCache(url);

					if (load) {
						conn.connect();

						lastModified = conn.getLastModified();
						size = conn.getContentLength();
						document = loadDocument(conn.getInputStream(), url,
								loadOptions);
					} else {
						if (conn instanceof HttpURLConnection) {
							((HttpURLConnection) conn).setRequestMethod("HEAD");
							URLUtil.checkHTTPConnection(conn);
						} else
							conn.connect();

						lastModified = conn.getLastModified();
						size = conn.getContentLength();
						conn = null;
					}
				} catch (IOException exc) {
					// Only get surfaces network errors. For fetch, the failure leaves lastModified
					// and size at -1, which differ from the stored values, so the entry is
					// discarded and null is returned.
					if (load)
						throw exc;
				}

				// If a remote entry is still current after a load=true check, the document parsed
				// from that connection is thrown away. The cached Entry is reused and moved to the
				// tail.
				if (lastModified != entry.lastModified
						|| size != entry.size)
					discard = true;
			}

			if (discard) {
				removeEntry(entry);
				entry = null;
			}
		}

		// A kept entry is moved to the tail, so "first" is always the least recently accessed
		// entry. That is the one checkedAddEntry and setCapacity evict.
		if (entry != null) {
			detachEntry(entry);
			attachEntry(entry);
		} else if (load) {
			// document is non-null only when a stale remote entry was just re-read above. Reusing
			// it avoids loading the same URL twice. file stays null here because that path only
			// handles remote entries.
			if (document == null)
				entry = loadEntry(url, loadOptions);
			else
				entry = createEntry(url, document, loadOptions,
						file, lastModified, size);

			// With capacity 0 the entry is not stored, but it is still returned to the caller, so
			// get works as an uncached load.
			checkedAddEntry(entry);
		}

		return entry;
	}

	/**
	 * Creates a cache entry for a document just loaded.
	 *
	 * @param url
	 *            Document URL.
	 * @param doc
	 *            The loaded document itself.
	 * @param loadOptions
	 *            The XML load options used to load this document.
	 * @param file
	 *            If non-null, <code>url</code> maps to this local file.
	 * @param lastModified
	 *            The lastModified value as returned by urlCon.getLastModified,
	 *            or -1 if not computed or not available.
	 * @param size
	 *            The size in bytes of the file pointed to by
	 *            <code>url</code>, or -1 if not computed or not available.
	 * @return The new DocumentCache entry. The default implementation returns
	 *         (new Entry(url, doc, loadOptions, file, lastModified, size)).
	 */

	protected Entry createEntry(URL url, Document doc, int loadOptions,
			File file, long lastModified, long size) {
		return new Entry(url, doc, loadOptions, file, lastModified, size);
	}

	/**
	 * Local files get their date and length from the file system. Other URLs get them from
	 * connection headers, which may be 0 or -1 when the server omits them. In that case the entry
	 * will be discarded on its next access.
	 */
	protected Entry loadEntry(URL url, int loadOptions)
			throws IOException {
		final File file = URLUtil.urlToFile(url);
		long lastModified = -1;
		long size = -1;
		Document doc = null;

		if (file != null) {
			if (!file.isFile())
				throw new FileNotFoundException(file.getPath());

			lastModified = file.lastModified();
			size = file.length();

			doc = loadDocument(new FileInputStream(file), url, loadOptions);
		} else {
			URLConnection urlCon = URLUtil.openConnectionNoCache(url);

			urlCon.connect();

			lastModified = urlCon.getLastModified();
			size = urlCon.getContentLength();

			doc = loadDocument(urlCon.getInputStream(), url, loadOptions);
			urlCon = null;
		}

		return createEntry(url, doc, loadOptions, file, lastModified, size);
	}

	/**
	 * Reports LOADING_DOCUMENT, then LOADED_DOCUMENT. Error and warning lists are allocated only
	 * when someone listens. Otherwise null lists are passed to the loader. Any parse or I/O
	 * failure is logged in the event first, then rethrown as an IOException carrying the same
	 * message.
	 */
	protected Document loadDocument(InputStream in, URL url,
			int loadOptions) throws IOException
	{
		ArrayList<LoadError> loadErrors = null;
		ArrayList<LoadError> loadWarnings = null;

		if (listeners.length > 0) {
			event.init(EventType.LOADING_DOCUMENT, url, null);
			notifyListeners();

			loadErrors = new ArrayList<LoadError>();
			loadWarnings = new ArrayList<LoadError>();
		}

		in = new BufferedInputStream(in, 65535);

		InputSource src = new InputSource(in);
		src.setSystemId(url.toExternalForm());

		Document doc = null;
		String ioError = null;

		try {
			doc = doLoadDocument(src, url, loadOptions,
					loadErrors, loadWarnings);
		} catch (SAXParseException exc) {
			ioError = DocumentLoader.format(exc);
		} catch (Exception exc) {
			ioError = ThrowableUtil.reason(exc);
		} finally {
			// The stream is closed whether parsing succeeded or failed. This includes the
			// FileInputStream opened by loadEntry.
			src.getByteStream().close();
		}

		if (listeners.length > 0) {
			event.init(url, doc, ioError, loadErrors, loadWarnings);
			notifyListeners();
		}

		// The exception is raised only after LOADED_DOCUMENT has been broadcast, so listeners see
		// the failure with doc null.
		if (ioError != null)
			throw new IOException(ioError);

		return doc;
	}

	protected Document doLoadDocument(InputSource src, URL url,
			int loadOptions, List<LoadError> loadErrors,
			List<LoadError> loadWarnings)
			throws SAXException, IOException
	{
		return LoadDocument.load(src, url, loadOptions, null,
					loadErrors, loadWarnings);
	}

	////////////////////////////////////////////////////////////////

	protected boolean checkedAddEntry(Entry entry) {
		// Evicts from the head until there is room for one entry. With capacity 3 and size 3, one
		// entry is removed, leaving size 2, and the new entry brings it back to 3. The "size > 0"
		// guard stops the loop when capacity is 0.
		while (size >= capacity && size > 0)
			removeEntry(first);

		if (size + 1 <= capacity) {
			addEntry(entry);
			return true;
		}

		return false;
	}

	protected void addEntry(Entry entry) {
		doAddEntry(entry);

		if (listeners.length > 0) {
			event.init(EventType.ADDED_ENTRY, entry.url, entry);
			notifyListeners();
		}
	}

	protected void doAddEntry(Entry entry) {
		entries.put(entry.url, entry);
		attachEntry(entry);
	}

	protected void attachEntry(Entry entry) {
		// The entry must be unlinked and not already the tail. Otherwise the list would form a
		// cycle.
		assert (entry.previous == null && entry.next == null
				&& entry != last);

		if (last == null) {
			last = entry;
			first = entry;
		} else {
			last.next = entry;
			entry.previous = last;
			last = entry;
		}

		++size;
	}

	////////////////////////////////////////////////////////////////

	public Document remove(URL url) {
		Entry entry = removeEntry(url);
		return entry == null ? null : entry.document;
	}

	/**
	 * The fragment is stripped so that "a.xml#x" removes the entry cached for "a.xml". This
	 * matches how accessEntry keys entries.
	 */
	public synchronized Entry removeEntry(URL url) {
		// Strip fragment id, if any.
		if (url.getRef() != null)
			url = URLUtil.setFragment(url, null);

		Entry entry = entries.get(url);

		if (entry != null)
			removeEntry(entry);

		return entry;
	}

	protected void removeEntry(Entry entry) {
		doRemoveEntry(entry);

		if (listeners.length > 0) {
			event.init(EventType.REMOVED_ENTRY, entry.url, entry);
			notifyListeners();
		}
	}

	protected void doRemoveEntry(Entry entry) {
		entries.remove(entry.url);
		detachEntry(entry);
	}

	protected void detachEntry(Entry entry) {
		// The entry must currently be linked. A lone entry has no neighbours but is the tail.
		assert (entry.previous != null || entry.next != null
				|| entry == last);

		Entry previous = entry.previous;
		Entry next = entry.next;

		entry.previous = null;
		entry.next = null;

		// Relinks the neighbours. A null previous or next means the entry was the head or the
		// tail.
		if (previous == null)
			first = next;
		else
			previous.next = next;

		if (next == null)
			last = previous;
		else
			next.previous = previous;

		--size;
	}

	////////////////////////////////////////////////////////////////

	public synchronized void clear() {
		// The chain is captured before doClear, so REMOVED_ENTRY can still be sent for each former
		// entry in access order. doClear resets only the head, the tail and the map, so next links
		// in the old chain survive.
		Entry entry = first;

		doClear();

		if (listeners.length > 0) {
			while (entry != null) {
				event.init(EventType.REMOVED_ENTRY, entry.url, entry);
				notifyListeners();
				entry = entry.next;
			}
		}
	}

	protected void doClear() {
		entries.clear();
		last = null;
		first = null;
		size = 0;
	}

	////////////////////////////////////////////////////////////////

	public synchronized int getSize() {
		return size;
	}

	////////////////////////////////////////////////////////////////

	// 1-element array for global synchronization
	private final static DocumentCache[] globalCache = {
		new DocumentCache()
	};

	/**
	 * Sets the global DocumentCache. A new DocumentCache is used if
	 * <code>cache</code> is null.
	 * <p>
	 * By default, the global cache has capacity
	 * DocumentCache.DEFAULT_CAPACITY.
	 * </p>
	 */

	public static void setCache(DocumentCache cache) {
		synchronized (globalCache) {
			if (cache == null)
				cache = new DocumentCache();

			globalCache[0] = cache;
		}
	}

	/**
	 * @return The current global DocumentCache.
	 */
	public static DocumentCache getCache() {
		synchronized (globalCache) {
			return globalCache[0];
		}
	}
}
