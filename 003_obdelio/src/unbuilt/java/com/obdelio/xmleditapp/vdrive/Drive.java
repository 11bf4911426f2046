package com.obdelio.xmleditapp.vdrive;

import com.obdelio.netutil.PasswordUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A Drive represents a connection to a set of files and directories.
 *
 * <p>Access to a Drive can be safely done from multiple threads. In this
 * case, only one thread at a time is allowed to call a method of the Drive.
 */
public abstract class Drive {
    // /////////////////////////////////////////////////////////////
    // Default timeout
    // /////////////////////////////////////////////////////////////

    private static Object settingsLock = new Object();
    /**
     * Sentinel meaning "not yet computed". getDefaultTimeout replaces it on first use, so a stored
     * value is never negative.
     */
    private static int defaultTimeout = Integer.MIN_VALUE;

    // /////////////////////////////////////////////////////////////
    // Capability flags
    // /////////////////////////////////////////////////////////////

    public static final int SET_LAST_MODIFIED = 1;
    public static final int SET_CONTENT_TYPE = 2;
    public static final int SET_PROPERTY = 4;
    public static final int LOCK_FILE = 8;
    public static final int LOCK_DIRECTORY = 16;
    public static final int CREATE_SHARED_LOCK = 32;
    public static final int CREATE_EXCLUSIVE_LOCK = 64;
    public static final int CREATE_DEEP_LOCK = 128;
    public static final int TIMEOUT_LOCK = 256;
    public static final int LIST_REVISIONS = 512;

    /**
     * Negative values are clamped to 0. Once set, XXE_NETWORK_TIMEOUT is no longer consulted.
     */
    public static void setDefaultTimeout(int timeout) {
        if(timeout < 0) {
            timeout = 0;
        }

        synchronized(settingsLock) {
            defaultTimeout = timeout;
        }
    }

    /**
     * Computed lazily once under settingsLock. The default is 120000 ms (2 min), overridden by the
     * XXE_NETWORK_TIMEOUT system property when it parses as an int. Unparsable text keeps the
     * default, and negatives become 0.
     */
    public static int getDefaultTimeout() {
        int ret;

        synchronized(settingsLock) {
            if(defaultTimeout == Integer.MIN_VALUE) {
                int timeout = 2*60*1000; // 2min in milliseconds

                String value = System.getProperty("XXE_NETWORK_TIMEOUT");
                if(value != null) {
                    value = value.trim();
                    if(value.length() > 0) {
                        try {
                            timeout = Integer.parseInt(value);
                        } catch(NumberFormatException ignored) {
                        }
                    }
                }

                if(timeout < 0) {
                    timeout = 0;
                }

                defaultTimeout = timeout;
            }

            ret = defaultTimeout;
        }

        return ret;
    }

  // -----------------------------------------------------------------
  // Capabilities
  // -----------------------------------------------------------------

    /*
     * <p><em>Implementation note</em>: returns 0 (no capability)
     * unless overriden.
     */
    public synchronized int getCapabilities() throws IllegalStateException {
        return 0;
    }

    // /////////////////////////////////////////////////////////////
    // Drive implementation
    // /////////////////////////////////////////////////////////////

    // -----------------------------------------------------------------
    // ThreadSafe:yes
    // -----------------------------------------------------------------
    protected Drive() {}

    // -----------------------------------------------------------------
    // ThreadSafe:n/a
    // -----------------------------------------------------------------
    protected void finalize() {
        try {
            disconnect();
        } catch(IOException ignored) {
        }
    }

    // -----------------------------------------------------------------
    // ThreadSafe:no Disconnects first, doConnect then.
    // -----------------------------------------------------------------
    protected String connect(URI rootURI) throws IOException {
        return connect(rootURI, getDefaultTimeout());
    }

    // -----------------------------------------------------------------
    // ThreadSafe:no Disconnects first, doConnect then.
    // -----------------------------------------------------------------
    protected synchronized String connect(URI rootURI, int timeout)
        throws IOException
    {
        disconnect();

        rootURI = rootURI.normalize();

        // Rejected: opaque or relative URIs, an authority that does not parse as a host (for
        // example a registry-based authority), and a missing path.
        if(rootURI.isOpaque() || !rootURI.isAbsolute() ||
           (rootURI.getAuthority() != null && rootURI.getHost() == null) ||
           rootURI.getPath() == null)
        {
            throw new IOException(Msg.msg("unsupportedURI", rootURI));
        }

        return doConnect(rootURI, timeout);
    }

