package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.Log;
import com.obdelio.xmleditapp.vdrive.dialog.FileTransfer;

import java.net.URL;

/**
 * Static methods related to uploading.
 */
public final class Upload {
    private Upload() {
    }

    /**
     * Uploads a set of files to a set of URLs.
     *
     * @param urls URL-s where to upload each file.
     * @param files files to be uploaded.
     *
     * @return true if all uploads succeeded false if some or
     * all uploads failed.
     */
    public static boolean upload(App app,
                                 URL[] urls, String[] files,
                                 boolean createMissingDirs,
                                 boolean missingDirsOnly,
                                 boolean interactive) {
        // Bit 1 asks the transfer to create missing directories and bit 2 to create only the
        // directories; both may be set.
        int flags = 0;

        if (createMissingDirs)
            flags |= 1;

        if (missingDirsOnly)
            flags |= 2;

        FileTransfer transfer = new FileTransfer(urls, files, flags,
                                                 FileTransfer.Label.UPLOAD);

        String name = app.getAppLogName(FileTransfer.LOG_NAME);
        Log log = Log.getLog(name);
        // Clears the log first so it holds only the messages of this upload.
        log.clear();

        String errorMessage;

        if (interactive) {
            // In interactive mode the transfer runs with a progress dialog over the host
            // component; 1000 is passed as the delay before it shows.
            errorMessage = transfer.execute(app.getHostComponent(),
                                            1000, name);
        } else {
            // Without a GUI, progress goes to the cleared log instead of a dialog.
            errorMessage = transfer.execute(new LoggingProgressMonitor(log, null));
        }

        // A non-null message means at least one upload failed; it is reported the same way the
        // transfer was run.
        if (errorMessage != null) {
            if (interactive)
                Alert.showError(app.getHostComponent(), errorMessage);
            else
                app.showError(errorMessage);

            return false;
        }

        return true;
    }
}
