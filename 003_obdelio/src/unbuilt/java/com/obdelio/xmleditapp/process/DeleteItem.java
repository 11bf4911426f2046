/*
 * Deletes the files and directories matched by a pattern, after key/value substitution and
 * resolution against the document directory. It stops with a ProcessCommandItemException at the
 * first entry that cannot be removed.
 */
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;

import java.io.File;

/**
 * Implements "<tt>delete</tt>" command item.
 *
 * @see ProcessCommandConstants
 */
public final class DeleteItem extends ProcessCommandItem {
    private String pattern;
    private boolean recurse;
    private boolean quiet;

    /**
     * Creates a new delete command item.
     */
    public DeleteItem(String pattern, boolean recurse, boolean quiet) {
        this.pattern = pattern;
        this.recurse = recurse;
        this.quiet = quiet;
    }

    /**
     * Returns the value of the <tt>pattern</tt> attribute.
     */
    public String getPattern() {
        return pattern;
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

        String s = substitute(pattern, keys, values);
        console.showMessage(Msg.msg("deletingFiles", s), 0);
        File[] input = glob(resolve(s, docDir));

        for (int i = 0; i < input.length; ++i) {
            File f = input[i];

            // Quiet mode skips matches that do not exist; otherwise a missing entry reaches
            // delete, whose false result raises cannotDeleteFile.
            if (f.exists() || !quiet) {
                if (f.isDirectory()) {
                    // Unlike in the copy command, quiet does not excuse a directory: without
                    // recurse, an existing directory always fails here.
                    if (!recurse) {
                        throw new ProcessCommandItemException(
                            Msg.msg("willNotDeleteDir", f));
                    }
                    // Entries already deleted stay deleted; earlier matches are not restored when
                    // a later one fails.
                    if (!FileUtil.removeFile(f, true)) {
                        throw new ProcessCommandItemException(
                            Msg.msg("cannotDeleteDir", f));
                    }
                } else {
                    if (!f.delete()) {
                        throw new ProcessCommandItemException(
                            Msg.msg("cannotDeleteFile", f));
                    }
                }
            }
        }

        return null;
    }
}
