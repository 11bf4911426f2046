package com.obdelio.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Operations on URLs: creating them from strings or files, converting them
 * to files, URIs and labels, getting and setting their parts, relativizing
 * them and loading what they point to.
 * <p>
 * The URLs created here are in their ASCII form: characters which cannot
 * appear in a URI (space, non-ASCII characters, etc) are percent-quoted,
 * non-ASCII characters being encoded in UTF-8.
 */
public final class URLUtil
{
    private URLUtil() {}

    /**
     * An empty array of URLs.
     */
    public static final URL[] EMPTY_LIST = new URL[0];

    /**
     * Orders URLs by their external forms.
     */
    public static final Comparator<URL> COMPARATOR = new Comparator<URL>() {
        public int compare(URL url1, URL url2)
        {
            return url1.toExternalForm().compareTo(url2.toExternalForm());
        }
    };

    // -----------------------------------------------------------------------
    // Creating URLs
    // -----------------------------------------------------------------------

    /**
     * Same as {@link #createURL(URL, String) createURL(null, spec)}.
     */
    public static URL createURL(String spec)
        throws MalformedURLException
    {
        return createURL(null, spec);
    }

    /**
     * Creates a URL by resolving <code>spec</code> against
     * <code>baseURL</code>, then percent-quoting the characters which cannot
     * appear in a URI (non-ASCII characters are encoded in UTF-8). '%' is
     * left as is: <code>spec</code> may already be quoted.
     *
     * @param baseURL the base URL. May be <code>null</code>, in which case
     * <code>spec</code> must be an absolute URL.
     * @param spec an absolute or relative URL.
     * @exception MalformedURLException if <code>spec</code> cannot be parsed
     * or names an unknown protocol.
     */
    public static URL createURL(URL baseURL, String spec)
        throws MalformedURLException
    {
        // Throws for an unknown protocol, or for a relative spec with a null baseURL.
        URL url = new URL(baseURL, spec);

        String location = url.toExternalForm();
        String quoted = quoteIllegalChars(location);
        if (!quoted.equals(location)) {
            // Resolving against url keeps its protocol handler.
            url = new URL(url, quoted);
        }
        return url;
    }

    /**
     * Percent-quotes the characters of <code>s</code> which cannot appear
     * in a URI: controls, space, <tt>"&lt;&gt;\^`{|}</tt>, non-ASCII
     * characters (encoded in UTF-8) and, after the authority (where they
     * enclose an IPv6 address), <tt>[]</tt>.
     */
    private static String quoteIllegalChars(String s)
    {
        StringBuilder buffer = null;

        // 0 means no authority was found, so every '[' and ']' is quoted.
        int authorityEnd = 0;
        int slashes = s.indexOf("://");
        if (slashes >= 0) {
            authorityEnd = slashes + 3;
            while (authorityEnd < s.length() &&
                   "/?#".indexOf(s.charAt(authorityEnd)) < 0) {
                ++authorityEnd;
            }
        }

        int length = s.length();
        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);
            if (c > ' ' && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0 &&
                ((c != '[' && c != ']') || i < authorityEnd)) {
                if (buffer != null) {
                    buffer.append(c);
                }
                continue;
            }

            // The buffer is created at the first char to quote. Input needing no quoting is
            // returned as the same instance.
            if (buffer == null) {
                buffer = new StringBuilder(s.substring(0, i));
            }

            String chars;
            // A high surrogate is encoded together with the following char, so a supplementary
            // character gives one 4-byte UTF-8 sequence.
            if (Character.isHighSurrogate(c) && i + 1 < length) {
                chars = s.substring(i, i + 2);
                ++i;
            } else {
                chars = String.valueOf(c);
            }

