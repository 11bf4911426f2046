/*
 * Copies the files matched by a source pattern, after key/value substitution and resolution
 * against the document directory, to a destination file or into a destination directory. Each
 * match is mapped to its destination and compared with it in canonical form to refuse a copy onto
 * itself. It is then copied as a single file or, when recursion is on, as a whole directory tree.
 * The first failure stops the command with a ProcessCommandItemException. The quiet flag only
 * suppresses missing sources and directories that may not be recursed into.
 */
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;

import java.io.File;
import java.io.IOException;

/**
 * Implements "<tt>copy</tt>" command item.
 *
 * @see ProcessCommandConstants
 */
public final class CopyItem extends ProcessCommandItem {
    private String srcPattern;
    private String dstPath;
    /**
     * When false, a matched directory is an error unless quiet is set, in which case the directory
     * is skipped.
     */
    private boolean recurse;
    /**
     * When true, matches that do not exist and directories that may not be recursed into are
     * passed over instead of failing.
     */
    private boolean quiet;

    /**
     * Creates a new copy command item.
     */
    public CopyItem(
            String srcPattern, String dstPath, boolean recurse, boolean quiet) {
        this.srcPattern = srcPattern;
        this.dstPath = dstPath;
        this.recurse = recurse;
        this.quiet = quiet;
    }

    /**
     * Returns the value of the <tt>srcPattern</tt> attribute.
     */
    public String getSourcePattern() {
        return srcPattern;
    }

    /**
     * Returns the value of the <tt>dest</tt> attribute.
     */
    public String getDestinationPath() {
        return dstPath;
    }

    /**
     * Returns the value of the <tt>recurse</tt> attribute.
     */
    public boolean isRecursive() {
        return recurse;
    }

    /**
     * Returns the value of the <tt>quiet</tt> attribute.
     */
    public boolean isQuiet() {
        return quiet;
    }

    @Override
    public String execute(Document doc, File docDir,
            String[] keys, String[] values, Console console)
            throws Exception {

        // srcPattern

        String s = substitute(srcPattern, keys, values);
        String dst1 = substitute(dstPath, keys, values);
        console.showMessage(Msg.msg("copyingFiles", s, dst1), 0);
        File[] input = glob(resolve(s, docDir));

        // dstPath

        File output = resolve(dst1, docDir);
        boolean isDirectory = output.isDirectory();

        // Several matches cannot share one destination file, so a destination that is not an
        // existing directory accepts only zero or one match. For example, two matched files and a
        // target of out.txt fail here before anything is copied.
        if (input.length > 1 && !isDirectory) {
            throw new ProcessCommandItemException(
                Msg.msg("copyDestinationNotADir", output));
        }

        for (int i = 0; i < input.length; ++i) {
            File src = input[i];

            // A missing source is skipped only in quiet mode; otherwise it goes on to the copy
            // below, which reports the failure.
            if (src.exists() || !quiet) {
                File dst;
                if (isDirectory) {
                    String name = src.getName();
                    dst = new File(output, name);
                } else {
                    dst = output;
                }

                // Test for src.getCanonicalFile().equals(dst.getCanonicalFile())
                // before proceeding. Do that even if "recurse" is false and "src"
                // is a directory.

                s = null;

                // Canonicalization errors and the self-copy case both end up as a reason in s,
                // which is reported as cannotCopyFile below.
                try {
                    src = src.getCanonicalFile();
                    dst = dst.getCanonicalFile();

                    if (dst.equals(src)) {
                        throw new IOException(
                            "cannot copy '" + src + "' to itself");
                    }
                } catch (IOException e) {
                    s = MiscUtil.reason(e);
                }

                if (s == null) {
                    if (src.isDirectory()) {
                        // In quiet mode a directory without recursion falls through with s still
                        // null, so it is silently left alone.
                        if (!recurse) {
                            if (!quiet) {
                                throw new ProcessCommandItemException(
                                    Msg.msg("willNotCopyDir", src));
                            }
                        } else {
                            try {
                                copyDirectory(src, dst);
                            } catch (IOException e) {
                                s = MiscUtil.reason(e);
                            }
                        }
                    } else {
                        try {
                            FileUtil.copyFile(src, dst);
                        } catch (IOException e) {
                            s = MiscUtil.reason(e);
                        }
                    }
                }

                // s is non-null only when a step above recorded a reason, so the first failing
                // source aborts the remaining ones.
                if (s != null) {
                    throw new ProcessCommandItemException(
                        Msg.msg("cannotCopyFile", src, dst, s));
                }
            }
        }

        return null;
    }

    /**
     * Recreates src under dst depth-first. dst is made with mkdir, so it must not exist yet and
     * its parent must; then each child is copied as a file or recursed into as a directory.
     */
    private static void copyDirectory(File src, File dst)
            throws IOException {
        // mkdir returns false for an existing directory too, so copying onto a tree that is
        // already present fails rather than merging.
        if (!dst.mkdir()) {
            throw new IOException(
                "cannot create directory '" + dst + "'");
        }

        String[] files = src.list();
        if (files == null) {
            throw new IOException(
                "cannot list files in directory '" + src + "'");
        }

        for (int i = 0; i < files.length; ++i) {
            String name = files[i];
            File src2 = new File(src, name);
            File dst2 = new File(dst, name);

            if (src2.isDirectory()) {
                copyDirectory(src2, dst2);
            } else {
                FileUtil.copyFile(src2, dst2);
            }
        }
    }
}
