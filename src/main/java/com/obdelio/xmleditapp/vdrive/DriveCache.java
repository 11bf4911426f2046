package com.obdelio.xmleditapp.vdrive;

/**
 * Interface to be implemented by a Drive that caches the files it accesses.
 */
public interface DriveCache {
    /**
     * Clears the cache of this Drive.
     */
    void clearDriveCache();
}
