/*
 * Menu or toolbar action that runs an editing command, found by name, on the active document view
 * with a fixed parameter string. The command is enabled only while it can be prepared on that
 * view, and doIt prepares it again before executing.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.helper.Fail;

public class EditAction extends AppAction
{
    protected String commandName;

    protected String parameter;

    protected boolean editingContextSensitive;

    protected Command command;

    public EditAction(
        String commandName, 
        String parameter,
        boolean editingContextSensitive)
    {
        this.commandName = commandName;
        this.parameter = parameter;
        this.editingContextSensitive = editingContextSensitive;

        // An unknown name falls back to Fail.INSTANCE, so command is never null and no later call
        // needs a null check.
        command = Commands.getCommand(commandName);

        if (command == null) {
            System.err.println("'" + commandName + "' unknown command");
            command = Fail.INSTANCE;
        }
    }

    public String getCommandName()
    {
        return commandName;
    }

    public String getParameter()
    {
        return parameter;
    }

    public Command getCommand()
    {
        return command;
    }

    public void doIt()
    {
        // Nothing happens when there is no active document view.
        DocumentView topDocView = app.checkActiveDocumentView();
        if (topDocView == null) {
            return;
        }

        // The command is executed only if it could be prepared.
        if (command.prepareCommand(topDocView, parameter, -1, -1)) {
            // The -1, -1 coordinates mean the command is not tied to a mouse position.
            command.executeCommand(topDocView, parameter, -1, -1);

            // Give the keyboard focus back to the active view.
            topDocView.requestFocus();
        }
    }

    public void updateEnabled()
    {
        boolean canDo = false;

        DocumentView topDocView = app.checkActiveDocumentView();
        if (topDocView != null) {
            // Uses only prepareCommand, so checking whether the action is enabled never changes
            // the document.
            canDo = command.prepareCommand(topDocView, parameter, -1, -1);
        }

        setEnabled(canDo);
    }

    public boolean isEditingContextSensitive()
    {
        return editingContextSensitive;
    }
}
