/*
 * Abstract base for a virtual drive that reaches files and directories through paths under a root
 * URI. Each public file operation is synchronized on the drive. It first normalizes the path with
 * checkPath, then calls checkConnection, which runs the keepConnected hook, and then hands the
 * call to a protected do* method that a subclass supplies. The drive counts as connected whenever
 * rootURI holds a non-null value, and connect never sets that value itself, so doConnect has to
 * set it. Static helpers provide the shared network timeout, lock formatting, and lock preferences
 * read from the factory registered for "file".
 */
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

public abstract class Drive {
    /**
     * Guards defaultTimeout, because the timeout can be set and read from any thread.
     */
    private static Object settingsLock = new Object();

    /**
     * Integer.MIN_VALUE means "not computed yet". Both writers clamp negatives to 0, so this value
     * can never be stored again once the timeout has been set.
     */
    private static int defaultTimeout = Integer.MIN_VALUE;

    /**
     * Negative values become 0. The value replaces the lazily computed one, even when
     * getDefaultTimeout has never run.
     */
    public static void setDefaultTimeout(int timeout) {
        if (timeout < 0) {
            timeout = 0;
        }

        synchronized (settingsLock) {
            defaultTimeout = timeout;
        }
    }

    /**
     * On the first call it computes 120000 (120 * 1000), overridden by the trimmed
     * XXE_NETWORK_TIMEOUT system property. For example, " 5000 " gives 5000, "abc" keeps 120000
     * and "-3" gives 0. The result is cached for later calls.
     */
    public static int getDefaultTimeout() {
        synchronized (settingsLock) {
            if (defaultTimeout == Integer.MIN_VALUE) {
                int timeout = 120 * 1000;

                String s = System.getProperty("XXE_NETWORK_TIMEOUT");
                if (s != null) {
                    s = s.trim();
                    if (s.length() > 0) {
                        try {
                            timeout = Integer.parseInt(s);
                        } catch (NumberFormatException nfe) {}
                    }
                }

                if (timeout < 0) {
                    timeout = 0;
                }
                defaultTimeout = timeout;
            }

            return defaultTimeout;
        }
    }
    
    /**
     * A non-null value means connected. The AtomicReference lets getRootURI, isConnected, equals
     * and hashCode read it without taking the drive's lock.
     */
    protected AtomicReference<URI> rootURI = new AtomicReference<URI>();

    protected Drive() {}

    /**
     * Releases the connection when the object is collected and discards any IOException, since
     * there is no caller to report it to.
     */
    protected void finalize() {
        try {
            disconnect();
        } catch (IOException ex) {
            // Ignored.
        }
    }

    protected String connect(URI rootURI) throws IOException {
        return connect(rootURI, getDefaultTimeout());
    }

    /**
     * It disconnects first, so connecting again drops the previous root. It then rejects a
     * normalized URI that is opaque (such as mailto:x), relative, has an authority without a
     * parsable host, or has no path. It returns whatever doConnect returns.
     */
    protected synchronized String connect(URI rootURI, int timeout)
        throws IOException {

        disconnect();
        
        URI normalizedURI = rootURI.normalize();
        if (normalizedURI.isOpaque()
                || !normalizedURI.isAbsolute()
                || (normalizedURI.getAuthority() != null
                    && normalizedURI.getHost() == null)
                || normalizedURI.getPath() == null) {
            throw new IOException(Msg.msg("unsupportedURI", normalizedURI));
        }
        
        return doConnect(normalizedURI, timeout);
    }

    protected abstract String doConnect(URI normalizedURI, int timeout)
        throws IOException;

    /**
     * Runs doDisconnect only while connected and clears rootURI afterwards, so calling it twice is
     * harmless.
     */
    protected synchronized void disconnect() throws IOException {
        if (isConnected()) {
            doDisconnect();
            this.rootURI.set(null);
        }
    }

    protected abstract void doDisconnect() throws IOException;

    protected boolean isConnected() {
        return this.rootURI.get() != null;
    }

    public URI getRootURI() {
        return this.rootURI.get();
    }
    
    /**
     * Combines the same two inputs that equals compares, the concrete class and the root URI, so
     * equal drives hash alike.
     */
    public int hashCode() {
        int hash = this.getClass().getName().hashCode();
        URI uri = this.getRootURI();
        if (uri != null) {
            hash ^= uri.hashCode();
        }
        return hash;
    }
    
