/*
 * Copies pairs of source URLs to destination paths on one virtual drive, reporting to an optional
 * UploadInvoker. upload checks the array, brackets the work with beginUpload and endUpload, and
 * turns any exception into a reason string. doUpload picks and connects the drive from the first
 * destination's protocol. It resolves every destination before copying anything, then copies pair
 * by pair and disconnects the drive however the copies end. A false return from uploading or
 * missingSource aborts the run with an "interrupted by user" message.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.FilePath;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;

public final class Upload {
    /**
     * Optional callback receiver; when null, every pair is copied and missing sources are skipped
     * without asking.
     */
    private UploadInvoker invoker;

    public Upload() {
    }

    /**
     * Set the UploadInvoker.
     */
    public void setInvoker(UploadInvoker invoker) {
        this.invoker = invoker;
    }

    public UploadInvoker getInvoker() {
        return invoker;
    }

    /**
     * Uploads one or more files.
     * @param urls Array of URLs of the form { srcUrl0, dstUrl0, ...,
     * srcUrlN, dstUrlN }. Length of this array must be even.
     * All destination URLs must belong to the drive of the first
     * destination URL.
     * @return <code>null</code> on success; the reason of the failure
     * otherwise
     */
    public String upload(URL[] urls, boolean ignoreMissingSources,
                         String[] contentTypes) {
        // Sources and destinations are interleaved: element 2k is a source and 2k+1 its
        // destination, so four URLs mean two copies.
        if (urls == null || (urls.length % 2) != 0) {
            throw new IllegalArgumentException("null or odd urls");
        }

        // Returning before doUpload matters because doUpload reads urls[1] unconditionally.
        if (urls.length == 0) {
            return null;
        }

        String error = null;
        beginUpload();

        try {
            doUpload(urls, ignoreMissingSources, contentTypes);
        } catch (Exception e) {
            error = ThrowableUtil.reason(e);
        }

        // Reached whether doUpload succeeded or failed, since every Exception is caught above;
        // callers see failures only as the returned reason.
        endUpload();
        return error;
    }

    private void beginUpload() {
        if (invoker != null) {
            invoker.beginUpload();
        }
    }

    /**
     * True means continue; with no invoker the upload never stops here.
     */
    private boolean uploading(URL srcUrl, URL dstUrl, int index, int count) {
        return invoker == null ||
            invoker.uploading(srcUrl, dstUrl, index, count);
    }

    /**
     * True means skip this missing source and carry on with the next pair.
     */
    private boolean missingSource(URL srcUrl) {
        return invoker == null ||
            invoker.missingSource(srcUrl);
    }

    private void endUpload() {
        if (invoker != null) {
            invoker.endUpload();
        }
    }

    private void doUpload(URL[] urls, boolean ignoreMissingSources,
                          String[] contentTypes) throws Exception {
        // The drive type comes from the scheme of urls[1]; every other destination must resolve on
        // this same drive.
        URL url = urls[1];
        Drive drive = DriveFactories.createDrive(url.getProtocol());
        URI uri = null;

        if (drive == null ||
            (uri = URLUtil.urlToURI(url)) == null) {
            throw new RuntimeException("internal error: cannot create a " +
                                       "drive for '" + url + "'");
        }

        // connect comes before the try, so the finally block disconnects only a drive that
        // connected.
        drive.connect(uri);

        try {
            // 1. Resolve all destination URLs against the drive.

            int n = urls.length;
            // Resolving all destinations first makes an unrelated destination fail the whole
            // upload before any file is written.
            FilePath[] dsts = new FilePath[n / 2];

            for (int i = 0; i < n; i += 2) {
                FilePath dst = FilePath.fromURL(drive, urls[i + 1]);
            
                if (dst == null) {
                    throw new IllegalArgumentException("'" + urls[i + 1] + 
                        "', unexpected destination URL" +
                        " (unrelated to first destination URL '" +
                        url + "')");
                }

                dsts[i / 2] = dst;
            }

            // 2. Copy.

            for (int i = 0; i < n; i += 2) {
                URL srcUrl = urls[i];
                URL dstUrl = urls[i + 1];
                // Pair index: i = 4 gives iDst = 2, used for dsts, contentTypes and the progress
                // callback.
                int iDst = i / 2;

                // Progress is reported before each copy; the count passed is the number of pairs,
                // not of URLs.
                if (!uploading(srcUrl, dstUrl, iDst, n / 2)) {
                    throw new RuntimeException(Msg.msg("interruptedByUser"));
                }

                String contentType = null;

                // When given, contentTypes holds one entry per pair; a null array sends null to
                // getOutputStream.
                if (contentTypes != null) {
                    contentType = contentTypes[iDst];
                }

                try {
                    copy(srcUrl, dsts[iDst], ignoreMissingSources,
                         contentType);
                } catch (Exception e) {
                    // Names the failing source and destination in the reason; pairs after a
                    // failure are not attempted.
                    throw new IOException(Msg.msg("cannotCopyFile",
                            srcUrl, dsts[iDst], ThrowableUtil.reason(e)));
                }
            }
        } finally {
            drive.disconnect();
        }
    }

    private void copy(URL srcUrl, FilePath dst, boolean ignoreMissingSources,
                      String contentType) throws Exception {
        // Parent folders are created first so destinations in new subfolders can be written.
        FilePath dstParent = dst.getParent();

        if (dstParent != null) {
            dstParent.mkdirs();
        }

        InputStream in;

        try {
            in = srcUrl.openStream();
        } catch (IOException e) {
            // Only a failure to open the source counts as missing; with ignoreMissingSources the
            // invoker then decides between skipping and aborting.
            if (ignoreMissingSources) {
                if (missingSource(srcUrl)) {
                    return;
                } else {
                   throw new RuntimeException(Msg.msg("interruptedByUser"));
                }
            } else {
                throw e;
            }
        }

        OutputStream out;

        try {
            out = dst.getOutputStream(null, contentType);
        } catch (IOException e) {
            // The source stream is already open but nothing will read it, so it is closed before
            // rethrowing.
            in.close();
            throw e;
        }

        FileUtil.copyBytes(in, out);
    }

// Utilities
//-----------------------------------------------------------------------------

    public static String upload(URL[] urls) {
        // Defaults: missing sources are errors, no content types, no invoker.
        return upload(urls, false, null, null);
    }

    public static String upload(URL[] urls, boolean ignoreMissingSources,
                                String[] contentTypes,
                                UploadInvoker invoker) {
        Upload upload = new Upload();

        if (invoker != null) {
            upload.setInvoker(invoker);
        }

        return upload.upload(urls, ignoreMissingSources, contentTypes);
    }

    public static final String uploadingMessage(URL srcUrl, URL dstUrl,
                                                int index, int count) {
        // The shown position is one-based: index 0 of count 3 displays as 1 of 3.
        return Msg.msg("uploading",
                       URLUtil.toLabel(srcUrl),
                       URLUtil.toLabel(dstUrl),
                       new Integer(index + 1),
                       new Integer(count));
    }

    public static final String missingSourceMessage(URL srcUrl) {
        return Msg.msg("missingSource", URLUtil.toLabel(srcUrl));
    }
}
