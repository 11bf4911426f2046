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
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * DocumentCache is a DocumentManager which uses a "least recently used"
 * caching strategy.
 */
public class DocumentCache extends PropertySet implements DocumentManager {
     /**
      * A cache entry.
      */
     public static class Entry extends PropertySet {
          /**
           * These links form a doubly linked list ordered from least to most recently used; they
           * are changed only by attachEntry and detachEntry.
           */
          private Entry previous;
          private Entry next;

          /**
           * Source URL of the document in this cache entry.
           */
          public final URL url;

          /**
           * XML document in this cache entry.
           */
          public final Document document;

          /**
           * Load options as passed to the
           * {@link DocumentCache#get(URL url, int loadOptions) get} method.
           */
          public final int loadOptions;

          /**
           * If <code>document</code> is cached because <code>file</code>
           * was loaded, this field identifies the <code>file</code>.
           * Otherwise, this field is set to null.
           */
          public final File file;

          /**
           * The last modification date:
           * <ul>
           * <li>If <code>document</code> is cached because the
           * <code>file</code> was loaded, then the last modification
           * date of <code>file</code> is stored in this field.
           * <li>Otherwise, the last modification date reported by the
           * connection to <code>url</code> is stored in this field.
           * </ul>
           */
          public final long lastModified;

          /**
           * The resource size:
           * <ul>
           * <li>If <code>document</code> is cached because the
           * <code>file</code> was loaded, then the length of
           * <code>file</code> is stored in this field.
           * <li>Otherwise, the content length reported by the
           * connection to <code>url</code> is stored in this field.
           * </ul>
           */
          public final long size;

          /**
           * Constructor.
           *
           * @param url source URL of the document in this cache entry.
           *
           * @param document XML document in this cache entry.
           *
           * @param loadOptions load options as passed to the
           * {@link DocumentCache#get(URL url, int loadOptions) get} method.
           *
           * @param file if <code>document</code> is cached because
           * <code>file</code> was loaded, this parameter identifies the
           * <code>file</code>. Otherwise, this parameter should be set
           * to null.
           *
           * @param lastModified the last modification date of the source
           * of <code>document</code>.
           *
           * @param size the size of the source of <code>document</code>.
           */
          public Entry(URL url, Document document, int loadOptions,
                      File file, long lastModified, long size) {
               this.url = url;
               this.document = document;
               this.loadOptions = loadOptions;
               this.file = file;
               this.lastModified = lastModified;
               this.size = size;
          }

          public String toString() {
               StringBuilder sbuf = new StringBuilder();

               sbuf.append("Entry[url=");
               sbuf.append(url);
               sbuf.append(",document=");
               sbuf.append(System.identityHashCode(document));
               sbuf.append(",loadOptions=0x");
               sbuf.append(Integer.toHexString(loadOptions));
               if (file != null) {
                    sbuf.append(",file=");
                    sbuf.append(file);
               }
               sbuf.append(",lastModified=");
               sbuf.append(lastModified);
               sbuf.append(",size=");
               sbuf.append(size);
               sbuf.append(']');

               return sbuf.toString();
          }
     }

     /**
      * During a DocumentCache operation several events are sent to
      * registered listeners: one for the beginning of the operation and
      * perhaps another for its end.
      */
     public static enum EventType {
          /**
           * An event issued at the beginning of a fetch operation. A fetch
           * operation is one that returns a cached document without
           * loading it.
           */
          FETCHING_DOCUMENT,

          /**
           * An event issued at the beginning of a get operation. A get
           * operation is one that returns a document.
           */
          GETTING_DOCUMENT,

          /**
           * An event issued by loadDocument just before actually
           * loading a document.
           */
          LOADING_DOCUMENT,

          /**
           * An event issued after an entry has been removed.
           */
          REMOVED_ENTRY,

          /**
           * An event issued by addEntry after an entry has been added.
           */
          ADDED_ENTRY,

          /**
           * An event issued at the end of a fetch operation.
           */
          FETCHED_ENTRY,

          /**
           * An event issued at the end of a get operation.
           */
          GOT_ENTRY,

