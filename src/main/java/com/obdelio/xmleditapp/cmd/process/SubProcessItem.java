/*
 * Runs another registered process command by name as a nested step. The command name and its
 * optional parameter string have %-variables substituted. The string is split into arguments for
 * the nested items, which get their own copy of the variables, refreshed from this document and
 * the nested command's configuration URL. The nested items run in order, and the run stops when
 * the current ProcessThread is canceled. The result is the last non-null output any nested item
 * returned.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmleditapp.cmd.macro.MacroCommandUtil;

import java.io.File;
import java.net.URL;

public final class SubProcessItem extends ProcessCommandItem
{
    private String commandName;
    private String commandParameter;

    public SubProcessItem(String commandName, String commandParameter)
    {
        this.commandName = commandName;
        this.commandParameter = commandParameter;
    }

    public String getCommandName()
    {
        return commandName;
    }

    public String getCommandParameter()
    {
        return commandParameter;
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
        String actualCommandName =
            substitute(commandName, parameters, parameterString, variables);
        // The empty string is used only in the console message when there is no parameter.
        String actualCommandParam = "";

        if (this.commandParameter != null) {
            actualCommandParam =
                substitute(commandParameter, 
                    parameters, parameterString, variables);
        }

        console.showMessage(
            Msg.msg(
                "invokingSubProcess", actualCommandName, actualCommandParam),
            Console.MessageType.INFO);

        // -------------------------------------------------------------------

        Command command = Commands.getCommand(actualCommandName);

        // An unknown name and a command that is not a process command are rejected the same way.
        if (command == null || !(command instanceof ProcessCommand)) {
            throw new ProcessCommandItemException(
                Msg.msg("notAProcessCommand", actualCommandName));
        }

        ProcessCommand processCommand = (ProcessCommand) command;

        String[] actualCommandParams = null;
        String actualCommandParamString = null;

        // With no parameter, the nested items get an empty argument list and an empty string;
        // otherwise the argument list is split from the substituted string, and that string is
        // passed as is.
        if (this.commandParameter == null) {
            actualCommandParams = StringUtil.EMPTY_LIST;
            actualCommandParamString = "";
        } else {
            actualCommandParams = 
                StringUtil.splitArguments(actualCommandParam);
            actualCommandParamString = actualCommandParam;
        }

        // The clone keeps the setVariables changes inside the nested run, and the caller's array
        // is left unchanged.
        variables = variables.clone();

        URL configurationURL = processCommand.getConfigurationURL(); 

        MacroCommandUtil.setVariables(
            srcDoc.getSourceURL(), 
            absDocDir,
            configurationURL,
            variables);

        String result = null;

        ProcessCommandItem[] items = processCommand.getItems();

        for (int i = 0; i < items.length; ++i) {
            // Yielding gives other threads a turn between items, and the cancel check runs before
            // each item. It requires the step to run on a ProcessThread.
            Thread.yield();

            if (ProcessThread.canceled()) { // cancelled?
                // Cancellation returns null, discarding any output from items that already ran.
                return null; // aborted
            }

            String s =  items[i].execute(srcDoc, absDocDir, 
                actualCommandParams, actualCommandParamString, variables, 
                console);

            // The last non-null output wins; items returning "a", null, "b" yield "b".
            if (s != null) {
                result = s;
            }
        }

        return result;
    }
}
