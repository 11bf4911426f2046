/*
 * Switches the active editor between using no style sheet and using its document's first style
 * sheet, and keeps this action's selected and enabled states in step with that. doIt shows a wait
 * cursor and runs exec once, 250 ms later, from a one-shot Swing timer, resetting the cursor in a
 * finally block even if exec throws. exec changes the style sheet, updates the selected state and
 * then queues a call that makes the current selection visible. updateEnabled and
 * activeEditorChanged recompute the enabled and selected states from the active document and
 * editor.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ToggleTreeViewAction extends AppAction
{
    public void doIt() 
    {
	app.waitCursor(true);

	Timer timer = new Timer(250, new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    try {
			exec();
		    } finally {
			app.waitCursor(false);
		    }
		}
	    });
	timer.setRepeats(false);
	timer.start();
    }

    private void exec()
    {
	Editor edit = app.checkActiveEditor();
	if(edit == null) {
	    return;
	}

	// on holds whether a style sheet was in use before the toggle, so the action ends up selected
	// right after the sheet is removed.
	boolean on = (edit.getStyleSheetInfo() != null);
	if(on) {
	    edit.setStyleSheet(null);
	} else {
	    OpenedDocument doc = edit.getOpenedDocument();
	    StyleSheetInfo[] sheets = doc.getStyleSheetInfo();
	  
	    // Only the first declared style sheet is restored; with a null or empty array the editor
	    // keeps no style sheet.
	    if(sheets != null && sheets.length > 0) {
		edit.setStyleSheet(sheets[0]);
	    }
	}

	setSelected(on);

	final StyledDocumentView docView = edit.getDocumentView();
	// Queued as a later event so it runs after the current timer event has finished.
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    docView.makeSelectionVisible();
		}
	    });
    }

    public void updateEnabled()
    {
	boolean on = false;

	OpenedDocument doc = app.checkActiveOpenedDocument();
	if(doc != null) {
	    StyleSheetInfo[] sheets = doc.getStyleSheetInfo();
	    // Enabled only when there is at least one style sheet to switch back to.
	    on = (sheets != null && sheets.length > 0);
	}

	setEnabled(on);
    }

    public void activeEditorChanged()
    {
	boolean on = false;

	Editor edit = app.checkActiveEditor();
	if(edit != null) {
	    // Selected means the editor currently uses no style sheet.
	    on = (edit.getStyleSheetInfo() == null);
	}

	setSelected(on);
	updateEnabled();
    }
}
