/*
 * Base for the daemon thread that checks the document at a URL and reports to a CheckDocDialog. As
 * a daemon, it does not keep the JVM alive. Static helpers build paths for temporary files next to
 * the other temporary files.
 */
package com.obdelio.xmleditapp.cmd.validate;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;

import java.io.File;
import java.net.URL;

public abstract class CheckDocThread
    extends Thread
{
    protected final URL docURL;
    protected final CheckDocDialog dialog;

    protected CheckDocThread(String name, URL docURL, CheckDocDialog dialog)
    {
        super(name);
        setDaemon(true);
        this.docURL = docURL;
        this.dialog = dialog;
    }
    
    public static File getTmpFile(URL docURL, String ext)
    {
        // Falls back to "tmp" when the URL has no base name, and then applies the requested
        // extension.
        String s = URLUtil.getBaseName(docURL);
        if (s == null) {
            s = "tmp";
        }
        return new File(getTmpDir(), FileUtil.setExtension(s, ext));
    }

    public static File getTmpDir()
    {
        File dir = null;

        // Uses java.io.tmpdir only if it names an existing directory, otherwise the absolute
        // current directory.
        String path = System.getProperty("java.io.tmpdir");
        if (path != null) {
            dir = new File(path);
            if (!dir.isDirectory()) {
                dir = null;
            }
        }

        if (dir == null) {
            dir = new File(".").getAbsoluteFile();
        }

        return dir;
    }
}
