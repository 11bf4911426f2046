package com.obdelio.xmledit.util;

/**
 * Operations on the path component of a URL.
 * Paths are separated using <code>'/'</code>.
 */
public final class URLPathUtil
{
    /**
     * Extract the directory name from a path.
     * <p>
     * This method finds the last occurrence of <code>'/'</code>
     * in <code>path</code> and returns a string composed of all
     * 
     * <ul>
     * <li>characters of <code>path</code>, up to and <strong>including</strong> 
     *   <code>'/'</code> </li>
     * </ul>
     * 
     * For example
     * 
     * <pre>
     * dirName("a/b/c");  // "a/b/"
     * dirName("a/b/");   // "a/b/"
     * dirName("/");      // "/"
     * dirName("");       // null
     * dirName("abc");    // null
     * </pre>
     * 
     * @param path the path from which the directory name must be extracted.
     * Cannot be <code>null</code>.
     * @return the <code>path</code> directory name or <code>null</code>.
     */
    public static String dirName(String path)
    {
        // A path with no '/' has no directory part, so the result is null rather than an empty
        // string.
        int i = path.lastIndexOf('/');
        if (i < 0) {
            // <path> has no directory.
            return null;
        }

        // When '/' is the last character, the path is already a directory name and is returned
        // unchanged, e.g. "a/b/" gives "a/b/".
        if ((i+1) < path.length()) {
            // <path> contains a basename.
            path = path.substring(0, i+1);
        }

        return path;
    }

    /** 
     * Extract the base name part from a path.
     * <p>
     * This method
     * 
     * <ul>
     * <li>finds the last occurrence of <code>'/'</code>
     *   in <code>path</code> and,</li>
     * <li>returns the substring that follows that
     *   <code>'/'</code></li>
     * </ul>
     * 
     * If <code>path</code> contains no <code>'/'</code> then it
     * is returned as is.
     * <p>
     * The base name part consists of the
     * file's name plus the file's extension, if any.
     * 
     * <pre>
     * baseName("a/b/c");  // c
     * baseName("a/b/");   // ''
     * baseName("/");      // ''
     * baseName("");       // ''
     * baseName("abc");    // abc
     * </pre>
     * 
     * @param path the path from which the base name part must be extracted.
     * Cannot be <code>null</code>.
     * @return the <code>path</code> base name. Cannot be <code>null</code>.
     */
    public static String baseName(String path)
    {
        int i = path.lastIndexOf('/');
        if (i < 0) {
            // <path> has no directory.
            return path;
        }

        // A trailing '/' means the path names a directory, so the base name is empty rather than
        // the whole path.
        if (i == (path.length() -1)) {
            // <path> contains no basename.
            return "";
        }

        return path.substring(i + 1);
    }

    /**
     * Extract the extension from a path.
     * <p>
     * This method
     * 
     * <ul>
     * <li>finds the last occurrence of <code>'/'</code>
     *   in <code>path</code> and,</li>
     * <li>after that <code>'/'</code> if any, 
     *   finds the last occurrence of <code>'.'</code>.</li>
     * <li>If the latter <code>'.'</code> is found and is not the last character of 
     *   <code>path</code>, returns whatever follows that <code>'.'</code>.</li>
     * </ul>
     * 
     * "file name extension" is often defined as that substring that
     * starts at the <strong>first</strong> occurrence of
     * 
     * <ul>
     * <li><code>'.'</code> which appears <strong>after</strong>
     *   <code>'/'</code>.</li>
     * </ul>
     * 
     * but here "extension" corresponds more to
     * 
     * <ul>
     * <li>what is found after the file's name (or strictly speaking
     *   after the <strong>last</strong> occurrence of
     *   <code>'.'</code>).</li>
     * </ul>
     * 
     * For example
     * 
     * <pre>
     * extension("a/b/c/name.ex.tt");  // tt
     * extension("a/b/c/.name.");      // ""
     * extension("a/b/c.dir/name");    // ""
     * extension("");                  // ""
     * </pre>
     * 
     * @param path the path from which the extension must be
     * extracted. Cannot be <code>null</code>.
     * @return the extension of <code>path</code>, without the leading
     * <code>'.'</code>. Cannot be <code>null</code>.
     */
    public static String extension(String path)
    {
        // i becomes the index of the first character of the base name, 0 when there is no '/'.
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = 0;
        } else {
            ++i;
        }

        int j = path.lastIndexOf('.');
        // j <= i also rejects a '.' that starts the base name, so ".profile" and "a/.profile" have
        // no extension; a '.' found only in a directory name gives j < i.
        if ((j <= i) || (j == (path.length() - 1))) {
            // <path> contains no usable ".".
            return "";
        }