          /**
           * An event issued by loadDocument after a document has been
           * loaded.
           */
          LOADED_DOCUMENT
     }

     /**
      * Event posted to registered
      * {@link DocumentCache.Listener DocumentCache.Listeners}.
      */
     public static class Event {
          /**
           * Document cache that posted this event.
           */
          public final DocumentCache documentCache;

          /**
           * The fields of an Event are reinitialized by each init call, because the cache reuses a
           * single Event object for every notification.
           */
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

          public EventType getType() {
               return type;
          }

          public URL getURL() {
               return url;
          }

          /**
           * Returns the entry that triggered this event.
           *
           * @return the entry that triggered this event. May be null if
           * FETCHED_ENTRY or GOT_ENTRY were issued.
           */
          public Entry getEntry() {
               return entry;
          }

          /**
           * Returns the document loaded by <code>documentCache</code> while
           * processing this event.
           *
           * @return the document loaded by <code>documentCache</code> while
           * processing this event. May be non-null if a LOADED_DOCUMENT event
           * was issued.
           */
          public Document getDocument() {
               return document;
          }

          /**
           * Returns the IO error that occurred while loading a document.
           *
           * @return the IO error that occurred while loading a document. May
           * be non-null if a LOADED_DOCUMENT event was issued.
           */
          public String getIOError() {
               return ioError;
          }

          /**
           * Returns the load errors discovered while loading a document.
           *
           * @return A List of {@link LoadError}s. May be non-null if a
           * LOADED_DOCUMENT event was issued.
           */
          public List<LoadError> getLoadErrors() {
               return loadErrors;
          }

          /**
           * Returns the load warnings discovered while loading a document.
           *
           * @return A List of {@link LoadError}s. May be non-null if a
           * LOADED_DOCUMENT event was issued.
           */
          public List<LoadError> getLoadWarnings() {
               return loadWarnings;
          }

          ///////////////////////////////////////////////////////////////////

          private void init(EventType type, URL url, Entry entry) {
               this.type = type;
               this.url = url;
               this.document = null;
               this.ioError = null;
               this.loadErrors = null;
               this.loadWarnings = null;
               this.entry = entry;
          }

          private void init(URL url, Document document, String ioError,
                            List<LoadError> loadErrors,
                            List<LoadError> loadWarnings) {
               this.type = EventType.LOADED_DOCUMENT;
               this.url = url;
               this.document = document;
               this.ioError = ioError;
               this.loadErrors = loadErrors;
               this.loadWarnings = loadWarnings;
               this.entry = null;
          }

          public String toString() {
               StringBuilder sbuf = new StringBuilder();
               sbuf.append("Event[type=");
               sbuf.append(type);
               if (url != null) {
                    sbuf.append(",url=");
                    sbuf.append(url);
               }
               if (document != null) {
                    sbuf.append(",document=");
                    sbuf.append(document.getSourceURL());
               }
               if (ioError != null) {
                    sbuf.append(",ioError=");
                    sbuf.append(ioError);
               }
               if (loadErrors != null) {
                    for (LoadError e : loadErrors) {
                         sbuf.append(",loadError=");
                         sbuf.append(LoadErrorImpl.format(e, false));
                    }
               }
               if (loadWarnings != null) {
                    for (LoadError e : loadWarnings) {
                         sbuf.append(",loadWarning=");
                         sbuf.append(LoadErrorImpl.format(e, true));
                    }
               }
               if (entry != null) {
                    sbuf.append(",entry=");
                    sbuf.append(entry);
               }
               sbuf.append(']');

               return sbuf.toString();
          }

          public void log(Log log) {
               log.debug(getMessage());
               if (type == EventType.LOADED_DOCUMENT) {
                    if (ioError != null) {
                         log.error(ioError);
                    }
                    if (loadErrors != null) {
                         for (LoadError e : loadErrors) {
                              log.error(LoadErrorImpl.format(e, false));
                         }
                    }
                    if (loadWarnings != null) {
                         for (LoadError e : loadWarnings) {
                              log.warning(LoadErrorImpl.format(e, true));
                         }
                    }
               }
          }

