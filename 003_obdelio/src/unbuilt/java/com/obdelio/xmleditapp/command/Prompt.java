/*
 * Asks the user for a text value in a dialog and returns it as the command result. prepareCommand
 * checks that there is a document, then splits the argument into the args field that
 * doExecuteCommand reads, so preparation must succeed before execution.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.AWTUtil;
import com.obdelio.xmledit.guiutil.PromptDialog;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

/**
 * Prompts for a value in a dialog box.
 */
public class Prompt extends RecordableCommand
{
    /**
     * Holds two or three split arguments; the entry at index 2, when present, is passed as the
     * reset text.
     */
    protected String[] args;

    public boolean prepareCommand(Gadget gadget,
                                  String argument, int x, int y)
    {
        // Cleared first so an early return leaves no arguments from an earlier call.
        args = null;

        DocumentView editor = (DocumentView)gadget;
        if (editor.getDocument() == null) {
            return false;
        }

        if (argument == null) {
            return false;
        }

        // Two pieces run the prompt without reset text and three run it with reset text; one or
        // four pieces are rejected.
        args = StringUtil.splitArguments(argument);
        return (args.length >= 2 && args.length <= 3);
    }

    protected Object doExecuteCommand(
        DocumentView editor, String unused, int argX, int argY)
    {
        Component parent = AWTUtil.getDialogAnchor(editor.getPanel());
        PromptDialog prompt = new PromptDialog(parent, false, false);

        final String resetText = (args.length == 3 ? args[2] : null);
        final String text = prompt.getValue(
            args[0], args[1], resetText,
            editor.getDocument().getLocation(), true);

        // A null from the dialog becomes EXECUTION_FAILED; otherwise the entered string is
        // returned.
        return (text == null ? Command.EXECUTION_FAILED : text);
    }
}
