/*
 * Runs a stored shell command line when the optional platform filter matches the current operating
 * system. The command is expanded by substitute with the given environment and arguments,
 * announced on the console, then executed in dir. Captured output is relayed to the console, and a
 * nonzero exit code becomes an exception.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.PlatformUtil;

import java.io.File;

/**
 * A shell command.
 */
public final class ShellItem extends ProcessCommandItem
{
    private String command;

    // May be null.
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

    public String execute(Document doc, File dir, 
                          String[] env, String[] args,
                          Console output) throws Exception
    {
        // A null platform runs everywhere; names are compared case-insensitively, "unix" matches
        // every non-Windows system including Mac OS, and an unrecognized name skips the command
        // silently.
        boolean run = 
            (platform == null ||
             ("windows".equalsIgnoreCase(platform) && PlatformUtil.IS_WINDOWS) ||
             ("unix".equalsIgnoreCase(platform) && !PlatformUtil.IS_WINDOWS) ||
             ("mac".equalsIgnoreCase(platform) && PlatformUtil.IS_MAC_OS) ||
             ("genericunix".equalsIgnoreCase(platform) && PlatformUtil.IS_GENERIC_UNIX));

        if (run) {
            String cmdLine = substitute(command, env, args);
            output.showMessage(Msg.msg("executingShellCommand", cmdLine), 0);

            // shellExec fills these two slots; slot 1 is shown at level 2 before slot 0 at level
            // 0, and null or empty slots are skipped.
            String[] outp = new String[2];

            int code = PlatformUtil.shellExec(cmdLine, null, dir, outp);

            if (outp[1] != null && outp[1].length() > 0){
                output.showMessage(outp[1], 2);
            }

            if (outp[0] != null && outp[0].length() > 0){
                output.showMessage(outp[0], 0);
            }

            // Thrown only after both output slots have been shown, so the console keeps the
            // command's messages even on failure.
            if (code != 0) {
                throw new ProcessCommandItemException(Msg.msg("shellCommandExecutionFailed", cmdLine, new Integer(code)));
            }
        }

        return null;
    }
}
