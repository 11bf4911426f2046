/*
 * Command that shows its option string as an informational message in a dialog owned by the frame
 * containing the document view.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.Frame;

public class Alert implements Command
{
    public Alert()
    {
    }

    public boolean prepareCommand(Gadget gadget,
                                  String option,
                                  int param1,
                                  int param2)
    {
        DocumentView view = (DocumentView) gadget;
        // The option is the message text, so the command is unavailable without it or without a
        // document in the view.
        return view.getDocument() != null && option != null;
    }

    public Object executeCommand(Gadget gadget,
                                 String option,
                                 int param1,
                                 int param2)
    {
        DocumentView view = (DocumentView) gadget;
        Component comp = view.getPanel();

        // ---

        Frame frame = AWTUtil.getFrame(comp);
        CommonDialog.showInfo(frame, option);

        return null;
    }
}
