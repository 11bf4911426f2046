/*
 * Creates a directory, with any missing parents, at a path substituted and resolved against the
 * base directory. The quiet flag decides whether an existing directory is acceptable.
 */
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;

import java.io.File;

/**
 * Command item which creates a directory.
 */
public final class MkdirItem extends ProcessCommandItem
{
    private String path; // Unsubstituted.
    
    // Ignore an already existing directory?
    private boolean quiet;
    
    public MkdirItem(String path, boolean quiet)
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
    
    public String execute(Document document, File directory, 
                          String[] name, String[] value,
                          Console console)
        throws Exception
    {
        String child=substitute(path,name,value);

        console.showMessage(Msg.msg("creatingDirectory", child),
                            0);

        File file=resolve(child,directory);
        // mkdirs returns false when the directory already exists, so without quiet an existing
        // directory is an error. A plain file at the path fails even when quiet.
        if (file.isDirectory() && quiet) {
            // Do nothing.
        } else if (!file.mkdirs()) { 
            throw new ProcessCommandItemException(
                Msg.msg("cannotCreateDirectory", file));
        }

        return null;
    }
}
