package com.obdelio.xmledit.cmd;

import com.obdelio.xmledit.view.DocumentView;

/**
 * Base class for commands that insert/replace a string.
 *
 * <p>In a binding file InsertString looks like this:</p>
 *
 * <pre>
 * &lt;binding>
 *
 *   &lt;keySequence spec="..."/>
 *   &lt;command name="insert-string" parameter='A "String" With "Quotes"'/>
 *
 * &lt;/binding>
 * </pre>
 *
 */
public class InsertString extends RecordableCommand
{
    /**
     * FALSE and TRUE force inserting or overwriting. AUTO follows the view's current overwrite
     * mode at the time of the call.
     */
    protected enum OverwriteMode {
	FALSE,
	TRUE,
	AUTO
    }

    private final OverwriteMode overwriteMode;

    public InsertString()
    {
	this(OverwriteMode.FALSE);
    }

    protected InsertString(OverwriteMode overwriteMode)
    {
	this.overwriteMode = overwriteMode;
    }

    // Implementation of Command.prepare().
    public boolean prepare(DocumentView view, String parameter, int x, int y)
    {
	// A null or empty parameter refuses the command, so doExecute() relies on receiving a
	// non-empty string.
	return (parameter != null && parameter.length() != 0) ?
	    view.canInsertString(overwriteMode(view)) : false;
    }

    // Implementation of RecordableCommand.doExecute().
    protected Object doExecute(DocumentView view, String parameter,
			       int x, int y)
    {
	view.insertString(parameter, overwriteMode(view));
	return null;
    }

    private final boolean overwriteMode(DocumentView view)
    {
	switch (overwriteMode) {
	case FALSE:
	    return false;

	case TRUE:
	    return true;

	// With three constants, default is unreachable. It is there so the switch returns on every
	// path, as the compiler requires.
	default:
	case AUTO:
	    return view.getOverwriteMode();
	}
    }
}