          public String getMessage() {
               String s;

               switch (type) {
               case FETCHING_DOCUMENT:
                    s = "Fetching \"" + url + "\"...";
                    break;
               case GETTING_DOCUMENT:
                    s = "Getting \"" + url + "\"...";
                    break;
               case LOADING_DOCUMENT:
                    s = "Loading \"" + url + "\"...";
                    break;
               case REMOVED_ENTRY:
                    s = "Discarded \"" + url + "\"" + entryInfo() +  ".";
                    break;
               case ADDED_ENTRY:
                    s = "Cached \"" + url + "\"" + entryInfo() + ".";
                    break;
               case FETCHED_ENTRY:
                    if (entry == null) {
                         s = "Did not fetch \"" + url + "\".";
                    } else {
                         s = "Fetched \"" + url + "\"" + entryInfo() + ".";
                    }
                    break;
               case GOT_ENTRY:
                    if (entry == null) {
                         s = "Did not get \"" + url + "\".";
                    } else {
                         s = "Got \"" + url + "\"" + entryInfo() + ".";
                    }
                    break;
               case LOADED_DOCUMENT:
                    if (document == null) {
                         s = "Did not load \"" + url + "\".";
                    } else {
                         s = "Loaded \"" + url + "\".";
                    }
                    break;
               default:
                    s = toString();
               }

               return s;
          }

          private String entryInfo() {
               StringBuilder sbuf = new StringBuilder();
               sbuf.append(" (");

               // A negative size means unknown, and a lastModified of 0 or less means unknown;
               // unknown values are left out of the text.
               if (entry.size >= 0) {
                    sbuf.append(Long.toString(entry.size));
                    sbuf.append("bytes");
               }
               if (entry.lastModified > 0) {
                    if (entry.size >= 0) {
                         sbuf.append(", ");
                    }

                    // The formatter and Date are static and created on first use, then shared; the
                    // DateFormat object is not synchronized.
                    if (dateFormat == null) {
                         dateFormat = DateFormat.getDateTimeInstance(
                              DateFormat.SHORT, DateFormat.MEDIUM);
                         date = new Date();
                    }
                    date.setTime(entry.lastModified);

                    sbuf.append(dateFormat.format(date));
               }

               sbuf.append(')');
               return sbuf.toString();
          }
     }

     // For formatting purposes only.
     static private DateFormat dateFormat = null;
     /**
      * This Date is reused by every call to entryInfo, so it is valid only until the next
      * formatting call.
      */
     static private Date date = null;

     /**
      * Default cache capacity, i.e. maximum number of entries.
      */
     static public final int DEFAULT_CAPACITY = 100;

     /**
      * Default load options of a document cache created using the
      * no-argument constructor.
      */
     static public final int DEFAULT_LOAD_OPTIONS = 4352;

     protected int capacity;
     protected int defaultLoadOptions;

     /**
      * A map from URL without fragment to entry, for lookup; the first/last list keeps the recency
      * order. Both must always hold the same entries.
      */
     protected HashMap<URL, Entry> entries;

     /**
      * first is the least recently used entry, which eviction removes; last is the most recently
      * used.
      */
     protected Entry first;
     protected Entry last;
     protected int size;

     /**
      * Listeners of this document cache.
      */
     protected Listener[] listeners;

     /**
      * A single Event instance is shared by all notifications, so a listener must not keep it
      * after documentCacheEvent returns.
      */
     protected Event event;

     /**
      * Constructs a document cache with a maximum capacity of
      * {@link #DEFAULT_CAPACITY} entries. The default load options are
      * set to {@link #DEFAULT_LOAD_OPTIONS}.
      */
     public DocumentCache() {
          this(DEFAULT_CAPACITY, DEFAULT_LOAD_OPTIONS);
     }

     /**
      * Constructs a document cache.
      *
      * @param capacity maximum number of entries this document cache can
      * contain. If this parameter is set to 0 or less, no entries are
      * cached.
      */
     public DocumentCache(int capacity, int loadOptions) {
          // A negative capacity is clamped to 0, and a capacity of 0 caches nothing.
          if (capacity < 0) {
               capacity = 0;
          }

          this.capacity = capacity;
          this.defaultLoadOptions = loadOptions;

          // The extra slot leaves room for one entry beyond capacity.
          entries = new HashMap<URL, Entry>(capacity + 1);

          listeners = new Listener[0];
          event = new Event(this);
     }