    // -----------------------------------------------------------------
    // ThreadSafe:no Disconnects.
    // -----------------------------------------------------------------
    protected synchronized void disconnect() throws IOException {
        // rootURI is cleared only after doDisconnect returns normally. If it throws, the Drive
        // still reports itself connected.
        if(isConnected()) {
            doDisconnect();
            rootURI.set(null);
        }
    }

    // -----------------------------------------------------------------
    // ThreadSafe:yes
    // -----------------------------------------------------------------
    protected boolean isConnected() {
        return (rootURI.get() != null);
    }

    // /////////////////////////////////////////////////////////////
    // Public
    // /////////////////////////////////////////////////////////////

  // -----------------------------------------------------------------
  // Toplevel URI
  // -----------------------------------------------------------------

    /**
     * Returns the Root URI for this Drive.
     *
     * <p>Note that getRootURI() does not trigger any interaction with user.
     *
     * @return the URI that was used to establish the connection or null
     * if this Drive is disconnected.
     */
    public URI getRootURI() {
        return rootURI.get();
    }

  // -----------------------------------------------------------------
  // Object
  // -----------------------------------------------------------------

    /**
     * Returns a hash code value for this Drive.
     */
    public int hashCode() {
        // Mixes the class name with the root URI, consistent with equals: same class and equal
        // root URIs. A disconnected Drive hashes on its class name alone.
        int hash = getClass().getName().hashCode();

        URI uri = getRootURI();
        if(uri != null) {
            hash ^= uri.hashCode();
        }

        return hash;
    }

    /**
     * Compares the root URIs of two Drives.
     *
     * @return true if and only if:
     *
     * <code>
     * this == o ||
     * (o != null && o instanceof Drive &&
     *  this.getClass().equals(o.getClass()) &&
     *  com.obdelio.util.ObjectUtil.equals(this.getRootURI(),
     *                                     ((Drive)o).getRootURI())
     * )
     * </code>
     */
    public boolean equals(Object o) {
        if(o != null && o instanceof Drive) {
            Drive dr = (Drive)o;

            // Exact class match, not instanceof, so drives of different subclasses never compare
            // equal even with the same root URI.
            if(getClass() != dr.getClass()) {
                return false;
            }

            return ObjectUtil.equals(getRootURI(), dr.getRootURI());
        }

        return false;
    }

    /**
     * Returns a string representation of this Drive.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getName());
        builder.append('[');
        URI rootURI = getRootURI();
        if(rootURI != null) {
            builder.append("rootURI=");
            builder.append(rootURI);
        }
        builder.append(']');
        return builder.toString();
    }

    // /////////////////////////////////////////////////////////////
    // Properties
    // /////////////////////////////////////////////////////////////

  // -----------------------------------------------------------------
  // Access
  // -----------------------------------------------------------------

    /**
     * Returns an array of PropertyList objects, one for the specified path
     * and possibly one for each of its descendants.
     *
     * @param path a path relative to the root of this Drive.
     * @param propertyNames a list of Property names. If the list is null or
     * empty, then Property.MEDIUM_LISTING is used.
     * @param descendants true if descendant PropertyList objects must be
     * returned too.
     *
     * @return an array of PropertyList objects, one for the specified path.
     * This array is sorted. Returns null if the specified path does not
     * exist.
     *
     * @throws IOException only when the Drive is faulty.
     */
    public synchronized PropertyList[] getProperties(
        String path, String[] propertyNames, boolean descendants)
        throws IOException
    {
        // Paths are normalized before the connection check, so a bad path fails with "invalidPath"
        // even on a disconnected Drive.
        path = checkPath(path);

        checkConnection();

        if(propertyNames == null || propertyNames.length == 0) {
            propertyNames = Property.MEDIUM_LISTING;
        }

        PropertyList[] lists = doGetProperties(path, propertyNames, descendants);
        // The sort relies on PropertyList's natural ordering. Arrays of 0 or 1 elements are
        // returned as produced.
        if(lists != null && lists.length > 1) {
            Arrays.sort(lists);
        }

        return lists;
    }

