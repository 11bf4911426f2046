/*
 * Base type for the steps of a process command. Each concrete step implements execute, which gets
 * the source document, its absolute directory, the invocation parameters as an array and as one
 * string, the variable values and a console for messages. It returns non-null text only when the
 * step produces output. The static helpers give every step the same handling: expanding
 * %-variables, resolving '/'-separated paths against the document directory, expanding glob
 * patterns and copying a URL to a file. setProcessCommand links a step to its owning command and
 * is package-private.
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

public abstract class ProcessCommandItem {
    protected ProcessCommand processCommand;

    void setProcessCommand(ProcessCommand processCommand) {
        this.processCommand = processCommand;
    }

    public ProcessCommand getProcessCommand()
    {
        return processCommand;
    }

    /**
     * @return Non-null if the item generated an output.    
     *
     * @see MacroCommandUtil#VAR_NAMES
     */
    public abstract String execute(
        Document srcDoc, 
        File absDocDir, 
        String[] parameters,
        String parameterString,
        String[] variables,
        Console console)
        throws Exception;

    /**
     * Takes a flat array of name/value pairs and assumes an even length, because index i+1 is read
     * for each name. The first pass substitutes names only and copies values unchanged.
     * ParameterGroups.expand then runs on those pairs. The second pass substitutes the values of
     * the expanded array.
     */
    protected static final String[] substituteParameters(
        String[] parameters, 
        String[] inputParams,
        String inputParamString,
        String[] variables,
        Document doc)
    {
        String[] substitutedParameters = new String[parameters.length];

        for (int i = 0; i < parameters.length; i += 2) {
            substitutedParameters[i] = 
                substitute(parameters[i], inputParams, inputParamString,
                    variables);
            substitutedParameters[i+1] = parameters[i+1];
        }

        // A configuration name such as cfg is passed to expand as "cfg."; when the property is
        // absent, null is passed.
        String configName = (String)
            doc.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);
        if (configName != null) {
            configName += ".";
        }

        substitutedParameters =
            ParameterGroups.expand(substitutedParameters, configName);

        for (int i = 0; i < substitutedParameters.length; i += 2) {
            substitutedParameters[i+1] = 
                substitute(substitutedParameters[i+1], 
                    inputParams, inputParamString, variables);
        }

        return substitutedParameters;
    }

    protected static final String[] substitute(
        String[] args, 
        String[] inputParams,
        String inputParamString,
        String[] variables)
    {
        // The clone gives a result of the same length as args, and every element of it is then
        // replaced.
        String[] substitutedArgs = (String[]) args.clone();

        for (int i = 0; i < args.length; ++i) {
            substitutedArgs[i] = 
                substitute(args[i], inputParams, inputParamString, variables);
        }

        return substitutedArgs;
    }

    protected static final String substitute(
        String arg, 
        String[] inputParams,
        String inputParamString,
        String[] variables)
    {
        // Returns strings without '%' unchanged without calling substituteVars; arg must be
        // non-null or indexOf throws.
        if (arg.indexOf('%') < 0) {
            return arg;
        }

        return StringUtil.substituteVars(
            arg,
            MacroCommandUtil.VAR_NAMES,
            variables,
            inputParams,
            inputParamString,
            true);
    }

    protected static final File resolve(String name, File absDocDir)
    {
        // On platforms whose separator is not '/', such as Windows, the slashes are converted, so
        // paths written with '/' work everywhere.
        if (File.separatorChar != '/') {
            name = name.replace('/', File.separatorChar);
        }

        return GlobFilter.resolve(name, absDocDir, true);
    }

    protected static final File[] glob(File path)
    {
        // A path without glob characters comes back as a one-element array, whether or not the
        // file exists.
        if (!GlobMatcher.containsGlobChar(path.getPath(), false)) {
            return new File[] {path};
        }

        return GlobFilter.glob(path);
    }

    protected static final void copyFile(URL srcURL, File destFile,
        Console console)
        throws IOException
    {
        console.showMessage(
            Msg.msg(
                "copyingFile",
                URLUtil.toDisplayForm(srcURL),
                destFile),
            Console.MessageType.INFO);

        InputStream in = null;
        
        // A failure to open is swallowed here on purpose: it leaves in null, which leads to the
        // warning below.
        try {
            in = srcURL.openStream();
        } catch (IOException e) {}

        // A missing source produces only a warning and an early return, so the calling step
        // continues.
        if (in == null) {
            console.showMessage(
                Msg.msg(
                    "fileNotFound",
                    URLUtil.toDisplayForm(srcURL)),
                Console.MessageType.WARNING);
            return;
        }

        // The finally block closes the stream even if the copy throws, and the copy's IOException
        // still propagates.
        try {
            FileUtil.copyFile(in, destFile);
        } finally {
            in.close();
        }
    }
}
