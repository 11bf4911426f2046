/*
 * Runs one shell command as a step of a process command, but only when the item's platform tag
 * matches the running system or no tag is set. The command text is first passed through substitute
 * with the step's arguments and properties, then through helper-application expansion when that
 * applies. The result is echoed to the console and run in the process directory. Its two captured
 * outputs are shown, and then a nonzero exit status becomes a ProcessCommandItemException; the
 * method returns null in every case that does not throw.
 */
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.command.HelperApplications;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.PlatformUtil;

import java.io.File;

/**
 * A command item which executes a shell command.
 */
public final class ShellItem extends ProcessCommandItem
{
   private String command;
   private String platform;

   /**
    * Constructs a <code>ShellItem</code> object.
    */
   public ShellItem(String command, String platform)
   {
      this.command = command;
      this.platform = platform;
   }

   /**
    * Returns the command being executed.
    */
   public String getCommand()
   {
      return command;
   }

   /**
    * Returns the platform on which this command should be executed.
    * Returns <code>null</code> if this command should be executed on
    * all platforms
    */
   public String getPlatform()
   {
      return platform;
   }

   public String execute(Document document,
			 File processDirectory,
			 String[] arguments,
			 String[] properties,
			 Console console)
      throws Exception
   {
      // A null platform runs the command everywhere; otherwise the tag is compared
      // case-insensitively with four names, and any other tag leaves execute false so the step is
      // skipped without a message. "unix" matches every non-Windows system, Mac OS included, while
      // "mac" and "genericunix" test narrower flags.
      boolean execute = (platform == null);

      if (platform != null)
      {
	 execute =
	    ("windows".equalsIgnoreCase(platform) &&
             PlatformUtil.IS_WINDOWS) ||
	    ("unix".equalsIgnoreCase(platform) &&
             !PlatformUtil.IS_WINDOWS) ||
	    ("mac".equalsIgnoreCase(platform) &&
             PlatformUtil.IS_MAC_OS) ||
	    ("genericunix".equalsIgnoreCase(platform) &&
             PlatformUtil.IS_GENERIC_UNIX);
      }

      if (execute)
      {
	 String cmd =
            substitute(command, arguments, properties);

         if (HelperApplications.canExpandCommand(cmd))
         {
            try
            {
               cmd = HelperApplications.expandCommand(cmd);
            }
            catch (HelperApplications.ExpandCommandException e)
            {
               // Expansion failures are rewrapped so callers only see a
               // ProcessCommandItemException carrying the expander's message.
               throw new ProcessCommandItemException(e.getMessage());
            }
         }

	 console.showMessage(
            Msg.msg("executingShellCommand", cmd),
            0);

         // shellExec fills this two-slot array; slot 1 is shown first at level 2, then slot 0 at
         // level 0, and null or empty slots are skipped.
         String[] outputs = new String[2];
         int exit = PlatformUtil.shellExec(cmd, null, processDirectory,
                                           outputs);
         if (outputs[1] != null && outputs[1].length() > 0)
         {
            console.showMessage(outputs[1], 2);
         }

         if (outputs[0] != null && outputs[0].length() > 0)
         {
            console.showMessage(outputs[0], 0);
         }


	 // The outputs are displayed before the exit check, so a failing command's messages still
	 // reach the console before the exception.
	 if (exit != 0)
         {
	     throw new ProcessCommandItemException(
                Msg.msg("shellCommandExecutionFailed",
                        cmd, new Integer(exit)));
         }
      }

      return null;
   }
}