    /**
     * Returns a PropertyList for the specified path.
     *
     * @throws IOException only when the Drive is faulty.
     */
    public PropertyList getProperties(String path, String[] propertyNames)
        throws IOException
    {
        PropertyList[] lists = getProperties(path, propertyNames, false);
        // Callers cannot tell a missing path from an empty result: both give null.
        return (lists == null || lists.length == 0) ? null : lists[0];
    }

    /**
     * Returns the value of the specified Property for the specified path.
     *
     * @throws IOException only when the Drive is faulty.
     */
    public Object getProperty(String path, String propertyName)
        throws IOException
    {
        PropertyList list = getProperties(path, new String[]{propertyName});
        Property[] properties;
        return (list == null ||
                (properties = list.properties) == null ||
                properties.length == 0) ?
            null : properties[0].value;
    }

    /**
     * Returns true if the specified path exists.
     *
     * <p><em>Implementation note</em>: returns true if
     * getProperty(path, "IS_DIRECTORY") returns a Boolean.
     *
     * @throws IOException only when the Drive is faulty.
     */
    public boolean exists(String path) throws IOException {
        Object value = getProperty(path, "IS_DIRECTORY");
        // Existence is judged only by a Boolean IS_DIRECTORY value. A drive that omits that
        // property makes every path look missing.
        return (value != null && value instanceof Boolean);
    }

    /**
     * Returns true if the specified path exists and denotes a directory.
     *
     * <p><em>Implementation note</em>: returns true if
     * getProperty(path, "IS_DIRECTORY") returns Boolean.TRUE.
     *
     * @throws IOException only when the Drive is faulty.
     */
    public boolean isDirectory(String path) throws IOException {
        Object value = getProperty(path, "IS_DIRECTORY");
        return (value != null && value instanceof Boolean &&
                ((Boolean)value).booleanValue());
    }

    /**
     * Returns true if the specified path exists and denotes a file.
     *
     * <p><em>Implementation note</em>: returns true if
     * getProperty(path, "IS_DIRECTORY") returns Boolean.FALSE.
     *
     * @throws IOException only when the Drive is faulty.
     */
    public boolean isFile(String path) throws IOException {
        Object value = getProperty(path, "IS_DIRECTORY");
        return (value != null && value instanceof Boolean &&
                !((Boolean)value).booleanValue());
    }

  // -----------------------------------------------------------------
  // Modification
  // -----------------------------------------------------------------

    /**
     * Sets the properties of the specified path.
     *
     * @throws IOException if the specified path does not exist.
     * @throws IOException only when the Drive is faulty.
     */
    public synchronized void setProperties(String path, Property[] properties)
        throws IOException
    {
        path = checkPath(path);

        checkConnection();

        // A null or empty array is a no-op, so a nonexistent path then raises no error.
        if(properties != null && properties.length > 0) {
            doSetProperties(path, properties);
        }
    }

    /**
     * Sets a property of the specified path.
     *
     * @throws IOException if the specified path does not exist.
     * @throws IOException only when the Drive is faulty.
     */
    public void setProperty(String path, String propertyName,
        Object propertyValue) throws IOException
    {
        Property[] properties = new Property[]{
            new Property(propertyName, propertyValue)
        };
        setProperties(path, properties);
    }

  // -----------------------------------------------------------------
  // Creation
  // -----------------------------------------------------------------

    /**
     * Creates the directory named by the specified path.
     *
     * @throws IOException only when the Drive is faulty.
     */
    public synchronized boolean mkdir(String path) throws IOException {
        path = checkPath(path);

        checkConnection();

        return doMkdir(path);
    }

    /**
     * Creates the directory named by the specified path, including any
     * necessary but nonexistent parent directories.
     * If this operation fails, it may have succeeded in creating some
     * (or all) of necessary parent directories.
     * If at least a new directory could be created , returns true.
     *
     * @throws IOException only when the Drive is faulty.
     */
    public synchronized boolean mkdirs(String path) throws IOException {
        path = checkPath(path);

        checkConnection();

        return doMkdirs(path);
    }

