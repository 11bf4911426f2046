/*
 * Static helpers for drive-relative paths: absolute, slash-separated strings whose root is '/'.
 * They join, normalize and split such paths, test ancestry, read or replace a file extension, and
 * map paths to and from URIs and URLs under a drive's root URI, as Drives.get does through
 * fromURI. resolve, normalize and isDescendant throw IllegalArgumentException on null, blank or
 * relative input. The URI conversions instead return null when a URI lies outside the root or
 * cannot be built.
 */
package com.obdelio.xmleditapp.vdrive;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class PathUtil
{
    private PathUtil()
    {
    }

    // ---------------------------------------------------------------------
    // Resolving an id (path) against another
    // ---------------------------------------------------------------------

    public static String resolve(String parentPath, String path)
        throws IllegalArgumentException
    {
        if (parentPath==null || parentPath.trim().length()==0)
        {
            throw new IllegalArgumentException("null or empty parent");
        }

        if (path==null || path.trim().length()==0)
        {
            throw new IllegalArgumentException("null or empty path");
        }

        if (path.startsWith("/"))
            return path;

        StringBuilder buf = new StringBuilder(parentPath);
        if (!parentPath.endsWith("/"))
            buf.append('/');
        buf.append(path);

        return buf.toString();
    }

    // ---------------------------------------------------------------------
    // Normalizing
    // ---------------------------------------------------------------------

    public static String normalize(String path)
        throws IllegalArgumentException
    {
        if (path==null || path.trim().length()==0)
        {
            throw new IllegalArgumentException("null or empty path");
        }

        if (!path.startsWith("/"))
        {
            throw new IllegalArgumentException("'" + path + "' must be absolute");
        }

        int i = 0;
        int j = path.length()-1;

        for (; i<=j; ++i)
        {
            if (path.charAt(i) != '/')
                break;
        }

        for (; j>=i; --j)
        {
            if (path.charAt(j) != '/')
                break;
        }

        // The path held only slashes, e.g. "///", so the result is the root.
        if (i > j)
            return "/";

        boolean containsDotDot = false;
        StringBuilder buf = new StringBuilder();
        String[] segments = StringUtil.split(path.substring(i, j+1), '/');

        for (i=0; i<segments.length; ++i)
        {
            String segment = segments[i];

            if (segment.length()==0 || ".".equals(segment))
                continue;

            // A segment of only spaces, as in "/a/ /b", is rejected.
            if (segment.trim().length() == 0)
            {
                throw new IllegalArgumentException("'" + path + "', malformed path");
            }

            if (buf.length() > 0)
               buf.append('/');
            buf.append(segment);

            if ("..".equals(segment))   // relied upon below
                containsDotDot = true;
        }

        if (containsDotDot)
        {
            // Removing 'foo/..' inside path.

            segments = StringUtil.split(buf.toString(), '/');
            buf = new StringBuilder();

            // Scanning backward lets each ".." segment skip one non-".." segment before it.
            int skip = 0;
            for (i=segments.length-1; i>=0; --i)
            {
                String segment = segments[i];

                if ("..".equals(segment))
                {
                    // E.g. "a/b/../.." counts two ".." segments, which skip "b" and "a", so the
                    // result is "/".
                    ++skip;
                    continue;
                }

                if (skip > 0)
                {
                    --skip;
                    continue;
                }

                if (buf.length() > 0)
                    buf.insert(0, '/');

                buf.insert(0, segment);
            }

            // A '..' left over would climb above the root, e.g. "/a/../.." ends with skip 1, so
            // the path is rejected.
            if (skip > 0)
            {
                throw new IllegalArgumentException("'" + path + "', malformed path");
            }
        }

        buf.insert(0, '/');
        return buf.toString();
    }

    // ---------------------------------------------------------------------
    // Descendants and ancestors
    // ---------------------------------------------------------------------

    public static boolean isDescendant(String path, String parentPath)
        throws IllegalArgumentException
    {
        if (path==null || path.length()==0 || path.charAt(0)!='/')
        {
            throw new IllegalArgumentException("'" + path + "' must be absolute");
        }

        if (parentPath==null || parentPath.length()==0 || parentPath.charAt(0)!='/')
        {
            throw new IllegalArgumentException("'" + parentPath + "' must be absolute");
        }

        if (path.equals(parentPath))
        {
            return true;
        }

        String s = "/".equals(parentPath) ? "/" : parentPath + "/";
        return path.startsWith(s);
    }

    /**
     * One trailing slash is ignored, so "/a/b/" and "/a/b" both give "/a"; "/a" gives "/", and "/"
     * or a string without '/' gives null.
     */
    public static String getParent(String path)
    {
        if ("/".equals(path))
            return null;

        if (path.endsWith("/"))
            path = path.substring(0, path.length()-1);

        int i = path.lastIndexOf('/');

        if (i < 0)
            return null;

        if (i == 0)
            return "/";

        return path.substring(0, i);
    }

    /**
     * Returns the last segment with one trailing slash ignored, e.g. "/a/b/" gives "b"; "/" is
     * returned as itself, and a string without '/' is its own name.
     */
    public static String getName(String path)
    {
        String name = path;

        if ("/".equals(path))
            return "/";

        if (path.endsWith("/"))
            path = path.substring(0, path.length()-1);

        int i = path.lastIndexOf('/');

        if (i >= 0)
            name = path.substring(i+1);

        return name;
    }

    public static String getExtension(String path)
    {
        int dot = PathUtil.indexOfDot(path);

        if (dot < 0)
            return null;

        return path.substring(dot+1);
    }

    /**
     * Finds the last '.' of the last segment but treats a dot that starts the segment as none, so
     * "/x/.profile" and "/x.d/f" both yield -1, while "/x/f.tar.gz" yields the dot before "gz".
     */
    private static int indexOfDot(String path)
    {
        int dot = path.lastIndexOf('.');

        if (dot >= 0)
        {
            int slash = path.lastIndexOf('/');
            if (slash < 0)
                slash = 0;
            else
                ++slash;
            if (dot <= slash)
                dot = -1;
        }

        return dot;
    }

    /**
     * Folder paths ending in '/' are returned unchanged; a null ext removes the extension, e.g.
     * ("/a/f.xml", null) gives "/a/f", and ("/a/f.xml", "html") gives "/a/f.html".
     */
    public static String setExtension(String path, String ext)
    {
        if (path.endsWith("/"))
            return path;

        int dot = PathUtil.indexOfDot(path);

        if (dot < 0)
        {
            if (ext == null)
                return path;
            return path + "." + ext;
        }

        if (ext == null)
            return path.substring(0, dot);

        return path.substring(0, dot+1) + ext;
    }

    // ---------------------------------------------------------------------
    // Converting from/to URL
    // ---------------------------------------------------------------------

    public static URI toURI(String path, URI rootURI)
    {
        return PathUtil.toURI(path, false, rootURI);
    }

    /**
     * The leading '/' of path is dropped before it is appended to the root's path or
     * scheme-specific part, so these are expected to end with '/'; isFolder adds a trailing '/'.
     * The multi-argument URI constructors quote characters illegal in a URI, so path is given
     * unencoded.
     */
    public static URI toURI(String path, boolean isFolder, URI rootURI)
    {
        if (isFolder && !path.endsWith("/"))
            path = path + "/";

        URI uri = null;

        if (rootURI.isOpaque())
        {
            // A jar URI ("jar:file:/x/a.zip!/"): the path follows its root.
            try {
                return new URI(rootURI.getScheme(),
                               rootURI.getSchemeSpecificPart() + path.substring(1),
                               null); // fragment
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return null;
            }
        }

        try {
            uri = new URI(rootURI.getScheme(),
                          rootURI.getUserInfo(),
                          rootURI.getHost(),
                          rootURI.getPort(),
                          rootURI.getPath() + path.substring(1),
                          null, // query
                          null); // fragment
        } catch (URISyntaxException e) {
            // On failure the stack trace is printed and null is returned.
            e.printStackTrace();
        }

        return uri;
    }

    public static URL toURL(String path, URI rootURI)
    {
        return PathUtil.toURL(path, false, rootURI);
    }

    /**
     * Returns null when toURI fails or the URI has no URL form, e.g. a scheme with no installed
     * URL handler.
     */
    public static URL toURL(String path, boolean isFolder, URI rootURI)
    {
        URL url = null;

        URI uri = PathUtil.toURI(path, isFolder, rootURI);

        if (uri != null)
        {
            try
            {
                url = uri.toURL();
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
        }

        return url;
    }

    public static String fromURL(URL url, URI rootURI)
    {
        // A URL that URLUtil cannot turn into a URI gives null, just like a URI outside the root.
        URI uri = URLUtil.urlToURI(url);

        if (uri == null)
            return null;

        return PathUtil.fromURI(uri, rootURI);
    }

    public static String fromURI(URI uri, URI rootURI)
    {
        String rootScheme = rootURI.getScheme();

        if (rootScheme==null || !rootScheme.equals(uri.getScheme()))
            return null;

        if (rootURI.isOpaque())
        {
            // A jar URI ("jar:file:/x/a.zip!/dir/f.xml") has no path of its own: the path follows
            // its root ("jar:file:/x/a.zip!/").
            String root = rootURI.toASCIIString();
            String resource = uri.toASCIIString();
            if (!resource.startsWith(root))
                return null;
            // Keeps the '/' that ends the root, so "jar:file:/x/a.zip!/" followed by "dir/"
            // becomes "/dir".
            resource = resource.substring(root.length()-1);
            if (resource.length() > 1 && resource.endsWith("/"))
                resource = resource.substring(0, resource.length()-1);
            return URIComponent.decode(resource);
        }

        String rootAuthority = rootURI.getAuthority();
        if (rootAuthority!=null && rootAuthority.length()==0)
            rootAuthority = null;

        boolean file = "file".equals(rootScheme);

        if (file && "localhost".equals(rootAuthority))
            rootAuthority = null;

        String authority = uri.getAuthority();
        if (authority!=null && authority.length()==0)
            authority = null;

        if (file && "localhost".equals(authority))
            authority = null;

        if (!ObjectUtil.equals(rootAuthority, authority))
            return null;

        String s = rootURI.getPath();
        if (s == null)
            return null;

        String rootPath = s;
        s = uri.getPath();
        if (s == null)
            return null;

        String resourcePath = s;

        // Lets the root itself be named without its trailing slash: for root path "/dav/", "/dav"
        // becomes "/dav/" and maps to "/".
        if (!resourcePath.startsWith(rootPath))
        {
            resourcePath += "/"; // append /
        }

        if (resourcePath.equals(rootPath))
            return "/";

        if (resourcePath.startsWith(rootPath))
        {
            // Cuts at rootPath.length()-1 to keep the slash that ends the root path as the leading
            // '/'.
            s = resourcePath.substring(rootPath.length()-1); // ignore /
            if (s.endsWith("/"))
                s = s.substring(0, s.length()-1); // ignore /
            return URIComponent.decode(s);
        }
        else
        {
            return null;
        }
    }
}
