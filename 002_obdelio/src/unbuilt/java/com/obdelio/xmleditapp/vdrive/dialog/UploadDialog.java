/*
 * Runs an Upload on a worker thread under a progress dialog, and serves as that upload's
 * UploadInvoker. Each pair reported through uploading appends a message and moves the progress
 * bar. Both callbacks return false once the dialog is canceled, which makes Upload abort. The
 * static helpers build the dialog for a Dialog or Component owner, optionally set its message log,
 * and return the failure reason or null.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.ThreadMonitorDialog;

import java.awt.Component;
import java.awt.Dialog;
import java.net.URL;

public class UploadDialog extends ThreadMonitorDialog
    implements UploadInvoker {

    public UploadDialog(Dialog dlg) {
        super(dlg, Msg.msg("copyingFiles"), Msg.msg("copyingFiles2"),
              15, 70, true);
    }

    public UploadDialog(Component dlg) {
        super(dlg, Msg.msg("copyingFiles"), Msg.msg("copyingFiles2"),
               15, 70, true);
    }

    public String upload(final URL[] urls) {
        return upload(urls, false, null);
    }

    public String upload(final URL[] urls, final boolean ignoreMissingSources,
                         final String[] contentTypes) {
        final Upload uploader = new Upload();
        uploader.setInvoker(this);

        // One-element array lets the anonymous thread hand its result back to this method; it
        // stays null on success.
        final String[] error = new String[1];

        // The worker calls back into this dialog for messages, progress and cancel checks, since
        // it is the uploader's invoker.
        startThread(new Thread() {
                public void run() {
                    error[0] = uploader.upload(urls, ignoreMissingSources, 
                                               contentTypes);
                }
            });

        return error[0];
    }

// UploadInvoker implementation
//-----------------------------------------------------------------------------

    public void beginUpload() {
    }

    /**
     * Nothing to do at the end; beginUpload is likewise empty.
     */
    public void endUpload() {
    }

    public boolean uploading(URL srcUrl, URL dstUrl, int index, int count) {
        appendMessage(Upload.uploadingMessage(srcUrl, dstUrl, index, count));
        // Receives the zero-based index, so the first pair sets progress 0 of count.
        setProgress(index, count);
        return !isCanceled();
    }

    public boolean missingSource(URL url) {
        appendMessage(Upload.missingSourceMessage(url));
        // True skips the missing file; after cancel, false makes Upload throw its interruption
        // message.
        return !isCanceled();
    }

// Utilities
//-----------------------------------------------------------------------------

    public static String upload(Dialog dialog, URL[] urls) {
        return upload(dialog, urls, false, null, null);
    }

    public static String upload(Dialog dialog, URL[] urls,
                                boolean ignoreMissingSources,
                                String[] contentTypes, String messageLog) {
        UploadDialog dlg = new UploadDialog(dialog);

        // A null messageLog leaves the dialog's own log setting unchanged.
        if (messageLog != null) {
            dlg.setMessageLog(messageLog);
        }

        return dlg.upload(urls, ignoreMissingSources, contentTypes);
    }

    public static String upload(Component guiComponent, URL[] urls) {
        return upload(guiComponent, urls, false, null, null);
    }

    public static String upload(Component guiComponent,
                                URL[] urls, boolean ignoreMissingSources,
                                String[] contentTypes, String messageLog) {
        UploadDialog dlg = new UploadDialog(guiComponent);

        if (messageLog != null) {
            dlg.setMessageLog(messageLog);
        }

        return dlg.upload(urls, ignoreMissingSources, contentTypes);
    }

    /**
     * Localized name, looked up once when the class loads.
     */
    public static final String UPLOAD_LOG_NAME = Msg.msg("uploadLogName");
}
