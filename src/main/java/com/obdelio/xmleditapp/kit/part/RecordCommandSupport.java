/*
 * Runs a step directly when the view has no command listeners; otherwise listeners get a notice
 * with status UNKNOWN first, which vetoes when it returns false, then a second notice with
 * EXECUTED or CRASHED and the result.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.gadget.Bindings;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.CommandEvent;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Support for the {@link Command#executeCommand executeCommand}
 * method in "record-able" Command-s.
 */
public final class RecordCommandSupport
{
    /**
     * The gadget must be a DocumentView and the step must also implement Command, or the casts
     * throw.
     */
    public static Object execute(final ExecutableStep step, 
        Gadget gadget, String parameter, int x, int y)
    {
        DocumentView view = (DocumentView)gadget;

        if(! view.hasCommandListeners())  {
            return step.execute(view, parameter, x, y);
        }

        if(! view.notifyCommandListeners((Command)step, parameter, x, y,
                CommandEvent.Status.UNKNOWN, null))  {
            return Command.EXECUTION_FAILED;
        }

        CommandEvent.Status status;
        Object ret;

        try  {
            ret = step.execute(view, parameter, x, y);
            status = CommandEvent.Status.EXECUTED;
        } catch(Exception e)  {
            // Exceptions are reported and turned into EXECUTION_FAILED only on this path; without
            // listeners they reach the caller.
            Bindings.reportCommandError(e, (Command)step, parameter);

            status = CommandEvent.Status.CRASHED;
            ret = Command.EXECUTION_FAILED;
        }

        view.notifyCommandListeners((Command)step, parameter, x, y, 
            status, ret);

        return ret;
    }

    public interface ExecutableStep {
        public Object execute(DocumentView view, String parameter, 
            int x, int y);
    }
}