  // -----------------------------------------------------------------
  // Suppression
  // -----------------------------------------------------------------

    /**
     * Deletes the file or directory named by the specified path.
     * Deleting the "root" (ie. path="/") is not a valid action.
     *
     * @throws IOException only when the Drive is faulty.
     */
    public synchronized boolean delete(String path) throws IOException {
        path = checkPath(path);

        checkConnection();

        // Checked after normalization, so any form that normalizes to "/" is refused too.
        if(path.equals("/")) {
            throw new IOException(Msg.msg("willNotDelete", "/"));
        }

        return doDelete(path);
    }

  // -----------------------------------------------------------------
  // Copy/move
  // -----------------------------------------------------------------

    /**
     * Copies the file or directory named by the specified source path to the
     * destination path.
     * Nothing is done if the source and destination paths are the same.
     * This operation is not valid if one path is a descendant of the other.
     *
     * @param source a path relative to the root of this Drive.
     * @param destination a path relative to the root of this Drive.
     * @param overwrite if the file or directory denoted by the destination
     * path, if any, should be overwritten.
     * @param descendants true if descendant the source path must be copied too
     * and the destination path be considered as a directory (ie. if the
     * destination path already exists it must be a directory).
     *
     * @throws IOException only when the Drive is faulty.
     */
    public synchronized void copy(String source, String destination,
        boolean overwrite, boolean descendants) throws IOException
    {
        source = checkPath(source);
        destination = checkPath(destination);

        checkConnection();

        // Equality is tested on normalized paths, so two spellings of the same path are a no-op.
        if(destination.equals(source)) {
            return; // OK, nothing to do
        }

        // Checked both ways: copying a directory into its own subtree, or onto one of its
        // ancestors, is refused before doCopy is reached.
        if(PathUtil.isDescendant(destination, source) ||
           PathUtil.isDescendant(source, destination))
        {
            throw new IOException(Msg.msg("copyNotPossible", source, destination));
        }

        doCopy(source, destination, overwrite, descendants);
    }

    /**
     * Moves the file or directory named by the specified source path to the
     * destination path.
     * Nothing is done if the source and destination paths are the same.
     * This operation is not valid if one path is a descendant of the other.
     *
     * @param source a path relative to the root of this Drive.
     * @param destination a path relative to the root of this Drive.
     * @param overwrite if the file or directory denoted by the destination
     * path, if any, should be overwritten.
     *
     * @throws IOException only when the Drive is faulty.
     */
    public synchronized void move(String source, String destination,
        boolean overwrite) throws IOException
    {
        source = checkPath(source);
        destination = checkPath(destination);

        checkConnection();

        if(destination.equals(source)) {
            return; // OK, nothing to do
        }

        // Same rule as copy: moving into its own subtree or onto an ancestor is refused.
        if(PathUtil.isDescendant(destination, source) ||
           PathUtil.isDescendant(source, destination))
        {
            throw new IOException(Msg.msg("moveNotPossible", source, destination));
        }

        doMove(source, destination, overwrite);
    }

  // -----------------------------------------------------------------
  // Open
  // -----------------------------------------------------------------

    /**
     * Opens an InputStream on the specified path.
     *
     * @throws IOException if the specified path cannot be found or cannot be
     * read or, when the Drive is faulty.
     */
    public synchronized InputStream openInputStream(String path)
        throws IOException
    {
        path = checkPath(path);

        checkConnection();

        return doOpenInputStream(path);
    }

    /**
     * Opens an OutputStream on the specified path.
     *
     * @throws IOException if the specified path cannot be found or cannot be
     * written.
     */
    public synchronized OutputStream openOutputStream(String path,
        String eol) throws IOException
    {
        path = checkPath(path);

        checkConnection();

        return doOpenOutputStream(path, eol);
    }

  // -----------------------------------------------------------------
  // Locking
  // -----------------------------------------------------------------

