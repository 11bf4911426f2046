/*
 * A small replacement for Lock of the WebDAV client com.obdelio.davclient, written from this
 * project's callers: a WebDAV write lock held by this client.
 */
package com.obdelio.davclient;

public final class Lock {
    /** Path of the locked resource (its lock root), unescaped. */
    public final String resource;
    public final boolean isShared;
    /** True for Depth: infinity. */
    public final boolean isDeep;
    /** May be null. */
    public final String owner;
    /** The lock token, e.g. "opaquelocktoken:...". */
    public final String token;

    /** As granted by the server, in seconds; -1 means infinite. */
    private final int timeout;
    /** When the lock was granted or last refreshed. */
    private final long grantTime;

    Lock(String resource, boolean isShared, boolean isDeep, String owner, String token,
         int timeout) {
        this.resource = resource;
        this.isShared = isShared;
        this.isDeep = isDeep;
        this.owner = owner;
        this.token = token;
        this.timeout = timeout;
        this.grantTime = System.currentTimeMillis();
    }

    /**
     * The seconds left before the lock expires, 0 once expired, -1 for a lock that does not
     * expire.
     */
    public int getTimeout() {
        if (timeout < 0) {
            return -1;
        }
        long left = timeout - (System.currentTimeMillis() - grantTime) / 1000;
        return (int) Math.max(0, left);
    }

    @Override
    public String toString() {
        return (isShared ? "shared" : "exclusive") + " lock " + token + " on " + resource
            + " (depth " + (isDeep ? "infinity" : "0")
            + ((owner != null) ? ", owner " + owner : "")
            + ", timeout " + ((timeout < 0) ? "infinite" : getTimeout() + "s") + ")";
    }
}
