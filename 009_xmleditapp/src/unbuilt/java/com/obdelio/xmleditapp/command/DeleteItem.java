/*
 * Deletes the files matching a parameter-substituted glob pattern resolved against the output
 * folder. Any directory, and any file that cannot be deleted, stops the loop with an exception, so
 * earlier matches stay deleted. With quiet set, matches that no longer exist are skipped instead
 * of failing.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;

import java.io.File;

public final class DeleteItem extends ProcessCommandItem
{
    private String pattern;
    private boolean quiet;

    public DeleteItem(String pattern, boolean quiet)
    {
        this.pattern = pattern;
        this.quiet = quiet;
    }

    public String getPattern()
    {
        return pattern;
    }

    public boolean isQuiet()
    {
        return quiet;
    }

    public String execute(
        Document document, File outFolder,
        String[] paramNames, String[] paramValues,
        Console console)
        throws Exception
    {
        String resPattern = 
            ProcessCommandItem.substitute(pattern, paramNames, paramValues);

        console.showMessage(Msg.msg("deletingFiles", resPattern), 0);

        File[] files = ProcessCommandItem.glob(
            ProcessCommandItem.resolve(resPattern, outFolder));
        for(int i = 0; i < files.length; ++i)
        {
            File f = files[i];
            // Without quiet, a vanished file makes delete() return false and so raises the error
            // below.
            if(quiet && !f.exists())
            {
                continue;
            }
            // Directories are never removed; they raise the same error as a failed delete.
            if(f.isDirectory() || !f.delete())
            {
                throw new ProcessCommandItemException(
                    Msg.msg("cannotDeleteFile", f));
            }
        }

        return null;
    }
}
