/*
 * Presents the contents of an archive named by a "jar:" URI as a read-only directory tree.
 * Connecting splits the URI into the archive root URI, which is stored, and a starting path inside
 * the archive, which is returned. The first properties request reads every entry of the archive
 * once into a map keyed by absolute path, adding the directories the archive does not list. Later
 * requests are answered from that map until the cache is cleared. File contents are read straight
 * from the archive URL, and every operation that would write throws an IOException.
 */
package com.obdelio.xmleditapp.vdrive.jar;

import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.DriveCache;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.Property;
import com.obdelio.xmleditapp.vdrive.PropertyList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// Read-only drive giving access to the contents of an archive
// designated by a "jar:" URI.
public final class JarDrive extends Drive implements DriveCache {
    ///
    
    protected synchronized String connect(URI uri, int timeout) 
    throws IOException {
        // Any earlier connection is dropped before the new URI is parsed.
        disconnect();
        
        return doConnect(uri, timeout);
    }
    
    protected String doConnect(URI uri, int timeout) 
    throws IOException {
        // Stays null unless the URI is a well-formed "jar:...!/" URI, which makes the method throw
        // below.
        URI rootURI = null;
        String rootPath = null;

        String uriStr = uri.toASCIIString();
        
        if (uriStr.startsWith("jar:")) {
            // For "jar:file:/a/b.zip!/dir/sub/" this finds the "!/" separator, giving the root URI
            // "jar:file:/a/b.zip!/" and the path "/dir/sub/".
            int colon = uriStr.indexOf("!/");
            
            if (colon > 0) {
                try {
                    rootURI = new URI(uriStr.substring(0, colon+2));
                } catch (URISyntaxException e) {
                }

                // Starting at colon+1 keeps the slash after "!", so the returned path is always
                // absolute; percent escapes are decoded here.
                rootPath = URIComponent.decode(uriStr.substring(colon+1));
                
                // Only keep an initial slash.
                if (!"/".equals(rootPath) && rootPath.endsWith("/")) {
                    // "/dir/sub/" becomes "/dir/sub", while a bare "/" is left as is.
                    rootPath = rootPath.substring(0, rootPath.length()-1);
                }
            }
        }

        if (rootURI == null) {
            throw new IOException(Msg.msg("unsupportedURI", uri));
        }
        
        // The stored root is what listZip and doOpenInputStream later build their URLs from.
        this.rootURI.set(rootURI);
        return rootPath;
    }
    
    protected void doDisconnect() 
    throws IOException {
        // Dropping the listing makes the next properties request read the archive again from the
        // new root.
        clearDriveCache();
    }
    
    ///
    
    private final Object zipListingLock = new Object();
    /**
     * Null until first needed; maps "/" and every entry path, without a trailing slash, to its
     * entry. It is guarded by zipListingLock rather than the drive's own monitor.
     */
    private HashMap<String, ListingEntry> zipListing;
    
    public void clearDriveCache() {
        synchronized (zipListingLock) {
            zipListing = null;
        }
    }

    ///
    
    public synchronized int getCapabilities() {
        return READ_ONLY;
    }
    
    protected PropertyList[] doGetProperties(
        String path, String[] propertyNames, boolean recurse) 
    throws IOException {
        synchronized (zipListingLock) { 
            if (zipListing == null) {
                // The whole archive is read lazily here, on the first request after connecting or
                // after the cache is cleared.
                zipListing = listZip();
            }

            ListingEntry entry = zipListing.get(path);

            if (entry == null) {
                // An unknown path yields an empty array, not an exception.
                return PropertyList.NO_PROPERTY_LISTS;
            }

            PropertyList props = toPropertyList(path, entry, propertyNames);

            // A file entry has null childNames, so even with recurse it returns just its own
            // properties; for a directory only its direct children are added, not deeper levels.
            if (!recurse || entry.childNames == null) {
                return new PropertyList[] { props };
            } else {
                ArrayList<PropertyList> list = new ArrayList<PropertyList>();
                list.add(props);

                String[] childNames = entry.childNames;

                for (String childName : childNames) {
                    // path + '/' + childName
                    StringBuilder b = new StringBuilder(path);

                    // Avoids a double slash under the root: "/" with child "a" gives "/a", and
                    // "/dir" gives "/dir/a".
                    if (!path.endsWith("/")) {
                        b.append('/');
                    }

                    b.append(childName);

                    String childPath = b.toString();
                    entry = zipListing.get(childPath);

                    // listZip adds every child name from a key of the same map, so a miss here
                    // means the map and the child lists disagree.
                    if (entry == null) {
                        throw new IOException(
                            "internal error: should find '" + childPath + "'");
                    }

                    props = toPropertyList(childPath, entry, propertyNames);
                    list.add(props);
                }

                return list.toArray(PropertyList.NO_PROPERTY_LISTS);
            }
        }
    }
        
