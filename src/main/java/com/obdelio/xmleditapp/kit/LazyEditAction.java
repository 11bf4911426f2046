package com.obdelio.xmleditapp.kit;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.DisabledCommand;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

/**
 * AppAction that applies a command (see
 * com.obdelio.xmledit.edit.Commands) to the active document view.
 * <p>
 * The command is looked up by name the first time it is needed.
 **/
public class LazyEditAction extends AppAction {
    /** 
     * Creates an action that applies the indicated command.  
     * @param commandName the name of the command to be associated to this 
     * AppAction (see com.obdelio.xmledit.edit.Commands). 
     * @param parameter the parameter passed to the command.
     * @param editingContextSensitive true if this AppAction is sensitive to the 
     * editing context.
     **/
    public LazyEditAction(
        String commandName, String parameter, boolean editingContextSensitive) {

        this.commandName = commandName;
        this.parameter = parameter;
        this.editingContextSensitive = editingContextSensitive;
    }

    /** Returns name of the associated command. **/
    public String getCommandName() {
        return commandName;
    }

    /** Returns parameter of the associated command. **/
    public String getParameter() {
        return parameter;
    }

    /**
     * Returns the associated command. An unknown command is reported and
     * replaced by DisabledCommand.INSTANCE.
     **/
    public final Command getCommand() {
        // The lookup result, including the DisabledCommand fallback, is cached, so an unknown name
        // is reported only once.
        if (command == null) {
            command = Commands.getCommand(commandName);
            if (command == null) {
                System.err.println("'" + commandName + "' unknown command");
                command = DisabledCommand.INSTANCE;
            }
        }

        return command;
    }

    // AppAction methods.

    @Override
    public void doIt() {
        DocumentView docv = app.getActiveDocumentView();

        // Does nothing without an active document view.
        if (docv == null) {
            return;
        }

        Command sra = getCommand();

        // The command runs only if prepareCommand accepts it in the current context; -1, -1 passes
        // no specific position.
        if (sra.prepareCommand(docv, parameter, -1, -1)) {
            sra.executeCommand(docv, parameter, -1, -1);
            // Returns keyboard focus to the view, which triggering the action may have taken away.
            docv.requestFocus();
        }
    }

    @Override
    public void updateEnabled() {
        boolean enabled;

        DocumentView docv = app.getActiveDocumentView();

        // No active view means the action is disabled.
        if (docv == null) {
            enabled = false;
        } else {
            Command sra = getCommand();
            enabled = sra.prepareCommand(docv, parameter, -1, -1);
        }

        setEnabled(enabled);
    }

    @Override
    public boolean isEditingContextSensitive() {
        return editingContextSensitive;
    }

    // Protected.

    protected String commandName;
    protected String parameter;
    protected boolean editingContextSensitive;

    private Command command;
}
