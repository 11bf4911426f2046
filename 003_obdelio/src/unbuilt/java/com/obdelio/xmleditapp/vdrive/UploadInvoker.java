package com.obdelio.xmleditapp.vdrive;

import java.net.URL;

/** An object notified while a set of documents is being uploaded. */
public interface UploadInvoker {
	/**
	 * Invoked prior to uploading a set of documents.
	 */
	public void beginUpload();
	
	/**
	 * Returns true if the specified document is to be uploaded.
	 *
	 * @param doc document about to be uploaded (a <code>file:</code> URL).
	 * @param vDoc virtual URL of <code>doc</code>. 
	 * @param n number of documents that will be uploaded after <code>doc</code>.
	 * @param nTot total number of documents to be uploaded.
	 */
	public boolean uploading(URL doc, URL vDoc, int n, int nTot);

	/**
	 * Returns true if uploading should continue.
	 *
	 * @param doc the missing <code>file:</code> URL.
	 */
	public boolean missingSource(URL doc);

	/**
	 * Invoked after uploading a set of documents.
	 */
	public void endUpload();
}
