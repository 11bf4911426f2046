package com.obdelio.xmleditapp.vdrive;

/**
 * A write lock held on a file or directory of a Drive, as returned by Drive.lock, relock and
 * unlock, and listed by the LOCKS property (value type: Lock[]).
 */
public interface Lock extends FilePathLock {
    /**
     * Returns true if the lock also covers the descendants of the locked directory.
     */
    boolean isDeep();

    /**
     * Returns the number of seconds left before the lock expires, or a number &lt;= 0 if it does
     * not expire (or if this is unknown).
     */
    int getTimeout();
}
