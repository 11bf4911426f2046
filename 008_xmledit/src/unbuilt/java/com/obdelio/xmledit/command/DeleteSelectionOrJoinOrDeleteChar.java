package com.obdelio.xmledit.command;

/**
 * Deletes the selected nodes if any, otherwise joins or deletes a character.
 */
public class DeleteSelectionOrJoinOrDeleteChar
    extends DeleteSelectionOrDeleteChar
{
    public DeleteSelectionOrJoinOrDeleteChar() {
        super();
    }

    /**
     * Only the no-selection branch differs. Selected nodes still go to "delete".
     */
    protected String deleteCharCommandName() {
        return "joinOrDeleteChar";
    }
}
