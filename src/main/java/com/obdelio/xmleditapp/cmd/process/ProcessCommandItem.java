/*
 * Abstract step of a process command: execute receives the document, work directory, arguments,
 * macro variables and a console for messages, and may return a string that ProcessCommand keeps as
 * its result. The static helpers give subclasses shared behavior: %-variable substitution in
 * name/value parameter lists, path resolution against the work directory with glob expansion, and
 * copying a URL to a file with console feedback.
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

    /**
     * Package-private; called by ProcessCommand's constructor for each of its items.
     */
    void setProcessCommand(ProcessCommand processCommand) {
        this.processCommand = processCommand;
    }

    public ProcessCommand getProcessCommand() {
        return processCommand;
    }

    /**
     * Null while the item is not attached to a command.
     */
    public URL getConfigurationURL() {
        return (processCommand == null) ? null : processCommand.getConfigurationURL();
    }

    public abstract String execute(Document doc, File workDir,
                                   String[] args, String allArgs,
                                   String[] vars, Console console)
                                    throws Exception;
    
    protected boolean getDebug() {
        return processCommand != null && processCommand.getDebug();
    }

    protected static final String[] substituteParameters(String[] params,
                                                         String[] args,
                                                         String allArgs,
                                                         String[] vars,
                                                         Document doc) {

        // Parameters are name/value pairs; an odd trailing element is dropped, so 5 entries give n
        // = 4.
        int n = 2*(params.length/2); // Even.
        String[] p1 = new String[n];

        for (int i = 0; i < n; i += 2) {
            // Only names are substituted before expansion; values are substituted after it, so
            // each value coming out of ParameterGroups.expand passes through substitution once.
            p1[i] = substitute(params[i], args, allArgs, vars);
            p1[i+1] = params[i+1];
        }

        String configurationName = 
            (String) doc.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);
        if (configurationName != null) {
            // "Foo" becomes "Foo."; a document with no configuration name passes null to expand.
            configurationName = configurationName + ".";
        }

        String[] p2 = ParameterGroups.expand(p1, configurationName);

        n = p2.length;
        for (int i = 0; i < n; i += 2) {
            p2[i+1] = substitute(p2[i+1], args, allArgs, vars);
        }

        return p2;
    }

    protected static final String[] substitute(String[] s, String[] args,
                                               String allArgs, String[] vars) {
        // Cloning gives a same-length result, and the input array stays unchanged.
        String[] result = s.clone();

        for (int i = 0; i < s.length; ++i) {
            result[i] = substitute(s[i], args, allArgs, vars);
        }

        return result;
    }

    protected static final String substitute(String s, String[] args,
                                             String allArgs, String[] vars) {
        // Without any '%' the same string is returned untouched, skipping the variable scan.
        if (s.indexOf('%') < 0) {
            return s;
        }

        return StringUtil.substituteVars(s, 
                                         MacroCommandUtil.VAR_NAMES, 
                                         vars, args, allArgs, 
                                         true);
    }

    protected static final File resolve(String path, File workDir) {
	// On Windows "out/a.html" becomes "out\a.html" before being resolved against workDir.
	if (File.separatorChar != '/') {
	    path = path.replace('/', File.separatorChar);
	}

	return GlobFilter.resolve(path, workDir, true);
    }

    protected static final File[] glob(File f) {
	String path = f.getPath();
	// A path with no glob characters yields itself, even when the file does not exist.
	if (! GlobMatcher.containsGlobChar(path, false)) {
	    return new File[] {f};
	}

	return GlobFilter.glob(f);
    }

    protected static final void copyFile(URL url, File file, Console console) 
                                throws IOException {

	// The message is shown before opening, so a later warning follows it.
	console.showMessage(Msg.msg("copyingFile", 
                URLUtil.toDisplayForm(url), file), Console.MessageType.INFO);

        InputStream in = null;

	// Any open failure ends up as a null stream, which is reported below as a warning.
	try {
	    in = URLUtil.openStreamNoCache(url);
	} catch (IOException e) {
            // Ignored.
	} 

	if (in == null) {
            String s = Msg.msg("fileNotFound", URLUtil.toDisplayForm(url));
	    console.showMessage(s, Console.MessageType.WARNING);
            // A missing source only warns and returns; the item is not failed.
            return;
        }

        try {
            FileUtil.copyFile(in, file);
        } finally {
	    in.close();
	}
    }
}