    /**
     * Creates a lock on the specified path.
     *
     * @param shared true for a shared lock,
     * false for an exclusive lock.
     * @param deep true if all descendants of the specified path should be locked,
     * false if only the specified path should be locked.
     * @param timeout &gt; 0: use this lock timeout (in seconds).
     * &lt;= 0: use the default lock timeout.
     * @param lockOwner the owner of the lock. If null or blank,
     * getPreferredLockOwner() is used.
     *
     * @throws IOException if the specified path cannot be found or, when
     * the Drive is faulty.
     */
    public synchronized Lock lock(String path, boolean shared, boolean deep,
        int timeout, String lockOwner) throws IOException
    {
        path = checkPath(path);

        checkConnection();

        // A blank owner is treated as absent. A non-blank owner is passed on trimmed.
        if(lockOwner == null ||
           (lockOwner = lockOwner.trim()).length() == 0)
        {
            lockOwner = getPreferredLockOwner();
        }

        return doLock(path, shared, deep, timeout, lockOwner);
    }

    /**
     * Orders locks by owner text only, with a null owner sorted as "". Locks with the same owner
     * compare equal.
     */
    public static final class LockComparator implements Comparator<Lock> {
        public int compare(Lock o1, Lock o2) {
            String str1 = o1.getOwner();
            if(str1 == null) {
                str1 = "";
            }

            String str2 = o2.getOwner();
            if(str2 == null) {
                str2 = "";
            }

            return str1.compareTo(str2);
        }
    }

    public static final LockComparator lockComparator = new LockComparator();

    /**
     * Returns a string representation of an array of lock objects.
     * It is recommended to use this method when lock objects must
     * be displayed to end-users rather than Lock.toString.
     */
    public static String toString(Lock[] locks) {
        // Note that the caller's array is sorted in place.
        if(locks == null) {
            return "null";
        }

        final int len = locks.length;
        if(len > 1) {
            Arrays.sort(locks, lockComparator);
        }

        StringBuilder builder = new StringBuilder();

        for(int i = 0; i < len; ++i) {
            if(i > 0) {
                builder.append('\n');
            }
            toString(locks[i], builder);
        }

        return builder.toString();
    }

    /**
     * Returns a string representation of a lock object.
     * It is recommended to use this method when lock objects must
     * be displayed to end-users rather than Lock.toString.
     */
    public static String toString(Lock lock) {
        StringBuilder builder = new StringBuilder();
        toString(lock, builder);
        return builder.toString();
    }

    /**
     * Appends a string representation of a lock object.
     * It is recommended to use this method when lock objects must
     * be displayed to end-users rather than Lock.toString.
     */
    public static void toString(Lock lock, StringBuilder builder) {
        if(lock == null) {
            return;
        }

        builder.append(getLockOwner(lock));
        builder.append(" (");

        if(lock.isDeep()) {
            if(lock.isShared()) {
                builder.append(Msg.msg("deepSharedLock"));
            } else {
                builder.append(Msg.msg("deepExclusiveLock"));
            }
        } else if(lock.isShared()) {
            builder.append(Msg.msg("sharedLock"));
        } else {
            builder.append(Msg.msg("exclusiveLock"));
        }

        int timeout = lock.getTimeout();

        // Splits the timeout in seconds into d/h/m/s, and the message omits leading zero units.
        // For example, 90061 s gives 1 day, 1 h, 1 min, 1 s, while 125 s gives 2 min, 5 s. A
        // timeout of 0 or less prints no expiry at all.
        if(timeout > 0) {
            int days = (timeout / 86400);
            if(days > 0) {
                timeout %= 86400;
            }

            int hours = (timeout / 3600);
            if(hours > 0) {
                timeout %= 3600;
            }

            int min = (timeout / 60);
            if(min > 0) {
                timeout %= 60;
            }

            int sec = timeout;

            builder.append(' ');

            if(days > 0) {
                builder.append(Msg.msg(
                        "lockExpiresAfterDHMS",
                        Integer.valueOf(days), Integer.valueOf(hours),
                        Integer.valueOf(min), Integer.valueOf(sec)));
            } else if(hours > 0) {
                builder.append(Msg.msg(
                        "lockExpiresAfterHMS",
                        Integer.valueOf(hours),
                        Integer.valueOf(min), Integer.valueOf(sec)));
            } else if(min > 0) {
                builder.append(Msg.msg(
                        "lockExpiresAfterMS",
                        Integer.valueOf(min), Integer.valueOf(sec)));
            } else {
                builder.append(Msg.msg("lockExpiresAfterS", Integer.valueOf(sec)));
            }
        }

        builder.append(')');
    }