    ///
    
    private HashMap<String, ListingEntry> listZip() 
    throws IOException {
        // getRootURI is expected to hold the root set by doConnect, which always ends with "!/".
        String rootURIStr = getRootURI().toASCIIString();
        assert rootURIStr.startsWith("jar:") && rootURIStr.endsWith("!/");

        URL zipURL;
        
        try {
            // Strips "jar:" and the trailing "!/", so "jar:file:/a/b.zip!/" becomes
            // "file:/a/b.zip", the URL of the archive itself.
            zipURL = new URL(
                rootURIStr.substring(4, rootURIStr.length()-2));
        } catch (MalformedURLException e) {
            throw new IOException(Msg.msg("unsupportedURI2", rootURIStr));
        }
        
        HashMap<String, ListingEntry> listing = 
            new HashMap<String, ListingEntry>();
        
        InputStream in = zipURL.openStream();
        
        try {
            ZipInputStream zin = new ZipInputStream(in);
            
            try {
                for (;;) {
                    ZipEntry z = zin.getNextEntry();

                    if (z == null) {
                        break;
                    }
                    
                    addZipEntry(z, listing);
                    
                    zin.closeEntry();
                }
            } finally {
                zin.close();
            }
        } finally {
            in.close();
        }
        
        // Second pass: every path, including the directories added by addZipEntry, is linked into
        // its parent's child list. This runs only once all entries are known, because the stream
        // may list an entry before its directory.
        for (String path : listing.keySet()) {
            // The root directory has no parent.
            if ("/".equals(path)) {
                continue;
            }
            
            String parent = PathUtil.getParent(path);
            String name = PathUtil.getName(path);
            
            ListingEntry entry = listing.get(parent);
            // Thrown when a path's parent is missing or was recorded as a file, such as a file
            // entry "a" next to an entry "a/b".
            if (entry == null || entry.childNames == null) {
                throw new IOException(
                    "internal error: '" + parent + "' should be a directory");
            }
            
            entry.addChildName(name);
        }
        
        return listing;
    }

    /**
     * Normalizes the entry name into an absolute path with no trailing slash and records it. It
     * also makes sure the root and every ancestor directory have an entry, so the linking pass in
     * listZip always finds a parent.
     */
    private static void addZipEntry(ZipEntry z, Map<String, ListingEntry> listing) {
        String path = z.getName();

        // Always start with a slash (i.e. /)
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        if (!"/".equals(path) && path.endsWith("/")) {
            path = path.substring(0, path.length()-1);
        }

        // A later entry with the same path replaces an earlier one, including a directory
        // placeholder that was made for it.
        listing.put(path, new ListingEntry(z));

        if (!listing.containsKey("/")) {
            // Create an entry for the root directory.
            // size = -1 => unknown
            // time = -1 => unknown
            listing.put("/", new ListingEntry(-1, -1, StringList.EMPTY_LIST));
        }

        String[] parts = StringUtil.split(path, '/');
        // For "/dir/sub/x.xml", parts is "", "dir", "sub", "x.xml" and last is 3, so the loop adds
        // "/dir" and then "/dir/sub" but never the entry itself.
        int last = parts.length-1; // parts[0] is empty
        StringBuilder b = new StringBuilder();

        for (int i = 1; i < last; ++i) {
            b.append('/');
            b.append(parts[i]);
            path = b.toString();

            if (!listing.containsKey(path)) {
                // Create an entry for a missing directory.
                // size = -1 => unknown
                // time = -1 => unknown
                listing.put(path, new ListingEntry(-1, -1, StringList.EMPTY_LIST));
            }
        }
    }
    
