/*
 * Removes a directory whose path, after %-variable substitution, is resolved against the document
 * directory.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;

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

    public String execute(
        Document srcDoc,
        File absDocDir,
        String[] parameters,
        String parameterString,
        String[] variables,
        Console console)
        throws Exception
    {
        String actualPath = 
            substitute(path, parameters, parameterString, variables);

        console.showMessage(
            Msg.msg("removingDirectory", actualPath),
            Console.MessageType.INFO);

        File dir = resolve(actualPath, absDocDir);

        // The quiet flag only suppresses the error for a path that does not exist. A directory
        // that exists but cannot be deleted, for example because it is not empty, still fails.
        if (! dir.exists() && quiet) {
            return null;
        }

        if (! dir.delete()) {
            throw new ProcessCommandItemException(
                Msg.msg("cannotRemoveDirectory", dir));
        }

        return null;
    }
}
