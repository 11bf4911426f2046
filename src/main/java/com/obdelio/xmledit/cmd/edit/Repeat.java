/*
 * Re-runs an entry from the view's command history with the parameter recorded for it. With no
 * parameter it takes the newest entry; otherwise the parameter is read as an index. Prepare stores
 * the entry's command and parameter in fields and returns that command's own prepare result.
 * Execution then runs the stored command, so it depends on a successful prepare just before.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.CommandEntry;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Repeat | Repeat &lt;index&gt;.
 */
public class Repeat extends RecordableCommand implements RecordMacro.Abort
{
    private Command repeatedCommand;
    private String repeatedCommandParam;

    public Repeat() 
    {}

    public boolean prepare(DocumentView view, 
                           String param, int x, int y)
    {
        repeatedCommand = null;
        repeatedCommandParam = null;

        CommandHistory ch = view.getCommandHistory();
        if (ch == null) {
            return false;
        }

        int count = ch.getCommandCount();
        int index = -1;

        // With no parameter the newest entry is used: a history of 5 entries gives index 4.
        if (param == null) {
            index = count-1;
        } else {
            try {
                // Text that is not a number becomes -1, which the range check below rejects.
                index = Integer.parseInt(param.trim());
            } catch (NumberFormatException e) {
                index = -1;
            }
        }

        if (index < 0 || index >= count) {
            return false;
        }

        CommandEntry ce = ch.getCommand(index);
        repeatedCommand = ce.getCommand();
        repeatedCommandParam = ce.getParameter();

        return repeatedCommand.prepareCommand(view, repeatedCommandParam,
                                              x, y);
    }

    protected Object doExecute(DocumentView view,
                               String param, int x, int y)
    {
        return repeatedCommand.executeCommand(view, repeatedCommandParam, 
                                              x, y);
    }
}
