package com.obdelio.xmleditapp.vdrive;

public interface FilePathLock {
	boolean isShared();

	/**
	 * Returns the owner of this lock.
	 * @return  user name or null.
	 */
	String getOwner();
}
