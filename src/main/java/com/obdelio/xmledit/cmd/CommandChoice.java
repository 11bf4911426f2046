/*
 * Runs the first of several command entries whose command agrees to be prepared. prepare() tries
 * the entries in array order, substituting the caller's arguments into each entry's parameter, and
 * keeps the first command that accepts together with its substituted parameter. doExecute() then
 * runs that kept command, so prepare() must have succeeded first; both fields are cleared after
 * execution. substituteVars is shared with CommandSequence, which also passes a previous result to
 * bind the '_' variable.
 */
package com.obdelio.xmledit.cmd;

import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.edit.CommandEntry;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Executes the first of its command entries which can be prepared.
 */
public class CommandChoice extends RecordableCommand
{
    public CommandChoice(CommandEntry[] choices_)
    {
        this.choices = choices_;
    }

    public CommandEntry[] getChoices() {
        return choices;
    }

    public boolean prepare(DocumentView source, String parameter,
                           int requestX, int requestY)
    {
        // Cleared first so that a failed prepare() leaves no command from an earlier call behind.
        preparedCommand = null;
        preparedCommandParameter = null;

        for (CommandEntry ce : choices) {
            Command command = ce.getCommand();
            // Passing null as result means only the caller's arguments are substituted here, never
            // '_'.
            String pp = substituteVars(ce.getParameter(), parameter, null);

            if (command.prepareCommand(source, pp, requestX, requestY)) {
                preparedCommand = command;
                preparedCommandParameter = pp;
                break;
            }
        }

        return (preparedCommand != null);
    }

    /**
     * Returns the parameter unchanged when it is null, has no '%', or when there is no result and
     * the arguments split into nothing; otherwise it passes the '_' name bound to result, the
     * split arguments and the raw argument string to StringUtil.substituteVars.
     */
    static final String substituteVars(
        String parameter, String arguments, Object result)
    {
        if (parameter == null || parameter.indexOf('%') < 0) {
            return parameter;
        }

        char[] varNames = null;
        Object[] varValues = null;

        if (result != null) {
            varNames = VAR_NAMES;
            // The value is stored in a shared static array that every call with a non-null result
            // overwrites.
            VAR_VALUES[0] = result;
            varValues = VAR_VALUES;
        }

        String[] argv = null;

        if (arguments != null) {
            argv = StringUtil.splitArguments(arguments);
            if (argv.length == 0) {
                argv = null;
            }
        }

        if (varNames == null && argv == null) {
            // Nothing to do.
            return parameter;
        }

        return StringUtil.substituteVars(
            parameter, varNames, varValues, argv, arguments);
    }

    protected Object doExecute(DocumentView source, String parameter,
                               int requestX, int requestY)
    {
        // The parameter passed to this method is ignored; the one substituted during prepare() is
        // used instead.
        Object result = preparedCommand.executeCommand(
            source, preparedCommandParameter, requestX, requestY);

        preparedCommand = null;
        preparedCommandParameter = null;
        return result;
    }

    private CommandEntry[] choices;

    // Transient.
    // Filled in by prepare() and used by doExecute().

    private Command preparedCommand;
    private String preparedCommandParameter;

    private static final char[] VAR_NAMES = new char[] { '_' };
    private static final Object[] VAR_VALUES = new Object[1];
}
