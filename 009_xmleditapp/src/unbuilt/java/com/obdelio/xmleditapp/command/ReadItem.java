/*
 * Reads one file into a string as a processing step. The stored path goes through substitute with
 * the given names and values, the result is announced on the console and resolved against the
 * document's directory, and the file is loaded with the stored encoding.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 A <code>ProcessCommandItem</code> that reads a file, whose path may contain
 variables to be substituted, and returns its contents as a string.
*/
public final class ReadItem extends ProcessCommandItem
{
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
        return encoding;
    }

    public String execute(
        Document doc, File docDir, String names[], String values[],
        Console console) throws Exception
    {
    // Doc unused.

        String absFileName = substitute(path, names, values);
        console.showMessage(Msg.msg("readingFile", absFileName), 0);
        File file = resolve(absFileName, docDir);

        // A path that does not exist or that names a directory fails here with
        // ProcessCommandItemException, before any stream is opened.
        if(! file.isFile()) {
            throw new ProcessCommandItemException(
                Msg.msg("notAFile", file));
        }

        InputStream in  = null;

        in = new FileInputStream(file);

        // The stream is opened outside the try, so close runs only once the stream exists, and it
        // still runs when loadString throws.
        try {
            return FileUtil.loadString(in, encoding);
        } finally {
            in.close();
        }
    }

    private String path, encoding;
}
