/*
 * Deletes the file-system entry named by a substituted path, resolved against the working
 * directory, and fails with a ProcessCommandItemException when the deletion does not succeed.
 */
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;

import java.io.File;

/**
 * An item of a {@link ProcessCommand} which removes a directory.
 */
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

    public String execute(Document document, File workingDir,
        String[] args, String[] vars, Console console)
        throws Exception
    {
        String pathname = substitute(this.path, args, vars);

        console.showMessage(Msg.msg("removingDirectory", pathname),
            0);

        File dir = resolve(pathname, workingDir);

        // quiet only excuses a path that does not exist; any other delete failure is still an
        // error.
        if (!dir.exists() && quiet)
            return null;

        // File.delete removes only an empty directory or a file, so a directory with contents
        // makes this step fail.
        if (!dir.delete())
        {
            throw new ProcessCommandItemException(
                Msg.msg("cannotRemoveDirectory", dir));
        }

        return null;
    }
}
