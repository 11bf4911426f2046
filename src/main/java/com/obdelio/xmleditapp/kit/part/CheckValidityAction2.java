/*
 * Validates the active editor's document through the command bound to this edit action, stores the
 * returned diagnostics on the opened document, and then gives focus back to the document view.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.EditAction;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;

public class CheckValidityAction2 extends EditAction
{
    public CheckValidityAction2()
    {
	super("checkValidity", null, false);
    }

    // ----------------------------------------------------------------------
    
    public void doIt()
    {
	Editor editor = app.getActiveEditor();
	if (editor == null) {
	    return;
	}

	DocumentView docView = editor.getDocumentView();
	String key = null;

	// Respect the user's preference, if any.
	boolean option = app.getPreferences().getBoolean("filterDuplicateIDs", 
							 true);
	// The preference defaults to true; when it is set, "filterDuplicateIDs" is passed as the
	// command parameter, otherwise null is passed.
	if (option) {
	    key = "filterDuplicateIDs";
	}
	
	// Nothing happens when the command cannot be prepared for this view.
	if (command.prepareCommand(docView, key, -1, -1)) {
	    Diagnostic[] diags = (Diagnostic[])
		command.executeCommand(docView, key, -1, -1);

	    OpenedDocument odoc = editor.getOpenedDocument();
	    odoc.setDiagnostics(diags);

	    docView.requestFocus();
	}
    }
}
