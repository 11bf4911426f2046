package com.obdelio.xmleditapp.vdrive;

import com.obdelio.xmledit.guiutil.ThreadMonitorDialog;

import java.awt.Component;
import java.awt.Dialog;
import java.net.URL;

/**
 * A dialog that displays the progress of an operation involving
 * uploading (copying) files from and to drives.
 * <p>(See {@link com.obdelio.xmleditapp.vdrive.Upload Upload}).
 */
public class UploadDialog
    extends ThreadMonitorDialog
    implements UploadInvoker
{
    /**
     * @param owner the <i>owner dialog</i>.
     */
    public UploadDialog(Dialog owner)
    {
        super(owner, Msg.msg("copyingFiles"), Msg.msg("copyingFiles2"),
              15, 70, true);
    }

    /**
     * @param owner A <i>parent component</i> which specifies the
     * screen upon which the dialog will be displayed.
     */
    public UploadDialog(Component owner)
    {
        super(owner, Msg.msg("copyingFiles"), Msg.msg("copyingFiles2"),
              15, 70, true);
    }

    /**
     * @return null on success; otherwise, a reason describing
     * why the operation couldn't be fully accomplished.
     */
    public String upload(final URL[] urls)
    {
        return upload(urls, false);
    }

    /**
     * Runs an Upload module in a separate thread, reporting its
     * progress in this dialog.
     * <p>See {@link Upload#upload(URL[], boolean) Upload.upload}.
     * @return null on success; otherwise, a reason describing
     * why the operation couldn't be fully accomplished.
     */
    public String upload(final URL[] urls, final boolean ignoreMissingSources)
    {
        // A new Upload for each call, with this dialog as invoker for progress and cancellation.
        final Upload upload = new Upload();
        upload.setInvoker(this);

        // A one-element array lets the anonymous thread hand back its result, since it can only
        // capture final locals.
        final String[] _reason = new String[1];

        startThread( new Thread() {
                public void run()
                {
                    _reason[0] = upload.upload(urls, ignoreMissingSources);
                } 
            } );

        // Holds the thread's result only once run has finished; it is null until then.
        return _reason[0];
    }

    public void beginUpload()
    {
    }

    public void endUpload()
    {
    }

    public boolean uploading(URL src, URL dest,
                             int file, int nfiles)
    {
        appendMessage(Upload.uploadingMessage(src, dest, file, nfiles));
        setProgress(file, nfiles);
        // Returning false makes Upload abort with the interruptedByUser message.
        return !isCanceled();
    }

    public boolean missingSource(URL src)
    {
        appendMessage(Upload.missingSourceMessage(src));
        // Returning true skips the missing file; false aborts the upload.
        return !isCanceled();
    }

    ///////////////////////////////////////////////////////////////////

    public static String upload(Dialog owner, URL[] urls)
    {
        return upload(owner, urls, false, null);
    }

    public static String upload(Dialog owner, URL[] urls,
        boolean ignoreMissingSources, String messageLog)
    {
        UploadDialog upload = new UploadDialog(owner);
        if (messageLog != null) {
            upload.setMessageLog(messageLog);
        }

        return upload.upload(urls, ignoreMissingSources);
    } 

    public static String upload(Component owner, URL[] urls)
    {
        return upload(owner, urls, false, null);
    }

    public static String upload(Component owner, URL[] urls,
       boolean ignoreMissingSources, String messageLog)
    {
        UploadDialog upload = new UploadDialog(owner);
        if (messageLog != null) {
            upload.setMessageLog(messageLog);
        }

        return upload.upload(urls, ignoreMissingSources);
    } 
}
