/*
 * Implements "save as" for the active opened document, both as an application action and as a
 * command sent by a document view. init asks the user for a target URL, seeding the chooser from a
 * preference that remembers, per source directory, where documents from it were last saved, and
 * stores the choice in outURL. doExec then frees the target if another opened document occupies
 * it, runs the validity check and saves. prepareCommand can fill outURL from the command argument
 * so that execute skips the chooser.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.ChooseURLSupport;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class SaveAsAction extends LengthyAction
	implements Command, RecordCommandSupport.ExecutableStep
{
	/**
	 * Save target shared by init, prepareCommand and doExec; null in execute means the user must
	 * still be asked.
	 */
	protected URL outURL;

	protected boolean init()
	{
		OpenedDocument document = app.checkActiveOpenedDocument();
		if (document == null) return false;

		URL initialURL = null;
		URL inURL = document.getLocation();
		URL inURLDir = null;

		Preferences prefs = app.getPreferences();

		// Example: a document in directory A last saved into directory B gets B plus its own base
		// name as the initial URL, so the chooser opens in B.
		inURLDir = URLUtil.getParent(inURL);
		if (inURLDir != null) {
			// The URL of the out i.e. saved/saved-later file
			URL outURL = prefs.getURLEntry("lastSaveURLForDir", inURLDir, null);
			if (outURL != null) {
				// A hypothesis actually :-)
				String outName = URLUtil.getRawBaseName(inURL);
				if (outName != null) {
					try {
						initialURL = URLUtil.createURL(outURL, outName);
					} catch (MalformedURLException e) {
						// Ignore
					}
				}
			}
		}
		if (initialURL == null) {
			initialURL = inURL;
		}

		outURL = ChooseURLSupport.getInstance(app)
			.selectSaveURL(initialURL,
						   ChooseURLSupport.extensionOrXML(initialURL));
		if (outURL != null) {
			if (inURLDir != null) {
				URL outURLDir = URLUtil.getParent(outURL);
				// Saving back into the source directory records null rather than repeating that
				// directory.
				if (outURLDir != null && outURLDir.equals(inURLDir)) {
					// Do not bother adding this entry.
					outURLDir = null;
				}

				// Last write wins.
				prefs.putURLEntry("lastSaveURLForDir", inURLDir, outURLDir,
								  10);
			}
		} else {
			return false;
		}

		return true;
	}

	protected void exec()
	{
		doExec();
	}

	protected Object doExec()
	{
		if (!checkOpenedDocument(outURL)) {
			return Command.EXECUTION_FAILED;
		}

		final OpenedDocument document = app.getActiveOpenedDocument();

		final Preferences prefs = app.getPreferences();

		boolean withErrors = false;
		if (document.canCheckValidity()) {
			// Any non-null result from checkValidity counts as errors; errors never stop the save,
			// they only may reveal the validity pane.
			withErrors = (document.checkValidity(Reason.SAVE_AS, outURL) != null);

			if (withErrors) {
				if (prefs.getBoolean("showValidityPaneOnSave", false)) {
					app.ensurePartIsVisible("checkValidityPane");
				}
			}
		}

		//
		// Attempt to save the active opened document, with or without
		// validation errors.
		//

		String label = URLUtil.toLabel(outURL);
		// This status is cleared again on failure so that a stale "saving" message does not stay
		// shown.
		app.showStatus(Msg.msg("savingDocument", label), false);

		// Short-circuit evaluation means saveAs runs only if savingAs did not veto the save.
		boolean saved = document.savingAs(outURL) &&
						document.saveAs(outURL);
		if (saved) {
			app.showStatus(Msg.msg("documentSaved", label), true);
			ChooseURLSupport.getInstance(app).addToHistory(outURL);
		} else {
			app.showStatus("", true);
			return Command.EXECUTION_FAILED;
		}

		return null;
	}

	protected boolean checkOpenedDocument(URL outURL)
	{
		OpenedDocument document = app.checkActiveOpenedDocument();
		if (document == null) {
			return false;
		}
		// Overwriting the document's own file involves no other opened document, so nothing needs
		// closing.
		if (outURL.equals(document.getLocation())) {
			// Saving the same file on top of itself.
			return true;
		}

		OpenedDocument otherDocument = app.getOpenedDocument(outURL);
		// Another document open at the target needs confirmation if unsaved, must accept closing,
		// and is then removed from the app.
		if (otherDocument != null) {
			// Trying to save on top of an already opened document.
			if (otherDocument.isSaveNeeded()) {
				if (!canDiscardOpenedDocument(
						outURL, document.getLabel())) {
					return false;
				}
			}

			if (!otherDocument.closing()) {
				return false;
			}

			app.removeOpenedDocument(otherDocument);
		}

		return true;
	}

	/**
	 * Returns true only when the user confirms that the opened document at the given URL may be
	 * replaced.
	 */
	protected boolean canDiscardOpenedDocument(URL label, String fileName)
	{
		return Alert.confirm(app.getDialogParent(),
				Msg.msg("saveAsOpenedDocument",
							URLUtil.toLabel(label), fileName));
	}

	public void updateEnabled()
	{
		setEnabled(app.checkActiveOpenedDocument() != null);
	}

	public boolean prepareCommand(Gadget sender, String type,
								  int firstDot, int secondDot)
	{
		// The cast assumes the sender is a DocumentView; commands from views not showing the
		// active document are refused.
		if (isEnabled() &&
			 (app.checkActiveDocument() == ((DocumentView) sender).getDocument())) {

			outURL = null;

			// An empty argument leaves outURL null, so execute later falls back to the interactive
			// chooser.
			if (type == null || type.length() == 0) {
				return true;
			} else {
				try {
					// The argument is tried as a URL first, then as a file path; for example
					// "out.xml" has no protocol, fails here and becomes a file URL.
					outURL = new URL(type);
				} catch (MalformedURLException e) {
					// Ignore
				}
				if (outURL == null) {
					outURL = FileUtil.fileToURL(new File(type));
				}

				return (outURL != null);
			}
		}

		return false;
	}

	public Object executeCommand(Gadget sender, String type,
								 int firstDot, int secondDot)
	{
		return RecordCommandSupport.execute(
			this, sender, type, firstDot, secondDot);
	}

	public Object execute(DocumentView sender, String type,
						  int firstDot, int secondDot)
	{
		if (outURL == null) {
			if (!init()) {
				return Command.EXECUTION_FAILED;
			}
		}

		// The finally block restores the cursor even if doExec throws.
		app.waitCursor(true);
		try {
			return doExec();
		} finally {
			app.waitCursor(false);
		}
	}
}
