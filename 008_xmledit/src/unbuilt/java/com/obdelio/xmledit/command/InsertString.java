/*
 * Inserts the parameter string through the DocumentView, enabled only for a non-empty parameter
 * and when the view reports that it can insert a string.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

public class InsertString implements Command {
    public boolean prepareCommand(Gadget gadget, String param,
        int x, int y) 
    {
        DocumentView view = (DocumentView) gadget;

        if (param == null || param.length() == 0) {
            return false;
        }
        return view.canInsertString();
    }

    public Object executeCommand(Gadget gadget, String param,
        int x, int y)
    {
        DocumentView view = (DocumentView) gadget;
        view.insertString(param);
        return null;
    }
}
