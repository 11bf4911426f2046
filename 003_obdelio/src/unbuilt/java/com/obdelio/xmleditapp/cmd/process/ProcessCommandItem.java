/*
 * Base for the steps of a ProcessCommand. The command's constructor gives each step its owner
 * through setProcessCommand. Each step implements execute, which the command calls on its worker
 * thread; a non-null string it returns can become the command's result. The static helpers give
 * steps shared behaviour: %-variable substitution, parameter expansion, path resolution with
 * globbing, and copying a URL to a file with console messages.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.GlobFilter;
import com.obdelio.util.GlobMatcher;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.cmd.macro.MacroCommandUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class ProcessCommandItem
{
    /**
     * Set by the owning ProcessCommand before any execute call; subclasses read its configuration
     * URL and name through it.
     */
    protected ProcessCommand processCommand;

    void setProcessCommand(ProcessCommand processCommand)
    {
        this.processCommand = processCommand;
    }

    public ProcessCommand getProcessCommand()
    {
        return processCommand;
    }

    public abstract String execute(
        Document document,
        File workingDir, String[] args, String allArgs, String[] vars,
        Console console)
        throws Exception;

    /**
     * Treats parameters as name/value pairs and drops an odd trailing entry (5 entries give n =
     * 4). Names are substituted before ParameterGroups.expand, which gets the configuration name
     * plus "." as prefix when the document has one. Values are substituted only after expansion,
     * so values produced by expansion get substituted too.
     */
    protected static final String[] substituteParameters(
        String[] parameters,
        String[] args, String allArgs, String[] vars,
        Document document)
    {
        int n = 2*(parameters.length / 2);
        String[] substituted = new String[n];
        for(int i = 0; i < n; i += 2) {
            substituted[i] = substitute(parameters[i], args, allArgs, vars);
            substituted[i+1] = parameters[i+1];
        }

        String configName = (String) document.getProperty(
            Constants.CONFIGURATION_NAME_PROPERTY);
        if(configName != null) {
            configName += '.';
        }
        substituted = ParameterGroups.expand(substituted, configName);

        for(int i = 0, len = substituted.length; i < len; i += 2) {
            substituted[i+1] = substitute(substituted[i+1], args, allArgs, vars);
        }

        return substituted;
    }

    /**
     * Substitutes each element of a copy, so the caller's array is left unchanged.
     */
    protected static final String[] substitute(
        String[] arr, String[] args, String allArgs, String[] vars)
    {
        String[] substituted = arr.clone();

        for(int i = 0; i < arr.length; ++i) {
            substituted[i] = substitute(arr[i], args, allArgs, vars);
        }

        return substituted;
    }

    protected static final String substitute(
        String s, String[] args, String allArgs, String[] vars)
    {
        // Quick exit: only strings containing '%' go through StringUtil.substituteVars.
        if(s.indexOf('%') < 0) {
            return s;
        }

        return StringUtil.substituteVars(
            s, MacroCommandUtil.VAR_NAMES, vars, args, allArgs, true);
    }

    protected static final File resolve(String path, File parent)
    {
        // Turns '/' into the platform separator, so configured paths written with '/' also work
        // where the separator is '\'.
        if(File.separatorChar != '/') {
            path = path.replace('/', File.separatorChar);
        }

        return GlobFilter.resolve(path, parent, true);
    }

    protected static final File[] glob(File file)
    {
        // A path without glob characters comes back as a one-element array even if no such file
        // exists, so a missing file shows up later as a copyFile warning.
        if(!GlobMatcher.containsGlobChar(file.getPath(), false)) {
            return new File[] { file };
        }

        return GlobFilter.glob(file);
    }

    protected static final void copyFile(URL src, File dst, Console console)
        throws IOException
    {
        console.showMessage(
            Msg.msg("copyingFile", URLUtil.toDisplayForm(src), dst),
            Console.MessageType.INFO);

        // A source that cannot be opened is reported as a warning and skipped instead of failing
        // the step; the IOException is discarded and from stays null.
        InputStream from = null;
        try {
            from = URLUtil.openStreamNoCache(src);
        } catch(IOException e) {
        }

        if(from == null) {
            console.showMessage(
                Msg.msg("fileNotFound", URLUtil.toDisplayForm(src)),
                Console.MessageType.WARNING);
            return;
        }
        
        try {
            FileUtil.copyFile(from, dst);
        } finally {
            from.close();
        }
    }
}
