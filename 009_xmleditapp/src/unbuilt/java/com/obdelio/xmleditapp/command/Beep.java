/*
 * Command that sounds the system beep through the toolkit of the document view's panel; its option
 * and integer parameters are ignored.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

public class Beep implements Command
{
    public Beep()
    {
    }

    public boolean prepareCommand(Gadget gadget,
                                  String option,
                                  int param1,
                                  int param2)
    {
        DocumentView view = (DocumentView) gadget;
        // The command is enabled only while the view holds a document.
        return view.getDocument() != null;
    }

    public Object executeCommand(Gadget gadget,
                                 String option,
                                 int param1,
                                 int param2)
    {
        DocumentView view = (DocumentView) gadget;
        Component comp = view.getPanel();

        comp.getToolkit().beep();
        return null;
    }
}
