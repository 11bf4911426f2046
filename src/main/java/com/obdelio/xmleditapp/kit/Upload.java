package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.Log;
import com.obdelio.xmleditapp.vdrive.dialog.FileTransfer;

import java.net.URL;

/**
 * Uploading of files.
 */
public final class Upload
{
    private Upload()
    {
    }

    /**
     * Uploads one or more source files to their target URLs.
     *
     * @param app Calling app.
     * @param urls urls[i*2] (for i=0,...,n-1) is the source URL of 
     *   i-th file to upload, and urls[i*2+1] is its target URL.
     * @param contentTypes content types of files to upload. May be null.
     * @param overwriteOption true=it's OK to overwrite existing target 
     *   files.
     * @param keepTimesOption true=it's OK to preserve last modification 
     *   time of source files.
     * @param dialogOption true=it's OK to show dialogs (modal ones as well
     *   as the progress monitor dialog).
     * @return false If the upload fails.
     */
    public static boolean upload(App app, URL[] urls, String[] contentTypes,
                                 boolean overwriteOption, 
                                 boolean keepTimesOption, 
                                 boolean dialogOption)
    {
        // 1. Prepare file transfer.

        int options = 0;

        if (overwriteOption) {
            options |= 0x1;
        }
        if (keepTimesOption) {
            options |= 0x2;
        }

        FileTransfer ft = new FileTransfer(urls, contentTypes,
                                           options, FileTransfer.Label.UPLOAD);

        // 2. Transfer the files.

        Log log = Log.getLog(FileTransfer.LOG_NAME);
        // Clears the shared FileTransfer log so only this transfer's messages are kept.
        log.clear();

        String errorMsg = null;

        if (dialogOption) {
            // The dialog variant gets a delay of 1000 before the progress monitor appears, and
            // logs under the same log name.
            errorMsg = ft.execute(app.getDialogParent(), 
                                  1000, FileTransfer.LOG_NAME);
        } else {
            // Without dialogs, progress goes to the shared log rather than to a window.
            LoggingProgressMonitor monitor = 
                new LoggingProgressMonitor(log, null);
            errorMsg = ft.execute(monitor);
        }
        // A non-null message means failure. It is shown the same way progress was reported: as a
        // modal dialog or through app.showError.
        if (errorMsg != null) {
            if (dialogOption) {
                Alert.showError(app.getDialogParent(), errorMsg);
            }
            else {
                app.showError(errorMsg);
            }
            return false;
        }

        return true;
    }
}