    /**
     * Returns a user friendly string denoting the owner of a lock.
     *
     * @param lock a Lock.
     */
    public static String getLockOwner(Lock lock) {
        return (lock == null) ? null : getLockOwner(lock.getOwner());
    }

    /**
     * Returns a user friendly string denoting a lock owner.
     *
     * @param owner an identifier for a lock owner.
     */
    public static String getLockOwner(String owner) {
        // A null or blank owner is shown with a localized "unknown" text. Any other owner is
        // returned trimmed.
        return (owner == null || (owner = owner.trim()).length() == 0) ?
            Msg.msg("unknownLockOwner") : owner;
    }

    /**
     * Returns a string denoting the current user. Used in Drive.lock methods
     * to denote the owner of a lock. This is the "lockOwner" preference of
     * the "file" DriveFactory if set, otherwise
     * PasswordUtil.getUserIdentifier().
     */
    public static String getPreferredLockOwner() {
        String owner = null;
        // Preferences are read from the "file" factory, whatever the protocol of the Drive that
        // takes the lock.
        DriveFactory factory = DriveFactories.get("file");
        if(factory != null) {
            Preferences prefs = factory.getPreferences();
            if(prefs != null) {
                owner = prefs.getString("lockOwner", null);
             }
        }
        if(owner == null || (owner = owner.trim()).length() == 0) {
            owner = PasswordUtil.getUserIdentifier();
        }
        return owner;
    }

    public static enum LockMode {
        NONE, SHARED, EXCLUSIVE;
    }

    /**
     * Returns the preferred locking mode.
     */
    public static LockMode getPreferredLockMode() {
        String mode = null;
        DriveFactory factory = DriveFactories.get("file");
        if(factory != null) {
            Preferences prefs = factory.getPreferences();
            if(prefs != null) {
                // An unset preference defaults to "exclusive". If there is no "file" factory or no
                // preferences, mode stays null and the result is NONE. Any unrecognized value is
                // also NONE.
                mode = prefs.getString("lockMode", "exclusive");
            }
        }

        LockMode ret;
        if("exclusive".equals(mode)) {
            ret = LockMode.EXCLUSIVE;
        } else if("shared".equals(mode)) {
            ret = LockMode.SHARED;
        } else {
            ret = LockMode.NONE;
        }

        return ret;
    }

    /**
     * Returns the preferred lock timeout.
     */
    public static int getPreferredLockTimeout() {
        int timeout = -1;

        DriveFactory factory = DriveFactories.get("file");
        if(factory != null) {
            Preferences prefs = factory.getPreferences();
            if(prefs != null) {
                // The value is read in seconds, with a default of one day (86400). Anything 0 or
                // less is normalized to -1, which lock() treats as "use the default lock timeout".
                timeout = prefs.getInt(
                    "lockTimeout", -1, Integer.MAX_VALUE, 24*60*60 /*1 day in s*/);
                if(timeout <= 0) {
                    timeout = -1;
                }
            }
        }

        return timeout;
    }

    /**
     * Changes the timeout of an existing lock.
     *
     * @param path path of an existing lock.
     * @param timeout new timeout of existing lock.
     *
     * @throws IOException if the specified path cannot be found or, when
     * the Drive is faulty.
     */
    public synchronized Lock relock(String path, int timeout)
        throws IOException
    {
        path = checkPath(path);

        checkConnection();

        return doRelock(path, timeout);
    }

    /**
     * Removes a lock on the specified path.
     *
     * @param lock a lock returned by a previous call to lock.
     *
     * @throws IOException if the specified path cannot be found or, when
     * the Drive is faulty.
     */
    public synchronized Lock unlock(String path, Lock lock)
        throws IOException
    {
        path = checkPath(path);

        checkConnection();

        return doUnlock(path, lock);
    }

  // -----------------------------------------------------------------
  // Revisions
  // -----------------------------------------------------------------