    /**
     * One node of the listing. A non-null childNames marks a directory, even when the array is
     * empty, and null marks a file.
     */
    private static final class ListingEntry {
        public final long size; // bytes
        public final long time; // millis
        public String[] childNames;
        
        public ListingEntry(ZipEntry z) {
            // For a file, ZipEntry reports -1 for an unknown size or time, the same marker used
            // for the placeholder directories.
            this(z.getSize(), z.getTime(), z.isDirectory() ? StringList.EMPTY_LIST : null);
        }

        public ListingEntry(long size, long time, String[] childNames) {
            this.size = size;
            this.time = time;
            this.childNames = childNames;
        }

        public void addChildName(String childName) {
            assert childNames != null;
            // Each call builds a new array with the name appended; the names keep the map's
            // iteration order, not the archive's.
            childNames = StringList.append(childNames, childName);
        }
        
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("ListingEntry[");
            
            b.append("size=");
            b.append(size);
            
            b.append(",time=");
            b.append(time);
            
            if (childNames != null) {
                b.append(",childNames=");
                b.append(StringUtil.join(';', childNames));
            }

            b.append(']');
            return b.toString();
        }
    }
    
    ///
    
    private static PropertyList toPropertyList(
        String path, ListingEntry entry, String[] propertyNames) {
        // Builds one Property for each requested name, in the same order. Any name not handled
        // here is still returned, with a null value.
        int n = propertyNames.length;
        Property[] props = new Property[n];
        
        for (int i = 0; i < n; ++i) {
            String propName = propertyNames[i];
            Object propValue;
                    
            if ("IS_DIRECTORY".equals(propName)) {
                propValue = 
                    entry.childNames != null ? Boolean.TRUE : Boolean.FALSE;
            } else if ("LAST_MODIFIED".equals(propName)) {
                // An unknown time (-1) or zero gives no date.
                propValue = entry.time > 0 ? new Date(entry.time) : null;
            } else if ("LENGTH".equals(propName)) {
                // A size of zero is reported, and only the -1 marker becomes null; the value is
                // boxed as a Long.
                propValue = entry.size >= 0 ? entry.size : null;
            } else if ("IS_READ_ONLY".equals(propName)) {
                // Every path is reported read-only, to match getCapabilities.
                propValue = Boolean.TRUE;
            } else {
                propValue = null;
            }
            
            props[i] = new Property(propName, propValue);
        }
        
        return new PropertyList(path, props);
    }
    
    ///
    
    protected boolean doMkdir(String path) 
    throws IOException {
        throw new IOException(Msg.msg("opNotSupported"));
    }
    
    protected boolean doDelete(String path) 
    throws IOException {
        throw new IOException(Msg.msg("opNotSupported"));
    }
    
    protected void doCopy(String path1, String path2, 
                          boolean overwrite, boolean deep) 
    throws IOException {
        throw new IOException(Msg.msg("opNotSupported"));
    }
    
    protected void doMove(String path1, String path2, boolean overwrite) 
    throws IOException {
        throw new IOException(Msg.msg("opNotSupported"));
    }
    
    protected InputStream doOpenInputStream(String path) 
    throws IOException {
        // The entry is read straight from the archive URL built from the path and root, without
        // using the cached listing.
        URL url = PathUtil.toURL(path, getRootURI());
        return url.openStream();
    }
    
    protected OutputStream doOpenOutputStream(String path, String contentType) 
    throws IOException {
        throw new IOException(Msg.msg("opNotSupported"));
    }
}
