package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Display something in the status bar.
 *
 * <pre>
 * status <i>msg</i>
 *   // <i>msg</i> is the message text to display in the status bar.
 * </pre>
 */
public class Status implements Command
{
    public Status()
    {
    }

    /***************************************************************************
     * Interface Command 
     **************************************************************************/

    public boolean prepareCommand(Gadget view, String args, int x, int y)
    {
        // Only available with an open document and a non-null message; an empty string is accepted
        // and clears the status bar.
        return (((DocumentView) view).getDocument() != null &&
                args != null);
    }

    public Object executeCommand(Gadget view, String args, int x, int y)
    {
        DocumentView documentView = (DocumentView) view;
        CommonDialog.showStatus(args);

        return null;
    }
}
