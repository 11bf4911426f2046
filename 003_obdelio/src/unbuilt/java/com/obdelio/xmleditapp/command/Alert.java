/*
 * Command that shows its command string as an information message over the view's panel; it is
 * enabled only when the view has a document and the message is non-null.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

public class Alert extends RecordableCommand
{
    public Alert()
    {
    }

    public boolean prepareCommand(Gadget gadget, String message,
                                  int x, int y)
    {
        DocumentView docView = (DocumentView) gadget;
        return (docView.getDocument() != null) && (message != null);
    }

    protected Object doExecuteCommand(DocumentView docView, String message,
                                      int x, int y)
    {
        // Fully qualified because this command class has the same simple name.
        com.obdelio.xmledit.guiutil.Alert.showInfo(docView.getPanel(), message);
        return null;
    }
}
