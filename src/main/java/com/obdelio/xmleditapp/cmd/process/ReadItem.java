/*
 * Reads a text file in the configured encoding and returns its content as the step's output. The
 * path has %-variables substituted and is resolved against the document directory.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;

import java.io.File;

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
        return encoding;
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
            Msg.msg("readingFile", actualPath),
            Console.MessageType.INFO);

        File file = resolve(actualPath, absDocDir); 

        // Anything that is not an existing regular file, including a directory or a missing path,
        // raises an error before reading.
        if (!file.isFile()) {
            throw new ProcessCommandItemException(
                Msg.msg("notAFile", file));
        }

        // -------------------------------------------------------------------

        return FileUtil.loadString(file, encoding);
    }
}
