package com.obdelio.xmleditapp.vdrive;

/**
 * Property names passed to FilePath.getProperty and setProperty; each comment gives the type of
 * the value.
 */
public interface Constants {
	// Value returned by getProperty: Boolean
	String IS_DIRECTORY = "IS_DIRECTORY";
	// Value returned by getProperty: Long
	String LENGTH = "LENGTH";
	// Value returned by getProperty: String
	String CONTENT_TYPE = "CONTENT_TYPE";
	// Value returned by getProperty: Date
	String LAST_MODIFIED = "LAST_MODIFIED";
	// Value expected by setProperty: FilePathLockRequest
	String LOCK_REQUEST = "LOCK_REQUEST";
}
