/*
 * Runs a shell command in the document directory, but only when the item's platform matches the
 * running system. The command has %-variables substituted and may be expanded into a
 * helper-application command line. Its error output and standard output are shown on the console,
 * and a nonzero exit status fails the step.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.Console;
import com.obdelio.util.SystemUtil;
import com.obdelio.xml.doc.Document;

import java.io.File;

public final class ShellItem extends ProcessCommandItem
{
    private String command;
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

    public String execute(
        Document srcDoc,
        File absDocDir,
        String[] parameters,
        String parameterString,
        String[] variables,
        Console console)
        throws Exception
    {
        // A null platform runs everywhere. The value unix matches any non-Windows system,
        // including a Mac. The values mac and genericunix are narrower. Matching ignores case, and
        // an unknown value never runs.
        boolean execute =
            (platform == null) ||
            ("windows".equalsIgnoreCase(platform) && SystemUtil.IS_WINDOWS) ||
            ("unix".equalsIgnoreCase(platform) && !SystemUtil.IS_WINDOWS) ||
            ("mac".equalsIgnoreCase(platform) && SystemUtil.IS_MAC_OS) ||
            ("genericunix".equalsIgnoreCase(platform) && 
             SystemUtil.IS_GENERIC_UNIX);

        if (!execute) {
            // Ignore
            return null;
        }

        String actualCommand =
            substitute(command, parameters, parameterString, variables);

        // Expansion errors are rethrown as step failures carrying the expander's message.
        if (HelperApplications.canExpandCommand(actualCommand)) {
            try {
                actualCommand = HelperApplications.expandCommand(actualCommand);
            } catch (HelperApplications.ExpandCommandException e) {
                throw new ProcessCommandItemException(e.getMessage());
            }
        }

        console.showMessage(
            Msg.msg("executingShellCommand", actualCommand), 
            Console.MessageType.INFO);

        // shellExec fills this array; slot 1 is shown as an error and slot 0 as information, in
        // that order.
        String[] result = new String[2]; 

        int r = SystemUtil.shellExec(actualCommand, null, absDocDir, result);

        if (result[1] != null && result[1].length() > 0) {
            console.showMessage(result[1], Console.MessageType.ERROR);
        }

        if (result[0] != null && result[0].length() > 0) {
            console.showMessage(result[0], Console.MessageType.INFO);
        }

        // The exit status is checked only after the output is shown, so a failing command's
        // messages still appear.
        if (r != 0) {
            throw new ProcessCommandItemException(
                Msg.msg("shellCommandExecutionFailed",
                    actualCommand, new Integer(r)));
        }

        return null;
    }
}
