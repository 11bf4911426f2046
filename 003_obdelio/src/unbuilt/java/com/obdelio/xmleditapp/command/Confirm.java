package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.AWTUtil;
import com.obdelio.xmledit.view.DocumentView;

import javax.swing.JOptionPane;

/**
 * This command pops up a dialog box asking the end-user to confirm or
 * cancel his/her action.
 *
 * <p>
 *
 * <code>Confirm.prepareCommand</code> is invoked with a
 * <code>DocumentView</code> as its first argument and some text as its second
 * argument. It returns true if the view has a document and the text is
 * not <code>null</code>.
 *
 * <p>
 *
 * <code>Confirm.executeCommand</code> opens a dialog box which displays the
 * given text and which has two buttons "OK" and "Cancel". Cancelling the
 * dialog box causes the command to fail.
 *
 */
public class Confirm extends RecordableCommand
{
    public Confirm()
    {
    }

    ////////////////////////////////////////////////////////////////////////////

    public boolean prepareCommand(
        Gadget gadget, String text, int from, int to)
    {
        // gadget must be a DocumentView; any other gadget fails the cast.
        DocumentView view = (DocumentView) gadget;
        
        return view.getDocument() != null && text != null;
    }

    protected Object doExecuteCommand(
        DocumentView view, String text, int from, int to)
    {
        // Only OK counts as success. Cancel and closing the dialog both make the command fail.
        boolean success = JOptionPane.showConfirmDialog(
            AWTUtil.getDialogAnchor(view.getPanel()), text, 
            Msg.msg("confirm"), JOptionPane.OK_CANCEL_OPTION) == 
            JOptionPane.OK_OPTION;

        // null signals success. EXECUTION_FAILED marks the command as failed.
        return success ? null : Command.EXECUTION_FAILED;
    }
}
