/*
 * Puts text given in the command parameter onto the clipboard or the system selection of a
 * document view. prepareCommand parses the parameter into the target flag and the text, and
 * executeCommand uses those fields. The two calls must run in that order on the same instance.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.guiutil.Clipboard;
import com.obdelio.guiutil.SystemSelection;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

public class CopyToClipboard implements Command
{
    private boolean toSystemSelection;
    private String copied;

    public CopyToClipboard()
    {
    }

    public boolean prepareCommand(Gadget gadget, String param,
        int x, int y)
    {
        DocumentView view = (DocumentView) gadget;
        if(view.getDocument() == null || param == null)
        {
            return false;
        }

        // The substring offsets equal the prefix lengths: "[systemSelection]" has 17 characters
        // and "[clipboard]" has 11, so "[clipboard]abc" copies "abc".
        if(param.startsWith("[systemSelection]"))
        {
            toSystemSelection = true;
            copied = param.substring(17);
        }
        else if(param.startsWith("[clipboard]"))
        {
            toSystemSelection = false;
            copied = param.substring(11);
        }
        else
        {
            // Defaults to clipboard
            toSystemSelection = false;
            copied = param;
        }

        // An empty parameter, or a prefix with nothing after it, disables the command.
        return (copied.length() > 0);
    }

    public Object executeCommand(Gadget gadget, String param,
        int x, int y)
    {
        DocumentView view = (DocumentView) gadget;

        if(toSystemSelection)
        {
            SystemSelection.put(view.getPanel(), copied);
        }
        else
        {
            Clipboard.put(view.getPanel(), copied);
            // Only a clipboard copy notifies the context-change listeners; a system-selection copy
            // does not.
            view.getMarkManager().notifyContextChangeListeners();
        }

        return null;
    }
}
