/*
 * Runs file uploads through one upload dialog and relays progress to the application's status bar.
 * upload clears the copy log, hands the work to the dialog and shows any returned error in an
 * alert, while the UploadInvoker callbacks report each file or missing source and clear the status
 * at the end.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.Log;
import com.obdelio.xmleditapp.vdrive.dialog.Upload;
import com.obdelio.xmleditapp.vdrive.dialog.UploadDialog;
import com.obdelio.xmleditapp.vdrive.dialog.UploadInvoker;

import java.net.URL;

public final class UploadHelper implements UploadInvoker {
    public UploadHelper(App app) {
        this.app = app;
    }

    /** Copies multiple files to their destination **/
    public boolean upload(URL[] sources, boolean overwrite, String[] convert) {
        String fileCopyLog = Msg.msg("fileCopyLog");
        Log.getLog(fileCopyLog).clear();

        // The dialog is built on first use and reused by later uploads, so the message log is set
        // only once.
        if (dialog == null) {
            dialog = new UploadDialog(app.getDialogParent());
            dialog.setMessageLog(fileCopyLog);
        }

        String error = dialog.upload(sources, overwrite, convert);

        // A null error string means success; any other value is the text shown to the user.
        boolean success = (error == null);

        if (!success) {
            Alert.showError(app.getDialogParent(), error);
        }

        return success;
    }

    // UploadInvoker.

    public void beginUpload() {}

    public boolean uploading(URL source, URL target, int n, int count) {
        app.showStatus(Upload.uploadingMessage(source, target, n, count), false);
        return true;
    }

    public boolean missingSource(URL source) {
        app.showStatus(Upload.missingSourceMessage(source), false);
        return true;
    }

    public void endUpload() {
        // An empty message clears the status bar once the upload ends.
        app.showStatus("", true);
    }

    // Private.

    private App app;
    private UploadDialog dialog;
}
