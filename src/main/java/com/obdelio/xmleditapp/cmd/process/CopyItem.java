/*
 * Copies files, and directory trees when recurse is set, matched by a glob pattern to a
 * destination, both resolved against the base directory. Several matches need an existing
 * destination directory, where each match keeps its own name. quiet skips matches that do not
 * exist and directories when recurse is off. Any other problem, including copying a file onto
 * itself, ends the command with a ProcessCommandItemException.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;

import java.io.File;
import java.io.IOException;

/**
 * <code>copy</code>, <code>cp</code>.
 */
public final class CopyItem extends ProcessCommandItem {
    private String srcPattern;
    private String dstPath;
    private boolean recurse;
    private boolean quiet;

    public CopyItem(String srcPattern, String dstPath,
                    boolean recurse, boolean quiet) {
        this.srcPattern = srcPattern;
        this.dstPath = dstPath;
        this.recurse = recurse;
        this.quiet = quiet;
    }

    public String getSourcePattern() { return srcPattern; }

    public String getDestinationPath() { return dstPath; }

    public boolean isRecursive() { return recurse; }

    public boolean isQuiet() { return quiet; }

    public String execute(Document doc, File baseDir,
                          String[] args, String allArgs, 
                          String[] vars, Console console)
        throws Exception {
        String srcPattern0 = substitute(srcPattern, args, allArgs,
                                        vars);
        String dstPath0 = substitute(dstPath, args, allArgs,
                                     vars);
        console.showMessage(Msg.msg("copyingFiles", srcPattern0, dstPath0),
                            Console.MessageType.INFO);

        File[] srcFile = glob(resolve(srcPattern0, baseDir));
        File dstFile = resolve(dstPath0, baseDir);
        boolean dstIsDir = dstFile.isDirectory();

        // Checked before any copying starts, so a bad destination leaves nothing half copied.
        if (srcFile.length > 1 && !dstIsDir) {
            throw new ProcessCommandItemException(Msg.msg("copyDestinationNotADir", dstFile));
        }

        for (int i = 0; i < srcFile.length; ++i) {
            File srcF = srcFile[i];

            // With quiet set, matches that do not exist are skipped. Without it, they go on and
            // fail during the copy.
            if (srcF.exists() || !quiet) {
                File dstF = dstFile;
                if (dstIsDir) {
                    dstF = new File(dstF, srcF.getName());
                }

                String errorMessage = null;

                try {
                    // Canonical forms catch the same file reached through different paths, such as
                    // "a/../x.txt" and "x.txt".
                    srcF = srcF.getCanonicalFile();
                    dstF = dstF.getCanonicalFile();

                    if (dstF.equals(srcF)) {
                        throw new IOException("cannot copy '" +
                                              srcF + "' to itself");
                    }
                } catch (IOException e) {
                    // Errors are collected in errorMessage so every failure is reported through
                    // the same message with both paths.
                    errorMessage = ThrowableUtil.reason(e);
                }

                if (errorMessage == null) {
                    if (srcF.isDirectory()) {
                        if (!recurse) {
                            // With quiet set, a directory without recursion is skipped; otherwise
                            // it is an error.
                            if (quiet) {
                                continue;
                            } else {
                                throw new ProcessCommandItemException(Msg.msg("willNotCopyDir", srcF));
                            }
                        }

                        try {
                            FileUtil.copyDir(srcF, dstF, false);
                        } catch (IOException e) {
                            errorMessage = ThrowableUtil.reason(e);
                        }
                    } else {
                        try {
                            FileUtil.copyFile(srcF, dstF);
                        } catch (IOException e) {
                            errorMessage = ThrowableUtil.reason(e);
                        }
                    }
                }

                if (errorMessage != null) {
                    throw new ProcessCommandItemException(Msg.msg("cannotCopyFile",
                                                                  srcF, dstF, errorMessage));
                }
            }
        }

        return null;
    }
}
