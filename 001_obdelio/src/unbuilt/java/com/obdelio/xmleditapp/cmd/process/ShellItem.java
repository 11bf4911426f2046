/*
 * Runs one shell command as a step of an enclosing process command, but only when its optional
 * platform tag matches the running system. The command text has the step's arguments and variables
 * substituted and may be expanded through the helper applications. It is reported to the console
 * and then run in the given working directory. Its error and normal output go to the console, and
 * a nonzero exit status is raised as a step failure.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.Console;
import com.obdelio.util.SystemUtil;
import com.obdelio.xml.doc.Document;

import java.io.File;

/**
 * Run a shell command with the current directory set to the temporary work
 * directory used by an enclosing ProcessCommand. This current directory has
 * nothing to do with <em>document directory</em>.
 *
 * See SystemUtil.shellExec(String,Executor executor,File dir,String[] outputs)
 * on what the term <em>shell command</em> exactly means.
 *
 * @see ProcessCommand
 */
public final class ShellItem
    extends ProcessCommandItem
{
    private String command;
    /**
     * Null means any platform; otherwise the value is compared case-insensitively with the names
     * tested in execute.
     */
    private String platform;
    
    public ShellItem(String command, String platform)
    {
        this.command = command;
        this.platform = platform;
    }

    public String getCommand()
    {
        return command;
    }

    public String getPlatform()
    {
        return platform;
    }
    
    public String execute(Document doc, File workingDir,
        String[] args, String allArgs, String[] vars, Console console)
        throws Exception
    {
        // "unix" matches every non-Windows system, so on a Mac both "unix" and "mac" run; an
        // unrecognized name such as "linux" never matches, and execute just returns null.
        boolean runCommand =
            platform == null ||
            "windows".equalsIgnoreCase(platform) && SystemUtil.IS_WINDOWS ||
            "unix".equalsIgnoreCase(platform) && !SystemUtil.IS_WINDOWS ||
            "mac".equalsIgnoreCase(platform) && SystemUtil.IS_MAC_OS ||
            "genericunix".equalsIgnoreCase(platform) && SystemUtil.IS_GENERIC_UNIX;
        
        if(runCommand) {
            String s = substitute(command, args, allArgs, vars);

            // Expansion runs after substitution, so it sees the final text; its failure is
            // rethrown as a step failure.
            if(HelperApplications.canExpandCommand(s)) {
                try {
                    s = HelperApplications.expandCommand(s);
                } catch(HelperApplications.ExpandCommandException e) {
                    throw new ProcessCommandItemException(e.getMessage());
                }
            }

            console.showMessage(Msg.msg("executingShellCommand", s),
                Console.MessageType.INFO);

            // Read after the call: slot one is shown as an error message first, then slot zero as
            // information.
            String[] outputs = new String[2];
            int exitValue = SystemUtil.shellExec(s, null, workingDir, outputs);
                    
            if(outputs[1] != null && outputs[1].length() > 0)
                console.showMessage(outputs[1], Console.MessageType.ERROR);
                    
            if(outputs[0] != null && outputs[0].length() > 0)
                console.showMessage(outputs[0], Console.MessageType.INFO);
                    
            if(exitValue != 0) {
                throw new ProcessCommandItemException(
                    Msg.msg("shellCommandExecutionFailed",
                        s, Integer.valueOf(exitValue)));
            }
        }
        
        // Nothing is returned, whether or not the command ran.
        return null;
    }
}
