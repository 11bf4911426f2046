package com.obdelio.xmleditapp.vdrive;

import com.obdelio.netutil.PasswordUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmleditapp.edition.Edition;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Base class of virtual drives: public methods normalize paths, check the connection and
 * synchronize, then delegate to the do* methods.
 */
public abstract class Drive
{
    // Settings ---------------------------------------------------------

    private static Object settingsLock = new Object();
    /**
     * MIN_VALUE means not yet initialized; valid timeouts are always 0 or more.
     */
    private static int defaultTimeout = Integer.MIN_VALUE;

    // setDefaultTimeout --------------------------------------------

    // Specifies the timeout (in ms.) used by connect(URI).

    public static void setDefaultTimeout(int value) {
        // Negative values are clamped to 0.
        if (value < 0) {
            value = 0;
        }

        synchronized (settingsLock) {
            defaultTimeout = value;
        }
    }

    // getDefaultTimeout --------------------------------------------

    // Initialized lazily from system property XXE_NETWORK_TIMEOUT.
    public static int getDefaultTimeout() {
        synchronized (settingsLock) {
            // Default is 120000 ms; an unparsable XXE_NETWORK_TIMEOUT keeps it, and a negative one
            // becomes 0.
            if (defaultTimeout == Integer.MIN_VALUE) {
                int value = 120 * 1000;
                String s = System.getProperty("XXE_NETWORK_TIMEOUT");

                if (s != null && (s = s.trim()).length() > 0) {
                    try {
                        value = Integer.parseInt(s);
                    } catch (NumberFormatException ignored) {}
                }
                if (value < 0) {
                    value = 0;
                }

                defaultTimeout = value;
            }

            return defaultTimeout;
        }
    }

    // ----------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------

    protected Drive() {
    }

    /**
     * Releases the connection if the drive is collected while still connected; errors are ignored.
     */
    protected void finalize() {
        try {
            disconnect();
        } catch (IOException ignored) {}
    }

    protected String connect(URI rootURI)
        throws IOException
    {
        return connect(rootURI, getDefaultTimeout());
    }

    // connect ------------------------------------------------------

    // Disconnects first, then normalizes and checks the URI and returns
    // the result of doConnect().
    protected synchronized String connect(URI rootURI, int timeout)
        throws IOException
    {
        // Dropping any previous connection first means a failed connect leaves the drive
        // disconnected.
        disconnect();
        
        URI uri = rootURI.normalize();
        // Rejects URIs doConnect cannot handle, e.g. "mailto:x" (opaque), relative ones, or a
        // registry-based authority with no host.
        if (uri.isOpaque() || !uri.isAbsolute() ||
            (uri.getAuthority() != null && uri.getHost() == null) ||
            uri.getPath() == null) {

            String message = Msg.msg("unsupportedURI", uri);
            throw new IOException(message);
        }
        // The restricted edition allows only file: drives.
        if (Edition.IS_RESTRICTED_EDITION && 
            !"file".equals(uri.getScheme()))
        {
            throw new IOException(
                Msg.msg("disabledInRestrictedEdition", 
                    Edition.EDITION_NAME + " Edition"));
        }

        return doConnect(uri, timeout);
    }

    // disconnect ---------------------------------------------------

    protected synchronized void disconnect()
        throws IOException
    {
        // Clearing rootURI is what marks the drive disconnected; doDisconnect is only called when
        // connected.
        if (isConnected() == true) {
            doDisconnect();
            this.rootURI = null;
        }
    }

    protected synchronized boolean isConnected()
    {
        return this.rootURI != null;
    }

    // rootURI ----------------------------------------------------------

    public synchronized URI getRootURI()
    {
        return this.rootURI;
    }
    
    /**
     * Non-null exactly while connected; it is cleared on disconnect.
     */
    protected URI rootURI;
    
    // ----------------------------------------------------------------
    // Methods from Object
    // ----------------------------------------------------------------

    public int hashCode()
    {
        // Combines class name and root URI, matching equals, which requires the same class and
        // equal root URIs.
        int hashCode = getClass().getName().hashCode();

        if (rootURI != null) {
            hashCode ^= getRootURI().hashCode();
        }

        return hashCode;
    }

