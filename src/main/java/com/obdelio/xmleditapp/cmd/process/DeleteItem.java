/*
 * Deletes files, and directories when recurse is set, matched by a glob pattern resolved against
 * the base directory. The first deletion that fails stops the command with a
 * ProcessCommandItemException. Matches deleted before that point stay deleted.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;

import java.io.File;

/**
 * <code>delete</code>, <code>del</code>, <code>rm</code>.
 */
public final class DeleteItem extends ProcessCommandItem {
    private String pattern;
    private boolean recurse;
    private boolean quiet;

    public DeleteItem(String pattern, boolean recurse, boolean quiet) {
        this.pattern = pattern;
        this.recurse = recurse;
        this.quiet = quiet;
    }

    public String getPattern() { return pattern; }

    public boolean isRecursive() { return recurse; }

    public boolean isQuiet() { return quiet; }

    public String execute(Document doc, File baseDir,
                          String[] args, String allArgs, 
                          String[] vars, Console console)
        throws Exception {
        String pattern0 = substitute(pattern, args, allArgs,
                                     vars);
        console.showMessage(Msg.msg("deletingFiles", pattern0),
                            Console.MessageType.INFO);

        File[] file = glob(resolve(pattern0, baseDir));

        for (int i = 0; i < file.length; ++i) {
            File f = file[i];

            // With quiet set, matches that do not exist are skipped. Otherwise they reach delete,
            // which returns false and raises cannotDeleteFile.
            if (f.exists() || !quiet) {
                if (f.isDirectory()) {
                    if (!recurse) {
                        // A directory without recurse is an error even when quiet is set.
                        throw new ProcessCommandItemException(Msg.msg("willNotDeleteDir", f));
                    }

                    if (!FileUtil.doDeleteFileOrDir(f)) {
                        throw new ProcessCommandItemException(Msg.msg("cannotDeleteDir", f));
                    }
                } else {
                    // File.delete reports failure only through its false result.
                    if (!f.delete()) {
                        throw new ProcessCommandItemException(Msg.msg("cannotDeleteFile", f));
                    }
                }
            }
        }

        return null;
    }
}