            for (byte b : chars.getBytes(StandardCharsets.UTF_8)) {
                buffer.append('%');
                // Masking with 0xF drops the sign extension of the byte. Digits are uppercase: 'é'
                // gives "%C3%A9", space gives "%20".
                buffer.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
                buffer.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
            }
        }

        return (buffer == null) ? s : buffer.toString();
    }

    /**
     * Same as {@link #urlOrFile(String, boolean) urlOrFile(location,
     * false)}.
     */
    public static URL urlOrFile(String location)
    {
        return urlOrFile(location, false);
    }

    /**
     * Same as {@link #urlOrFile(String, boolean, boolean, URL)
     * urlOrFile(location, mustExist, false, null)}.
     */
    public static URL urlOrFile(String location, boolean mustExist)
    {
        return urlOrFile(location, mustExist, false, null);
    }

    /**
     * Same as {@link #urlOrFile(String, boolean, boolean, URL)
     * urlOrFile(location, mustExist, allowDirectory, null)}.
     */
    public static URL urlOrFile(String location, boolean mustExist,
                                boolean allowDirectory)
    {
        return urlOrFile(location, mustExist, allowDirectory, null);
    }

    /**
     * Converts a string which is either a URL or a file name to a URL.
     * <p>
     * <code>location</code> (trimmed) is first parsed as a URL, relative to
     * <code>baseURL</code> if any. If this fails, it is taken as the name of
     * a file, relative to the current working directory. A directory is
     * converted to a URL ending with '/'.
     *
     * @param location a URL or a file name.
     * @param mustExist if <code>true</code>, a file name is accepted only
     * when it names an existing file or directory.
     * @param allowDirectory if <code>false</code>, a file name which names
     * an existing directory is not accepted.
     * @param baseURL the URL against which relative URLs are resolved. May
     * be <code>null</code>.
     * @return the URL or <code>null</code> if <code>location</code> cannot
     * be converted to a URL.
     */
    public static URL urlOrFile(String location, boolean mustExist,
                                boolean allowDirectory, URL baseURL)
    {
        // Trimming first makes a blank location give null.
        location = location.trim();
        if (location.length() == 0) {
            return null;
        }

        try {
            // With a non-null baseURL, a relative name resolves against it and never reaches the
            // file branch. A name such as "C:\dir" fails here as an unknown protocol and is taken
            // as a file.
            return createURL(baseURL, location);
        } catch (MalformedURLException ignored) {
            // Not a URL. A file name?
        }

        File file = new File(location);
        if (mustExist && !file.exists()) {
            return null;
        }
        // This check applies even when mustExist is false. A missing file is not a directory, so
        // it passes.
        if (!allowDirectory && file.isDirectory()) {
            return null;
        }
        return fileToURL(file);
    }

    /**
     * Returns the <tt>file:</tt> URL of the specified file, made absolute
     * first; the URL of an existing directory ends with '/'.
     */
    private static URL fileToURL(File file)
    {
        try {
            // File.toURI adds the trailing '/' for an existing directory. toASCIIString encodes
            // non-ASCII characters in UTF-8.
            return new URL(file.getAbsoluteFile().toURI().toASCIIString());
        } catch (MalformedURLException cannotHappen) {
            throw new RuntimeException(cannotHappen);
        }
    }

    // -----------------------------------------------------------------------
    // Conversions
    // -----------------------------------------------------------------------

    /**
     * Returns <code>true</code> if the specified URL is a <tt>file:</tt>
     * URL.
     */
    public static boolean isFileURL(URL url)
    {
        return "file".equals(url.getProtocol());
    }

    /**
     * Converts a <tt>file:</tt> URL to a file. The query and fragment, if
     * any, are ignored. A URL having a host other than <tt>localhost</tt>
     * gives a UNC path (<tt>\\host\share\file</tt>) on Windows.
     *
     * @return the file or <code>null</code> if <code>url</code> is not a
     * <tt>file:</tt> URL.
     */
    public static File urlToFile(URL url)
    {
        if (!isFileURL(url)) {
            return null;
        }

        // getPath excludes the query and fragment. Escapes are decoded as UTF-8.
        String path = URIComponent.decode(url.getPath());

        String host = url.getHost();
        if (host != null && host.length() > 0 && !"localhost".equals(host)) {
            // Gives "//host/share/f", which becomes "\\host\share\f" once separators are replaced
            // on Windows.
            path = "//" + host + path;
        }

        if (File.separatorChar != '/') {
            // "/C:/dir" -> "C:/dir"
            if (path.length() >= 3 && path.charAt(0) == '/' &&
                path.charAt(2) == ':') {
                // Example: "/C:/dir" becomes "C:/dir", then "C:\dir".
                path = path.substring(1);
            }
            path = path.replace('/', File.separatorChar);
        }

        return new File(path);
    }

    /**
     * Converts a URL to a URI. Characters which cannot appear in a URI are
     * percent-quoted first.
     *
     * @return the URI or <code>null</code> if <code>url</code> cannot be
     * converted.
     */
    public static URI urlToURI(URL url)
    {
        try {
            // A URL may contain a space or another char that new URI rejects, so these are quoted
            // first.
            return new URI(quoteIllegalChars(url.toExternalForm()));
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Returns the external form of the specified URL, with the non-ASCII
     * characters which it contains percent-encoded in UTF-8 decoded, to be
     * shown to the user. Other quoted characters (e.g. <tt>%20</tt>) are left
     * as is.
     */
    public static String toDisplayForm(URL url)
    {
        return URIComponent.decodeFromUTF8(url.toExternalForm());
    }

    /**
     * Same as {@link #toDisplayForm}, but truncated (see
     * {@link #toShortLabel}) so that it is not much longer than
     * <code>maxLength</code>.
     */
    public static String toShortDisplayForm(URL url, int maxLength)
    {
        return truncate(toDisplayForm(url), '/', maxLength);
    }

    /**
     * Returns a label for the specified URL, to be shown to the user: the
     * native file name (followed by '#' and the fragment if any) for a
     * <tt>file:</tt> URL; the {@link #toDisplayForm display form} for any
     * other URL.
     */
    public static String toLabel(URL url)
    {
        File file = urlToFile(url);
        if (file == null) {
            return toDisplayForm(url);
        }

        String label = file.getPath();
        // The fragment is appended as found in the URL, without decoding.
        String fragment = url.getRef();
        if (fragment != null) {
            label = label + '#' + fragment;
        }
        return label;
    }

    /**
     * Same as {@link #toLabel}, but shortened when longer than
     * <code>maxLength</code>: the first path segment, "..." and as many last
     * segments as fit in <code>maxLength</code> are kept (the last segment
     * is always kept). For example,
     * <tt>/home/john/docs/2024/reports/march/summary.xml</tt> becomes
     * <tt>/home/.../march/summary.xml</tt> with a maximum length of 30.
     */
    public static String toShortLabel(URL url, int maxLength)
    {
        // file: labels come from File.getPath, so they are split on the native separator.
        char separator = isFileURL(url) ? File.separatorChar : '/';
        return truncate(toLabel(url), separator, maxLength);
    }

    private static String truncate(String label, char separator,
                                   int maxLength)
    {
        if (label.length() <= maxLength) {
            return label;
        }

        // The first segment ends at the first separator which does not start
        // the label or follow a ':' or another separator: the first segment
        // of "/home/x" is "/home", of "http://host/x" is "http://host", of
        // "C:\dir\x" is "C:\dir".
        int firstEnd = label.indexOf(separator);
        while (firstEnd >= 0 &&
               (firstEnd == 0 || label.charAt(firstEnd - 1) == ':' ||
                label.charAt(firstEnd - 1) == separator ||
                (firstEnd + 1 < label.length() &&
                 label.charAt(firstEnd + 1) == separator))) {
            firstEnd = label.indexOf(separator, firstEnd + 1);
        }
        // Searching from length-2 keeps a trailing separator inside the last segment: the last
        // segment of "/a/b/" is "/b/".
        int lastStart = label.lastIndexOf(separator, label.length() - 2);
        if (firstEnd < 0 || lastStart <= firstEnd) {
            // Less than 3 segments.
            return label;
        }

        String head = label.substring(0, firstEnd + 1) + "...";
        int tailStart = lastStart;
        while (true) {
            int previous = label.lastIndexOf(separator, tailStart - 1);
            // Example from the javadoc: the head "/home/..." is 9 chars and the label 46. Adding
            // "/march" gives 9+18=27, within 30. Adding "/reports" would give 35, so it stops. The
            // last segment is kept even if the result exceeds maxLength.
            if (previous <= firstEnd ||
                head.length() + label.length() - previous > maxLength) {
                break;
            }
            tailStart = previous;
        }

        return head + label.substring(tailStart);
    }

    // -----------------------------------------------------------------------
    // Parts
    // -----------------------------------------------------------------------

    /**
     * Returns the base name (last path segment) of the specified URL, still
     * percent-quoted, or <code>null</code> if it has none (e.g. a URL ending
     * with '/').
     */
    public static String getRawBaseName(URL url)
    {
        String name = URIComponent.getRawBaseName(url.getPath());
        // URIComponent.getRawBaseName returns "" for a path ending with '/'; here that becomes
        // null.
        return (name.length() == 0) ? null : name;
    }

    /**
     * Same as {@link #getRawBaseName}, but decoded.
     */
    public static String getBaseName(URL url)
    {
        String name = getRawBaseName(url);
        return (name == null) ? null : URIComponent.decode(name);
    }

    /**
     * Returns the extension (without the '.') of the base name of the
     * specified URL, still percent-quoted, or <code>null</code> if it has
     * none.
     */
    public static String getRawExtension(URL url)
    {
        return URIComponent.getRawExtension(url.getPath());
    }

    /**
     * Same as {@link #getRawExtension}, but decoded.
     */
    public static String getExtension(URL url)
    {
        return URIComponent.getExtension(url.getPath());
    }

    /**
     * Returns a copy of the specified URL where the extension of the base
     * name is replaced (or added) by <code>rawExtension</code>, already
     * percent-quoted; <code>null</code> removes the extension.
     */
    public static URL setRawExtension(URL url, String rawExtension)
    {
        // Works on the whole external form, so the query and fragment are kept.
        return withSpec(url, URIComponent.setRawExtension(url.toExternalForm(),
                                                          rawExtension));
    }

    /**
     * Same as {@link #setRawExtension}, but <code>extension</code> is quoted
     * first.
     */
    public static URL setExtension(URL url, String extension)
    {
        return withSpec(url, URIComponent.setExtension(url.toExternalForm(),
                                                       extension));
    }

    /**
     * Returns the fragment of the specified URL, decoded, or
     * <code>null</code> if it has none.
     */
    public static String getFragment(URL url)
    {
        String fragment = url.getRef();
        return (fragment == null) ? null : URIComponent.decode(fragment);
    }

    /**
     * Returns a copy of the specified URL whose fragment is
     * <code>rawFragment</code>, already percent-quoted; <code>null</code>
     * removes the fragment.
     */
    public static URL setRawFragment(URL url, String rawFragment)
    {
        return withSpec(url, URIComponent.setRawFragment(url.toExternalForm(),
                                                         rawFragment));
    }

    /**
     * Same as {@link #setRawFragment}, but <code>fragment</code> is quoted
     * first.
     */
    public static URL setFragment(URL url, String fragment)
    {
        return withSpec(url, URIComponent.setFragment(url.toExternalForm(),
                                                      fragment));
    }

    /**
     * Returns the URL parsed from <code>spec</code>, a modified external
     * form of <code>url</code>, using the protocol handler of
     * <code>url</code>.
     */
    private static URL withSpec(URL url, String spec)
    {
        try {
            // A spec that is only a path, as from getParent or getRoot, takes its protocol and
            // authority from url.
            return new URL(url, spec);
        } catch (MalformedURLException e) {
            // Only parts which do not change the syntax have been modified.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * For a <tt>jar:</tt> URL, returns the index where the path of the
     * entry starts in the path of the URL (at the '/' which follows "!");
     * returns 0 for any other URL.
     */
    private static int entryPathStart(URL url, String path)
    {
        if ("jar".equals(url.getProtocol())) {
            int bang = path.indexOf("!/");
            if (bang >= 0) {
                // Points at the '/' after '!'. Example: path "file:/x.jar!/a.xml" gives 12.
                return bang + 1;
            }
        }
        return 0;
    }

    /**
     * Returns the URL of the directory containing the specified URL (a URL
     * ending with '/'), or <code>null</code> if it has none (it is a root).
     * The query and fragment are dropped. For example, the parent of
     * <tt>file:/a/b.xml</tt> and of <tt>file:/a/b/</tt> is <tt>file:/a/</tt>;
     * the parent of <tt>jar:file:/x.jar!/a.xml</tt> is
     * <tt>jar:file:/x.jar!/</tt>.
     */
    public static URL getParent(URL url)
    {
        String path = url.getPath();
        // Only the entry path is used, so the parent never goes above the archive root.
        String parent = URIComponent.getRawParentPath(
            path.substring(entryPathStart(url, path)), true);
        return (parent == null) ? null : withSpec(url, parent);
    }

    /**
     * Returns the root of the specified URL: its protocol and authority
     * followed by "/" (also a drive letter for a Windows file), or the
     * root of the archive for a <tt>jar:</tt> URL.
     */
    public static URL getRoot(URL url)
    {
        String path = url.getPath();
        if (isFileURL(url) && hasDrive(path)) {
            // Keeps "/C:/" as the root of a Windows file URL.
            return withSpec(url, path.substring(0, 4));
        }
        return withSpec(url, "/");
    }

    private static boolean hasDrive(String path)
    {
        // "/C:/..."
        return path.length() >= 4 && path.charAt(0) == '/' &&
            Character.isLetter(path.charAt(1)) && path.charAt(2) == ':' &&
            path.charAt(3) == '/';
    }

    /**
     * Returns <code>true</code> if both URLs have the same root (see
     * {@link #getRoot}), that is, if one can be made relative to the other.
     */
    public static boolean sameRoot(URL url1, URL url2)
    {
        if (!url1.getProtocol().equals(url2.getProtocol())) {
            return false;
        }

        String path1 = url1.getPath();
        String path2 = url2.getPath();

        if ("jar".equals(url1.getProtocol())) {
            // Same archive.
            int start1 = entryPathStart(url1, path1);
            int start2 = entryPathStart(url2, path2);
            // Compares the archive part, up to and including '!'.
            return path1.substring(0, start1).equals(path2.substring(0, start2));
        }

        if (!equalsIgnoreCase(url1.getHost(), url2.getHost()) ||
            !equals(url1.getUserInfo(), url2.getUserInfo())) {
            return false;
        }

        int port1 = url1.getPort();
        if (port1 < 0) {
            port1 = url1.getDefaultPort();
        }
        int port2 = url2.getPort();
        if (port2 < 0) {
            port2 = url2.getDefaultPort();
        }
        if (port1 != port2) {
            return false;
        }

        if (isFileURL(url1) && (hasDrive(path1) || hasDrive(path2))) {
            // A drive on only one side means different roots. Drive letters are compared ignoring
            // case on "/C:".
            return hasDrive(path1) && hasDrive(path2) &&
                path1.substring(0, 3).equalsIgnoreCase(path2.substring(0, 3));
        }

        return true;
    }

    private static boolean equals(String s1, String s2)
    {
        return (s1 == null) ? (s2 == null) : s1.equals(s2);
    }

    private static boolean equalsIgnoreCase(String s1, String s2)
    {
        return (s1 == null) ? (s2 == null) : s1.equalsIgnoreCase(s2);
    }

    /**
     * Returns <code>true</code> if <code>url</code> is inside the directory
     * <code>ancestor</code> (at any depth). <code>ancestor</code> is a
     * directory whether or not it ends with '/'. A URL is not an ancestor of
     * itself.
     */
    public static boolean isAncestorOf(URL ancestor, URL url)
    {
        if (!sameRoot(ancestor, url)) {
            return false;
        }

        String dir = ancestor.getPath();
        // The added '/' keeps "/a/bc" from being taken as inside "/a/b".
        if (!dir.endsWith("/")) {
            dir = dir + '/';
        }
        String path = url.getPath();
        // The length test excludes url being the directory itself.
        return path.length() > dir.length() && path.startsWith(dir);
    }

    /**
     * Returns the path of <code>url</code> relative to <code>baseURL</code>,
     * still percent-quoted, followed by the query and fragment of
     * <code>url</code>, if any. The path is relative to the directory
     * containing <code>baseURL</code> (<code>baseURL</code> itself when it
     * ends with '/') and uses "../" to go up. For example,
     * <tt>file:/a/b/c.xml#f</tt> relative to <tt>file:/a/d/e.xml</tt> is
     * <tt>../b/c.xml#f</tt>.
     *
     * @return the relative path or, when the two URLs do not have the
     * {@link #sameRoot same root}, the external form of <code>url</code>.
     */
    public static String getRawRelativePath(URL url, URL baseURL)
    {
        if (!sameRoot(url, baseURL)) {
            return url.toExternalForm();
        }

        String path = url.getPath();
        path = path.substring(entryPathStart(url, path));
        String basePath = baseURL.getPath();
        basePath = basePath.substring(entryPathStart(baseURL, basePath));

        // Directory segments of basePath, then all segments of path.
        List<String> baseSegments = split(basePath);
        // split returns at least one element. The last one, a file name or "" after a trailing
        // '/', is not a directory.
        baseSegments.remove(baseSegments.size() - 1);
        List<String> segments = split(path);

        int common = 0;
        // The last segment of path is never part of the common prefix, so it is always written.
        while (common < baseSegments.size() && common < segments.size() - 1 &&
               baseSegments.get(common).equals(segments.get(common))) {
            ++common;
        }

        StringBuilder buffer = new StringBuilder();
        // Example from the javadoc: base directories [a, d] and path [a, b, c.xml] share 1
        // segment, giving "../" then "b/c.xml".
        for (int i = common; i < baseSegments.size(); ++i) {
            buffer.append("../");
        }
        for (int i = common; i < segments.size(); ++i) {
            if (i > common) {
                buffer.append('/');
            }
            buffer.append(segments.get(i));
        }
        // Example: path "/a/" against base "/a/x" leaves nothing to write, so "./" is used.
        if (buffer.length() == 0) {
            // url is the directory containing baseURL.
            buffer.append("./");
        }

        String query = url.getQuery();
        if (query != null) {
            buffer.append('?');
            buffer.append(query);
        }
        String fragment = url.getRef();
        if (fragment != null) {
            buffer.append('#');
            buffer.append(fragment);
        }

        return buffer.toString();
    }

    /**
     * Splits an absolute path into its segments: "/a/b/" gives "a", "b" and
     * "".
     */
    private static List<String> split(String path)
    {
        List<String> segments = new ArrayList<String>();
        int start = path.startsWith("/") ? 1 : 0;
        while (true) {
            int slash = path.indexOf('/', start);
            if (slash < 0) {
                segments.add(path.substring(start));
                return segments;
            }
            segments.add(path.substring(start, slash));
            start = slash + 1;
        }
    }

    // -----------------------------------------------------------------------
    // Accessing resources
    // -----------------------------------------------------------------------

    /**
     * Opens a connection to the specified URL which does not use caches
     * (e.g. the JDK's cache of opened JAR files).
     */
    public static URLConnection openConnectionNoCache(URL url)
        throws IOException
    {
        URLConnection connection = url.openConnection();
        // Must be set before the connection is made.
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Opens an input stream to the specified URL which does not use
     * caches.
     */
    public static InputStream openStreamNoCache(URL url)
        throws IOException
    {
        return openConnectionNoCache(url).getInputStream();
    }

    /**
     * Opens an input stream to the specified URL which uses caches if
     * possible.
     */
    public static InputStream openStreamUseCache(URL url)
        throws IOException
    {
        URLConnection connection = url.openConnection();
        connection.setUseCaches(true);
        return connection.getInputStream();
    }

    /**
     * Connects the specified connection and, for an HTTP connection, checks
     * its response code.
     *
     * @exception IOException if the connection fails or if the HTTP server
     * does not answer with a success (2xx) code.
     */
    public static void checkHTTPConnection(URLConnection connection)
        throws IOException
    {
        connection.connect();

        if (connection instanceof HttpURLConnection) {
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            int code = httpConnection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException(connection.getURL() + ": HTTP error " +
                                      code + " " +
                                      httpConnection.getResponseMessage());
            }
        }
    }

    /**
     * Returns <code>true</code> if the resource pointed to by the specified
     * URL exists: a file or directory for a <tt>file:</tt> URL; a resource
     * which can be opened (or, for HTTP, which answers a HEAD request with a
     * success code) otherwise.
     */
    public static boolean exists(URL url)
    {
        File file = urlToFile(url);
        if (file != null) {
            return file.exists();
        }

        try {
            URLConnection connection = openConnectionNoCache(url);
            // HEAD is used so the body is not transferred.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).setRequestMethod("HEAD");
                checkHTTPConnection(connection);
                ((HttpURLConnection) connection).disconnect();
            } else {
                // For other protocols, opening and closing the stream is the existence test.
                connection.getInputStream().close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the date of last modification of the resource pointed to by
     * the specified URL, in milliseconds since the epoch, or 0 if it is
     * unknown (e.g. the resource does not exist).
     */
    public static long lastModified(URL url)
    {
        File file = urlToFile(url);
        if (file != null) {
            return file.lastModified();
        }

        try {
            URLConnection connection = openConnectionNoCache(url);
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).setRequestMethod("HEAD");
                checkHTTPConnection(connection);
                // getLastModified returns 0 when the server sends no Last-Modified header.
                long date = connection.getLastModified();
                ((HttpURLConnection) connection).disconnect();
                return date;
            } else {
                long date = connection.getLastModified();
                connection.getInputStream().close();
                return date;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Loads the contents of the specified URL (not cached).
     */
    public static byte[] loadBytes(URL url)
        throws IOException
    {
        try (InputStream in = openStreamNoCache(url)) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in)
        throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // read returns -1 only at end of stream. A read of 0 bytes just loops again.
        byte[] buffer = new byte[65536];
        int count;
        while ((count = in.read(buffer)) >= 0) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    /**
     * Same as {@link #loadString(URL, String, int) loadString(url, null,
     * 0)}.
     */
    public static String loadString(URL url)
        throws IOException
    {
        return loadString(url, null, 0);
    }

    /**
     * Same as {@link #loadString(URL, String, int) loadString(url, charset,
     * 0)}.
     */
    public static String loadString(URL url, String charset)
        throws IOException
    {
        return loadString(url, charset, 0);
    }

    /**
     * Loads the contents of the specified URL (not cached) as text.
     *
     * @param charset the charset of the contents. If <code>null</code>, the
     * charset given by the content type of the resource is used, else
     * UTF-8.
     * @param timeout the connect and read timeout in milliseconds; 0 means
     * no timeout.
     */
    public static String loadString(URL url, String charset, int timeout)
        throws IOException
    {
        URLConnection connection = openConnectionNoCache(url);
        if (timeout > 0) {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
        }

        // getInputStream connects, so the content type is read only after this.
        try (InputStream in = connection.getInputStream()) {
            if (charset == null) {
                String contentType = connection.getContentType();
                if (contentType != null) {
                    charset = contentTypeToCharset(contentType);
                }
                if (charset == null) {
                    charset = "UTF-8";
                }
            }
            // An unknown charset name throws UnsupportedEncodingException, an IOException.
            return new String(readAll(in), charset);
        }
    }

    /**
     * Returns the media type of a content type: "text/html" for
     * <tt>text/html; charset=UTF-8</tt>, in lower case.
     */
    public static String contentTypeToMedia(String contentType)
    {
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return contentType.trim().toLowerCase();
    }

    /**
     * Returns the value of the <tt>charset</tt> parameter of a content type
     * ("UTF-8" for <tt>text/html; charset="UTF-8"</tt>), or
     * <code>null</code> if there is none.
     */
    public static String contentTypeToCharset(String contentType)
    {
        String[] parts = contentType.split(";");
        // Index 0 is the media type, so parameters start at 1. The first charset parameter wins.
        for (int i = 1; i < parts.length; ++i) {
            String part = parts[i].trim();
            int equals = part.indexOf('=');
            if (equals > 0 &&
                "charset".equalsIgnoreCase(part.substring(0, equals).trim())) {
                String value = part.substring(equals + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") &&
                    value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                // An empty value gives null, so loadString falls back to UTF-8.
                return (value.length() == 0) ? null : value;
            }
        }
        return null;
    }
}
