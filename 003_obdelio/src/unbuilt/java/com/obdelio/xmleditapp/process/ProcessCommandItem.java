/*
 * Abstract base for one step run by a ProcessCommand, plus static helpers its subclasses share.
 * execute receives the document, the working directory, the command arguments, variable values
 * aligned with MacroCommandUtil.VAR_NAMES, and a console for progress messages. It returns a
 * string that becomes the command's result, or null to leave the result unchanged. The helpers
 * substitute %-variables, resolve slash-separated paths against the working directory, expand glob
 * patterns, and copy a URL to a file.
 */
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.GlobFilter;
import com.obdelio.xmledit.util.GlobMatcher;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmleditapp.cmd.macro.MacroCommandUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A processing step executed by a {@link ProcessCommand}.
 */
public abstract class ProcessCommandItem
{
    /**
     * Set by the ProcessCommand constructor, so it is null until the item is added to a command.
     */
    protected ProcessCommand processCommand;

    void setProcessCommand(ProcessCommand processCommand)
    {
        this.processCommand = processCommand;
    }

    public ProcessCommand getProcessCommand()
    {
        return this.processCommand;
    }

    /**
     * A ProcessCommandItemException thrown here is shown with a short reason; any other exception
     * is shown with a detailed one.
     */
    public abstract String execute(Document document, File workingDir,
        String[] args, String[] vars, Console console)
        throws Exception;

    // ----------------------------------------------------------------------
    // Utilities shared by subclasses
    // ----------------------------------------------------------------------

    protected final static String[] substituteParameters(
        String[] parameters, String[] args, String[] vars, Document document)
    {
        // parameters holds name/value pairs, names at even indexes and values at odd ones, so its
        // length must be even.
        String[] a = new String[parameters.length];

        // Only names are substituted now; values stay raw until after group expansion so that
        // values added by ParameterGroups.expand get substituted too.
        for (int i = 0; i < parameters.length; i += 2)
        {
            a[i] = substitute(parameters[i], args, vars);
            a[i + 1] = parameters[i + 1];
        }

        // A configuration name "foo" yields the prefix "foo."; without that document property the
        // prefix stays null.
        String prefix = (String) document.getProperty("CONFIGURATION_NAME");
        if (prefix != null)
            prefix += ".";

        a = ParameterGroups.expand(a, prefix);

        for (int i = 0; i < a.length; i += 2)
            a[i + 1] = substitute(a[i + 1], args, vars);

        return a;
    }

    protected final static String[] substitute(String[] parameters, 
        String[] args, String[] vars)
    {
        // Works on a clone so the caller's array is left unchanged.
        String[] a = (String[]) parameters.clone();

        for (int i = 0; i < parameters.length; ++i)
            a[i] = substitute(parameters[i], args, vars);

        return a;
    }

    protected final static String substitute(String parameter, 
        String[] args, String[] vars)
    {
        // Strings without '%' are returned as is, skipping the substitution call.
        if (parameter.indexOf('%') < 0)
            return parameter;
        
        return StringUtil.substituteVars(parameter, args, 
            MacroCommandUtil.VAR_NAMES, vars);
     }
  
    protected final static File resolve(String filename, File workingDir)
    {
        // Item paths can always be written with '/', which is turned into the platform separator,
        // e.g. '\\' on Windows.
        if (File.separatorChar != '/')
            filename = filename.replace('/', File.separatorChar);

        return GlobFilter.resolve(filename, workingDir, true);
    }

    protected final static File[] glob(File file)
    {
        // A path with no glob characters yields a one-element array without touching the file
        // system.
        if (!GlobMatcher.containsGlobChar(file.getPath(), false))
        {
            File[] a = { file };
            return a;
        }

        return GlobFilter.glob(file);
    }

    protected final static void copyFile(URL url,  File file,
        Console console)
        throws IOException
    {
        console.showMessage(
            Msg.msg("copyingFile", URLUtil.toDisplayForm(url), file), 
            0);

        // A failure to open is swallowed: a missing source is reported as a type-1 message and the
        // copy is skipped without throwing.
        InputStream in = null;

        try
        {
            in = URLUtil.openStream(url, false);
        }
        catch (IOException e)
        {
            // Ignore.
        }

        if (in == null)
        {
            console.showMessage(Msg.msg("fileNotFound", URLUtil.toDisplayForm(url)),
                1);
            return;
        }

        try
        {
            doCopyFile(in, file);
        }
        finally
        {
            in.close();
        }
    }

    private final static void doCopyFile(InputStream in, File file)
        throws IOException
    {
        // Any existing file is overwritten; data moves in 8 KiB chunks and both streams are closed
        // even on failure.
        FileOutputStream out = new FileOutputStream(file);

        byte[] buf = new byte[8192];
        int n;

        try
        {
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);

            out.flush();
        }
        finally
        {
            out.close();
        }
    }
}
