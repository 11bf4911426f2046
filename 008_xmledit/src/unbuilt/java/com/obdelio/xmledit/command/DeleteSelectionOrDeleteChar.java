/*
 * Dispatches to one of two registered commands: "delete" when a node is selected, otherwise the
 * character-deletion command named by deleteCharCommandName. prepareCommand looks the delegate up,
 * caches it, and stores it and its parameter in fields. executeCommand forwards to that stored
 * choice, so each execution depends on the preceding prepareCommand call.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Deletes the selected nodes if any, otherwise deletes a character.
 */
public class DeleteSelectionOrDeleteChar implements Command
{
    public DeleteSelectionOrDeleteChar() {
    }

    public boolean prepareCommand(Gadget gadget, String param, int x, int y) {
        DocumentView view = (DocumentView)gadget;

        MarkManager mm = view.getMarkManager();
        if (mm == null) {
            return false;
        }

        if (mm.getSelected() != null) {
            if (deleteCmd == null) {
                // A failed lookup leaves the field null, so the lookup is retried on the next
                // prepare.
                deleteCmd = Commands.getCommand("delete");
                if (deleteCmd == null) {
                    return false;
                }
            }
            cmd = deleteCmd;
            // The delete command always gets a null parameter; only the character command receives
            // the caller's parameter, e.g. "backwards".
            cmdParam = null;
        } else { 
            if (deleteCharCmd == null) {
                deleteCharCmd = Commands.getCommand(deleteCharCommandName());
                if (deleteCharCmd == null) {
                    return false;
                }
            }
            cmd = deleteCharCmd;
            cmdParam = param;
        }

        return cmd.prepareCommand(gadget, cmdParam, x, y);
    }

    /**
     * Subclasses override this to route the no-selection case to a different command name.
     */
    protected String deleteCharCommandName() {
        return "deleteChar";
    }

    public Object executeCommand(Gadget gadget, String param, int x, int y) {
        // Uses cmd and cmdParam from the last prepareCommand; calling it without a successful
        // prepare finds cmd unset.
        return cmd.executeCommand(gadget, cmdParam, x, y);
    }

    private Command deleteCmd = null;
    private Command deleteCharCmd = null;

    private Command cmd;
    private String cmdParam;
}
