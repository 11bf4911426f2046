/*
 * Turns the view's overwrite mode on, off or to its opposite, or only reads it, and notifies
 * document listeners when it changes.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

public class OverwriteMode extends RecordableCommand
{
    /**
     * A single event instance, reinitialized before each notification.
     */
    private OverwriteModeEvent event;

    public OverwriteMode() 
    {
        event = new OverwriteModeEvent();
    }

    public boolean prepare(DocumentView docView, String param, int x, int y)
    {
        // isOn changes nothing and only returns the current mode.
        if (!("toggle".equals(param) || "isOn".equals(param) || 
            "on".equals(param) || "off".equals(param))) {
            return false;
        }
        return true;
    }

    protected Object doExecute(DocumentView docView, String param, int x, int y)
    {
        boolean mode = docView.getOverwriteMode();
        boolean notify = false;

        if ("toggle".equals(param)) {
            mode = !mode;
            docView.setOverwriteMode(mode);
            notify = true;
        } else if ("on".equals(param)) {
            // on and off notify only on a real change: "on" while already on returns TRUE without
            // an event.
            if (!mode) {
                mode = true;
                docView.setOverwriteMode(mode);
                notify = true;
            }
        } else if ("off".equals(param)) {
            if (mode) {
                mode = false;
                docView.setOverwriteMode(mode);
                notify = true;
            }
        }

        if (notify) {
            event.initialize(this, docView);
            docView.getDocument().notifyDocumentListeners(event);
        }

        // For every parameter the result is the mode after the command.
        return mode ? Boolean.TRUE : Boolean.FALSE;
    }
}
