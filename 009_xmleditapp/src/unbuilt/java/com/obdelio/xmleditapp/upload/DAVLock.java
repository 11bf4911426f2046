/*
 * Plain record of one WebDAV lock; the constants are the values stored in locktype, lockscope,
 * depth and timeout, where -1 means infinity.
 */
package com.obdelio.xmleditapp.upload;

public final class DAVLock {
    public static final int TYPE_WRITE = 1;
    public static final int SCOPE_SHARED = 16;
    public static final int SCOPE_EXCLUSIVE = 32;
    public static final int DEPTH_INFINITY = -1;
    public static final int TIMEOUT_INFINITE = -1;

    public byte locktype; // 1
    public byte lockscope; // 16 or 32
    public int depth; // 0 or -1
    public String owner;
    // - number of seconds, or
    // - TIMEOUT_INFINITE.
    public int timeout;
    public String locktoken;
}