     public void setCapacity(int capacity) {
          if (capacity < 0) {
               capacity = 0;
          }
          this.capacity = capacity;

          // Shrinking evicts least recently used entries first, firing REMOVED_ENTRY for each one.
          while (size > capacity) {
               removeEntry(first);
          }
     }

     public int getCapacity() {
          return capacity;
     }

     public void setDefaultLoadOptions(int loadOptions) {
          this.defaultLoadOptions = loadOptions;
     }

     public int getDefaultLoadOptions() {
          return defaultLoadOptions;
     }

     /**
      * Adds a listener to this document cache.
      */
     public void addListener(Listener listener) {
          // Adding a listener twice has no effect. The array is replaced rather than modified, so
          // a notification loop already in progress keeps its snapshot.
          if (ArrayUtil.find(listeners, listener) < 0) {
               listeners = ArrayUtil.append(listeners, listener);
          }
     }

     /**
      * Removes listener from this document cache.
      */
     public void removeListener(Listener listener) {
          int i = ArrayUtil.find(listeners, listener);
          if (i >= 0) {
               listeners = ArrayUtil.removeAt(listeners, i);
          }
     }

     /**
      * Returns the listeners of this document cache.
      */
     public Listener[] getListeners() {
          return listeners;
     }

     protected void notifyListeners() {
          Listener[] listeners = this.listeners;

          // Listeners are notified from last added to first.
          for (int i = listeners.length - 1; i >= 0; --i) {
               listeners[i].documentCacheEvent(event);
          }
     }

     ///////////////////////////////////////////////////////////////////////

     /**
      * Returns the Document at URL url. The document is loaded into memory
      * only if there is no up-to-date cached version.
      * Implements the DocumentManager interface.
      *
      * @throws IOException on IO errors.
      */
     public Document getDocument(URL url) throws IOException {
          return get(url);
     }

     /**
      * Gets the document at URL url. The document is loaded into memory
      * only if there is no up-to-date cached version.
      *
      * <p>The document is loaded with the default load options.
      *
      * @throws IOException on IO errors.
      */
     public Document get(URL url) throws IOException {
          return get(url, defaultLoadOptions);
     }

     /**
      * Gets the document at URL url. The document is loaded into memory,
      * using <code>loadOptions</code>, only if there is no up-to-date
      * cached version.
      *
      * @throws IOException on IO errors.
      */
     public Document get(URL url, int loadOptions) throws IOException {
          Entry entry = getEntry(url, loadOptions);
          // Returns null when the entry could not be added.
          return (entry == null ? null : entry.document);
     }

     /**
      * Same as get except that a DocumentCache.Entry is returned instead
      * of a Document.
      *
      * <p>The document is loaded with the default load options.
      *
      * @return same as get.
      *
      * @throws IOException on IO errors.
      */
     public Entry getEntry(URL url) throws IOException {
          return getEntry(url, defaultLoadOptions);
     }

     /**
      * Same as get except that a DocumentCache.Entry is returned instead
      * of a Document.
      *
      * @return same as get.
      *
      * @throws IOException on IO errors.
      */
     public Entry getEntry(URL url, int loadOptions) throws IOException {
          return accessEntry(url, true, loadOptions);
     }

     /**
      * Gets the cached document at URL url. The document is never loaded
      * by this method.
      *
      * @return the cached document, or null if there is no up-to-date
      * cached version or if an error occurs.
      */
     public Document fetch(URL url) {
          Entry entry = fetchEntry(url);
          return (entry == null ? null : entry.document);
     }

     /**
      * Same as fetch except that a DocumentCache.Entry is returned
      * instead of a Document.
      *
      * @return same as fetch.
      */
     public Entry fetchEntry(URL url) {
          // Any failure, including IO errors, is reported as a cache miss.
          try {
               return accessEntry(url, false, 0);
          } catch (Exception e) {
               // Ignore.
          }

          return null;
     }

