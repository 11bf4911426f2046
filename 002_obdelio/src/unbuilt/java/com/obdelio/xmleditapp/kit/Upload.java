/*
 * Uploads URLs through a FileTransfer and shows any error it returns in an alert. It returns true
 * on success and false after an error.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.Log;
import com.obdelio.xmleditapp.vdrive.dialog.FileTransfer;

import java.net.URL;

/**
 * Uploads files using a FileTransfer.
 */

public final class Upload
{
    // Non-instantiable.
    private Upload()
    {
    }

    public static boolean upload(App app,
                                 URL[] sourceURLs, String[] contentTypes,
                                 boolean forcePrivate, boolean compress)
    {
        // forcePrivate sets bit 1 and compress sets bit 2 of the FileTransfer options.
        int options = 0;
        if (forcePrivate)
            options |= 1;
        if (compress)
            options |= 2;

        FileTransfer ft = new FileTransfer(sourceURLs, contentTypes,
                                           options, FileTransfer.Label.UPLOAD);

        Log log = Log.getLog(FileTransfer.LOG_NAME);

        // The transfer log is cleared first, so it holds only this upload's entries.
        log.clear();

        // execute returns an error message, or null on success.
        String error = ft.execute(app.getDialogParent(), 1000, FileTransfer.LOG_NAME);
        if (error != null)
        {
            Alert.showError(app.getDialogParent(), error);
            return false;
        }
        else
            return true;
    }
}
