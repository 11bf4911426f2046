/*
 * Wraps a Command and fixed parameter as an application action on the active document view.
 * updateEnabled uses prepareCommand as the enabled test. doIt prepares again before executing,
 * because state may have changed since enabling. editingContextSensitive is only stored and
 * reported here.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

public final class EditAction extends AppAction {
    private Command command;
    private String parameter;
    private boolean editingContextSensitive;

    public EditAction(App app, Command command, String parameter,
	boolean editingContextSensitive) {
	super(app);

	this.command = command;
	this.parameter = parameter;
	this.editingContextSensitive = editingContextSensitive;
    }

    public boolean isEditingContextSensitive() {
	return editingContextSensitive;
    }

    public Command getCommand() {
	return command;
    }

    public String getParameter() {
	return parameter;
    }

    public void doIt() {
	DocumentView docView = app.getActiveDocumentView();
	// With no active view, the command is neither prepared nor run.
	if (docView == null) {
	    return;
	}

	if (command.prepareCommand(docView, parameter, -1, -1)) {
	    command.executeCommand(docView, parameter, -1, -1);

	    // Give the focus back to the document view, for example
	    // after a click on a button of the tool bar.
	    docView.getPanel().requestFocus();
	}
    }

    public void updateEnabled() {
	DocumentView docView = app.getActiveDocumentView();

	boolean b;
	// Prepare is the sole check, so a command that refuses in this view greys out the action.
	if (docView == null) {
	    b = false;
	} else {
	    b = command.prepareCommand(docView, parameter, -1, -1);
	}

	setEnabled(b);
    }
}
