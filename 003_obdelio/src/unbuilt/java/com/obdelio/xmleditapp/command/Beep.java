/*
 * Command that sounds the system beep through the toolkit of the view's panel; it ignores the
 * command string and is enabled whenever the view has a document.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

public class Beep extends RecordableCommand
{
    public Beep()
    {
    }

    public boolean prepareCommand(Gadget gadget, String unused,
                                  int x, int y)
    {
        // Assumes the gadget is a DocumentView; any other gadget makes this cast throw.
        DocumentView docView = (DocumentView) gadget;
        return (docView.getDocument() != null);
    }

    protected Object doExecuteCommand(DocumentView docView, String unused,
                                      int x, int y)
    {
        docView.getPanel().getToolkit().beep();
        return null;
    }
}
