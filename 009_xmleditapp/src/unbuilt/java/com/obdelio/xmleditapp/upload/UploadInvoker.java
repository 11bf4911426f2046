package com.obdelio.xmleditapp.upload;

import java.net.URL;

/**
 * Interface that should be implemented in order to be notified of the
 * progression of an upload process.
 */
public interface UploadInvoker
{
	void beginUpload();
	/**
	 * Returning false presumably stops the upload; only the boolean contract is visible here.
	 */
	boolean uploading(URL sourceURL, URL targetURL, int bitrate, 
		int percentDone);
	boolean missingSource(URL sourceURL);
	void endUpload();
}