    /**
     * Two Drive objects of the same class having equal root URIs are equal.
     */
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof Drive)) {
            return false;
        }

        Drive drive = (Drive) obj;
        if (this.getClass() != drive.getClass()) return false;

        return ObjectUtil.equals(this.getRootURI(), drive.getRootURI());
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append(getClass().getName());
        sb.append('[');

        URI uri = this.getRootURI();
        if (uri != null) {
            sb.append("rootURI=");
            sb.append(uri);
        }

        sb.append(']');
        return sb.toString();
    }

    // ----------------------------------------------------------------
    // Capabilities
    // ----------------------------------------------------------------

    public static final int SET_LAST_MODIFIED  = 1;
    public static final int SET_CONTENT_TYPE   = 1 << 1;
    public static final int SET_PROPERTY	   = 1 << 2;
    public static final int LOCK_FILE		   = 1 << 3;
    public static final int LOCK_DIRECTORY	   = 1 << 4;
    public static final int CREATE_SHARED_LOCK = 1 << 5; 
    public static final int CREATE_EXCLUSIVE_LOCK = 1 << 6; 
    public static final int CREATE_DEEP_LOCK	 = 1 << 7; 
    /**
     * Bit flags combined in the value returned by getCapabilities.
     */
    public static final int TIMEOUT_LOCK		 = 1 << 8; 
 
    /**
     * @return a bitmask of capabilities
     */
    public synchronized int getCapabilities()
        throws IllegalStateException 
    {
        // The base drive reports no capabilities.
        return 0;
    }
    
    // ----------------------------------------------------------------
    // DAV-like interface
    // ----------------------------------------------------------------

    /**
     * @param path the path to list
     * @param propList a list of property names. If null or empty, 
     *        Property.LISTING3 is used.
     * @param deep passed as is to doGetProperties()
     * @return a sorted list of PropertyList objects
     * @exception IOException If error occurs. Also if path is invalid.
     */
    public synchronized PropertyList[] getProperties(
        String path, String[] propList, boolean deep)
        throws IOException 
    {
        // Path is normalized before the connection check, so an invalid path fails first even when
        // disconnected.
        path = checkPath(path);
        checkConnection();

        if (propList == null || propList.length == 0) {
            propList = Property.LISTING3;
        }

        PropertyList[] plists = doGetProperties(path, propList, deep);

        // Sorting relies on PropertyList's natural ordering.
        if (plists != null && plists.length > 1) {
            Arrays.sort(plists);
        }
        return plists;
    }

    public PropertyList getProperties(String path, String[] propList)
        throws IOException 
    {
        PropertyList[] plists = getProperties(path, propList, false);
        if (plists == null || plists.length == 0) {
            return null;
        } else {
            return plists[0];
        }
    }

    /**
     * @param path the path to get the property of.
     * @param property the name of the property (as defined by Property)
     * @return the property or null if no such property.
     */
    public Object getProperty(String path, String property)
        throws IOException 
    {
        PropertyList pl = getProperties(path, new String[] { property });
        if (pl == null) {
            return null;
        }

        Property[] props = pl.properties;
        if (props == null || props.length == 0) {
            return null;
        }

        return props[0].value;
    }

    public boolean exists(String path)
        throws IOException 
    {
        // A path exists when its IS_DIRECTORY property is a Boolean, whatever its value.
        Object desc = getProperty(path, "IS_DIRECTORY");

        return desc != null && desc instanceof Boolean;
    }

    public boolean isDirectory(String path)
        throws IOException 
    {
        Object desc = getProperty(path, "IS_DIRECTORY");

        return desc != null && desc instanceof Boolean &&
            ((Boolean) desc).booleanValue();
    }

    public boolean isFile(String path)
        throws IOException 
    {
        Object desc = getProperty(path, "IS_DIRECTORY");

        return desc != null && desc instanceof Boolean &&
            !((Boolean) desc).booleanValue();
    }

    /**
     * Set properties of a drive object.
     * @param path a path on the Drive.
     * @param plist the plist to set. null or 0-length means do nothing.
     * @exception IOException if problems
     */
    public synchronized void setProperties(String path, Property[] plist)
        throws IOException 
    {
        path = checkPath(path);
        checkConnection();

        // An empty property array is a no-op, though path and connection are still checked.
        if (plist != null && plist.length > 0) {
            doSetProperties(path, plist);
        }
    }

    public void setProperty(String path, String property, Object value)
        throws IOException 
    {
        setProperties(path, new Property[] {new Property(property, value)});
    }

    /**
     * Create directory.
     * @param path to create
     * @return the result of doMkdir().
     * @exception IOException if error occurs, error described by IOException.
     * 		      Also if path cannot be parsed
     */
    public synchronized boolean mkdir(String path) 
        throws IOException 
    {
        path = checkPath(path);
        checkConnection();
        return doMkdir(path);
    }       
    
    /**
     * Create directory, creating parent directories as needed.
     * @param path to create
     * @return true if any directory was created.
     * @exception IOException if error occurs, error described by IOException.
     * 	 		  Also if path cannot be parsed
     */
    public synchronized boolean mkdirs(String path) 
        throws IOException 
    {
        path = checkPath(path);
        checkConnection();

        // Try to create every ancestor directory and then path itself.
        boolean doneSomething = false;
        StringBuilder sb = new StringBuilder();
        // Split on '/' so that "/a/b" gives "", "a", "b"; index 0 is the empty part before the
        // leading slash, so "/a" then "/a/b" are created.
        String terms[] = StringUtil.split(path, '/');

        for (int i = 1, l = terms.length; i < l; ++i) {
            sb.append('/');
            sb.append(terms[i]);
            if (doMkdir(sb.toString())) {
		  	    doneSomething = true;
		    }
        } 

        return doneSomething;
    }

    /**
     * 
     * @param path directory/file to delete
     * @return true is it could delete path.
     * @throws IOException if error
     */
    public synchronized boolean delete(String path)
        throws IOException
    {
        path = checkPath(path);
        checkConnection();

        // The root is never deleted.
        if (path.equals("/")) {
            throw new IOException(Msg.msg("willNotDelete", "/"));
        }
        return doDelete(path);
    }
    
    /**
     * Copies a file/directory to another location.
     * @param source  path to file/directory to copy
     * @param target  path to file/directory to copy to
     * @param overwrite passed as is to doCopy()
     * @param colocked passed as is to doCopy()
     */
    public synchronized void copy(String source, String target, 
        boolean overwrite, boolean colocked)
        throws IOException 
    {
        source = checkPath(source);
        target = checkPath(target);
        checkConnection();

        // Copying onto itself does nothing.
        if (target.equals(source)) {
            return;
        }

        // Refused when either path is inside the other, which would copy a tree into itself.
        if (PathUtil.isDescendant(target, source) ||
            PathUtil.isDescendant(source, target)) {

            throw new IOException(Msg.msg("copyNotPossible", source, target));
        }

        doCopy(source, target, overwrite, colocked); 
    }

    /**
     * Moves a path to a new target.
     */
    public synchronized void move(String source, String target, boolean overwrite)
        throws IOException 
    {
        source = checkPath(source);
        target = checkPath(target);
        checkConnection();

        // Moving onto itself does nothing.
        if (target.equals(source)) {
            return;
        }

        // Refused when either path is inside the other.
        if (PathUtil.isDescendant(target, source) ||
            PathUtil.isDescendant(source, target)) {

            throw new IOException(Msg.msg("moveNotPossible", source, target));
        }

        doMove(source, target, overwrite); 
    }

    // ----------------------------------------------------------------
    // InputStream and OutputStream handling
    // ----------------------------------------------------------------

    /**
     * Open an inputstream to a place.
     * @param path to read from
     * @return a stream
     * @throws IOException if problems
     */ 
    public synchronized InputStream openInputStream(String path)
        throws IOException
    {
        path = checkPath(path);
        checkConnection();

        return doOpenInputStream(path);
    }
    
    /**
     * Write to a path.
     * @param path to write to
     * @param ctype the content type, passed as is to doOpenOutputStream().
     * @return a stream used to write data to a place.
     * @throws IOException if problems
     */ 
    public synchronized OutputStream openOutputStream(
        String path, String ctype)
        throws IOException
    {
        path = checkPath(path);
        checkConnection();

        return doOpenOutputStream(path, ctype);
    }
    
    // ----------------------------------------------------------------
    // Lock handling
    // ----------------------------------------------------------------

    public synchronized Lock lock(String path, boolean shared, boolean deep,
        int timeout, String owner)
        throws IOException 
    {
        path = checkPath(path);
        checkConnection();

        // A blank or missing owner falls back to the preferred owner from preferences or the user
        // identifier.
        if (owner == null || (owner = owner.trim()).length() == 0) {
            owner = getPreferredLockOwner();
        }

        return doLock(path, shared, deep, timeout, owner);
    }

    /**
     * Sorts the passed array in place by owner, then writes one lock per line.
     */
    public static String toString(Lock[] locks)
    {
        int len = locks.length;
        if (len > 1) {
            Arrays.sort(locks, lockComparator);
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; ++i) {
            if (i > 0) {
                sb.append('\n');	
            }
            toString(locks[i], sb);
        }

        return sb.toString();
    }

    public static final class LockComparator implements Comparator<Lock> {
        public int compare(Lock lk1, Lock lk2) 
        {
            String owner1 = lk1.getOwner();
            // Null owners sort as empty strings, so they come first.
            if (owner1 == null) owner1 = "";

            String owner2 = lk2.getOwner();
            if (owner2 == null) owner2 = "";

            return owner1.compareTo(owner2);
        }
    }
    public static final LockComparator lockComparator = new LockComparator();

    public static String toString(Lock lock)
    {
        StringBuilder sb = new StringBuilder();
        toString(lock, sb);
        return sb.toString();
    }

    public static void toString(Lock lock, StringBuilder sb)
    {
        if (lock != null) {
            sb.append(getLockOwner(lock));
            sb.append(" (");

            if (lock.isDeep()) {
                if (lock.isShared()) {
                    sb.append(Msg.msg("deepSharedLock"));
                } else {
                    sb.append(Msg.msg("deepExclusiveLock"));
                }
            } else {
                if (lock.isShared()) {
                    sb.append(Msg.msg("sharedLock"));
                } else {
                    sb.append(Msg.msg("exclusiveLock"));
                } 
            }
    
            // Timeout is in seconds and split into units, e.g. 90061 gives 1 day, 1 hour, 1
            // minute, 1 second; zero or negative shows no expiry.
            int timeleft = lock.getTimeout();
            if (timeleft > 0) {
                int days = timeleft / (24 * 60 * 60);
                if (days > 0) {
                    timeleft = timeleft % (24 * 60 * 60);
                }

                int hours = timeleft / (60 * 60);
                if (hours > 0) {
                    timeleft = timeleft % (60 * 60);
                }

                int minutes = timeleft / 60;
                if (minutes > 0) {
                    timeleft = timeleft % 60;
                }

                int seconds = timeleft;

                sb.append(' ');	

                // Only the largest nonzero unit picks the message form, so 3600 s shows hours,
                // minutes and seconds.
                if (days > 0) {
                    sb.append(Msg.msg("lockExpiresAfterDHMS",
                            days, hours, minutes, seconds));
                } else if (hours > 0) {
                    sb.append(Msg.msg("lockExpiresAfterHMS",
                            hours, minutes, seconds));
                } else if (minutes > 0) {
                    sb.append(Msg.msg("lockExpiresAfterMS",
                        minutes, seconds));
                } else {
                    sb.append(Msg.msg("lockExpiresAfterS", seconds));
                }
            }

            sb.append(')');
        }
    }

    public static String getLockOwner(Lock lock)
    {
        return lock == null ? null : getLockOwner(lock.getOwner());
    }

    public static String getLockOwner(String owner)
    {
        // Blank owners display as the localized unknown-owner text.
        return owner != null && (owner = owner.trim()).length() > 0 ?
            owner : Msg.msg("unknownLockOwner");
    }

    public static String getPreferredLockOwner()
    {
        String owner = null;

        // Lock preferences are read from the "file" factory's preferences for every drive type.
        DriveFactory factory = DriveFactories.get("file");
        if (factory != null) {
            Preferences prefs = factory.getPreferences();
            if (prefs != null) {
                owner = prefs.getString("lockOwner", null);
            }
        }

        return owner != null && (owner = owner.trim()).length() > 0 ?
            owner : PasswordUtil.getUserIdentifier();
    }

    public static enum LockMode
    {
        NONE, 
        SHARED,
        EXCLUSIVE;

        private LockMode() {
        }
    };

    public static LockMode getPreferredLockMode()
    {
        String mode = null;

        DriveFactory factory = DriveFactories.get("file");
        if (factory != null) {
            Preferences prefs = factory.getPreferences();
            if (prefs != null) {
                mode = prefs.getString("lockMode", "exclusive");
            }
        }

        // Defaults to exclusive when the preference is unset; any unrecognized value, or no file
        // factory, gives NONE.
        if ("exclusive".equals(mode)) {
            return LockMode.EXCLUSIVE;
        } else if ("shared".equals(mode)) {
            return LockMode.SHARED;
        } else {
            return LockMode.NONE;
        }
    }

    public static int getPreferredLockTimeout()
    {
        int timeout = -1;

        DriveFactory factory = DriveFactories.get("file");
        if (factory != null) {
            Preferences prefs = factory.getPreferences();
            if (prefs != null) {
                timeout = prefs.getInt(
                    "lockTimeout", -1, Integer.MAX_VALUE, 86400);
                if (timeout <= 0) {
                    timeout = -1;
                }
            }
        }

        return timeout;
    }    

    /**
     * Postpone lock for length seconds.
     * @param path the locked path
     * @param length postpone for how many seconds?
     * @return the result of doRelock()
     * @throws IOException
     */
    public synchronized Lock relock(String path, int length)
        throws IOException 
    {
        path = checkPath(path);
        checkConnection();

        return doRelock(path, length);
    }

    /**
     * Remove lock.
     * @param path the locked path
     * @return the result of doUnlock()
     * @throws IOException
     */
    public synchronized Lock unlock(String path, Lock lock)
        throws IOException 
    {
        path = checkPath(path);
        checkConnection();

        return doUnlock(path, lock);
    }

    // ----------------------------------------------------------------
    // Private
    // ----------------------------------------------------------------

    private void checkConnection()
        throws IOException
    {
        // Every public operation goes through here, so it fails with IOException once
        // disconnected.
        if (!isConnected()) {
        	throw new IOException(Msg.msg("disconnectedDrive"));
        }

        // Hook for subclasses to refresh the connection before each operation.
        keepConnected();
    }

    protected void keepConnected()
        throws IOException
    {
    }

    private static String checkPath(String path)
        throws IOException
    {
        try {
            // Normalization errors are reported as IOException so callers handle one exception
            // type.
            return PathUtil.normalize(path);
        } catch (IllegalArgumentException e) {
            throw new IOException(
                Msg.msg("invalidPath", path, ThrowableUtil.reason(e)));
        }
    }

    // ----------------------------------------------------------------
    // Implementation methods
    // ----------------------------------------------------------------

    // doConnect ----------------------------------------------------

    // Receives the drive's URI with the following restrictions: 
    // - URI is normalized.
    // - URI is absolute and not opaque.
    // - if authority specified then it is server-based.
    // - path is not null but may be empty (e.g., 'http://host').
    protected abstract String doConnect(URI rootURI, int timeout)
        throws IOException;

    protected abstract void doDisconnect()
        throws IOException;

    protected abstract PropertyList[] doGetProperties(
        String path, String[] propList, boolean deep)
        throws IOException;

    protected void doSetProperties(String path, Property[] plist)
        throws IOException {
    }

    protected abstract boolean doMkdir(String path)
        throws IOException;

    protected abstract boolean doDelete(String path)
        throws IOException;

    protected abstract void doCopy(
        String source, String target, boolean overwrite, boolean colocked)
        throws IOException; 

    protected abstract void doMove(
        String source, String target, boolean overwrite)
        throws IOException;

    protected abstract InputStream doOpenInputStream(String path)
        throws IOException;

    protected abstract OutputStream doOpenOutputStream(
        String path, String contentType)
        throws IOException;

    /**
     * The base drive does not lock and returns null; subclasses with lock capabilities override.
     */
    protected Lock doLock(
        String path, boolean shared, boolean deep, int timeout, String owner)
        throws IOException
    {
        return null;
    }

    protected Lock doRelock(String path, int timeout)
        throws IOException
    {
        return null;
    }

    protected Lock doUnlock(String path, Lock lock)
        throws IOException
    {
        return null;
    }

    // ---------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------

    protected static final String checkHost(URI rootURI)
        throws IOException
    {
        String host = rootURI.getHost();

        if (host == null || host.length() == 0) {
            throw new IOException(Msg.msg("unsupportedURI", rootURI));
        }

        try {
            // Resolving the host here turns an unknown host into a clear IOException before any
            // connection attempt.
            InetAddress.getAllByName(host);
        } catch (UnknownHostException ignored) {
            throw new IOException(Msg.msg("unknownHost", host));
        }

        return host;
    }
}
