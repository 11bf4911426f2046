package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.guiutil.PromptDialog;
import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Prompt user for a value.
 * <div>The command takes 2 or 3 arguments:</div>
 * <pre>
 * Prompt 'label' 'defaultValue' ['defaultValueDescription']</pre>
 * <div>For instance:</div>
 * <pre>
 * Prompt 'A parameter entity name' '%foo;'</pre>
 * <pre>
 * Prompt 'Enter an aliquot portion of...' 0.25 '(a decimal value)'</pre>
 */
public class Prompt extends RecordableCommand {
    protected String[] args;

    public Prompt() {
    }

    public boolean prepare(DocumentView view, String param, int x, int y) {
	// Cleared so a failed prepare leaves no arguments from a previous call.
	args = null;

	if (view.getDocument() == null) {
	    return false;
	}

	if (param != null) {
	    args = StringUtil.splitArguments(param);
	    // Only 2 or 3 arguments are accepted: label, default value and an optional description.
	    return (args.length >= 2 && args.length <= 3);
	} else {
	    return false;
	}
    }

    protected Object doExecute(DocumentView view, String param, int x, int y) {
	PromptDialog dialog =
	    new PromptDialog(view.getPanel(), false, false);

	String value = dialog.getValue(
				   args[0],
				   args[1],
				   (args.length == 3? args[2] : null),
				   view.getDocument().getSourceURL(),
			           true);

	// Null means the dialog was canceled. It is reported as a failed execution.
	return (value != null? value : EXECUTION_FAILED);
    }
}
