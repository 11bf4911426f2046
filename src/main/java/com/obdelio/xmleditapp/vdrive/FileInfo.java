/*
 * Read-only description of one file or directory entry: path, existence, kind, length, read-only
 * flag, content type, modification time and locks.
 */
package com.obdelio.xmleditapp.vdrive;

public interface FileInfo {
    public String getPath();
    public boolean exists();
    public boolean isFile();
    public boolean isDirectory();
    public long getLength();
    public boolean isReadOnly();
    public String getContentType();
    public long getLastModified();

    public Lock[] getLocks();
}
