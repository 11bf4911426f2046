/*
 * Provides a virtual drive backed by the local file system. doConnect maps the connection URI to a
 * root directory (a drive letter or UNC share on Windows, "/" elsewhere) and records rootDir and
 * rootPrefixLength; pathToFile and fileToPath then convert drive paths, which start with "/", to
 * and from File objects under that root. Locks are advisory: a locked file has a companion lock
 * file holding the username and an optional owner. Each read, creation or removal of a lock file
 * runs between beginLockOp and endLockOp, which try to hold an OS lock on the target file. Setting
 * properties, opening output, moving and deleting first check or remove the lock using the
 * username found at connect time.
 */
package com.obdelio.xmleditapp.vdrive.file;

import com.obdelio.netutil.PasswordUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Lock;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.Property;
import com.obdelio.xmleditapp.vdrive.PropertyList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class FileDrive extends Drive
{
    /**
     * Written into lock files and compared with the username read from them to decide lock
     * ownership; set by doConnect.
     */
    private String username;

    private File rootDir;
    /**
     * Count of leading characters fileToPath strips from a File path. For "C:" the root "C:\" has
     * length 3, so 2 is used and "C:\docs\a.xml" becomes "\docs\a.xml", keeping the separator that
     * turns into the leading "/". For a share "\\host\share" the whole 12 characters go, so
     * "\\host\share\a" gives "\a". On other systems it is 0 because paths already start with "/".
     */
    private int rootPrefixLength;

    public FileDrive()
    {
    }

    /*
     * Connection.
     */

    // Overrides Drive.
    protected String doConnect(URI uri, int timeout)
	throws IOException
    {
	username = PasswordUtil.getUserName();
	// A missing or blank user name falls back to "XXE", so lock files never hold an empty
	// username.
	if (username == null || (username = username.trim()).length() == 0)
	    username = "XXE";

	// URI --> File.

	File dir = null;

	try {
	    // The URL is rebuilt from the raw, still escaped authority and path; any failure here,
	    // including a malformed URI, is reported as unsupportedURI.
	    URL url = new URL("file", uri.getRawAuthority(), uri.getRawPath());
	    dir = URLUtil.urlToFile(url);
	} catch (Exception e) {
	    throw new IOException(Msg.msg("unsupportedURI", uri,
					  ThrowableUtil.reason(e)));
	}

        // File --> rootDir.

        URI root = null;

	if (SystemUtil.IS_WINDOWS) {
            String path = dir.getPath();

            driveMatcher.reset(path);

            // For example "C:\docs\a.xml" matches with group "C:", giving root URI "file:/C:/". A
            // bare "C:" does not match, because driveRE needs a backslash after the colon.
            if (driveMatcher.matches() && driveMatcher.groupCount() == 1) {
                String drive = driveMatcher.group(1); // Colon included.
                root = createFileURI(null, "/" + drive + '/');
                rootDir = new File(drive + '\\');
                rootPrefixLength = rootDir.getPath().length() - 1;
            } else {
                uncMatcher.reset(path);

                if (uncMatcher.matches() &&
                    uncMatcher.groupCount() == 2) {
                    String host = uncMatcher.group(1);
                    String share = uncMatcher.group(2);
                    root = createFileURI(host, "/" + share + '/');
                    rootDir = new File("\\\\" + host + '\\' + share);
                    rootPrefixLength = rootDir.getPath().length();
                } else {
                    // A Windows path of neither shape cannot be given a root, so connecting fails.
                    throw new IOException(Msg.msg("unsupportedURI", uri,
                        Msg.msg("doesNotMatchRE",
                                path, driveRE, uncRE)));
                }
            }
        } else {
            root = createFileURI(null, "/");
            rootDir = new File("/");
            rootPrefixLength = 0;
        }

        rootURI.set(root);

	// File --> path.

	return fileToPath(dir);
    }

    /**
     * The four-argument URI constructor quotes characters that are illegal in the path; its syntax
     * errors are rewrapped as IOException naming the host, or "(null)", and the path.
     */
    private static final URI createFileURI(String host, String path)
        throws IOException
    {
        try {
            return new URI("file", host, path, null);
        } catch (URISyntaxException e) {
            throw new IOException("cannot create file URI using " +
                "host='" + (host == null? "(null)" : host) + 
                "' and path='" + path + "': " + ThrowableUtil.reason(e));
        }
    }

    /**
     * Inverse of pathToFile: the root directory maps to "/", and any other file loses
     * rootPrefixLength characters and has its separators turned into "/".
     */
    private String fileToPath(File file)
        throws IOException
    {
        if (rootDir.equals(file))
            return "/";

        String path = file.getPath();

        if (rootPrefixLength > 0)
            path = path.substring(rootPrefixLength);

        if (File.separatorChar != '/')
            path = path.replace(File.separatorChar, '/');

        return path;
    }

    // Overrides Drive.
    protected void doDisconnect()
	throws IOException
    {
	// Clears the connection state, so path conversions need a new connect.
	username = null;
        rootDir = null;
        rootPrefixLength = 0;
    }

    // Overrides Drive.
    public synchronized int getCapabilities()
    {
        return SET_LAST_MODIFIED | LOCK_FILE | CREATE_EXCLUSIVE_LOCK;
    }

    // Overrides Drive.
    protected PropertyList[] doGetProperties(String path, 
	String[] propertyNames, boolean recurse)
	throws IOException
    {
 	// A missing file yields an empty array. With recurse set, only the directory's direct children
 	// are listed, not deeper levels, and the directory's own list is placed first.
 	File file = pathToFile(path);

	if (!file.exists())
	    return PropertyList.NO_PROPERTY_LISTS;

	PropertyList pathList = 
	    new PropertyList(path, getProps(file, propertyNames));

	PropertyList[] ret;

	if (recurse && file.isDirectory()) {
	    ArrayList<PropertyList> v = new ArrayList<PropertyList>();

 	    String[] files = FileUtil.checkedList(file);

	    for (int i = 0; i < files.length; ++i) {
 		String f = files[i];
                File fil = null;

		// The short-circuit means fil is built only for names other than "." and "..". Hidden
		// entries are skipped, which leaves out lock files: on Unix their names start with ".",
		// and on Windows lockImpl marks them hidden.
		if (".".equals(f) || "..".equals(f) ||
		    (fil = new File(file, f)).isHidden())
		    continue;

		v.add(new PropertyList(PathUtil.resolve(path, f), 
				       getProps(fil, propertyNames)));
            }

 	    // The parent's list is added after the loop but at index 0, so callers find it first.
 	    v.add(0, pathList);
 
	    ret = v.toArray(PropertyList.NO_PROPERTY_LISTS);
	} else {
	    ret = new PropertyList[] { pathList };
	}

	return ret;
    }

    /**
     * Expects path to begin with "/", which substring(1) drops; "/docs/a.xml" becomes rootDir plus
     * "docs\a.xml" on Windows. There the result is canonicalized, and a canonicalization failure
     * leaves the plain file.
     */
    private File pathToFile(String path)
    {
        if ("/".equals(path)) {
            return rootDir;
        }

        String s = path.substring(1);

        if (File.separatorChar != '/')
            s = s.replace('/', File.separatorChar);

        File file = new File(rootDir, s);

        if (SystemUtil.IS_WINDOWS) {
            try {
                file = file.getCanonicalFile();
            } catch (IOException ignored) {}
	}

        return file;
    }

    /**
     * Returns one Property per requested name, in the same order. Unknown names, LENGTH of a
     * directory, a lastModified of 0 and a file without a lock file all give a null value.
     */
    private static Property[] getProps(File file, String[] propertyNames) 
	throws IOException
    {
	String name;

	int len = propertyNames.length;
	Property[] props = new Property[len];

	for (int i = 0; i < len; ++i) {
	    Object v = null;

	    name = propertyNames[i];

	    if ("IS_DIRECTORY".equals(name)) {
		v = file.isDirectory()? Boolean.TRUE : Boolean.FALSE;
	    } else if ("LENGTH".equals(name)) {
		if (!file.isDirectory())
		    v = Long.valueOf(file.length());
	    } else if ("LAST_MODIFIED".equals(name)) {
		long lastModified = file.lastModified();
		if (lastModified > 0) {
		    v = new Date(lastModified);
		}
	    } else if ("IS_READ_ONLY".equals(name)) {
		// Read-only is the negation of canWrite, so a file that does not exist also reports true.
		v = file.canWrite()? Boolean.FALSE : Boolean.TRUE;
	    } else if ("LOCKS".equals(name)) {
                // A lock is recorded in a companion lock file, see
                // fileToLockFile.
		LockImpl lock = getLock(file);

		if (lock != null) {
		    v = new Lock [] { lock };
                }
	    }

	    props[i] = new Property(name, v);
	}

	return props;
    }

    /**
     * Every lock is exclusive and shallow. lockFile identifies it: doUnlock compares it with the
     * lock file computed for the target.
     */
    private static final class LockImpl implements Lock
    {
	public final File lockFile;
	public final String username;
	public final String owner;

	public LockImpl(File lockFile, String username, String owner)
	{
	    this.lockFile = lockFile;
	    this.username = username;
	    this.owner = owner;
	}

	// Overrides Lock.
	public boolean isShared()
	{
	    return false;
	}

	// Overrides Lock.
	public boolean isDeep()
	{
	    return false;
	}

	// Overrides Lock.
	public String getOwner()
	{
	    return owner;
	}

	// Overrides Lock.
	public int getTimeout()
	{
	    // Always -1; nothing in this class removes a lock file when time passes.
	    return -1;
	}

	// Overrides Object.
	public String toString()
	{
	    StringBuilder buf = new StringBuilder();

	    buf.append("LockImpl[lockFile=");
	    buf.append(lockFile);
	    buf.append(",username=");
	    buf.append(username);

	    if (owner != null) {
		buf.append(",owner=");
		buf.append(owner);
	    }

	    buf.append(']');

	    return buf.toString();
	}
    }

    /**
     * Only regular files can carry a lock; for a directory null is returned without touching the
     * disk.
     */
    private static LockImpl getLock(File file)
	throws IOException
    {
	LockImpl lock = null;

	if (file.isFile()) {
	    // handles is null when no OS lock could be taken, and the lock file is read anyway.
	    Object[] handles = beginLockOp(file);

	    try {
		lock = getLockImpl(file);
	    } finally {
		endLockOp(handles);
	    }
	}

	return lock;
    }
 
    /*
     * Properties.
     */

    // Overrides Drive.
    protected void doSetProperties(String path, Property[] properties)
	throws IOException
    {
	File file = pathToFile(path);

	if (!file.exists())
	    throw new IOException(Msg.msg("doesNotExist", file));
	
	// Only LAST_MODIFIED is applied; other property names are silently ignored, and its value must
	// be a Date or the cast fails.
	checkLock(file);

	for (int i = 0; i < properties.length; ++i) {
	    Property prop = properties[i];

	    if ("LAST_MODIFIED".equals(prop.name)) {
		FileUtil.checkedSetLastModified(file, 
		    ((Date) prop.value).getTime());
	    }
	}
    }

    private void checkLock(File file)
	throws IOException
    {
	LockImpl lock = getLock(file);

	// A file passes when it has no lock or when the lock's username equals ours; the owner string
	// is never compared.
	if (lock != null && !lock.username.equals(username)) {
	    throw new IOException(Msg.msg("notLockOwner", 
					  file,
					  lock.username, 
					  Drive.getLockOwner(lock)));
	}
    }

    /*
     * mkdir.
     */

    // Overrides Drive.
    protected boolean doMkdir(String path)
	throws IOException
    {
 	File dir = pathToFile(path);

	// false signals that the directory was already there rather than newly made.
	if (dir.isDirectory())
	    return false;

	FileUtil.checkedMkdir(dir);
	return true;
    }

    /*
     * delete.
     */

    // Overrides Drive.
    protected boolean doDelete(String path)
	throws IOException
    {
	File file = pathToFile(path);

	// A missing path reports false instead of failing.
	if (!file.exists())
	    return false;

	delete(file);
	return true;
    }

    /**
     * Depth-first: a directory's entries go before the directory itself. Each regular file is
     * unlocked first, so a file locked under another username throws notLockOwner and stops the
     * delete with earlier entries already gone.
     */
    private void delete(File file)
	throws IOException
    {
	if (file.isDirectory()) {
	    File[] files = FileUtil.checkedListFiles(file);

	    for (int i = 0; i < files.length; ++i)
		delete(files[i]);

	    FileUtil.checkedDelete(file);
	} else if (file.isFile()) {
	    unlock(file);
	    FileUtil.checkedDelete(file);
	}
    }
 
    /*
     * copy.
     */

    // Overrides Drive.
    protected void doCopy(String src, String dest, boolean overwrite, 
	boolean recurse)
	throws IOException
    {
	File src_ = pathToFile(src);
	File dest_ = pathToFile(dest);

	// An existing destination is deleted before the copy starts, so a copy that then fails leaves
	// no destination.
	checkOverwrite(src_, dest_, overwrite);
	copy(src_, dest_, recurse);
    }

    private void checkOverwrite(File src, File dest, boolean overwrite)
	throws IOException
    {
	if (!src.exists())
	    throw new IOException(Msg.msg("doesNotExist", src));

	if (dest.exists()) {
	    if (!overwrite)
		throw new IOException(Msg.msg("willNotOverwrite", dest));

	    delete(dest);
	}
    }

    /**
     * A directory is recreated with mkdir; its contents are copied only when recurse is set, and
     * the recursive calls pass true so the whole tree follows. Hidden entries, lock files
     * included, are not copied, so locks stay behind.
     */
    private void copy(File src, File dest, boolean recurse)
	throws IOException
    {
	boolean isDir = src.isDirectory();

	if (isDir)
	    FileUtil.checkedMkdir(dest);
	else
	    FileUtil.copyFile(src, dest);

	if (isDir && recurse) {
 	    String[] files = FileUtil.checkedList(src);

	    for (int i = 0; i < files.length; ++i) {
 		String f = files[i];
                File fil = null;

		if (".".equals(f) || "..".equals(f) ||
		    (fil = new File(src, f)).isHidden())
		    continue;

                copy(fil, new File(dest, f), true);
            }
	}
    }

    /*
     * move.
     */

    // Overrides Drive.
    protected void doMove(String src, String dest, boolean overwrite)
	throws IOException
    {
	File src_ = pathToFile(src);
	File dest_ = pathToFile(dest);
	
	checkOverwrite(src_, dest_, overwrite);
	
	// A locked file can be moved iff.
	// - it is not locked,
	// - locked using the same username.

	if (src_.isFile()) {
	    // Removing the source's lock throws if another username holds it, before anything is
	    // renamed. Directories have no lock, so none is removed.
	    unlock(src_);
	}

	// rename is tried first; when it fails, copying the tree and deleting the source gives the
	// same result.
	if (src_.renameTo(dest_))
	    return;

	// For example, dest_ is on a different file system than src_.

	copy(src_, dest_, true);
	delete(src_);
    }
 
    /*
     * I/O.
     */
 
    // Overrides Drive.
    protected InputStream doOpenInputStream(String path)
	throws IOException
    {
	File file = pathToFile(path);
	return new FileInputStream(file);
    }

    // Overrides Drive.
    protected OutputStream doOpenOutputStream(String path, String contentType)
	throws IOException
    {
	File file = pathToFile(path);

	// The lock is checked before FileOutputStream truncates the file; contentType is not used by
	// this drive.
	checkLock(file);
 	// The lock is checked just before truncation. contentType is not used by this drive.
 	return new FileOutputStream(file);
    }
 
    /*
     * Lock.
     */
 
    // Overrides Drive.
    protected Lock doLock(String path, boolean shared, boolean deep,
	int timeout, String owner)
	throws IOException
    {
	// shared, deep and timeout are ignored. For a directory no lock file is made and null is
	// returned.
	File file = pathToFile(path);

	if (!file.exists())
	    throw new IOException(Msg.msg("doesNotExist", file));

	LockImpl lock = null;

	if (file.isFile()) {
	    Object[] handles = beginLockOp(file);

	    try {
		lock = lockImpl(file, owner);
	    } finally {
		endLockOp(handles);
	    }
	}

	return (Lock) lock;
    }

    /**
     * Opens the target read-write and calls tryLock up to 10 times, sleeping 100 ms before each
     * retry, so up to 900 ms of waiting. Returns {raf, fileLock}, or null when the file cannot be
     * opened, tryLock throws, or every attempt fails; a null result still lets the caller go on.
     * An interrupt during the sleep is ignored and the loop continues.
     */
    private static Object[] beginLockOp(File file)
    {
	RandomAccessFile raf;

	try {
	    raf = new RandomAccessFile(file, "rw");
	} catch (IOException e) {
	    return null;
	}

	FileLock fileLock = null;

	for (int i = 0; i < 10; ++i) {
	    if (i > 0) {
		try {
		    Thread.sleep(100L);
 		} catch (InterruptedException e2) {
		    // Ignored.
		}
	    }

	    try {
		fileLock = raf.getChannel().tryLock();
	    } catch (IOException e) {
		break;
	    }

	    if (fileLock != null)
		break;
	}

	if (fileLock == null) {
	    try {
		raf.close();
 	    } catch (IOException e) {}

	    return null;
	}

	return new Object[] { raf, fileLock };
    }

    /**
     * Releases the OS lock before closing the file and swallows errors from both, so it is safe to
     * call from finally blocks; null is a no-op.
     */
    private static void endLockOp(Object[] handles)
    {
	if (handles == null)
	    return;

	RandomAccessFile raf = (RandomAccessFile) handles[0];
	FileLock fileLock = (FileLock) handles[1];

	try {
	    fileLock.release();
 	} catch (IOException e) {}

	try {
	    raf.close();
 	} catch (IOException e) {}
    }

    private LockImpl lockImpl(File file, String owner)
	throws IOException
    {
	File lockFile = fileToLockFile(file);

	// An existing lock file refuses the request even when it holds our own username.
	if (lockFile.isFile()) {
            throw new IOException(Msg.msg("alreadyLocked", file)); 
        }

	String contents;

	// The lock file holds the username alone, or the username, a newline and the owner;
	// getLockImpl parses this form.
	if (owner == null) {
	    contents = username;
	} else {
	    StringBuilder buf = new StringBuilder(username);
	    buf.append('\n');
	    buf.append(owner);
	    contents = buf.toString();
	}

	try {
	    FileUtil.saveString(contents, lockFile, "UTF-8");
        } catch (IOException e) {
            throw new IOException(Msg.msg("cannotSaveLockFile", 
					  lockFile, 
					  ThrowableUtil.reason(e)));
	}

	if (SystemUtil.IS_WINDOWS) {
	    try {
		setHidden(lockFile);
	    } catch (IOException e) {
		// If hiding fails, the lock file is removed before rethrowing, so a failed lock leaves no
		// lock file.
		lockFile.delete();
		throw e;
	    }
	}

	return new LockImpl(lockFile, username, owner);
    }

    /**
     * Runs "attrib +h" on the quoted path. A nonzero exit code is turned into an exception, and
     * the error message includes both output strings that shellExec collects.
     */
    private static void setHidden(File lockFile)
	throws IOException
    {
	StringBuilder buf = new StringBuilder();
	buf.append("attrib +h \"");
	buf.append(lockFile.getPath());
	buf.append('"');

	String cmd = buf.toString();
	String[] output = new String[2];

	try {
	    int exitValue = SystemUtil.shellExec(cmd, output);

	    if (exitValue != 0)
		throw new RuntimeException("exit code=" + exitValue);
	} catch (Exception e) {
	    throw new IOException("Cannot execute command '" + cmd + "':\n" +
		ThrowableUtil.reason(e) + "\n---\n" +
		output[0] + "\n---\n" + output[1] + "\n---");
	}
    }
 
    // Overrides Drive.
    protected Lock doUnlock(String path, Lock lock)
	throws IOException
    {
	File file = pathToFile(path);

	if (!file.exists())
	    throw new IOException(Msg.msg("doesNotExist", file));

	// With a lock given, it must be a LockImpl whose lockFile matches this file's lock file. The
	// lock file is then deleted without comparing usernames, and null is returned if it was
	// already gone. Without a lock, unlock enforces the username check.
	if (lock != null) {
	    if (!(lock instanceof LockImpl)) {
		throw new IOException(Msg.msg("unsupportedLock", 
					      lock.getClass().getName()));
	    }

	    File lockFile = ((LockImpl) lock).lockFile;

	    File lockFile2 = fileToLockFile(file);

	    if (!lockFile.equals(lockFile2)) {
		throw new IOException(Msg.msg("unexpectedLock", 
					      file,
					      lockFileToFile(lockFile)));
	    }

	    Object[] handles = beginLockOp(file);

	    try {
		if (lockFile.exists()) {
		    FileUtil.checkedDelete(lockFile);
		} else {
		    lock = null;
                }
	    } finally {
		endLockOp(handles);
	    }

 	    return lock;
	}

 	return unlock(file);
    }

    /**
     * Inverse of fileToLockFile, used only for the error message: ".a.xml.LOCK" on Unix gives
     * "a.xml". The length checks keep a name that is only ".LOCK" or ".", unchanged.
     */
    private static File lockFileToFile(File lockFile)
    {
	String name = lockFile.getName();
	int len = name.length();

	if (len > 5 && name.endsWith(".LOCK")) {
	    name = name.substring(0, len - 5);
	    len -= 5;
	}

	if (SystemUtil.IS_UNIX && len > 1 && name.charAt(0) == '.')
	    name = name.substring(1);

	return new File(lockFile.getParentFile(), name);
    }

    private LockImpl unlock(File file)
	throws IOException
    {
	LockImpl lock = null;

	if (file.isFile()) {
	    Object[] handles = beginLockOp(file);

	    try {
		lock = unlockImpl(file);
	    } finally {
		endLockOp(handles);
	    }
	}

	return lock;
    }

    /**
     * Must run between beginLockOp and endLockOp. It throws when another username holds the lock;
     * otherwise it deletes the lock file and returns the removed lock, or null if there was none.
     */
    private LockImpl unlockImpl(File file)
	throws IOException
    {
	LockImpl lock = getLockImpl(file);

	if (lock != null) {
	    if (!lock.username.equals(username)) {
		throw new IOException(Msg.msg("notLockOwner", 
					      file,
					      lock.username, 
					      Drive.getLockOwner(lock)));
	    }

	    FileUtil.checkedDelete(lock.lockFile);
	}

 	return lock;
    }

    /**
     * Reads an existing lock file into a LockImpl. Content "u1\nEditor" gives username "u1" and
     * owner "Editor". Content without a usable newline, such as "u1@host", gives username "u1" and
     * owner "u1@host". A file that cannot be read gives username "???".
     */
    private static LockImpl getLockImpl(File file)
	throws IOException
    {
	LockImpl lock = null;

	File lockFile = fileToLockFile(file);

	if (lockFile.isFile()) {
	    String contents = null;

	    try {
		contents = FileUtil.loadString(lockFile, "UTF-8");
            } catch (IOException ignored) {
            }

	    String username = "???", owner = null;

	    if (contents != null) {
		int nl = contents.indexOf('\n');

		// A newline at index 0 or as the last character does not split the content, so the whole
		// content, newline included, becomes the username.
		if (nl > 0 && nl < (contents.length() - 1)) {
		    username = contents.substring(0, nl);
		    owner = contents.substring(nl + 1);
		} else {
		    username = contents;

		    int at = contents.lastIndexOf('@');

		    if (at > 0 && at < (username.length() - 1)) {
			username = contents.substring(0, at);
			owner = contents;
                    }
		}
	    }

	    lock = new LockImpl(lockFile, username, owner);
	}

	return lock;
    }

    private static File fileToLockFile(File file)
    {
	// "a.xml" gets "a.xml.LOCK" in the same directory; on Unix the name becomes ".a.xml.LOCK",
	// which starts with a dot and so is hidden.
	String name = file.getName() + ".LOCK";
	if (SystemUtil.IS_UNIX)
	    name = "." + name;

	return new File(file.getParentFile(), name);
    }

//-------------------------------------------------------------------------
// Patterns used to parse Windows drive and UNC paths.
//-------------------------------------------------------------------------

    private static final String driveRE = "([a-zA-Z]:)\\\\.*";
    private static final String uncRE = "\\\\\\\\([^\\\\]+)\\\\([^\\\\]+)\\\\.*";

    /**
     * These matchers are shared by all instances; doConnect resets them to each new path. They
     * stay null if the patterns fail to compile.
     */
    private static Matcher driveMatcher = null;
    private static Matcher uncMatcher = null;

    static {
        try {
            driveMatcher = Pattern.compile(driveRE).matcher("");
            uncMatcher = Pattern.compile(uncRE).matcher("");
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        }
    }
}
