package com.obdelio.xmleditapp.vdrive;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;

/**
 * Used to copy files from drive to drive.
 */
public final class Upload
{
    public Upload()
    {
    }

    /**
     * Sets or clears the <i>invoker</i> property.
     * @param invoker a drive upload invoker or null.
     */
    public void setInvoker(UploadInvoker invoker)
    {
        this.invoker = invoker;
    }

    /**
     * Returns the value of the <i>invoker</i> property.
     * @return a drive upload invoker or null.
     */
    public UploadInvoker getInvoker()
    {
        return invoker;
    }

    /**
     * Copies files to a destination drive.
     * The specified <code>urls</code> are pairs of source and
     * destination URLs. All destination URLs must be related to the
     * first destination URL.
     * @return null on success; otherwise, a reason describing
     * why the operation couldn't be fully accomplished.
     */
    public String upload(URL[] urls, boolean ignoreMissingSources)
    {
        // Pairs: each even index is a source and the next index is its destination, e.g. {src0,
        // dest0, src1, dest1}.
        if (urls == null || urls.length % 2 != 0) {
            throw new IllegalArgumentException("null or odd urls");
        }

        // An empty array succeeds without notifying the invoker.
        if (urls.length == 0) {
            return null;
        } 

        String reason = null;

        beginUpload();
        try {
            doUpload(urls, ignoreMissingSources);
        } catch (Exception e) {
            // Any Exception becomes the returned reason, so endUpload follows beginUpload unless
            // an Error is thrown.
            reason = MiscUtil.reason(e);
        }
        endUpload();

        return reason;
    }

    private void beginUpload()
    {
        if (invoker != null) {
            invoker.beginUpload();
        } 
    }

    private boolean uploading(URL src, URL dest, int file, int nfiles)
    {
        if (invoker != null) {
            return invoker.uploading(src, dest, file, nfiles);
        } else {
            // Without an invoker, an upload is never cancelled.
            return true;
        }
    }

    private boolean missingSource(URL src)
    {
        if (invoker != null) {
            return invoker.missingSource(src);
        } else {
            // Without an invoker, missing sources are skipped silently when ignoreMissingSources
            // is set.
            return true;
        }
    }

    private void endUpload()
    {
        if (invoker != null) {
            invoker.endUpload();
        } 
    }

    private void doUpload(URL[] urls, boolean ignoreMissingSources)
        throws Exception
    {
        /*
         * All the destination URLs are related to
         * the first destination URL.
         */
        URL rootURL = urls[1];

        // The drive type comes from the first destination's protocol only.
        Drive drive = DriveFactories.createDrive(rootURL.getProtocol());
        if (drive == null) {
            throw new RuntimeException(
                "internal error: cannot create a drive for '" + rootURL + "'");
        }

        URI rootURI = URLUtil.urlToURI(rootURL);
        if (rootURI == null) {
            throw new RuntimeException(
                "internal error: cannot create a drive for '" + rootURL + "'");
        }

        drive.connect(rootURI);

        try {
            // Try to create the FilePath for each destination URL.

            int urlindex, pathindex;

            int end = urls.length;

            FilePath[] paths = new FilePath[end/2];
            FilePath path;

            // All destination paths are resolved before any copy, so an unrelated URL fails before
            // anything is written.
            for (urlindex = 0; urlindex < end; urlindex += 2) {
                path = FilePath.fromURL(drive, urls[urlindex+1]);

                if (path == null) {
                    throw new IllegalArgumentException(
                        "'" + urls[urlindex+1] + "', " +
                        "unexpected destination URL" +
                        " (unrelated to first destination URL '" +
                        rootURL + "')");
                }

                paths[urlindex/2] = path;
            }

            URL src, dest;

            for (urlindex = 0; urlindex < end; urlindex += 2) {
                src = urls[urlindex];
                dest = urls[urlindex+1];

                pathindex = urlindex/2;

                // Check whether the user cancelled.
                if (!uploading(src, dest, pathindex, end/2)) {
                    throw new RuntimeException(Msg.msg("interruptedByUser"));
                }

                try {
                    copy(src, paths[pathindex], ignoreMissingSources);
                } catch (Exception e) {
                    // Every copy failure, including a refusal after a missing source, is wrapped
                    // with the source and the destination.
                    throw new IOException(Msg.msg("cannotCopyFile",
                                                  src, paths[pathindex],
                                                  MiscUtil.reason(e)));
                }
            }
        } finally {
            drive.disconnect();
        }
    }

    private void copy(URL src, FilePath dest, boolean ignoreMissingSources)
        throws Exception
    {
        // A destination at the root has no parent and needs no directory.
        FilePath destdir = dest.getParent();
        if (destdir != null) {
            // Try to ensure that destination directory exists.
            destdir.mkdirs(); 
        }

        InputStream in;
        try {
            in = URLUtil.openStream(src, false);
        } catch (IOException e) {
            // With ignoreMissingSources false, any failure to open a source aborts the whole
            // upload.
            if (ignoreMissingSources) {
                // Does user wish to continue?

                if (missingSource(src)) {
                    // Yes.
                    return;
                } else {
                    // No.
                    throw new RuntimeException(Msg.msg("interruptedByUser"));
                }
            } else {
                throw e;
            }
        }

        OutputStream out;

        try {
            out = dest.getOutputStream();
        } catch (IOException e) {
            // Closed here because no output will consume it.
            in.close();
            throw e;
        }

        FileUtil.copy(in, out);
    }

    /**
     * Copies files to a destination drive.
     * <p>(See {@link #upload(URL[], boolean) upload(URL[], boolean)}).
     */
    public static String upload(URL[] urls)
    {
        return upload(urls, false, null);
    }

    /**
     * Copies files to a destination drive.
     * <p>(See {@link #upload(URL[], boolean) upload(URL[], boolean)}).
     */
    public static String upload(URL[] urls, boolean ignoreMissingSources,
        UploadInvoker invoker)
    {
        Upload module = new Upload();
        if (invoker != null) {
            module.setInvoker(invoker);
        }

        return module.upload(urls, ignoreMissingSources);
    }

    /**
     * file is zero-based and shown one-based: file 0 of 3 reads as 1 of 3.
     */
    public static final String uploadingMessage(URL src, URL dest,
                                                int file, int nfiles)
    {
        return Msg.msg("uploading",
                       URLUtil.toLabel(src), 
                       URLUtil.toLabel(dest),
                       (new Integer(file + 1)),
                       (new Integer(nfiles)));
    }

    public static final String missingSourceMessage(URL src)
    {
        return Msg.msg("missingSource", URLUtil.toLabel(src));
    }
    
    private UploadInvoker invoker;
}
