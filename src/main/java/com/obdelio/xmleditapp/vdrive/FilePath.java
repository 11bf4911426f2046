package com.obdelio.xmleditapp.vdrive;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * A FilePath represents a file or directory of the virtual hierarchical
 * filesystem of a Drive.
 */
public final class FilePath
	implements Constants
{
	/**
	 * Together with path, this defines equality and the hash code.
	 */
	Drive drive;
	// Always starts with a '/' (whatever the underlying OS's convention).
	String path;

	/**
	 * A relative path is appended to the parent's path; an absolute path ignores the parent.
	 */
	public FilePath(FilePath parent, String path)
	    throws IllegalArgumentException {
		this(parent.drive, join(parent.path, path));
	}

	/**
	 * Joins with exactly one '/' between the parts. E.g. "/a" and "b" give "/a/b", and "/a/" and
	 * "b" also give "/a/b".
	 */
	private static String join(String parent, String path)
	    throws IllegalArgumentException {
		if (parent == null || parent.trim().length() == 0) {
			throw new IllegalArgumentException("null or empty parent");
		} else if (path == null || path.trim().length() == 0) {
			throw new IllegalArgumentException("null or empty path");
		} else {
			String ret;
			if (path.startsWith("/")) {
				ret = path;
			} else {
				StringBuilder result = new StringBuilder(parent);
				if (!parent.endsWith("/")) {
					result.append('/');
				}
				result.append(path);

				ret = result.toString();
			}

			return ret;
		}
	}

	/**
	 * A relative path is resolved against the root directory of the drive before it is normalized.
	 * A null path reaches normalize, which rejects it.
	 */
	public FilePath(Drive drive, String path)
	    throws IllegalArgumentException {

		if (path != null) {
			if (!path.startsWith("/")) {
				path = join("/", path);
			}
			// else absolute path.
		}

		this.drive = drive;
		this.path = normalize(path);
	}

	/**
	 * Returns "/" or a path with no trailing '/' and no empty, "." or ".." segments. E.g.
	 * "/a//./b/../c/" gives "/a/c". Throws if a ".." would climb above the root or a segment is
	 * blank.
	 */
	private static String normalize(String path)
	    throws IllegalArgumentException {
		// Check.

		if (path == null || path.trim().length() == 0) {
			throw new IllegalArgumentException("null or empty path");
		}

		if (!path.startsWith("/")) {
			throw new IllegalArgumentException("'" + path + "' must be absolute");
		}

		// Remove leading and trailing '/'.

		int beg = 0;
		int end = path.length()-1;

		while (beg <= end && path.charAt(beg) == '/') {
			++beg;
		}

		while (end >= beg && path.charAt(end) == '/') {
			--end;
		}

		// All '/' must be removed then. E.g.: "///".
		if (beg > end) {
			return "/";
		}

		// Set when a ".." segment is found.
		boolean hasDotDot = false;
		StringBuilder buf = new StringBuilder();

		// Empty segments come from runs of '/', as in "a//b".
		String[] segments = StringUtil.split(path.substring(beg, end+1), '/');

		// Don't keep empty segments or "." segments.
		for (int i = 0; i < segments.length; ++i) {
			String s = segments[i];
			if (s.length() == 0 || ".".equals(s)) {
				continue;
			} else if (s.trim().length() == 0) {
				throw new IllegalArgumentException("'" + path + "', malformed path");
			}

			if (buf.length() > 0) {
				buf.append('/');
			}
			buf.append(s);

			if ("..".equals(s)) {
				hasDotDot = true;
			}
		}

		// Resolve the ".." segments.

		if (hasDotDot) {
			segments = StringUtil.split(buf.toString(), '/');
			buf = new StringBuilder();

			// This scans backwards so that each ".." run can cancel the segments just before it.
			int skip = 0;
			for (int i = segments.length-1; i >= 0; --i) {
				String s = segments[i];

				if ("..".equals(s)) {
					// Each ".." cancels one preceding non ".." segment.
					++skip;
				} else if (skip > 0) {
					--skip;
				} else {
					if (buf.length() > 0) {
						buf.insert(0, '/');
					}
					buf.insert(0, s);
				}
			}

			// The ".." segments need more preceding segments than exist, as in "/a/../..".
			if (skip > 0) {
				// Malformed. Too many "..".
				throw new IllegalArgumentException("'" + path +
					"', malformed path");
			}
		}

		buf.insert(0, '/');
		return buf.toString();
	}

	public Drive getDrive() {
		return drive;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Returns the name of the file or directory denoted by this path. This is
	 * just the last name in the name sequence. For the root of the hierarchy,
	 * "/" is returned.
	 */
	public String getName() {
		if ("/".equals(path)) { // root of the hierarchy
			return "/";
		} else {
			int slash = path.lastIndexOf('/');
			return path.substring(slash+1);
		}
	}

	/**
	 * Returns the "extension" of the name of this path, that is, given
	 * "autoexec.bat", returns "bat". If the extension is absent, returns the
	 * empty string.
	 */
	public String getExtension() {
		String name = getName();
		int dot = name.lastIndexOf('.');
		// A leading dot, as in ".profile", does not start an extension.
		if (dot <= 0) {
			return "";
		} else {
			return name.substring(dot+1);
		}
	}

	/**
	 * Returns the FilePath of the parent of this file or directory. Returns
	 * null if this FilePath does not name a parent. This happens only when
	 * this FilePath denotes the root of the filesystem.
	 */
	public FilePath getParent() {
		if ("/".equals(path)) { // root of the hierarchy
			return null;
		}

		int slash = path.lastIndexOf('/');
		String parentPath;
		// Because the path is normalized, a slash at index 0 means a direct child of the root.
		if (slash == 0) { // case of /filename
			parentPath = "/";
		} else {
			parentPath = path.substring(0, slash);
		}

		return new FilePath(drive, parentPath);
	}

	// Properties.

	/**
	 * Returns <b>true</b> if and only if the file or directory denoted by this
	 * path exists and is accessible.
	 */
	public boolean exists()
		throws IOException {
		// The drive returns no IS_DIRECTORY value for a missing or inaccessible path.
		return hasProperty(IS_DIRECTORY);
	}

	public boolean isFile()
		throws IOException {
		Boolean isDirectory = (Boolean) getProperty(IS_DIRECTORY);
		// A null value means the path does not exist, so both isFile and isDirectory are false.
		return isDirectory != null && !isDirectory;
	}

	public boolean isDirectory()
		throws IOException {
		Boolean isDirectory = (Boolean) getProperty(IS_DIRECTORY);
		return isDirectory != null && isDirectory;
	}

	/**
	 * Returns the length of the file denoted by this path measured in bytes.
	 * Returns -1 if the length could not be determined.
	 */
	public long getLength()
		throws IOException {

		Long length = (Long) getProperty(LENGTH);
		return length == null ? -1L : length.longValue();
	}

	/**
	 * Returns the MIME type of this file or directory or null.
	 */
	public String getContentType()
		throws IOException {
		return (String) getProperty(CONTENT_TYPE);
	}

	/**
	 * Returns the time that the file or directory denoted by this path was
	 * last modifed, expressed as milliseconds since the epoch (00:00:00 GMT,
	 * January 1, 1970), or -1 if it could not be determined.
	 */
	public long getLastModified()
		throws IOException {
		Date date = (Date) getProperty(LAST_MODIFIED);
		return date == null ? -1L : date.getTime();
	}

	/**
	 * Returns null when the drive cannot lock this file or directory; otherwise returns the lock
	 * (not deep, with the preferred timeout) the drive took.
	 */
	public FilePathLock lock(boolean shared, String owner)
		throws IOException {

		return drive.lock(path, shared, false, Drive.getPreferredLockTimeout(),
			owner);
	}

	/**
	 * Throws IllegalArgumentException when lock is null or was not taken by a drive.
	 */
	public boolean unlock(FilePathLock lock)
		throws IOException {

		if (!(lock instanceof Lock)) {
			throw new IllegalArgumentException("not a drive lock: " + lock);
		}
		return drive.unlock(path, (Lock) lock) != null;
	}

	/**
	 * Returns null when the drive lists no locks for this path.
	 */
	public FilePathLock[] getLocks()
		throws IOException {

		PropertyList list = drive.getProperties(path,
			new String[] { Property.LOCKS });
		return (list == null) ? null : list.getLocks();
	}

	// Generic properties.

	public Object getProperty(String name)
		throws IOException {
		return drive.getProperty(path, name);
	}

	public boolean hasProperty(String name)
		throws IOException {
		return getProperty(name) != null;
	}

	public boolean setProperty(String name, Object value)
		throws IOException {
		drive.setProperty(path, name, value);
		return true;
	}

	// Services.

	/**
	 * Returns the children of the directory denoted by this path, as listed
	 * by the drive. Returns null if this path is not a directory.
	 */
	public FilePath[] list()
		throws IOException {
		PropertyList[] lists = drive.getProperties(path, Property.SHORT_LISTING,
			true);
		if (lists == null) {
			return null;
		}

		// The directory itself is listed with its members.
		boolean isDirectory = false;
		ArrayList<FilePath> members = new ArrayList<FilePath>();
		for (PropertyList list : lists) {
			if (path.equals(list.path)) {
				isDirectory = list.isDirectory();
			} else {
				members.add(new FilePath(drive, list.path));
			}
		}
		return isDirectory ? members.toArray(new FilePath[members.size()]) : null;
	}

	public boolean mkdirs()
		throws IOException {
		return drive.mkdirs(path);
	}

	public boolean delete()
		throws IOException {
		return drive.delete(path);
	}

	public void renameTo(FilePath dest)
		throws IOException {
		drive.move(path, dest.path, false);
	}

	public void copyTo(FilePath dest)
		throws IOException {
		drive.copy(path, dest.path, true, true);
	}

	/**
	 * When dest is an existing directory, src is copied inside it under its own name. Directories
	 * are merged recursively, but a file never overwrites a directory and a directory never
	 * overwrites a file.
	 */
	public static void copy(FilePath src, FilePath dest)
		throws IOException {
		if (dest.isDirectory()) {
			dest = new FilePath(dest, src.getName());
		}

		if (src.isFile()) {
			if (dest.isDirectory()) {
				throw new IOException(Msg.msg("cannotOverwriteDirWithFile",
					dest.path, src.path));
			} else {
				src.copyTo(dest);
			}
		} else {
			if (dest.isFile()) {
				throw new IOException(Msg.msg("cannotOverwriteFileWithDir",
					dest.path, src.path));
			}

			if (!dest.exists()) {
				dest.mkdirs();
			}

			copyAllFiles(src, dest);
		}
	}

	/**
	 * The same type conflicts are checked for every entry, so a copy can stop partway with some
	 * entries already copied.
	 */
	private static void copyAllFiles(FilePath src, FilePath dest)
		throws IOException {
		FilePath[] list = src.list();
		if (list == null) {
			throw new IOException(Msg.msg("cannotListDir", src));
		}

		for (int i = 0; i < list.length; ++i) {
			FilePath f = list[i];
			FilePath target = new FilePath(dest, f.getName());

			if (f.isFile()) {
				if (target.isDirectory()) {
					throw new IOException(Msg.msg("cannotOverwriteDirWithFile",
						target.path, f.path));
				} else {
					f.copyTo(target);
				}
			} else {
				if (target.isFile()) {
					throw new IOException(Msg.msg("cannotOverwriteFileWithDir",
						target.path, f.path));
				}

				if (!target.exists()) {
					target.mkdirs();
				}

				copyAllFiles(f, target);
			}
		}
	}

	/**
	 * Returns a stream to read from the file denoted by this path, without
	 * a lock.
	 */
	public InputStream getInputStream()
		throws IOException {
		return getInputStream(null);
	}

	/**
	 * The drive itself sends the tokens of the locks it holds, so lock is not needed here.
	 */
	public InputStream getInputStream(FilePathLock lock)
		throws IOException {
		return drive.openInputStream(path);
	}

	/**
	 * Returns a stream to write to the file denoted by this path, without
	 * a lock or a content type.
	 */
	public OutputStream getOutputStream()
		throws IOException {

		return getOutputStream(null, null);
	}

	/**
	 * The drive itself sends the tokens of the locks it holds, so lock is not needed here.
	 *
	 * @param contentType MIME type of the written file, or null.
	 */
	public OutputStream getOutputStream(FilePathLock lock, String contentType)
		throws IOException {
		return drive.openOutputStream(path, contentType);
	}

	// Misc.

	@Override
	public int hashCode() {
		// The hash code must stay consistent with equals, which compares both drive and path.
		return drive.hashCode() ^ path.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof FilePath) {
			FilePath another = (FilePath) obj;
			return ObjectUtil.equals(drive, another.drive) &&
				ObjectUtil.equals(path, another.path);
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		URI uri = toURI();
		if (uri == null) {
			return path;
		} else {
			return uri.toString();
		}
	}

	public URI toURI() {
		URI uri = null;
		URI rootURI = drive.getRootURI();

		if (rootURI != null) {
			try {
				// The leading '/' of path is dropped, since the root URI path is expected to end
				// with '/'. E.g. root "/dav/" and path "/a" give "/dav/a".
				uri = new URI(rootURI.getScheme(), rootURI.getUserInfo(),
					rootURI.getHost(), rootURI.getPort(),
					rootURI.getPath() + path.substring(1), null, null);
			} catch (URISyntaxException e) {
				// A URI that cannot be built is reported as null, and toString then falls back to
				// the plain path.
				e.printStackTrace();
			}
		}

		return uri;
	}

	public URL toURL() {
		URL url = null;
		URI uri = toURI();

		if (uri != null) {
			try {
				url = uri.toURL();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		return url;
	}

	public static FilePath fromURL(Drive drive, URL url) {
		URI uri = URLUtil.urlToURI(url);
		if (uri == null) {
			return null;
		}

		return fromURI(drive, uri);
	}

	public static FilePath fromURI(Drive drive, URI uri) {
		FilePath ret = null;
		URI rootURI = drive.getRootURI();

		if (rootURI != null) {
			String rootURIStr = rootURI.toString();
			String uriStr = uri.toString();

			if (uriStr.startsWith(rootURIStr)) {
				// Subtracting 1 keeps the root URI's trailing '/', which makes the result an
				// absolute path. Only URIs that begin with the root URI are accepted; any others
				// give null.
				String path = uriStr.substring(rootURIStr.length()-1);

				ret = new FilePath(drive, URIComponent.decode(path));
			}
		}

		return ret;
	}
}
