/*
 * Same dispatch as its parent, but the non-selection branch looks up joinOrDeleteChar.
 */
package com.obdelio.xmledit.cmd.edit;

public class DeleteSelectionOrJoinOrDeleteChar extends DeleteSelectionOrDeleteChar
{
    public DeleteSelectionOrJoinOrDeleteChar()
    {
    }

    protected String deleteCharCommandName()
    {
        return "joinOrDeleteChar";
    }
}
