/*
 * A process-command step that removes one directory: execute substitutes the id/value pairs into
 * the stored path, reports the action on the console, resolves the path against the document
 * directory and deletes it. When quiet, a missing directory is skipped; any other failed delete
 * throws ProcessCommandItemException. A successful run returns null.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;

import java.io.File;

public final class RmdirItem extends ProcessCommandItem
{
    private String path;
    private boolean quiet;

    public RmdirItem(String path, boolean quiet)
    {
        this.path = path;
        this.quiet = quiet;
    }

    public String getPath()
    {
        return path;
    }

    public boolean isQuiet()
    {
        return quiet;
    }

    public String execute(Document doc, File docDir,
                          String[] id, String[] value, Console console)
        throws Exception
    {
        String path2 = ProcessCommandItem.substitute(path, id, value);
        console.showMessage(Msg.msg("removingDirectory", path2), 0);

        File file = ProcessCommandItem.resolve(path2, docDir);

        if (!file.exists()) {
            if (quiet) {
                return null;
            }
        }

        // File.delete removes only an empty directory, so a directory that still holds files fails
        // here too.
        if (!file.delete()) {
            throw new ProcessCommandItemException(Msg.msg("cannotRemoveDirectory", file));
        }

       return null;
    }
}