     /////////////////////////////////////////////////////////////////////////

     protected Entry accessEntry(URL url, boolean access, int loadOptions)
          throws IOException {
         // The fragment is removed so that "a.xml#x" and "a.xml" share one cache entry.
         if (url.getRef() != null) {
             url = URLUtil.setFragment(url, null);
         }

          if (listeners.length > 0) {
               event.init(
                    access ? EventType.GETTING_DOCUMENT : EventType.FETCHING_DOCUMENT,
                    url, null);
               notifyListeners();
          }

          Entry entry = null;

          try {
               entry = doAccessEntry(url, access, loadOptions);
          } finally {
               // The end event fires even when loading throws; the entry is null in that case.
               if (listeners.length > 0) {
                    event.init(
                         access ? EventType.GOT_ENTRY : EventType.FETCHED_ENTRY,
                         url, entry);
                    notifyListeners();
               }
          }

          return entry;
     }

     protected Entry doAccessEntry(URL url, boolean access, int loadOptions)
          throws IOException {
          // "Source" stands for the "native" representation of the document
          // at URL: a File, an InputStream...
          File sourceFile = null;
          long sourceLastModified = -1;
          long sourceSize = -1;
          Document newDocument = null;

          // Check whether an entry already exists. If it does and the source
          // of this entry - file (or url) - has been modified since the
          // document at this entry was constructed, remove the entry from the
          // hash table.
          boolean sourceChanged = false;

          Entry entry = entries.get(url);
          if (entry != null) {
               // A cached entry is trusted only when both its date and size are known. A get with
               // different load options counts as a change, but a fetch ignores options.
               if ((entry.lastModified > 0 && entry.size >= 0) &&
                   (!access || entry.loadOptions == loadOptions)) {
                    if (entry.file != null) {
                         sourceChanged =
                              !entry.file.isFile() ||
                              entry.file.lastModified() != entry.lastModified ||
                              entry.file.length() != entry.size;
                    } else {
                         try {
                              URLConnection connection = URLUtil.openConnectionNoCache(url);

                              // For a get on a non-file URL, the document is reloaded here while
                              // its date and size are read. If it proves unchanged, this freshly
                              // loaded document is discarded.
                              if (access) {
                                   connection.connect();
                                   sourceLastModified = connection.getLastModified();
                                   sourceSize = connection.getContentLength();
                                   newDocument = loadDocument(connection.getInputStream(),
                                                              url, loadOptions);
                              } else {
                                   if (connection instanceof HttpURLConnection) {
                                        HttpURLConnection httpConnection =
                                             (HttpURLConnection) connection;
                                        // For a fetch, a HEAD request checks the date and size
                                        // without downloading the body.
                                        httpConnection.setRequestMethod("HEAD");
                                        URLUtil.checkHTTPConnection(connection);
                                   } else {
                                        connection.connect();
                                   }

                                   sourceLastModified = connection.getLastModified();
                                   sourceSize = connection.getContentLength();
                              }
                         } catch (IOException e) {
                              // For a fetch, a failed check leaves the date and size at -1, which
                              // never equal the stored known values, so the entry is discarded and
                              // null is returned.
                              if (access) {
                                   // If the connection is broken, rethrow
                                   // the exception.
                                   throw e;
                              }
                         }

                         sourceChanged = (sourceLastModified != entry.lastModified ||
                                          sourceSize != entry.size);
                    }
               } else {
                    // If the last modification date or the size of the
                    // source is unknown, or if the load options differ,
                    // simply assume the source has changed.
                    sourceChanged = true;
               }

               // A stale entry is removed before reloading, firing REMOVED_ENTRY for it.
               if (sourceChanged) {
                    removeEntry(entry);
                    entry = null;
               }
          }

          if (entry != null) {
               // Already there? Promote it to the status of most recent.
               detachEntry(entry);
               attachEntry(entry);
          } else if (access) {
               if (newDocument == null) {
                    entry = loadEntry(url, loadOptions);
               } else {
                    // Reuses the document loaded during the change check, so it is not downloaded
                    // twice.
                    entry = createEntry(url, newDocument, loadOptions, sourceFile,
                                        sourceLastModified, sourceSize);
               }

               // With a capacity of 0 the entry is not stored, but it is still returned.
               checkedAddEntry(entry);
          }

          return entry;
     }

