/*
 * Runs the items of another, named ProcessCommand inline as one step of the current process. The
 * name and the optional parameter are substituted, and the command is looked up by name. Each
 * sub-item then gets a fresh argument array split from the parameter and a cloned property array
 * that MacroCommandUtil.setVariables refreshes for the sub-command's configuration. The last
 * non-null result among the sub-items becomes this item's result.
 */
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmleditapp.cmd.macro.MacroCommandUtil;

import java.io.File;
import java.net.URL;

/**
 * A command item that runs the items of another process command
 * inside the current one.
 */
public final class SubProcessItem extends ProcessCommandItem
{
   private String commandName;
   private String commandParameter;

   /**
    * Constructs a <code>SubProcessItem</code> object.
    */
   public SubProcessItem(String commandName, String commandParameter)
   {
      this.commandName = commandName;
      this.commandParameter = commandParameter;
   }

   /**
    * Returns the name of the process command to be executed.
    */
   public String getCommandName()
   {
      return commandName;
   }

   /**
    * Returns the parameter for the sub-process.
    */
   public String getCommandParameter()
   {
      return commandParameter;
   }

   public String execute(Document document,
			 File processDirectory,
			 String[] arguments,
			 String[] properties,
			 Console console)
      throws Exception
   {
      String cmdName = substitute(commandName, arguments, properties);

      // An empty default keeps the console message readable when no parameter is given; the
      // argument split below only uses it when a parameter exists.
      String cmdParam = "";
      if (commandParameter != null)
      {
	 cmdParam = substitute(commandParameter, arguments, properties);
      }

      console.showMessage(Msg.msg("invokingSubProcess", cmdName, cmdParam),
			  0);

      Command command = Commands.getCommand(cmdName);
      // An unknown name or any command that is not a process command aborts with
      // notAProcessCommand, since only process commands have items to run.
      if (command == null || !(command instanceof ProcessCommand))
      {
	 throw new ProcessCommandItemException(
            Msg.msg("notAProcessCommand", cmdName));
      }

      ProcessCommand subProcess = (ProcessCommand)command;

      // Must create a new level of variables.

      String[] subArguments =
	 (commandParameter == null) ? new String[0] :
         StringUtil.splitArguments(cmdParam);
      // Changes that setVariables and the sub-items make to this array land in the clone, so the
      // caller's properties are unchanged when the sub-process returns.
      String[] subProperties = (String[])properties.clone();

      URL configurationURL = subProcess.getConfigurationURL();

      MacroCommandUtil.setVariables(document.getLocation(),
				    processDirectory,
				    configurationURL,
				    subProperties);

      // Execute it.

      String result = null;

      ProcessCommandItem[] items = subProcess.getItems();
      for (int i=0; i<items.length; ++i)
      {
	 // Yielding and checking before each sub-item lets a cancel request stop between steps;
	 // cancelling returns null even if earlier sub-items produced a result.
	 Thread.yield();

	 if (ProcessThread.canceled())
	 {
	    return null;
	 }

	 String r = items[i].execute(
            document, processDirectory, subArguments, subProperties, console);
	 // For example, if the items return "a", null and "b", the result is "b"; if all return null,
	 // the result is null.
	 if (r != null)
	 {
	    result = r;
	 }
      }

      return result;
   }
}
