/*
 * Plain record of one directory entry as returned by the listers: name, directory flag, length,
 * last-modified time and optional lock owner text.
 */
package com.obdelio.xmleditapp.urlchooser;

public final class FileInfo
{
	public String name;
	public boolean isDirectory;
	public long length;
	public long lastModified;
	/**
	 * Null when no lock is reported; the WebDAV lister joins several owners with newlines.
	 */
	public String lockOwner;

	public FileInfo(String name, boolean isDirectory, long length, 
		long lastModified, String lockOwner)
	{
		this.name = name;
		this.isDirectory = isDirectory;
		this.length = length;
		this.lastModified = lastModified;
		this.lockOwner = lockOwner;
	}
}
