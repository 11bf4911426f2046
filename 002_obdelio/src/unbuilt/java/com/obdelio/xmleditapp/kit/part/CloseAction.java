/*
 * Closes one opened document. The target goes into the openedDoc field from one of three places:
 * init (the active document), closeDocument (a given document) or prepareCommand (a document named
 * by a URL or path, or else the active one). doExec then closes that target. Unless forced,
 * unsaved changes bring up a save, discard or cancel prompt, and the document can still refuse
 * through closing().
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.CloseDocumentAction;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.net.URL;

import javax.swing.JOptionPane;

/**
 * Class CloseAction closes the active {@link OpenedDocument}.
 *
 */
public class CloseAction extends LengthyAction 
    implements CloseDocumentAction, 
	       Command, RecordCommandSupport.ExecutableStep {

    /**
     * doExec clears this on every path, so each close needs a fresh assignment just before it.
     */
    protected OpenedDocument openedDoc;

    protected boolean init() {
	openedDoc = app.getActiveOpenedDocument();
	return (openedDoc != null);
    }

    protected void exec() {
	doExec(false);
    }

    /**
     * Returns null on success and Command.EXECUTION_FAILED when there is no target, the user keeps
     * unsaved changes, or closing() refuses; force skips only the prompt, never the closing()
     * veto.
     */
    protected Object doExec(boolean force) {
	if (openedDoc == null)
	    return Command.EXECUTION_FAILED;

	if (openedDoc.isSaveNeeded() && !force) {
	    if (!canDiscardChanges(openedDoc)) {
		openedDoc = null;
		return Command.EXECUTION_FAILED;
	    }
	}

	if (!openedDoc.closing()) {
	    openedDoc = null;
	    return Command.EXECUTION_FAILED;
	}

	app.removeOpenedDocument(openedDoc);

	openedDoc = null;
	return (Object) null;
    }

    public void updateEnabled() {
	OpenedDocument od = app.getActiveOpenedDocument();
	setEnabled(od != null);
    }

    /**
     * Asks the user whether to save the modified document before closing it.
     */
    private static final boolean canDiscardChanges(OpenedDocument od) {
	App app = od.getApp();
	String label = od.getLabel();

	int r = JOptionPane.showConfirmDialog(app.getDialogParent(),
					      Msg.msg("saveChanges", label),
					      Msg.msg("confirm"),
					      JOptionPane.YES_NO_CANCEL_OPTION);

	// Yes closes only after a successful save; No discards the changes; Cancel or dismissing the
	// dialog keeps the document open.
	switch (r) {
	case JOptionPane.YES_OPTION:
	    // A document that needs Save As can't be saved from here, so closing is refused after
	    // telling the user why.
	    if (od.isSaveAsNeeded()) {
		Alert.showInfo(app.getDialogParent(),
			       Msg.msg("documentNeedsSaveAs", label));
		return false;
	    }

	    app.showStatus(Msg.msg("savingDocument", label), false);
	    // save() runs only if saving() agrees; on failure the status line is cleared and the close
	    // is abandoned.
	    if (od.saving() && od.save()) {
		app.showStatus(Msg.msg("documentSaved", label), true);
		return true;
	    }

	    app.showStatus("", true);
	    return false;

	case JOptionPane.NO_OPTION:
	    return true;

	case JOptionPane.CANCEL_OPTION:
	case JOptionPane.CLOSED_OPTION:
	default:
	    return false;
	}
    }

    //
    // CloseDocumentAction
    //

    public boolean closeDocument(OpenedDocument od, boolean force) {
	openedDoc = od;
	Object result = null;

	app.waitCursor(true);
	try {
	    result = doExec(force);
	} finally {
	    app.waitCursor(false);
	}

	return (result != Command.EXECUTION_FAILED);
    }

    //
    // Command + RecordCommandSupport.ExecutableStep
    //

    public boolean prepareCommand(Gadget gadget, String param,
	    int x, int y) {
	openedDoc = null;

	// A parameter that doesn't resolve, or that names a document which isn't open, leaves the
	// command unprepared.
	if (param != null && param.length() > 0) {
	    URL url = URLUtil.urlOrFile(param);
	    if (url != null) {
		openedDoc = app.getOpenedDocument(url);
	    }
	} else
	    openedDoc = app.getActiveOpenedDocument();

	return (openedDoc != null);
    }

    public Object executeCommand(Gadget gadget, String param, int x, int y) {
	return RecordCommandSupport.execute(this, gadget, param, x, y);
    }

    // Implements RecordCommandSupport.ExecutableStep.
    public Object execute(DocumentView view, String p, int x, int y) {
	Object result = null;
	app.waitCursor(true);
	try {
	    result = doExec(false);
	} finally {
	    app.waitCursor(false);
	}

	return (Object) result;
    }
}
