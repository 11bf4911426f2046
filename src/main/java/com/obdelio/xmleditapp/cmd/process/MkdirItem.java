/*
 * Creates a directory and any missing parents, resolved against the base directory. With quiet
 * set, an existing directory is accepted.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;

import java.io.File;

/**
 * <code>mkdir</code>.
 */
public final class MkdirItem extends ProcessCommandItem {
    private String path;
    private boolean quiet;

    public MkdirItem(String path, boolean quiet) {
        this.path = path;
        this.quiet = quiet;
    }

    public String getPath() { return path; }

    public boolean isQuiet() { return quiet; }

    public String execute(Document doc, File baseDir,
                          String[] args, String allArgs, 
                          String[] vars, Console console)
        throws Exception {
        String path0 = substitute(path, args, allArgs,
                                  vars);
        console.showMessage(Msg.msg("creatingDirectory", path0),
                            Console.MessageType.INFO);

        File dir = resolve(path0, baseDir);

        if (dir.isDirectory() && quiet) { return null; }

        // mkdirs returns false when it creates nothing, which includes a directory that already
        // exists when quiet is off.
        if (!dir.mkdirs()) {
            throw new ProcessCommandItemException(Msg.msg("cannotCreateDirectory", dir));
        }

        return null;
    }
}
