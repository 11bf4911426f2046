/*
 * Chooses among three actions from where the dot sits in its block, as reported by
 * BlockList.findBlock. At the block start it inserts a same-type element before the block, and at
 * the end it inserts one after. Anywhere else it splits the block through Split. The prepare
 * method stores the position and prepares the matching delegate. The doExecute method switches on
 * that stored position, so it depends on a prior successful prepare.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

final class SplitBlock extends RecordableCommand
{
    // Instance variables
    // ------------------

    private InsertNode insertNodeCmd;
    /**
     * Delegates are created once and reused, so state set by their prepare carries into their
     * execute.
     */
    private Split splitCmd;

    /**
     * A one-element array serves as an out parameter that findBlock fills with the dot's position.
     */
    private BlockList.Position[] position;

    // Constructors
    // ------------

    public SplitBlock()
    {
        insertNodeCmd = new InsertNode();
        splitCmd = new Split();
        position = new BlockList.Position[1];
    }

    @Override
    public boolean prepare(DocumentView view, String spec, int arg1, int arg2)
    {
        if (BlockList.findBlock(view, position, 1) == null ||
            position[0] == null) {
            return false;
        }

        boolean canDo = false;

        switch (position[0]) {
        case START:
            canDo = insertNodeCmd.prepare(view, "sameElementBefore", arg1,
                                          arg2);
            break;
        case END:
            canDo = insertNodeCmd.prepare(view, "sameElementAfter", arg1,
                                          arg2);
            break;
        case OTHER:
            // A null spec gives Split no "[implicitElement]" fallback, so splitting here needs an
            // element selection.
            canDo = splitCmd.prepare(view, null, arg1, arg2);
            break;
        }

        return canDo;
    }

    // Execute
    // -------

    @Override
    protected Object doExecute(DocumentView view, String spec, int arg1,
                               int arg2)
    {
        Object result = EXECUTION_FAILED; // Returned when no case applies.

        switch (position[0]) {
        case START:
            result = insertNodeCmd.execute(view, "sameElementBefore", arg1,
                                           arg2);
            break;
        case END:
            result = insertNodeCmd.execute(view, "sameElementAfter", arg1,
                                           arg2);
            break;
        case OTHER:
            result = splitCmd.execute(view, null, arg1, arg2);
            break;
        }

        return result;
    }
}
