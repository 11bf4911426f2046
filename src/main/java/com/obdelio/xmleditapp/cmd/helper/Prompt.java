package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.PromptDialog;
import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.Container;

/**
 * Command Prompt<br>
 *
 * Gets a string value from user. Display a dialog box with an input
 * field. String stored in this input field is returned.
 * {@link RecordableCommand#EXECUTION_FAILED} is returned if no value
 * was entered.
 */
public class Prompt extends RecordableCommand
{
    /**
     * Split arguments from prepare: title, default value, optional warning.
     */
    protected String[] args;

    public Prompt()
    {
    }

    public boolean prepare(DocumentView view, String arguments, 
        int x, int y)
    {
        args = null;

        if (view.getDocument() == null || arguments == null)
            return false;

        args = StringUtil.splitArguments(arguments);

        // title defaultValue [warningMessage]
        return (args.length >= 2 && args.length <= 3);
    }

    protected Object doExecute(DocumentView view, String arguments, int x, 
        int y)
    {
        Container container = view.getPanel();

        Component realComponent = 
            AWTUtil.getDialogAnchor(container); 

        PromptDialog dialog = 
            new PromptDialog(realComponent, false, false);

        String value = dialog.getValue(args[0], args[1], 
            (args.length == 3) ? args[2] : null, 
            view.getDocument().getSourceURL(), true);

        // A cancelled dialog yields EXECUTION_FAILED; an empty string still counts as a value.
        return (value == null) ? EXECUTION_FAILED : value;
    }
}
