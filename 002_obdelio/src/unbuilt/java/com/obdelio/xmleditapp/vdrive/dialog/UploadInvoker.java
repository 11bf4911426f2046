/*
 * Callbacks an Upload makes around and during copying; false from uploading or missingSource
 * aborts it.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import java.net.URL;

public interface UploadInvoker {
    void beginUpload();

    boolean uploading(URL srcUrl, URL dstUrl, int index, int count);

    boolean missingSource(URL url);

    void endUpload();
}
