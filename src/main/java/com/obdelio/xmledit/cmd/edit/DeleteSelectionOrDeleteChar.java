/*
 * Passes the request to another command: the registered "delete" command when there is a node
 * selection, otherwise the character-deletion command whose name deleteCharCommandName returns.
 * prepare looks up and caches the chosen command and stores it and its parameter in fields, then
 * returns that command's own prepare result. doExecute runs the stored command with the stored
 * parameter, so it depends on the prepare call just before it.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

public class DeleteSelectionOrDeleteChar extends RecordableCommand
{
    /**
     * Looked up on first use and cached; a failed lookup leaves the field null, so the lookup is
     * retried on the next prepare.
     */
    private Command deleteCmd;
    private Command deleteCharCmd;

    private Command cmd;
    private String param;

    public DeleteSelectionOrDeleteChar()
    {
        this.deleteCmd = null;
        this.deleteCharCmd = null;
    }

    public boolean prepare(DocumentView view, String param, int x, int y)
    {
        this.cmd = null;
        this.param = null;

        final MarkManager marks = view.getMarkManager();
        if (marks == null) {
            return false;
        }

        if (marks.getSelected() != null) {
            if (this.deleteCmd == null) {
                this.deleteCmd = Commands.getCommand("delete");
                if (this.deleteCmd == null) {
                    return false;
                }
            }
            this.cmd = this.deleteCmd;
            // The delete command always gets a null parameter; the caller's parameter is passed
            // only to the character command.
            this.param = null;

        } else {
            if (this.deleteCharCmd == null) {
                this.deleteCharCmd = Commands.getCommand(deleteCharCommandName());
                if (this.deleteCharCmd == null) {
                    return false;
                }
            }
            this.cmd = this.deleteCharCmd;
            this.param = param;
        }

        return this.cmd.prepareCommand(view, this.param, x, y);
    }

    /**
     * Override point for the name of the fallback command.
     */
    protected String deleteCharCommandName()
    {
        return "deleteChar";
    }

    protected Object doExecute(DocumentView view,
			       String param, int x, int y)
    {
        return this.cmd.executeCommand(view, this.param, x, y);
    }
}
