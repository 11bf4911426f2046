/*
 * Hands the active document's URL to an external helper application, either to view it or, in edit
 * mode, to edit it and then reopen the document if the helper changed the file. init checks the
 * document, finds the helper command and makes sure unsaved changes are saved or knowingly kept
 * out of the file. exec then runs the command that init stored in the command field. The action is
 * enabled only while there is an active document that does not need Save As.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.cmd.run.Run;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenDocumentAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Opens or edits the active document in a helper application.
 */
public class OpenDocInHelperAppAction extends LengthyAction
{
    private boolean editMode;
    private String command;

    public OpenDocInHelperAppAction()
    {
	this(false);
    }

    protected OpenDocInHelperAppAction(boolean editMode)
    {
	this.editMode = editMode;
    }

    protected boolean init()
    {
	OpenedDocument doc = app.checkActiveOpenedDocument();
	if (doc == null) {
	    return false;
	}
	
	URL docURL = doc.getLocation();

	// A locked document may still be viewed, but in edit mode only when its URL uses the file
	// protocol; otherwise an error is shown.
	if (doc.isLocked()) {
	    boolean ok = (editMode ? "file".equals(docURL.getProtocol()) :
			  true);
	    if (!ok) {
		Alert.showError(app.getDialogParent(), 
				Msg.msg("ODHAA.lockedDocument", doc.getLabel()));
		return false;
	    }
	}

	// Kinds of helper applications to look for.
	int what = 48;
	// Viewing adds the kinds flagged by 3 to those searched for in edit mode.
	if (!editMode) {
	    what |= 3;
	}

	command = HelperApplications.
	    findByURIExtension(docURL, what, app.getDialogParent());
	if (command == null) {
	    return false;
	}

	// The save prompt comes only after a helper command was found.
	if (doc.isSaveNeeded() && !confirmSaveDocument(doc)) {
	    return false;
	}

	return true;
    }

    private boolean confirmSaveDocument(OpenedDocument doc)
    {
	String title = doc.getLabel();

	int option = JOptionPane.
	    showConfirmDialog(app.getDialogParent(),
			      Msg.msg("saveChanges", title),
			      Msg.msg("confirm"),
			      JOptionPane.YES_NO_CANCEL_OPTION);
	// Yes saves and proceeds only if both saving and save succeed; No proceeds without saving;
	// Cancel or closing the dialog aborts.
	switch (option) {
	case JOptionPane.YES_OPTION:
	    app.showStatus(Msg.msg("savingDocument", title), false);

	    if (doc.saving() && doc.save()) {
		app.showStatus(Msg.msg("documentSaved", title), true);
		return true;
	    } else {
		app.showStatus("", true);
		return false;
	    }
	case JOptionPane.NO_OPTION:
	    return true;
	default:
	    return false;
	}
    }

    protected void exec()
    {
	if (editMode) {
	    Run.Launcher launcher = new Run.Launcher();
	    // A null result from executeCommandLine ends here, with no reopen.
	    if (launcher.executeCommandLine(command, 
					    app.getDialogParent()) == null) {
		return;
	    }

	    OpenedDocument doc = app.checkActiveOpenedDocument();
	    if (doc == null) {
		return;
	    }

	    final URL docURL = doc.getLocation();
	    long lastModSaved = doc.lastSaved();
	    long docLastMod = URLUtil.lastModified(docURL);

	    // The document is reopened only when the file is newer than the last save.
	    if (docLastMod > lastModSaved) {
		final OpenDocumentAction openAction =
		    app.getOpenDocumentAction();

		if (openAction != null) {
		    // Pause a bit before reopening the document.
		    Timer timer = new Timer(250, new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
			    openAction.openDocument(docURL, false);
			}
		    });
		    timer.setRepeats(false);
		    timer.start();
		}
	    }
        } else {
	    HelperApplications.
		doInvokeCommand(command, app.getDialogParent());
	}
    }

    public void updateEnabled()
    {
	OpenedDocument doc = app.checkActiveOpenedDocument();
	setEnabled(doc != null && !doc.isSaveAsNeeded());
    }

    public void saveStateChanged()
    {
	updateEnabled();
    }
}