    /**
     * Drives are equal only when they are of the exact same class and have equal root URIs. A
     * subclass instance never equals its parent class.
     */
    public boolean equals(Object other) {
        if (other != null && other instanceof Drive) {
            Drive that = (Drive) other;
            if (this.getClass() != that.getClass()) {
                return false;
            }

            return ObjectUtil.equals(this.getRootURI(), that.getRootURI());
        }
        
        return false;
    }
    
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(this.getClass().getName());
        buf.append('[');

        URI rootURI = this.getRootURI();
        if (rootURI != null) {
            buf.append("rootURI=");
            buf.append(rootURI);
        }

        buf.append(']');
        return buf.toString();
    }
    
    /**
     * These are single-bit flags meant to be combined with |. For example, SET_PROPERTY |
     * LOCK_FILE = 4 | 8 = 12, and a caller tests a flag with (getCapabilities() & LOCK_FILE) != 0.
     */
    public static final int SET_LAST_MODIFIED   = 1;
    public static final int SET_CONTENT_TYPE    = 2;
    public static final int SET_PROPERTY        = 4;
    public static final int LOCK_FILE           = 8;
    public static final int LOCK_DIRECTORY      = 16;
    public static final int CREATE_SHARED_LOCK     = 32;
    public static final int CREATE_EXCLUSIVE_LOCK  = 64;
    public static final int CREATE_DEEP_LOCK       = 128;
    public static final int TIMEOUT_LOCK           = 256;
    public static final int LIST_REVISIONS      = 512;
    public static final int READ_ONLY           = 1024;

    /**
     * The base drive reports no optional capability; subclasses override this to advertise the do*
     * methods they support.
     */
    public synchronized int getCapabilities() throws IllegalStateException {
        return 0;
    }

    public synchronized PropertyList[] getProperties(
            String path, String[] propertyNames, boolean recurse)
            throws IOException {

        // The path is checked before the connection, so a bad path is reported even on a
        // disconnected drive.
        path = checkPath(path);
        checkConnection();

        // A null or empty name list asks for Property.MEDIUM_LISTING rather than for nothing.
        if (propertyNames == null || propertyNames.length == 0) {
            propertyNames = Property.MEDIUM_LISTING;
        }

        PropertyList[] propertyLists = doGetProperties(
                path, propertyNames, recurse);
        // Results are put in PropertyList's natural order, so the single-path getProperties can
        // take element 0.
        if (propertyLists != null && propertyLists.length > 1) {
            Arrays.sort(propertyLists);
        }
        return propertyLists;
    }

    protected abstract PropertyList[] doGetProperties(
        String path, String[] propertyNames, boolean recurse)
        throws IOException;

    /**
     * First list of the sorted result, without the children, or null if there is none.
     */
    public PropertyList getProperties(String path, String[] propertyNames)
        throws IOException {

        PropertyList[] propertyLists = getProperties(path, propertyNames, false);
        if (propertyLists == null || propertyLists.length == 0) {
            return null;
        }
        return propertyLists[0];
    }

    /**
     * Returns the value of the first property of the first list, or null when the entry, its list
     * or its properties are missing.
     */
    public Object getProperty(String path, String propertyName)
        throws IOException {

        PropertyList p = getProperties(path, new String[] { propertyName });
        Property[] properties;
        if (p == null || (properties = p.properties) == null
                || properties.length == 0) {
            return null;
        }
        return properties[0].value;
    }

    /**
     * Existence is inferred from IS_DIRECTORY: any Boolean, true or false, means the entry exists;
     * no value or a non-Boolean means it does not.
     */
    public boolean exists(String path) throws IOException {
        Object v = getProperty(path, "IS_DIRECTORY");
        return v != null && (v instanceof Boolean);
    }

    public boolean isDirectory(String path) throws IOException {
        Object v = getProperty(path, "IS_DIRECTORY");
        return v != null && (v instanceof Boolean) && ((Boolean) v).booleanValue();
    }

    public boolean isFile(String path) throws IOException {
        Object v = getProperty(path, "IS_DIRECTORY");
        return v != null && (v instanceof Boolean) && !((Boolean) v).booleanValue();
    }

    /**
     * Even with null or empty properties, the path is validated and the connection checked; only
     * the call to doSetProperties is skipped.
     */
    public synchronized void setProperties(String path, Property[] properties)
        throws IOException {

        path = checkPath(path);
        checkConnection();

        if (properties != null && properties.length > 0) {
            doSetProperties(path, properties);
        }
    }

    /**
     * The default does nothing, so drives without SET_PROPERTY silently ignore the request.
     */
    protected void doSetProperties(String path, Property[] properties)
        throws IOException {
    }

    public void setProperty(String path, String propertyName, Object value)
        throws IOException {

        setProperties(path, new Property[] { new Property(propertyName, value) });
    }

    public synchronized boolean mkdir(String path) throws IOException {
        path = checkPath(path);
        checkConnection();

        return doMkdir(path);
    }

    protected abstract boolean doMkdir(String path) throws IOException;

    public synchronized boolean mkdirs(String path) throws IOException {
        path = checkPath(path);
        checkConnection();

        return doMkdirs(path);
    }

    /**
     * Starting at index 1 skips segment 0, the part before the leading slash. For /a/b/c the loop
     * tries /a, then /a/b, then /a/b/c, and returns true if any of those doMkdir calls returned
     * true.
     */
    protected boolean doMkdirs(String path) throws IOException {
        boolean success = false;

        StringBuilder buf = new StringBuilder();
        String[] segments = StringUtil.split(path, '/');
        for (int i = 1, n = segments.length; i < n; ++i) {
            buf.append('/');
            buf.append(segments[i]);

            String dir = buf.toString();
            if (doMkdir(dir)) {
                success = true;
            }
        }

        return success;
    }

    public synchronized boolean delete(String path) throws IOException {
        path = checkPath(path);
        checkConnection();

        // Deleting the root is refused before any subclass code runs.
        if (path.equals("/")) {
            throw new IOException(Msg.msg("willNotDelete", "/"));
        }

        return doDelete(path);
    }

    protected abstract boolean doDelete(String path) throws IOException;

    public synchronized void copy(
        String fromPath, String toPath, boolean overwrite, boolean recursive)
        throws IOException {

        fromPath = checkPath(fromPath);
        toPath = checkPath(toPath);
        checkConnection();

        // Copying a path onto itself does nothing. Copying into its own subtree or onto an
        // ancestor, such as /a to /a/b or /a/b to /a, is rejected.
        if (toPath.equals(fromPath)) {
            return;
        } else if (PathUtil.isDescendant(toPath, fromPath)
                   || PathUtil.isDescendant(fromPath, toPath)) {
            throw new IOException(
                    Msg.msg("copyNotPossible", fromPath, toPath));
        }

        doCopy(fromPath, toPath, overwrite, recursive);
    }

    protected abstract void doCopy(
        String fromPath, String toPath, boolean overwrite, boolean recursive)
        throws IOException;

    public synchronized void move(
        String fromPath, String toPath, boolean overwrite)
        throws IOException {

        fromPath = checkPath(fromPath);
        toPath = checkPath(toPath);
        checkConnection();

        // Same rules as copy: moving onto itself is a no-op, and moving between ancestor and
        // descendant is an error.
        if (toPath.equals(fromPath)) {
            return;
        } else if (PathUtil.isDescendant(toPath, fromPath)
                   || PathUtil.isDescendant(fromPath, toPath)) {
            throw new IOException(Msg.msg("moveNotPossible", fromPath, toPath));
        }

        doMove(fromPath, toPath, overwrite);
    }

    protected abstract void doMove(
        String fromPath, String toPath, boolean overwrite)
        throws IOException;

    public synchronized InputStream openInputStream(String path)
        throws IOException {

        path = checkPath(path);
        checkConnection();

        return doOpenInputStream(path);
    }

    protected abstract InputStream doOpenInputStream(String path)
        throws IOException;

    public synchronized OutputStream openOutputStream(
        String path, String contentType)
        throws IOException {

        path = checkPath(path);
        checkConnection();

        return doOpenOutputStream(path, contentType);
    }

    protected abstract OutputStream doOpenOutputStream(
        String path, String contentType)
        throws IOException;

    public synchronized Lock lock(
        String path, boolean shared, boolean deep, int timeout, String owner)
        throws IOException {

        path = checkPath(path);
        checkConnection();

        // A null or blank owner is replaced by getPreferredLockOwner; any other owner is passed on
        // trimmed.
        if (owner == null || (owner = owner.trim()).length() == 0) {
            owner = getPreferredLockOwner();
        }

        return doLock(path, shared, deep, timeout, owner);
    }

    /**
     * Without an override, locking is unsupported and returns null.
     */
    protected Lock doLock(
            String path, boolean shared, boolean deep, int timeout, String owner)
        throws IOException {
        return null;
    }

    /**
     * Sorts the caller's array in place by owner, then writes one lock per line; a null array
     * yields "null".
     */
    public static String toString(Lock[] locks) {
        if (locks == null) {
            return "null";
        }

        int n = locks.length;
        if (n > 1) {
            Arrays.sort(locks, lockComparator);
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < n; ++i) {
            if (i > 0) {
                builder.append('\n');
            }
            toString(locks[i], builder);
        }
        return builder.toString();
    }

    /**
     * A null owner compares as the empty string, so such locks sort first.
     */
    public static final class LockComparator implements Comparator<Lock> {
        public int compare(Lock l1, Lock l2) {
            String owner1 = l1.getOwner();
            if (owner1 == null) {
                owner1 = "";
            }

            String owner2 = l2.getOwner();
            if (owner2 == null) {
                owner2 = "";
            }

            return owner1.compareTo(owner2);
        }
    }

    public static final LockComparator lockComparator = new LockComparator();

    public static String toString(Lock lock) {
        StringBuilder builder = new StringBuilder();
        toString(lock, builder);
        return builder.toString();        
    }

    /**
     * Appends "owner (kind expiry)", where the expiry part appears only for a positive timeout; a
     * null lock appends nothing.
     */
    public static void toString(Lock lock, StringBuilder builder) {
        if (lock == null) {
            return;
        }

        builder.append(getLockOwner(lock));
        builder.append(" (");

        if (lock.isDeep()) {
            if (lock.isShared()) {
                builder.append(Msg.msg("deepSharedLock"));
            } else {
                builder.append(Msg.msg("deepExclusiveLock"));
            }
        } else {
            if (lock.isShared()) {
                builder.append(Msg.msg("sharedLock"));
            } else {
                builder.append(Msg.msg("exclusiveLock"));
            }
        }

        int timeout = lock.getTimeout();
        if (timeout > 0) {
            // Split the timeout (in seconds) into days, hours, minutes, seconds.
            int days = timeout / (24*3600);
            // The modulo is guarded, but when the quotient is 0 the remainder equals timeout
            // anyway. Example: 90061 gives 1 day, remainder 3661, which gives 1 hour, remainder
            // 61, which gives 1 minute and 1 second, so the days-hours-minutes-seconds message is
            // used.
            if (days > 0) {
                timeout = timeout % (24*3600);
            }

            int hours = timeout / 3600;
            if (hours > 0) {
                timeout = timeout % 3600;
            }

            int minutes = timeout / 60;
            if (minutes > 0) {
                timeout = timeout % 60;
            }

            int seconds = timeout;

            builder.append(' ');
            // Only the largest non-zero unit decides the message. For example, 125 seconds has 0
            // days and 0 hours, so the minutes-seconds form "2, 5" is chosen.
            if (days > 0) {
                builder.append(
                        Msg.msg("lockExpiresAfterDHMS", days, hours, minutes, seconds));
            } else if (hours > 0) {
                builder.append(
                        Msg.msg("lockExpiresAfterHMS", hours, minutes, seconds));
            } else if (minutes > 0) {
                builder.append(
                        Msg.msg("lockExpiresAfterMS", minutes, seconds));
            } else {
                builder.append(
                        Msg.msg("lockExpiresAfterS", seconds));
            }
        }

        builder.append(')');
    }

    public static String getLockOwner(Lock lock) {
        return lock == null ? null : getLockOwner(lock.getOwner());
    }

    /**
     * A null or blank owner is shown as the localized unknown-owner text; otherwise the owner is
     * returned trimmed.
     */
    public static String getLockOwner(String owner) {
        if (owner == null || (owner = owner.trim()).length() == 0) {
            owner = Msg.msg("unknownLockOwner");
        }
        return owner;
    }

    /**
     * The owner comes from the "lockOwner" preference of the "file" factory. A missing factory,
     * missing preferences or a blank value falls back to PasswordUtil.getUserIdentifier().
     */
    public static String getPreferredLockOwner() {
        String lockOwner = null;

        DriveFactory factory = DriveFactories.get("file");
        if (factory != null) {
            Preferences pref = factory.getPreferences();
            if (pref != null) {
                lockOwner = pref.getString("lockOwner", null);
            }
        }

        if (lockOwner == null || (lockOwner = lockOwner.trim()).length() == 0) {
            lockOwner = PasswordUtil.getUserIdentifier();
        }
        return lockOwner;
    }
    
    public enum LockMode {
        NONE,
        SHARED,
        EXCLUSIVE
    }

    /**
     * With preferences present, an absent key counts as "exclusive". Without a factory or
     * preferences, lockMode stays null and the result is NONE, as it is for any unrecognized
     * string.
     */
    public static LockMode getPreferredLockMode() {
        String lockMode = null;

        DriveFactory factory = DriveFactories.get("file");
        if (factory != null) {
            Preferences pref = factory.getPreferences();
            if (pref != null) {
                lockMode = pref.getString("lockMode", "exclusive");
            }
        }

        if ("exclusive".equals(lockMode)) {
            return LockMode.EXCLUSIVE;
        } else if ("shared".equals(lockMode)) {
            return LockMode.SHARED;
        } else {
            return LockMode.NONE;
        }
    }

    /**
     * Returns -1 when there is no factory or no preferences, and also when the stored value is
     * zero or negative; otherwise it returns the preference value.
     */
    public static int getPreferredLockTimeout() {
        int timeout = -1;

        DriveFactory factory = DriveFactories.get("file");
        if (factory != null) {
            Preferences pref = factory.getPreferences();
            if (pref != null) {
                timeout = pref.getInt("lockTimeout", -1, Integer.MAX_VALUE, 24*3600);
                if (timeout <= 0) {
                    timeout = -1;
                }
            }
        }
        return timeout;
    }

    /**
     * Like lock, it validates and checks the connection; the default doRelock returns null,
     * meaning unsupported.
     */
    public synchronized Lock relock(String path, int timeout) throws IOException {
        path = checkPath(path);
        checkConnection();

        return doRelock(path, timeout);
    }

    protected Lock doRelock(String path, int timeout) throws IOException {
        return null;
    }

    /**
     * The default doUnlock returns null.
     */
    public synchronized Lock unlock(String path, Lock lock) throws IOException {
        path = checkPath(path);
        checkConnection();

        return doUnlock(path, lock);
    }

    protected Lock doUnlock(String path, Lock lock) throws IOException {
        return null;
    }

    /**
     * The default doListRevisions returns null, not an empty array, so callers must handle null.
     */
    public synchronized Revision[] listRevisions(String path) throws IOException {
        path = checkPath(path);
        checkConnection();

        return doListRevisions(path);
    }

    protected Revision[] doListRevisions(String path) throws IOException {
        return null;
    }

    /**
     * There is no path to normalize here, so only the connection is checked; the default
     * implementation throws.
     */
    public synchronized InputStream openRevision(Revision revision)
            throws IOException {

        checkConnection();
        return doOpenRevision(revision);
    }

    protected InputStream doOpenRevision(Revision revision) throws IOException {
        throw new IOException("doOpenRevision not implemented");
    }

    /**
     * Every public operation passes through here, so keepConnected runs before each delegated
     * call.
     */
    private void checkConnection() throws IOException {
        if (!isConnected()) {
            throw new IOException(Msg.msg("disconnectedDrive"));
        }

        keepConnected();
    }

    protected void keepConnected() throws IOException {
    }

    /**
     * Converts the IllegalArgumentException thrown by PathUtil.normalize into an IOException that
     * names the path and the reason.
     */
    private static String checkPath(String path) throws IOException {
        try {
            return PathUtil.normalize(path);
        } catch (IllegalArgumentException ex) {
            throw new IOException(Msg.msg("invalidPath", path, ThrowableUtil.reason(ex)));
        }
    }

    /**
     * Requires a non-empty host and resolves it through InetAddress.getAllByName, which may block
     * on a name lookup. An unknown host becomes an IOException and the host is returned unchanged.
     */
    protected static final String checkHost(URI rootURI) throws IOException {
        String host = rootURI.getHost();
        if (host == null || host.length() == 0) {
            throw new IOException(Msg.msg("unsupportedURI", rootURI));
        }

        try {
            InetAddress.getAllByName(host);
        } catch (UnknownHostException ex) {
            throw new IOException(Msg.msg("unknownHost", host));
        }

        return host;
    }
}