    /**
     * Returns the known Revision objects for the specified path.
     *
     * @return an array of Revision objects or null if not supported on
     * this kind of path.
     *
     * @throws IOException if the specified path cannot be found or, when
     * the Drive is faulty.
     */
    public synchronized Revision[] listRevisions(String path)
        throws IOException
    {
        path = checkPath(path);

        checkConnection();

        return doListRevisions(path);
    }

    /**
     * Returns an InputStream on a specific revision of a file.
     *
     * @throws IOException if the specified revision cannot be found or when
     * the Drive is faulty.
     */
    public synchronized InputStream openRevision(Revision revision)
        throws IOException
    {
        checkConnection();
        return doOpenRevision(revision);
    }

  // -----------------------------------------------------------------
  // Private
  // -----------------------------------------------------------------

    private void checkConnection() throws IOException {
        if(!isConnected()) {
            throw new IOException(Msg.msg("disconnectedDrive"));
        } else {
            keepConnected();
        }
    }

    /**
     * Turns PathUtil's IllegalArgumentException into an IOException, so callers see a single
     * exception type.
     */
    private static String checkPath(String path) throws IOException {
        try {
            return PathUtil.normalize(path);
        } catch(IllegalArgumentException e) {
            throw new IOException(
                Msg.msg("invalidPath", path, ThrowableUtil.reason(e)));
        }
    }

  // -----------------------------------------------------------------
  // Protected
  // -----------------------------------------------------------------
    protected AtomicReference<URI> rootURI = new AtomicReference<URI>();

    protected abstract String doConnect(URI rootURI, int timeout)
        throws IOException;

    protected abstract void doDisconnect() throws IOException;

    // Called by every operation which requires a connection.
    protected void keepConnected() throws IOException {}

    protected abstract PropertyList[] doGetProperties(
        String path, String[] propertyNames, boolean descendants)
        throws IOException;

    protected void doSetProperties(String path, Property[] properties)
        throws IOException
    {} // optional

    protected abstract boolean doMkdir(String path) throws IOException;

    // Calls doMkdir for each ancestor of path, then for path itself.
    protected boolean doMkdirs(String path) throws IOException {
        StringBuilder builder = new StringBuilder();
        boolean ret = false;

        String[] dirs = StringUtil.split(path, '/');
        // split on a leading '/' yields "" first; for example, "/a/b" leads to doMkdir("/a"), then
        // doMkdir("/a/b").
        for(int i = 1/*not ""*/, len = dirs.length; i < len; ++i) {
            String dir = dirs[i];
            builder.append('/');
            builder.append(dir);

            if(doMkdir(builder.toString())) {
                ret = true;
            }
        }

        return ret;
    }

    protected abstract boolean doDelete(String path) throws IOException;

    protected abstract void doCopy(String source, String destination,
        boolean overwrite, boolean descendants) throws IOException;

    protected abstract void doMove(String source, String destination,
        boolean overwrite) throws IOException;

    protected abstract InputStream doOpenInputStream(String path)
        throws IOException;

    protected abstract OutputStream doOpenOutputStream(String path, String eol)
        throws IOException;

    protected Lock doLock(String path, boolean shared, boolean descendants,
                          int timeout, String owner) throws IOException
    { return null; } // not supported

    protected Lock doRelock(String path, int timeout)
        throws IOException
    { return null; } // not supported

    protected Lock doUnlock(String path, Lock lock)
        throws IOException
    { return null; } // not supported

    protected Revision[] doListRevisions(String path) throws IOException
    { return null; } // not supported

    protected InputStream doOpenRevision(Revision revision) throws IOException
    {
        throw new IOException("doOpenRevision not implemented");
    }

    // /////////////////////////////////////////////////////////////////
    // helpers
    // /////////////////////////////////////////////////////////////////

    protected static final String checkHost(URI rootURI) throws IOException {
        String host = rootURI.getHost();
        if(host == null || host.length() == 0) {
            throw new IOException(Msg.msg("unsupportedURI", rootURI));
        }

        try {
            // returned value ignored
            InetAddress.getAllByName(host);
        } catch(UnknownHostException e) {
            throw new IOException(Msg.msg("unknownHost", host));
        }

        return host;
    }
}
