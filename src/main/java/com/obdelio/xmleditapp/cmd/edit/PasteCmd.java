/*
 * Re-declares Paste's doExecute() as public so that PasteAs, which holds one instance, can call it
 * directly.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.xmledit.cmd.edit.Paste;
import com.obdelio.xmledit.view.DocumentView;

/**
 * A {@link com.obdelio.xmledit.cmd.edit.Paste} whose {@link #doExecute}
 * is public.
 */
public final class PasteCmd extends Paste
{
    public Object doExecute(DocumentView view, String theParameter,
                            int x, int y)
    {
        return super.doExecute(view, theParameter, x, y);
    }
}