     protected Entry createEntry(URL url, Document newDocument, int loadOptions,
                                 File sourceFile, long sourceLastModified,
                                 long sourceSize) {
          return new Entry(url, newDocument, loadOptions, sourceFile,
                           sourceLastModified, sourceSize);
     }

     protected Entry loadEntry(URL url, int loadOptions)
          throws IOException {
          long sourceLastModified = -1;
          long sourceSize = -1;

          Document newDocument;

          File file = URLUtil.urlToFile(url);
          if (file != null) {
               // A file: URL is read directly from disk, which lets later checks compare file
               // dates instead of opening connections.
               if (!file.isFile()) {
                    throw new FileNotFoundException(file.getPath());
               }

               sourceLastModified = file.lastModified();
               sourceSize = file.length();
               newDocument = loadDocument(new FileInputStream(file),
                                          url, loadOptions);
          } else {
               URLConnection connection = URLUtil.openConnectionNoCache(url);

               connection.connect();
               sourceLastModified = connection.getLastModified();
               // getContentLength returns -1 when the length is unknown, so the resulting entry is
               // always treated as changed on its next access.
               sourceSize = connection.getContentLength();
               newDocument = loadDocument(connection.getInputStream(),
                                          url, loadOptions);
          }

          return createEntry(url, newDocument, loadOptions, file,
                             sourceLastModified, sourceSize);
     }

     protected Document loadDocument(InputStream in, URL url,
                                     int loadOptions)
          throws IOException {
          ArrayList<LoadError> loadErrors = null;
          ArrayList<LoadError> loadWarnings = null;

          if (listeners.length > 0) {
               event.init(EventType.LOADING_DOCUMENT, url, null);
               notifyListeners();

               // Errors and warnings are collected only when a listener will receive them.
               loadErrors = new ArrayList<LoadError>();
               loadWarnings = new ArrayList<LoadError>();
          }

          Document newDocument = null;
          String ioError = null;

          in = new BufferedInputStream(in, 65535);
          InputSource input = new InputSource(in);
          input.setSystemId(url.toExternalForm());

          try {
               newDocument = doLoadDocument(input, url, loadOptions,
                                            loadErrors, loadWarnings);
          } catch (SAXParseException e) {
               ioError = DocumentLoader.format(e);
          } catch (Exception e) {
               ioError = ThrowableUtil.reason(e);
          } finally {
               // The stream is closed whether parsing succeeds or fails.
               input.getByteStream().close();
          }

          if (listeners.length > 0) {
               event.init(url, newDocument, ioError, loadErrors, loadWarnings);
               notifyListeners();
          }

          // Listeners are told about the failure first, then the parse or IO error is thrown as an
          // IOException.
          if (ioError != null) {
               throw new IOException(ioError);
          }

          return newDocument;
     }

     protected Document doLoadDocument(InputSource input, URL url,
                                       int loadOptions,
                                       List<LoadError> loadErrors,
                                       List<LoadError> loadWarnings)
          throws SAXException, IOException {
          return LoadDocument.load(input, url, loadOptions, null,
                                   loadErrors, loadWarnings);
     }

     protected boolean checkedAddEntry(Entry newEntry) {
          // Remove as many entries as necessary to make room for the new
          // entry.
          while (size >= capacity && size > 0) {
               // Remove the least recently used entry.
               removeEntry(first);
          }

          // Evicts from the LRU end until there is room. When the capacity is 0 nothing is evicted
          // or added, and false is returned.
          if (size + 1 <= capacity) {
               addEntry(newEntry);
               return true;
          } else {
               return false;
          }
     }

     protected void addEntry(Entry newEntry) {
          doAddEntry(newEntry);
          if (listeners.length > 0) {
               event.init(EventType.ADDED_ENTRY, newEntry.url, newEntry);
               notifyListeners();
          }
     }

     protected void doAddEntry(Entry newEntry) {
          entries.put(newEntry.url, newEntry);
          attachEntry(newEntry);
     }

