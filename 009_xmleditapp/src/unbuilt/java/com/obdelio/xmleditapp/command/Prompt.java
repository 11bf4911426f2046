/*
 * Asks the user for a string in a standard input dialog and returns the answer as the command's
 * result. prepareCommand must run first: it parses the argument string into a caption, the
 * question text and an optional default value, which executeCommand reads from args.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Frame;

import javax.swing.JOptionPane;

public class Prompt implements Command
{
    protected String[] args = null;

    public boolean prepareCommand(
        Gadget gadget, String arg, int modifiers, int flags)
    {
        // Cleared first so a rejected call leaves no arguments from an earlier one.
        args = null;

        if (((DocumentView) gadget).getDocument() == null) {
            return false;
        }

        if (arg == null) {
            return false;
        }

        args = StringUtil.splitArguments(arg);
        // Exactly two or three arguments are accepted (caption, text and an optional default); one
        // or four arguments make the command unavailable.
        return args.length >= 2 && args.length <= 3;
    }

    public Object executeCommand(
        Gadget gadget, String arg, int modifiers, int flags)
    {
        String text = args[1];
        String caption = args[0];
        String defaultValue = (args.length == 3) ? args[2] : null;

        DocumentView docView = (DocumentView) gadget;
        Frame frame = AWTUtil.getFrame(docView.getPanel());
        
        String answer =
            (String) JOptionPane.showInputDialog(
                frame, text,
                caption, JOptionPane.QUESTION_MESSAGE,
                null, null, defaultValue);
        
        // Cancelling or closing the input dialog yields null, which is reported as
        // EXECUTION_FAILED; an empty entry is returned as an empty string.
        return (answer != null) ? answer : Command.EXECUTION_FAILED;
    }
}
