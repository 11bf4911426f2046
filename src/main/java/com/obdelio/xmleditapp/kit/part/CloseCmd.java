/*
 * Recordable command that closes one opened document through the application's closeAction.
 * prepare finds the App, the CloseAction and the target document, which it stores in the action's
 * openedDoc field. doExecute runs the close with those values and then clears them, so it must
 * follow a successful prepare.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;

import java.net.URL;

public final class CloseCmd extends RecordableCommand
{
    private App app;
    private CloseAction action;
    
    public boolean prepare(
        DocumentView view, String parameter, int x, int y)
    {
        action = null;
        
        app = App.getApp(view);
        if(app == null)
        {
            return false;
        }
        
        AppAction appAction = app.getAction("closeAction");
        // Any other kind of action under this name disables the command, and app is reset so no
        // partial state is kept.
        if(appAction == null || !(appAction instanceof CloseAction))
        {
            app = null;
            return false;
        }
        
        action = (CloseAction) appAction;
        action.openedDoc = null;
        
        // A non-empty parameter names the document by URL or file path; an unreadable or unmatched
        // parameter leaves openedDoc null and disables the command. Without a parameter, the
        // active document is the target.
        if(parameter != null && parameter.length() > 0)
        {
            URL url = URLUtil.urlOrFile(parameter);
            if(url != null)
            {
                action.openedDoc = app.getOpenedDocument(url);
            }
        }
        else
        {
            action.openedDoc = app.getActiveOpenedDocument();
        }
        
        boolean enabled = (action.openedDoc != null);
        if(!enabled)
        {
            action = null;
            app = null;
        }
        
        return enabled;
    }

    protected Object doExecute(
        DocumentView view, String parameter, int x, int y)
    {
        Object result;
        
        app.waitCursor(true);
        try
        {
            result = action.doExec(action.openedDoc, false);
        }
        finally
        {
            // Restored in finally so that a failing close does not leave the wait cursor showing.
            app.waitCursor(false);
        }

        action.openedDoc = null;
        action = null;
        app = null;
        
        return result;
    }
}
