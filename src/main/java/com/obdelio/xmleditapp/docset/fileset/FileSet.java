/*
 * Defines a document set whose members are files named by entries: either a URL to one file, or a
 * directory URL plus a glob selecting files inside it. Entries come from a single file URL, from a
 * newline-separated specification text, or from an array. The constructor sorts them, renders the
 * canonical specification string that drives equality, hashing and toString, and finds the common
 * ancestor directory. If any entry has a glob, update lists directories through a Drive to compute
 * the members; otherwise the members are simply the entry URLs. createOutline turns the sorted
 * member URLs into a fileset/directory/file element tree, and getMemberURL walks a file element
 * back up that tree to rebuild its URL.
 */
package com.obdelio.xmleditapp.docset.fileset;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.GlobMatcher;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xmleditapp.docset.DocumentSetBase;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.Property;
import com.obdelio.xmleditapp.vdrive.PropertyList;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public final class FileSet extends DocumentSetBase
{
    /**
     * Sorting orders entries by location and then by glob pattern, with a missing glob treated as
     * an empty pattern.
     */
    public static final class Entry implements Comparable<Entry>
    {
        // A member entry consists of a URL + optional filename pattern
        // (optional glob).
        //
        // With no glob, url refers directly to a file.
        //
        // With a glob, url refers to a directory and the entry refers
        // indirectly to all the files matching the glob within this
        // directory. In such case, url always ends with a slash.

        public final URL url;
        /**
         * External form of url after the fragment is dropped, with a trailing slash whenever glob
         * is set; it is used for sorting, for prefix tests against the common ancestor, and in
         * labels.
         */
        public final String location;
        public final GlobMatcher glob;

        public Entry(URL url, GlobMatcher glob)
        {
            // The fragment is removed first, so location, equality and hashing ignore it.
            if (url.getRef() != null)  url = URLUtil.setFragment(url, null);

            String location = url.toExternalForm();
            // Example: "file:/docs" with glob "*.xml" becomes location "file:/docs/". If
            // rebuilding the URL fails, url keeps its old form while location still gets the
            // slash.
            if (glob != null && !location.endsWith("/")) {
                location += "/";
                try {
                    url = new URL(location);
                } catch (MalformedURLException e) {  // Ignored.
                }
            }

            this.url = url;
            this.location = location;
            this.glob = glob;
        }

        @Override
        public int hashCode()
        {
            // Mixing in the glob hash lets one directory with different globs hash apart; equals
            // uses the same two fields.
            int h = url.hashCode();
            if (glob != null) {
                h ^= glob.hashCode();
            }

            return h;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj != null && obj instanceof Entry) {
                Entry other = (Entry) obj;
                return this.url.equals(other.url) &&
                    ObjectUtil.equals(this.glob, other.glob);
            }

            return false;
        }

        @Override
        public String toString()
        {
            StringBuilder buff = new StringBuilder();
            toString(buff);
            return buff.toString();
        }

        public void toString(StringBuilder buff)
        {
            buff.append(location);
            if (glob != null) {
                buff.append(glob.globPattern);
            }
        }

        @Override
        public int compareTo(Entry other)
        {
            int c = this.location.compareTo(other.location);
            if (c == 0) {
                // An entry without a glob sorts before an entry with any non-empty pattern at the
                // same location.
                c = (this.glob == null ? "" : this.glob.globPattern).
                    compareTo(other.glob == null ? "" : other.glob.globPattern);
            }

            return c;
        }

        public String toLabel()
        {
            if (glob != null) {
                StringBuilder buff = new StringBuilder();

                String label = URLUtil.toLabel(url);
                buff.append(label);

                // A separator is added only when the label lacks one: File.separatorChar for file
                // URLs, '/' for all others.
                if (URLUtil.isFileURL(url)) {
                    if (!label.endsWith(File.separator)) {
                        buff.append(File.separatorChar);
                    }
                } else {
                    if (!label.endsWith("/")) {
                        buff.append('/');
                    }
                }

                buff.append(glob.globPattern);
                return buff.toString();
            } else {
                return URLUtil.toLabel(url);
            }
        }

        public String toShortLabel(int maxLength)
        {
            if (glob != null) {
                StringBuilder buff = new StringBuilder();

                // The URL part gets the larger of three quarters of maxLength and what remains
                // after the pattern. Example: maxLength 40 with "*.xml" gives max(30, 35) = 35;
                // with a 20-character pattern it gives max(30, 20) = 30, so the full label can
                // exceed maxLength.
                String globPattern = this.glob.globPattern;

                // Wants "[...]/url/globPattern".
                String label = URLUtil.toShortLabel(
                    url, Math.max(3 * maxLength / 4, maxLength - globPattern.length()));

                buff.append(label);

                if (URLUtil.isFileURL(url)) {
                    if (!label.endsWith(File.separator)) {
                        buff.append(File.separatorChar);
                    }
                } else {
                    if (!label.endsWith("/")) {
                        buff.append('/');
                    }
                }

                buff.append(globPattern);
                return buff.toString();
            } else {
                return URLUtil.toShortLabel(url, maxLength);
            }
        }
    }

    /**
     * Replaces a file URL by an entry for its parent directory. The glob is "*" plus the last
     * extension, or just "*" when the base name has no dot, starts with its only dot, or ends with
     * a dot. Examples: ".../report.v2.xml" gives "*.xml" and ".profile" gives "*". Throws when
     * there is no parent or GlobMatcher.create returns null.
     */
    public static Entry toEntry(URL u) throws IllegalArgumentException
    {
        URL parent = URLUtil.getParent(u);
        GlobMatcher glob = null;

        if (parent != null) {
            String baseName = URLUtil.getBaseName(u);

            int i = baseName.lastIndexOf('.');
            if (i > 0 && i < baseName.length() - 1) 
                glob = GlobMatcher.create("*" + baseName.substring(i));
            else
                glob = GlobMatcher.create("*");
        }

        if (parent != null && glob != null) {
            return new Entry(parent, glob);
        } else {
            throw new IllegalArgumentException(Msg.msg("unusableURL", u));
        }
    }

    public static Entry[] parseEntries(String spec, URL specURL)
        throws IllegalArgumentException
    {
        String[] lines = StringUtil.split(spec, '\n');
        // Sized for every line and trimmed at the end, because blank and comment lines produce no
        // entry.
        Entry[] entries = new Entry[lines.length];

        int count = 0;
        for (String line : lines) {
            line = line.trim();
            if (line.length() == 0 || line.charAt(0) == '#') {  // Skipped.
                continue;
            }

            String u;  // Nullable.
            String pattern;
            GlobMatcher glob;

            int i = line.lastIndexOf('/');
            if (i < 0) {
                u = null;
                pattern = line;
            } else {
                u = line.substring(0, i + 1);
                pattern = line.substring(i + 1);
            }

            if (GlobMatcher.containsGlobChar(pattern, false)) {
                glob = GlobMatcher.create(pattern);
                if (glob == null) {
                    throw new IllegalArgumentException(
                        Msg.msg("invalidGlobPattern", pattern));
                }
            } else {
                // With no glob character in the last segment, the whole line names a single file,
                // not a directory.
                u = line;
                glob = null;
            }

            URL url = null;
            if (u == null) {
                u = specURL.toExternalForm();
                if (u.endsWith("/")) {
                    url = specURL;  // Quick exit.
                } else {
                    url = URLUtil.getParent(specURL);
                }
            } else {
                try {
                    url = URLUtil.createURL(specURL, u);
                } catch (MalformedURLException e) {  // Ignored.
                }
            }

            // Null when resolution against specURL threw, or when specURL has no parent directory.
            if (url == null) {
                throw new IllegalArgumentException(Msg.msg("unusableURL", u));
            }

            entries[count++] = new Entry(url, glob);
        }

        if (count != entries.length) {
            entries = ArrayUtil.trimToSize(entries, count);
        }

        return entries;
    }
    
    /**
     * Joins entries with '\n'. Because the constructor sorts first, the same entries given in any
     * order produce the same string.
     */
    public static String toString(Entry[] entries)
    {
        StringBuilder buff = new StringBuilder();
        
        int i = 0;
        int n = entries.length;
        
        for (; i < n; ++i) {
            if (i > 0)  buff.append('\n');
            buff.append(entries[i]);
        }
        
        return buff.toString();
    }

    public final Entry[] entries;
    public final String specification;

    // null when empty.  Guaranteed to end with "/".
    private URL commonAncestorURL;

    /**
     * True when at least one entry has a glob, so the members depend on directory contents; when
     * false, update does nothing.
     */
    private boolean needUpdate;
    /**
     * Kept sorted with URLUtil.COMPARATOR; doUpdate replaces the whole array.
     */
    private URL[] memberURLs;  // never null.

    /**
     * Loaded on first request by getOutlineStyleSheetURL.
     */
    private URL styleSheetURL;

    /**
     * Creates a FileSet from a file URL.
     * <p>
     * When url is "base/path/filename.ext", the FileSet contains all the
     * files matching "*.ext" within directory "base/path/".
     */
    public FileSet(URL url) throws Exception
    {
        // toEntry runs before the delegated constructor, so an unusable URL fails with
        // IllegalArgumentException.
        this(new Entry[] {toEntry(url)});
    }
    
    /**
     * Creates a FileSet from a specification.
     */
    public FileSet(String spec, URL specURL) throws Exception
    {
        this(parseEntries(spec, specURL));
    }
    
    /**
     * Creates a FileSet from an array of Entry.
     * <p>
     * This method sorts <code>entries</code> in place.
     */
    public FileSet(Entry[] entries) throws Exception
    {
        // Sorting must come before the specification is built, since equality depends on that
        // order. An empty array is accepted and gives no ancestor and an empty member array.
        int n = entries.length;
        if (n > 1) {
            Arrays.sort(entries);
        }

        this.entries = entries;
        this.specification = toString(this.entries);

        if (n > 0) {
            this.commonAncestorURL = commonAncestorURL(entries);
            // Null when climbing parents from the shallowest candidate never reaches a prefix
            // shared by every entry.
            if (this.commonAncestorURL == null) {
                throw new IllegalArgumentException(
                    Msg.msg("inconsistentSpec", specification));
            }
        } else {
            this.commonAncestorURL = null;
        }

        needUpdate = false;
        for (Entry entry : entries) {
            if (entry.glob != null) {
                needUpdate = true;
                break;
            }
        }

        if (!needUpdate) {
            // No directory listing is needed: the members are the entries.

            this.memberURLs = new URL[n];
            for (int i = 0; i < n; ++i) {
                this.memberURLs[i] = entries[i].url;
            }

            if (n > 1) {
                // Entries were sorted by location and glob, which is not the order of
                // URLUtil.COMPARATOR, so the member URLs are sorted again.
                Arrays.sort(this.memberURLs, URLUtil.COMPARATOR);
            }
        } else {
            // The first directory listing happens here with no parent component, so constructing a
            // set with a glob entry performs I/O and can throw.
            update(null);
        }
    }

    private static URL commonAncestorURL(Entry[] entries)
        throws IllegalArgumentException
    {
        URL shallowest = null;
        int maxSize = Integer.MAX_VALUE;

        for (Entry entry : entries) {
            if (entry.glob != null) {
                int size = depth(entry.url);
                if (size < maxSize) {
                    shallowest = entry.url;
                    maxSize = size;
                }
            } else {
                URL parent = URLUtil.getParent(entry.url);
                if (parent == null) {
                    throw new IllegalArgumentException(
                        Msg.msg("unusableURL", entry.location));
                }

                int size = depth(parent);
                if (size < maxSize) {
                    shallowest = parent;
                    maxSize = size;
                }
            }
        }

        while (shallowest != null) {
            String s = shallowest.toExternalForm();

            boolean found = true;
            for (Entry entry : entries) {
                if (!entry.location.startsWith(s)) {
                    found = false;
                    break;
                }
            }

            if (found) break;

            shallowest = URLUtil.getParent(shallowest);
        }

        return shallowest;
    }

    /**
     * Counts '/' characters in the path, so "/a/b/" gives 3. A null path gives 0.
     */
    private static int depth(URL u)
    {
        int depth = 0;

        String p = u.getPath();
        if (p != null) {
            int i = 0;
            int n = p.length();

            for (; i < n; ++i) {
                if (p.charAt(i) == '/') {
                    ++depth;
                }
            }
        }

        return depth;
    }

    /**
     * True if url matches one of the entries.
     */
    public boolean includes(URL url)
    {
        // A glob entry matches when the URL's parent equals the entry URL and its base name
        // matches the glob. A file entry needs an equal URL. Base name and parent are computed
        // once, and only when a glob entry is reached. memberURLs is not consulted, so files
        // created after the last update also match.
        String base = null;
        URL parent = null;

        for (Entry entry : this.entries) {
            if (entry.glob != null) {
                if (base == null) {
                    base = URLUtil.getBaseName(url);
                    parent = URLUtil.getParent(url);
                }

                if (entry.url.equals(parent) &&
                    base != null && entry.glob.matches(base)) {
                    return true;
                }
            } else {
                if (url.equals(entry.url)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Based only on specification, so two sets with the same sorted entries are equal even
        // when their member lists differ.
        return specification.hashCode();
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof FileSet) {
            return specification.equals(((FileSet) obj).specification);
        } else {
            return false;
        }
    }
    
    @Override
    public String toString()
    {
        return specification;
    }
    
    @Override
    public URL getSpecificationURL()
    {
        // Returns null even for a set parsed from a specification, because the constructor does
        // not keep specURL.
        return null;
    }

    @Override
    public URL[] getMemberURLs()
    {
        return memberURLs;
    }

    @Override
    public void update(Component parent) throws Exception
    {
        // Without globs the members were fixed at construction.
        if (!needUpdate)  return;

        // The drive is chosen from the first entry alone. Entries whose path PathUtil.fromURL
        // cannot express against that drive's root are skipped in doUpdate.
        URL firstURL = entries[0].url;
        Drive drive = Drives.get(firstURL, null);
        try {
            doUpdate(drive);
        } finally {
            // Released in finally, so the drive is returned even when listing throws.
            Drives.release(drive);
        }
    }

    private void doUpdate(Drive drive) throws IOException
    {
        URI root = drive.getRootURI();

        String path;

        // A set, so a file matched by two entries, or named directly and also by a glob, is
        // counted once.
        HashSet<URL> set = new HashSet<URL>();
        for (Entry entry : entries) {
            path = PathUtil.fromURL(entry.url, root);
            if (path == null) continue;

            GlobMatcher glob = entry.glob;
            if (glob == null) {
                set.add(entry.url);
            } else {
                PropertyList[] lists =
                    drive.getProperties(path, Property.SHORT_LISTING, true);

                // The first list describes the directory itself.
                for (int i = 1, n = lists.length; i < n; ++i) {
                    PropertyList list = lists[i];
                    // Entries that are not files are skipped even when their names match the glob.
                    if (list.isFile() && glob.matches(list.getName())) {
                        set.add(PathUtil.toURL(list.path, false, root));
                    }
                }
            }
        }

        int n = set.size();
        memberURLs = new URL[n];
        set.toArray(memberURLs);

        if (n > 1) {
            Arrays.sort(memberURLs, URLUtil.COMPARATOR);
        }
    }

    @Override
    public Document createOutline()
    {
        // Builds a fileset element carrying the ancestor URL. For each member under the ancestor,
        // it strips that prefix, splits the rest on '/', decodes each segment, and reuses or
        // creates a directory element for every segment but the last. A file element is then
        // appended for the last segment. Example: ancestor "file:/a/" and member "file:/a/b/x.xml"
        // give directory name="b" containing file name="x.xml". Built from the current memberURLs,
        // so call it after update.
        Document outline = new Document();

        Element root = new Element(FILESET_NAME);
        outline.appendChild(root);

        int n = this.memberURLs.length;

        if (n > 0) {
            String rootString = commonAncestorURL.toExternalForm();
            assert(rootString.endsWith("/"));

            int rootStringLength = rootString.length();

            root.putAttribute(URL_NAME, rootString);

            for (int i = 0; i < n; ++i) {
                String s = memberURLs[i].toExternalForm();

                // A member outside the ancestor is left out of the outline rather than placed at
                // the root.
                if (!s.startsWith(rootString)) continue;

                s = s.substring(rootStringLength);

                // An empty remainder means the member is the ancestor itself, which has no file
                // element.
                if (s.length() == 0) continue;

                String[] path = StringUtil.split(s, '/');

                Element parent = root;
                int lastIndex = path.length - 1;

                for (int j = 0; j < lastIndex; ++j) {
                    String name = URIComponent.decode(path[j]);

                    // Empty segments add no directory level.
                    if (name.length() > 0) {
                        Element directory =
                            findChildDirectory(parent, name);
                        if (directory == null) {
                            directory = new Element(DIRECTORY_NAME);
                            directory.putAttribute(NAME_NAME, name);

                            parent.appendChild(directory);
                        }

                        parent = directory;
                    }
                }

                String name = URIComponent.decode(path[lastIndex]);
                // An empty last segment, as from a trailing slash, produces no file element.
                if (name.length() > 0) {
                    Element file = new Element(FILE_NAME);
                    file.putAttribute(NAME_NAME, name);

                    parent.appendChild(file);
                }
            }
        }

        return outline;
    }

    /**
     * Scans direct children only, in order, so each lookup costs time linear in the number of
     * siblings. Names are compared by reference against DIRECTORY_NAME, the same way getMemberURL
     * compares with FILE_NAME.
     */
    private static Element findChildDirectory(Element parent, String name)
    {
        for (Node node = parent.getFirstChild(); node != null;
                node = node.getNextSibling()) {
            if (node.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) node;
                if (elem.getName() == DIRECTORY_NAME) {
                    if (name.equals(elem.getAttribute(NAME_NAME)))
                        return elem;
                }
            }
        }

        return null;
    }

    @Override
    public Document updateOutline(Document outline, Document[] changedMembers)
    {
        // FileSet does not exploit changedMembers: the outline is returned
        // unchanged.

        return outline;
    }

    @Override
    public URL getOutlineStyleSheetURL()
    {
        // Looked up relative to FileSet's package. If the resource is absent the field stays null
        // and the lookup repeats on the next call.
        if (styleSheetURL == null) {
            styleSheetURL = FileSet.class.getResource("fileset.css");
        }

        return styleSheetURL;
    }

    @Override
    public URL getMemberURL(Element elem)
    {
        // Only file elements map to members; directory and root elements give null.
        if (elem.getName() != FILE_NAME)  return null;

        // A file URL may contain arbitrary characters (like space). This is
        // why we URI-escape filenames.

        StringBuilder buff = new StringBuilder();

        // Prepends each quoted name, with '/' between levels, until it reaches an element with no
        // name attribute (the fileset root), whose url attribute is prepended last. Example:
        // "x.xml" becomes "b/x.xml", then "file:/a/b/x.xml".
        Element current = elem;
        while (current != null) {
            String name = current.getAttribute(NAME_NAME);
            if (name == null) {
                buff.insert(0, current.getAttribute(URL_NAME));
                break;
            }

            if (current != elem) {
                buff.insert(0, "/");
            }

            buff.insert(0, URIComponent.quotePath(name));
            current = current.getParentElement();
        }

        // Null when the assembled text is not a valid URL, for example when no root url was
        // reached and only a relative path was built.
        URL url = null;
        try {
            url = new URL(buff.toString());
        } catch (MalformedURLException e) {  // Ignored.
        }

        return url;
    }

    @Override
    public boolean hasOptions()
    {
        // editOptions likewise returns false and opens nothing.
        return false;
    }

    @Override
    public boolean editOptions(Component parent)
    {
        return false;
    }

    /**
     * Element and attribute names of the outline document, shared by createOutline,
     * findChildDirectory and getMemberURL.
     */
    private static final Name FILESET_NAME = Name.get("fileset");
    private static final Name URL_NAME = Name.get("url");
    private static final Name DIRECTORY_NAME = Name.get("directory");
    private static final Name FILE_NAME = Name.get("file");
    private static final Name NAME_NAME = Name.get("name");
}