     protected void attachEntry(Entry entry) {
          // The entry must not already be linked into the list.
          assert (entry.previous == null &&
                  entry.next == null &&
                  entry != last);

          if (last == null) {
               first = last = entry;
          } else {
               last.next = entry;
               entry.previous = last;
               last = entry;
          }

          ++size;
     }

     /////////////////////////////////////////////////////////////////////////

     /**
      * Removes the cache entry for URL url and returns its document.
      *
      * @return the document that corresponds to the removed cache entry.
      */
     public Document remove(URL url) {
          Entry entry = removeEntry(url);
          return (entry == null ? null : entry.document);
     }

     /**
      * Removes the cache entry for URL url.
      *
      * @return The cache entry that was removed, or null if not found.
      */
     public Entry removeEntry(URL url) {
          if (url.getRef() != null) {
              url = URLUtil.setFragment(url, null);
          }

          Entry entry = entries.get(url);
          if (entry != null) {
               removeEntry(entry);
          }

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
          // The entry must currently be linked. A lone entry has no neighbours but is still last.
          assert (entry.previous != null ||
                  entry.next != null ||
                  entry == last);

          Entry previous = entry.previous;
          Entry next = entry.next;

          entry.previous = null;
          entry.next = null;

          if (previous == null) {
               first = next;
          } else {
               previous.next = next;
          }

          if (next == null) {
               last = previous;
          } else {
               next.previous = previous;
          }

          --size;
     }

     /**
      * Removes all entries from this document cache.
      */
     public void clear() {
          Entry before = first;
          // Entries are unlinked in one step. Their next links stay intact, so listeners can still
          // be notified in LRU order afterwards.
          doClear();

          if (listeners.length > 0) {
               for (Entry entry = before; entry != null; entry = entry.next) {
                    event.init(EventType.REMOVED_ENTRY, entry.url, entry);
                    notifyListeners();
               }
          }
     }

     protected void doClear() {
          entries.clear();
          last = first = null;
          size = 0;
     }

     /**
      * Returns the number of documents currently in the cache.
      */
     public int getSize() {
          return size;
     }

     /**
      * Returns an iterator over the cache entries ordered from the
      * least recently used to the most recently used.
      */
     public Iterator<Entry> entries() {
          return new EntryIterator(first);
     }

     /**
      * This iterator does not detect concurrent changes. Use only its remove method while
      * iterating; removing entries in any other way may leave the iteration pointing at unlinked
      * entries.
      */
     protected class EntryIterator implements Iterator<Entry> {
          private Entry next;
          private Entry lastReturned;

          public EntryIterator(Entry next) {
               this.next = next;
               this.lastReturned = null;
          }

          public boolean hasNext() {
               return next != null;
          }

          public Entry next() {
               if (next == null) {
                    throw new NoSuchElementException();
               }

               lastReturned = next;
               next = lastReturned.next;

               return lastReturned;
          }

          public void remove() {
               if (lastReturned == null) {
                    throw new IllegalStateException();
               }

               // The successor was saved in next() before this removal, so iteration continues
               // correctly after a remove.
               DocumentCache.this.removeEntry(lastReturned);
               lastReturned = null;
          }
     };

     ///////////////////////////////////////////////////////////////////////

     static private DocumentCache globalCache = new DocumentCache();

     /**
      * Sets the global document cache.
      *
      * @param cache document cache to be used. A null value sets a default
      * document cache of capacity {@link #DEFAULT_CAPACITY} and using load
      * options {@link #DEFAULT_LOAD_OPTIONS}.
      */
     static public void setCache(DocumentCache cache) {
          // A null cache installs a new default cache; any previous entries are dropped.
          if (cache == null) {
               cache = new DocumentCache();
          }

          globalCache = cache;
     }

     /**
      * Returns the global document cache.
      */
     static public DocumentCache getCache() {
          return globalCache;
     }

     ///////////////////////////////////////////////////////////////////////

     /**
      * Listener of a DocumentCache.
      */
     public static interface Listener {
          public abstract void documentCacheEvent(Event event);
     }
}
