/*
 * Opens a document from a URL, either one the user picks through ChooseURLSupport or one named in
 * a command script. Both routes end in doExec, which drops the URL fragment, closes and replaces
 * any copy already open while reusing its settings, opens a new OpenedDocument, records the URL in
 * history and checks validity. For scripts, prepareCommand parses the script into inURL and
 * readOnly, and execute then asks the user when inURL is still null, returns early for
 * [reopenIfNewer] or [checkIsOpened], or calls doExec under a wait cursor. The URL history is
 * stored in the app as lastOpenedFiles and is loaded from and saved to the preferences.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.ChooseURLSupport;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenDocumentAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.URLHistory;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.awt.event.ActionEvent;
import java.net.URL;

/**
 * The action to open a local document or a remote document.
 */
public class OpenAction extends LengthyAction
    implements OpenDocumentAction, Command, RecordCommandSupport.ExecutableStep
{
    /**
     * Set by init or prepareCommand and used by exec or execute; null means no URL has been chosen
     * yet.
     */
    protected URL inURL;
    protected boolean readOnly;

    public OpenAction()
    {
    }

    public void actionPerformed(ActionEvent ev)
    {
	// A Shift-click asks for read-only, and the chooser in init may change that choice.
	readOnly = wasShiftClick(ev);
	doIt();
    }

    protected boolean init()
    {
	// A one-element array lets selectOpenURL read and update the flag; the value is copied back
	// only when a URL was chosen, so cancelling keeps the old flag.
	boolean[] tmpReadOnly = { readOnly };
	inURL = ChooseURLSupport.getInstance(app).selectOpenURL(tmpReadOnly);
	if (inURL == null) {
	    return false;
	}
	readOnly = tmpReadOnly[0];

	return true;
    }

    protected void exec()
    {
	doExec(inURL, readOnly);
    }

    protected Object doExec(URL sourceURL, boolean readOnly)
    {
	// With the fragment removed, the same document reached through different fragments is found as
	// already opened.
	sourceURL = URLUtil.setFragment(sourceURL, null);

	Object settings = null;

	// Reopening an open URL replaces it, but the open copy must pass the save-source check, be
	// reverted with the user's consent if modified, and accept closing; otherwise the open fails
	// and nothing is removed.
	OpenedDocument doc0 = app.getOpenedDocument(sourceURL);
	if (doc0 != null) {
	    if (CloseAction.hasSaveSourceNeeded(doc0)) {
		return Command.EXECUTION_FAILED;
	    }

	    // A modified document which is already opened must be reverted
	    // to its saved version before being reopened.
	    if (doc0.isSaveNeeded() && !canRevertToSaved(doc0)) {
		return Command.EXECUTION_FAILED;
	    }

	    if (!doc0.closing()) {
		return Command.EXECUTION_FAILED;
	    }

	    // Reuse the settings of the document being replaced.
	    settings = app.getOpenedDocumentSettings(doc0);

	    app.removeOpenedDocument(doc0);
	}

	OpenedDocument doc = app.createOpenedDocument();

	// opening can refuse before loading starts; if open then fails, the user hears a beep and the
	// URL is passed to removeFromHistoryUnlessExists.
	if (!doc.opening(sourceURL, null, readOnly)) {
	    return Command.EXECUTION_FAILED;
	}

	if (!doc.open(sourceURL, null, readOnly)) {
	    app.getDialogParent().getToolkit().beep();

	    ChooseURLSupport.getInstance(app).
		removeFromHistoryUnlessExists(sourceURL);

	    return Command.EXECUTION_FAILED;
	}
	app.addOpenedDocument(doc, settings);

	ChooseURLSupport.getInstance(app).addToHistory(sourceURL);

	if (doc.canCheckValidity()) {
	    doc.checkValidity(Reason.OPEN, null);
	}

	// The loaded Document is the command result, and each refusal above returns EXECUTION_FAILED
	// instead.
	return doc.getDocument();
    }

    protected boolean canRevertToSaved(OpenedDocument doc)
    {
	return Alert.confirm(app.getDialogParent(),
			     Msg.msg("revertToSaved", doc.getLabel()));
    }

    public void updateEnabled()
    {
    }

    public void applyPreferences()
    {
	URLHistory history = 
	    URLHistory.fromStrings(app.getPreferences()
				   .getStrings("lastOpenedFiles", null));
	app.putProperty("lastOpenedFiles", history);
    }

    public void flushPreferences()
    {
	URLHistory history = 
	    (URLHistory) app.getProperty("lastOpenedFiles");
	// Nothing is written if the history was never loaded into the app.
	if (history != null) {
	    app.getPreferences()
		.putStrings("lastOpenedFiles", history.toStrings());
	}
    }

    /**
     * Entry point for other actions; the result is true unless doExec returned EXECUTION_FAILED,
     * and the finally block turns the wait cursor off even if doExec throws.
     */
    public boolean openDocument(URL sourceURL, boolean readOnly)
    {
	app.waitCursor(true);
	Object result;
	try {
	    result = doExec(sourceURL, readOnly);
	} finally {
	    app.waitCursor(false);
	}

	return result != EXECUTION_FAILED;
    }

    /**
     * Script form: an optional [readOnly] prefix, then empty (let the user choose), [reopen] or
     * [reopenIfNewer] (the active document's source URL), [checkIsOpened] followed by a URL or
     * file that must already be open, or a plain URL or file that must exist. Returning false
     * refuses the command.
     */
    public boolean prepareCommand(Gadget gadget, String script,
				  int param1, int param2)
    {
	DocumentView docv = (DocumentView) gadget;

	Document doc = docv.getDocument();
	if (doc == null) {
	    return false;
	}

	// Reset so that a URL or flag from an earlier command does not carry into this one.
	inURL = null;
	readOnly = false;

	if (script != null) {
	    if (script.startsWith("[readOnly]")) {
		// 10 is the length of "[readOnly]"; e.g. "[readOnly] a.xml" becomes "a.xml" with readOnly
		// true.
		script = script.substring(10).trim();
		readOnly = true;
	    }
	}

	if (script == null || script.length() == 0) {
	    // execute() will then let the user choose the URL to open.
	    return true;
	}

	if ("[reopen]".equals(script) || 
	    "[reopenIfNewer]".equals(script)) {

	    Document activeDoc = app.getActiveDocument();
	    if (activeDoc != doc) {
		// Only the active document can be reopened.
		return false;
	    }

	    inURL = activeDoc.getSourceURL();
	} else if (script.startsWith("[checkIsOpened]")) {
	    // 15 is the length of "[checkIsOpened]".
	    inURL = URLUtil.urlOrFile(script.substring(15).trim());
	    if (inURL == null || app.getOpenedDocument(inURL) == null) {
		return false;
	    }
	} else {
	    inURL = URLUtil.urlOrFile(script);
	    if (inURL == null || !URLUtil.exists(inURL)) {
		return false;
	    }
	}

	return true;
    }

    public Object executeCommand(Gadget gadget, String script,
				 int param1, int param2)
    {
	return RecordCommandSupport.execute(this, gadget, script, 
					    param1, param2);
    }

    public Object execute(DocumentView docv, String script,
			  int param1, int param2)
    {
	if (inURL == null) {
	    // No URL was specified by prepareCommand().
	    if (!init()) {
		return EXECUTION_FAILED;
	    }
	} else {
	    // With [reopenIfNewer], the active document is returned unchanged unless its file was
	    // modified after its last save; e.g. lastModified 1000 against lastSaved 1000 keeps it.
	    // With [checkIsOpened], the opened document is returned without reloading.
	    if (script == null) {
		/* no-op */
	    } else if (script.indexOf("[reopenIfNewer]") >= 0) {
		OpenedDocument activeDoc = app.getActiveOpenedDocument();
		long lastModSaved = activeDoc.lastSaved();
		if (URLUtil.lastModified(inURL) <= lastModSaved) {
		    return activeDoc.getDocument();
		}
	    } else if (script.indexOf("[checkIsOpened]") >= 0) {
		return app.getOpenedDocument(inURL).getDocument();
	    }
	}

	app.waitCursor(true);
	try {
	    return doExec(inURL, readOnly);
	} finally {
	    app.waitCursor(false);
	}
    }
}
