package com.obdelio.xmleditapp.command;

import com.obdelio.util.GlobFilter;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.PatternSyntaxException;

/**
 * Item of a ProcessCommand. A ProcessCommandItem is executed in its
 * own thread.
 *
 * @see com.obdelio.xmleditapp.command.ProcessCommand ProcessCommand
 * @see com.obdelio.xmleditapp.command.ProcessCommandDialog ProcessCommandDialog
 * @see com.obdelio.xmledit.util.Console Console
 */
public abstract class ProcessCommandItem
{
    // Names of the variables set by ProcessCommand.startProcessThread.
    private static char[] varNames =
        new char[MacroCommandUtil.VAR_NAMES.length + 4];
    
    /**
     * Index i of varNames names context[i], matching the order in which
     * ProcessCommand.startProcessThread fills the context.
     */
    static 
    {
        System.arraycopy(MacroCommandUtil.VAR_NAMES, 0, 
                         varNames, 0, MacroCommandUtil.VAR_NAMES.length);

        varNames[MacroCommandUtil.VAR_NAMES.length]   = 'W';
        varNames[MacroCommandUtil.VAR_NAMES.length+1] = 'w';
        varNames[MacroCommandUtil.VAR_NAMES.length+2] = 'C';
        varNames[MacroCommandUtil.VAR_NAMES.length+3] = 'c';
    }

    /**
     * The ProcessCommand of which this item is a part.
     */
    protected ProcessCommand processCommand;

    /**
     * Constructs a process command item.
     *
     * <p>
     * <code>processCommand</code> must be set by calling
     * <code>setProcessCommand</code>.
     */
    public ProcessCommandItem()
    {
    }

    void setProcessCommand(ProcessCommand processCommand)
    {
        this.processCommand = processCommand;
    }

    /**
     * Returns the ProcessCommand of which this item is a part.
     */
    public ProcessCommand getProcessCommand()
    {
        return processCommand;
    }

    /**
     * Executes this process command item.
     *
     * @param doc The document against which this item is executed.
     * @param workingDir Temporary directory for this item.
     * @param docContext Context provided by doc.
     * @param context Context provided by ProcessCommand.
     * @param console Used to log messages such as names of 
     * files that are created.
     */
    public abstract String execute(
        Document doc, File workingDir, 
        String[] docContext, String[] context, Console console) 
        throws Exception;


    /**
     * Substitutes the variables of a parameters array.
     */
    protected static final String[] substituteParameters(
        String[] parameters, String[] docContext, String[] context)
    {
        String[] substitutedParameters = new String[parameters.length];

        // Parameters are name/value pairs, so an odd length throws. Names are substituted before
        // group expansion and values after it.
        for (int i = 0; i < parameters.length; i += 2) {
            substitutedParameters[i] =
                substitute(parameters[i], docContext, context);
            substitutedParameters[i+1] = parameters[i+1];
        }

        String[] params = ParameterGroups.expand(substitutedParameters);

        for (int i = 0; i < params.length; i += 2) {
            params[i+1] = substitute(params[i+1], docContext, context);
        }

        return params;
    }

    /**
     * Returns a new array of strings in which each string has the
     * variables substituted.
     */
    protected static final String[] substitute(
        String[] strings, String[] docContext, String[] context)
    {
        String[] result = (String[]) strings.clone();

        for (int i = 0; i < strings.length; ++i) {
            result[i] = substitute(strings[i], docContext, context);
        }

        return result;
    }

    /**
     * Substitutes and returns the variables of a string.
     */
    protected static final String substitute(
        String str, String[] docContext, String[] context)
    {
        // Strings without '%' are returned unchanged and skip substitution.
        if (str.indexOf('%') < 0) {
            return str;
        } else {
            return StringUtil.substituteVars(str, docContext, varNames, context);
        }
    }

    /**
     * Resolves a string that may represent a path, against a directory.
     * 
     * @param str A path like <code>/foo/bar.xml</code>,
     * <code>c:\foo\bar.xml</code>,...
     *
     * @param baseDir This directory might be null.
     *
     * @return The absolute path corresponding to file <code>str</code>. 
     */
    protected static final File resolve(String str, File baseDir)
    {
        // Turns forward slashes into the platform separator, so %W%/out.pdf also works on Windows.
        if (File.separatorChar != '/') {
            // Useful on Windows: allows to write paths like 
            // %working.dir%/blah instead of %working.dir%\\blah.
            str = str.replace('/', File.separatorChar);
        }

        File file = new File(str);
        if (!file.isAbsolute()) {
            // A relative path is resolved against baseDir, or against the current directory when
            // baseDir is null.
            file = new File(baseDir, str);
        }

        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            // Falls back to the non-canonical absolute path if canonicalisation fails.
            return file.getAbsoluteFile();
        }
    }

    /**
     * Returns the files that match a glob pattern.
     *
     * @return Never null.
     */
    protected static final File[] glob(File pattern)
        throws ProcessCommandItemException
    {
        String filename = pattern.getName();

        // Only the last path component is treated as a pattern. A name without '*', '?' or '[' is
        // returned as the only match, even if it does not exist.
        if ((filename.indexOf('*') < 0) &&
            (filename.indexOf('?') < 0) &&
            (filename.indexOf('[') < 0))
        {
            return new File[] {pattern};
        }

        GlobFilter filter = null;

        try {
            filter = new GlobFilter(filename);
        } catch (PatternSyntaxException e) {
            // Not a valid pattern: use the file as is.
            return new File[] {pattern};
        }

        File directory = pattern.getParentFile();
        if (directory == null) {
            // A relative path whose only component is <filename>.
            directory = new File(".");
        }

        // A pattern that matches nothing yields an empty array. Null means the directory could not
        // be listed.
        File[] files = directory.listFiles(filter);

        if (files != null) {
            return files;
        } else {
            throw new ProcessCommandItemException(
                Msg.msg("cannotListDir", directory));
        }
    }

    /**
     * Copies <code>url</code> to file <code>dst</code>.
     */
    protected static final void copyFile(
        URL url, File dst, Console console)
        throws IOException
    {
        // Open failures are not thrown: they are reported on the console with kind 1, and the copy
        // is skipped.
        console.showMessage(
            Msg.msg("copyingFile", URLUtil.toDisplayForm(url), dst),
            0);
        
        InputStream src = null;
        try {
            URLConnection conn = url.openConnection();
            conn.setAllowUserInteraction(true);
            conn.setUseCaches(false);
            // Asks for the full content rather than a cached or "not modified" response.
            conn.setIfModifiedSince(0L);
            src = conn.getInputStream();
        } catch (IOException e) {}
        
        if (src == null) {
            console.showMessage(
                Msg.msg("fileNotFound", URLUtil.toDisplayForm(url)),
                1);

            return;
        }

        try {
            doCopyFile(src, dst);
        } finally {
            src.close();
        }
    }

    private static final void doCopyFile(
        InputStream src, File dst) throws IOException
    {      
        // Creates or overwrites dst.
        FileOutputStream output = new FileOutputStream(dst);

        try {
            byte[] buf = new byte[8192];
            for (;;) {
                int len = src.read(buf);
                if (len == -1) {
                    break;
                }

                output.write(buf, 0, len);
            }

            output.flush();
        } finally {
            output.close();
        }
    }
}
