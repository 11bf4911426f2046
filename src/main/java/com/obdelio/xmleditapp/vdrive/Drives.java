/*
 * Process-wide, reference-counted cache of connected drives, keyed by each drive's root URI. get
 * reuses a drive whose root is the requested URI or one of its ancestors, or the "!/" prefix for
 * jar URIs. Otherwise it creates a drive from the factory for the scheme. It connects a drive on
 * its first reference and registers it under the root the drive reports. release decrements the
 * count and disconnects at zero, so every get must be matched by one release.
 */
package com.obdelio.xmleditapp.vdrive;

import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

public final class Drives {
    /**
     * Pairs a drive with the number of get calls not yet released.
     */
    private static final class Entry {
        public final Drive drive;
        public int refCount;
        
        public Entry(Drive drive) {
            this.drive = drive;
        }
    }
    
    /**
     * Keys are root URIs as reported after connect; all access synchronizes on this map.
     */
    private static HashMap<URI,Entry> entries = new HashMap<URI,Entry>();
    
    public static Drive get(URL url, String[] pathReturn)
        throws IOException {
        
        // A URL that cannot be converted is rejected with its external form in the message.
        URI uri = URLUtil.urlToURI(url);
        if (uri == null) {
            throw new IOException(
                    Msg.msg("cannotConvertURLToURI", url.toExternalForm()));
        }
        
        int defaultTimeout = Drive.getDefaultTimeout();
        
        return get(uri, pathReturn, defaultTimeout);
    }
    
    public static Drive get(URI uri, String[] pathReturn) 
        throws IOException {
        
        int defaultTimeout = Drive.getDefaultTimeout();
        
        return get(uri, pathReturn, defaultTimeout);
    }
    
    public static Drive get(
        URI uri, String[] pathReturn, int defaultTimeout)
        throws IOException {        
        
        String protocol = uri.getScheme();
        // Jar URIs are opaque, so the opaque and absolute checks would reject them; they skip
        // normalization instead.
        boolean jar = "jar".equals(protocol);
        if (!jar) {
            uri = uri.normalize();
            if (uri.isOpaque()
                   || !uri.isAbsolute()
                   || uri.getPath() == null) {
                throw new IOException(Msg.msg("unsupportedURI", uri));
            }
        }
        
        Drive drive = null;
        boolean newDrive = false;
        
        synchronized (entries) {
            URI rootUri = null;
            Entry entry = null;
            if (!jar) {
                rootUri = uri;
                // Walks up the ancestors until a registered root matches. For example,
                // file:/a/b/c.xml is tried, then each parent getParent yields, and the walk stops
                // when getParent returns null.
                for (; rootUri != null; rootUri = getParent(rootUri)) {
                    entry = entries.get(rootUri);
                    if (entry != null) {
                        break;
                    }
                }
            } else {
                rootUri = getJarRootURI(uri);
                if (rootUri != null) {
                    entry = entries.get(rootUri);
                }
            }
            
            if (entry == null) {
                DriveFactory factory = null;
                if (protocol != null) {
                    factory = DriveFactories.get(protocol);
                    if (factory != null) {
                        drive = factory.createDrive();
                        // The entry is not put in the map until the drive has connected and
                        // reported its root.
                        entry = new Entry(drive); // unconnected
                        newDrive = true;
                    }
                }

                if (drive == null) {
                    throw new IOException(
                            Msg.msg("unsupportedURIScheme", protocol != null ? protocol : "???"));
                }
            }
            
            if (entry != null) {
                drive = entry.drive;
                // A count of zero means either a new drive or one whose last user released it. In
                // both cases it is connected using the requested URI.
                if (entry.refCount == 0) {
                    drive.connect(uri, defaultTimeout);
                    if (newDrive) {
                        // The key is the root the drive chose, which may be an ancestor of uri, so
                        // later gets for sibling paths find it by walking up.
                        URI rootUri2 = drive.getRootURI();
                        entries.put(rootUri2, entry);
                    }
                }
                
                ++entry.refCount;
                
                // pathReturn, when given, must have room for one element; it receives the path of
                // uri inside the drive's root.
                if (pathReturn != null) {
                    pathReturn[0] = PathUtil.fromURI(uri, drive.getRootURI());
                }
            }
        }
        
        return drive;
    }
    
    /**
     * Keeps everything up to and including the first "!/". For example, jar:file:/x.jar!/a/b gives
     * jar:file:/x.jar!/.
     */
    private static URI getJarRootURI(URI uri) {
        URI rootUri = null;
        
        String s = uri.toASCIIString();
        int index = s.indexOf("!/");
        try {
            rootUri = new URI(s.substring(0, index + 2));
        } catch (URISyntaxException ex) {
            // Ignored.
        }
        
        return rootUri;
    }
    
    /**
     * Rebuilds the URI from the scheme, raw authority and parent path, which drops any query or
     * fragment. It returns null when there is no parent or rebuilding fails, and that null ends
     * the ancestor walks.
     */
    private static URI getParent(URI uri) {
        URI parent = null;
        
        String path = uri.getRawPath();
        if (path != null) {
            path = URIComponent.getRawParentPath(path, true);
            if (path != null) {
                StringBuilder buf = new StringBuilder();            
                String scheme = uri.getScheme();
                if (scheme != null) {
                    buf.append(scheme);
                    buf.append(':');
                }

                String authority = uri.getRawAuthority();
                if (authority != null) {
                    buf.append("//");
                    buf.append(authority);
                }

                buf.append(path);
                try {
                    parent = new URI(buf.toString());
                } catch (URISyntaxException ex) {
                    // Ignored.
                }
            }
        }
        
        return parent;
    }

    /**
     * True when the drive's root equals uri or one of its ancestors; false for a disconnected
     * drive.
     */
    public static boolean contains(Drive drive, URI uri) {
        URI rootURI = drive.getRootURI();
        if (rootURI == null) {
            return false;
        }

        for (URI uri2 = uri; uri2 != null; uri2 = Drives.getParent(uri2)) {
            if (uri2.equals(rootURI)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null or disconnected drives are ignored. The entry stays in the map at count zero, so the
     * next get reconnects the same Drive object.
     */
    public static void release(Drive drive) {
        if (drive == null) {
            return;
        }
        
        synchronized (entries) {
            URI rootUri = drive.getRootURI();
            if (rootUri == null) {
                return;
            }
            
            Entry entry = entries.get(rootUri);
            if (entry != null && entry.refCount > 0) {
                --entry.refCount;
                if (entry.refCount == 0) {
                    try {
                        drive.disconnect();
                    } catch (IOException ex) {
                        // Ignored.
                    }
                }
            }
        }
    }

    /**
     * Clears the cache of every drive that implements DriveCache, whether or not it is currently
     * referenced.
     */
    public static void clearCaches() {
        synchronized (entries) {
            for (Entry entry : entries.values()) {
                Drive drive = entry.drive;
                if (drive instanceof DriveCache) {
                    ((DriveCache) drive).clearDriveCache();
                }
            }
        }
    }
}
