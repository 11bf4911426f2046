/*
 * Reads a file, given by a path whose %-variables are substituted and resolved against the working
 * directory, and returns its text decoded with the configured encoding. The text becomes the
 * command's result unless a later item returns a string.
 */
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * An item of a {@link ProcessCommand} which reads a file and returns its
 * contents.
 */
public final class ReadItem extends ProcessCommandItem
{
    private String path;
    private String encoding;

    public ReadItem(String path, String encoding)
    {
        this.path = path;
        this.encoding = encoding;
    }

    public String getPath()
    {
        return path;
    }

    public String getEncoding()
    {
        return this.encoding;
    }

    public String execute(Document document, File workingDir,
        String[] args, String[] vars, Console console)
        throws Exception
    {
        String pathname = substitute(this.path, args, vars);

        console.showMessage(Msg.msg("readingFile", pathname), 0);

        File file = resolve(pathname, workingDir);
        // Fails unless the path names an existing regular file, such as a file produced by an
        // earlier item.
        if (!file.isFile())
            throw new ProcessCommandItemException(Msg.msg("notAFile", file));

        String contents = null;
        InputStream in = new FileInputStream(file);

        // The stream is closed even when loading or decoding fails.
        try
        {
            contents = FileUtil.loadString(in, this.encoding);
        }
        finally
        {
            in.close();
        }

        return contents;
    }
}