        return path.substring(j+1);
    }

    /**
     * Return a string composed of all 
     * <ul>
     * <li>characters of <code>path</code> that precede the 
     *   last occurrence of <code>'.'</code> after the last
     *   occurrence of <code>'/'</code>. </li>
     * </ul>
     *   
     * In other words, return <code>path</code> without
     * its ending extension together with its preceding
     * <code>'.'</code>.
     * 
     * @param path the path.
     * @return <code>path</code> without its extension.
     */
    public static String trimExtension(String path)
    {
        // As in extension(), i is the index of the first character of the base name.
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = 0;
        } else {
            ++i;
        }

        int j = path.lastIndexOf('.');
        // Unlike extension(), a trailing '.' is removed here: "name." gives "name", while
        // ".profile" and "a.dir/name" are returned as is.
        if (j <= i) {
            // <path> contains no ".".
            return path;
        }

        return path.substring(0, j);
    }

    /**
     * Truncate the specified path if it is considered too long 
     * (according to specified maximum length) for being displayed in an user
     * interface.
     * <p>
     * For example, if the arguments are
     * like this
     * <pre>truncate("file:/home/someone/XXA/XXXX/XXXXXXXXX/XXXXXXXXXXX/XXXXXXX/file.xml",
     *            '/', 50);</pre>
     * then it will return this
     * <pre>"file:/home/someone/.../XXXXXXXXXXX/XXXXXXX/file.xml"</pre>
     * 
     * @return whatever is given to it if <code>path.length()</code> is not
     * larger than <code>maxLength</code>; else a possibly different string in
     * order to avoid exceeding <code>maxLength</code>.
     */
    public static String truncate(String path, char separator, int maxLength)
    {
        if (path.length() <= maxLength) {
            return path;
        }

        // Need at least 3 segments so that one of them can be replaced by the ellipsis between the
        // first and the last.
        String[] strings = StringUtil.split(path, separator);
        if (strings.length <= 2) {
            return path;
        }
        
        // take strings[0] and strings[n-1]
        int head = 0;
        StringBuffer sb = new StringBuffer();
        sb.append(strings[head]);
        ++head;
        
        int tail = strings.length -1;
        StringBuffer sbTail = new StringBuffer();
        sbTail.append(strings[tail]);
        --tail;

        final String shortEllispis = "...";
        // Length of first + separator + "..." + separator + last, the shortest possible result; it
        // may already exceed maxLength.
        final int minWidth = sb.length() + 1 +
                             shortEllispis.length() +
                             1 + sbTail.length();
        int totalWidth = minWidth;       

        // Alternately add a segment to the tail part and to the head part.
        boolean takeHead = true;
        // Segments are taken from the tail first, then the head, alternately. Stopping when head
        // reaches tail leaves at least one segment out: with 3 segments the loop never runs and
        // "a/b/c" becomes "a/.../c".
        while ((head < tail) && (totalWidth < maxLength)) {
            if (takeHead) {
                sbTail.insert(0, separator);
                sbTail.insert(0, strings[tail]);

                --tail;
                takeHead = false;
            } else {
                sb.append(separator);
                sb.append(strings[head]);
                
                ++head;
                takeHead = true;
            }

            totalWidth = sb.length() + 1 +
                         shortEllispis.length() +
                         1 + sbTail.length();
        }

        sb.append(separator);
        sb.append(shortEllispis);
        sb.append(separator);
        sb.append(sbTail.toString());

        return sb.toString();
    }

    /**
     * Return the path of the specified path relative to 
     * the specified base path. 
     * 
     * @param path the path to be relativized.
     * @param basePath the base path.
     * @return the relative path of <code>path</code> with
     * respect to <code>basePath</code> 
     */
    public static String relativize(String path, String basePath)
    {
        // A path with no '/' is returned as is.
        if (parent(path) == null) {
            return path;
        }

        // The last segment of basePath is dropped, so the path is made relative to the directory
        // containing basePath. Example: "/a/b/c.xml" against "/a/d/e.xml" starts from "/a/d",
        // climbs once to "/a" and gives "../b/c.xml".
        basePath = parent(basePath);

        if (basePath == null) {
            return path;
        }

        StringBuffer sb = new StringBuffer();
        String parent;

        while (basePath != null) {
            parent = basePath;
            
            // The '/' is appended so that "/ab/x" is not treated as lying inside "/a". The root
            // "/" already ends with one.
            if (!parent.endsWith("/")) {
                parent = new StringBuffer().append(parent).append('/').toString();
            }

            if (path.startsWith(parent)) {
                sb.append(path.substring(parent.length()));
                break;
            }
            
            // Each ancestor of basePath that is not a prefix of path adds one level of "../".
            sb.append("../");

            basePath = parent(basePath);
        }

        if (basePath == null) {
            sb.append(path);
        }

        return sb.toString();
    }
    
    /**
     * Unlike dirName(), the result has no trailing '/', except for the root: "a/b/c" gives "a/b",
     * "/a" gives "/", and "/" or "abc" give null.
     */
    public static String parent(String path)
    {
        int i = path.lastIndexOf('/');
        if (i < 0) {
            // <path> has no parent.
            return null;
        }
        if (i == 0) {
            if (path.length() == 1) {
                return null;
            } else {
                return "/";
            }
        }

        return path.substring(0, i);
    }
}
