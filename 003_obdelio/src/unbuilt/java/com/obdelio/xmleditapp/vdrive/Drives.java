/*
 * Keeps one shared, reference-counted Drive per root URI so that callers naming resources under
 * the same root reuse one connection. get normalizes the URI and walks it and its ancestors to
 * find a registered root. If none is found, it asks the DriveFactory for the URI's scheme to
 * create a drive, connects it, and files it under the root URI the drive reports after connecting.
 * Each successful get must be matched by one release, which disconnects the drive when its count
 * reaches zero. All access to the shared map is synchronized on the map itself.
 */
package com.obdelio.xmleditapp.vdrive;

import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

public final class Drives
{
    /**
     * Pairs a drive with the number of get calls not yet matched by release; refCount starts at
     * zero and get raises it before returning the drive.
     */
    private static final class Entry
    {
        public final Drive drive;
        public int refCount;

        public Entry(Drive drive)
        {
            this.drive = drive;
        }
    }

    /**
     * Keyed by each drive's root URI as reported after connect; guarded by synchronizing on this
     * map.
     */
    private static HashMap<URI, Entry> entries;

    static {
        entries = new HashMap<URI, Entry>();
    }

    // ---------------------------------------------------------------------

    public static Drive get(URL url, String[] pathOut)
        throws IOException
    {
        // URLUtil.urlToURI gives null for URLs it cannot convert, reported here as an IOException
        // instead of being passed on.
        URI uri = URLUtil.urlToURI(url);

        if (uri == null)
            throw new IOException(Msg.msg("cannotConvertURLToURI", url.toExternalForm()));

        return Drives.get(uri, pathOut, Drive.getDefaultTimeout());
    }

    public static Drive get(URI uri, String[] pathOut)
        throws IOException
    {
        return Drives.get(uri, pathOut, Drive.getDefaultTimeout());
    }

    /**
     * pathOut, when non-null, receives in slot 0 the drive-relative path of uri, computed by
     * PathUtil.fromURI against the drive's root; timeout is handed to Drive.connect.
     */
    public static Drive get(URI uri, String[] pathOut, int timeout)
        throws IOException
    {
        // Normalize by removing '/foo/../' and '/./' inside uri.path.
        uri = uri.normalize();

        // Opaque URIs such as mailto:x, relative URIs and URIs without a path are rejected before
        // any lookup.
        if (uri.isOpaque() ||
            !uri.isAbsolute() ||
            uri.getPath()==null)
        {
            throw new IOException(Msg.msg("unsupportedURI", uri));
        }

        synchronized (Drives.entries)
        {
            Drive drive = null;
            Entry entry = null;
            boolean connect = false;

            // Look for an already registered drive rooted at uri or at one of its ancestors.
            for (URI driveURI = uri; driveURI!=null; driveURI=Drives.getParent(driveURI))
            {
                // The walk starts at uri itself and stops at the first registered URI, so the
                // deepest registered root enclosing uri wins.
                entry = Drives.entries.get(driveURI);

                if (entry != null)
                {
                    break;
                }
            }

            if (entry == null)
            {
                String scheme = uri.getScheme();

                if (scheme != null)
                {
                    DriveFactory factory = DriveFactories.get(scheme);
                    if (factory != null)
                    {
                        drive = factory.createDrive();
                        // Marks a drive that is not yet in the map, so it is registered below only
                        // after connect succeeds.
                        connect = true;
                    }
                }

                if (drive == null)
                {
                    throw new IOException(Msg.msg("unsupportedURIScheme",
                                                  scheme==null ? "???" : scheme));
                }

                entry = new Entry(drive);
            }

            if (entry != null)
            {
                drive = entry.drive;

                // A count of zero means either a new drive or a registered one whose last user
                // released and disconnected it, so it is connected here in both cases.
                if (entry.refCount == 0)
                {
                    // If connect throws, a new drive is never put in the map and the count is not
                    // raised.
                    drive.connect(uri, timeout);
                    if (connect)
                    {
                        // The key comes from getRootURI after connect, so it may be an ancestor of
                        // uri rather than uri itself.
                        Drives.entries.put(drive.getRootURI(), entry);
                    }
                }

                ++entry.refCount;

                if (pathOut != null)
                {
                    pathOut[0] = PathUtil.fromURI(uri, drive.getRootURI());
                }
            }

            return drive;
        }
    }

    /**
     * Builds the URI one level up from the scheme, raw authority and parent of the raw path,
     * dropping any query and fragment; returns null when URIComponent.getRawParentPath gives no
     * parent or the rebuilt text is not a valid URI.
     */
    private static URI getParent(URI uri)
    {
        URI parent = null;

        String path = uri.getRawPath();

        if (path != null)
        {
            path = URIComponent.getRawParentPath(path, true);

            if (path != null)
            {
                StringBuilder buf = new StringBuilder();

                String s = uri.getScheme();
                if (s != null)
                {
                    buf.append(s);
                    buf.append(':');
                }

                s = uri.getRawAuthority();
                if (s != null)
                {
                    buf.append("//");
                    buf.append(s);
                }

                buf.append(path);

                try
                {
                    parent = new URI(buf.toString());
                }
                catch (URISyntaxException e)
                {
                    ;
                }
            }
        }

        return parent;
    }

    /**
     * True when the drive's root URI equals uri or one of the ancestors produced by getParent;
     * false for a drive with no root URI.
     */
    public static boolean contains(Drive drive, URI uri)
    {
        URI driveURI = drive.getRootURI();

        if (driveURI != null)
        {
            for (URI u=uri; u!=null; )
            {
                if (u.equals(driveURI))
                {
                    return true;
                }

                u = Drives.getParent(u);
            }
        }

        return false;
    }

    /**
     * Null drives, drives without a root URI, drives not in the map and drives already at a count
     * of zero are ignored, so an extra release does not push the count below zero.
     */
    public static void release(Drive drive)
    {
        if (drive == null)
            return;

        synchronized (Drives.entries)
        {
            URI driveURI = drive.getRootURI();

            if (driveURI == null)
                return;

            Entry entry = Drives.entries.get(driveURI);

            if (entry!=null && entry.refCount>0)
            {
                --entry.refCount;

                // The entry stays in the map after disconnecting, so a later get finds it and
                // reconnects it; an IOException from disconnect is swallowed so release never
                // throws.
                if (entry.refCount == 0)
                {
                    try
                    {
                        drive.disconnect();
                    }
                    catch (IOException ignored)
                    {
                        ;
                    }
                }
            }
        }
    }

    /**
     * Only drives that implement DriveCache are affected; the others are left untouched.
     */
    public static void clearCaches()
    {
        synchronized (Drives.entries)
        {
            for (Entry entry : Drives.entries.values())
            {
                Drive drive = entry.drive;
                if (drive instanceof DriveCache)
                {
                    ((DriveCache) drive).clearDriveCache();
                }
            }
        }
    }
}
