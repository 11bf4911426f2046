package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

public class SaveAsAction
	extends LengthyAction implements Command
{
	/**
	 * When true, the document is written to outURL without changing its own location and outURL is
	 * not added to the recent files.
	 */
	private boolean saveCopy;
	/**
	 * Destination set either by init (user prompt) or by prepareCommand; null means no destination
	 * has been chosen yet.
	 */
	protected URL outURL;

	// ---

	public SaveAsAction(App app) {
		this(app, /*saveCopy=*/false);
	}

	protected SaveAsAction(App app, boolean saveCopy) {
		super(app);
		this.saveCopy = saveCopy;
	}

	// ---

	protected boolean init() {
		OpenedDocument openedDoc = app.getActiveOpenedDocument();
		if (openedDoc == null)
			return false;

		// The current document URL is passed to preselect the destination; a null result means the
		// user cancelled.
		outURL = app.selectSaveURL(openedDoc.getURL());
		return (outURL != null);
	}

	protected void exec() {
		doExec();
	}

	protected Object doExec() {
		// Gives up before validating or writing when the user declines to discard another opened
		// document already at outURL.
		if (!checkOpenedDocument(outURL))
			return EXECUTION_FAILED;

		// ---

		OpenedDocument activeOpenedDoc = app.getActiveOpenedDocument();
		AppPreferences prefs = app.getPreferences();

		// Validity is checked before saving so the result is known when the document is written;
		// the validity tool is shown only if a schema was detected and the preference asks for it.
		if (activeOpenedDoc.canCheckValidity()) {
			Object detectedSchema = activeOpenedDoc.checkValidity();

			if (detectedSchema != null &&
				prefs.getBoolean("showValidityToolOnSave", false))
			{
				app.selectTool(5);
			}
		}

		// ---

		String outLabel = URLUtil.toLabel(outURL);
		app.showStatus(Msg.msg("savingDocument", outLabel), /*isImportant=*/false);

		// Only one of saveCopy or saveAs runs, chosen by the saveCopy flag; either failing clears
		// the status message and reports failure.
		if ((saveCopy  && !activeOpenedDoc.saveCopy(outURL)) ||
		    (!saveCopy && !activeOpenedDoc.saveAs(outURL)))
		{
			app.showStatus("", /*isImportant=*/true);
			return EXECUTION_FAILED;
		}

		app.showStatus(Msg.msg("documentSaved", outLabel), /*isImportant=*/true);

		// A copy is not recorded as a recently opened file, because the editor keeps working on
		// the original location.
		if (!saveCopy)
			prefs.addLastOpenedFile(outURL);
		return null;
	}

	private boolean checkOpenedDocument(URL outURL) {
		URL sourceURL = app.getActiveOpenedDocument().getURL();
		// Saving over the document's own location needs no check against other opened documents.
		if (outURL.equals(sourceURL))
			return true;

		OpenedDocument outDoc = app.getOpenedDocument(outURL);
		if (outDoc != null) {
			// Another opened document at the destination is closed before saving; the user is
			// asked first only when it has unsaved changes.
			if (outDoc.isSaveNeeded()) {
				if (!canDiscardOpenedDocument(outURL, sourceURL))
					return false;
			}

			app.close(outDoc);
		}

		return true;
	}

	/**
	 * Returns true only when the user answers OK; Cancel or closing the dialog keeps the other
	 * document open.
	 */
	private boolean canDiscardOpenedDocument(URL outURL, URL sourceURL) {
		return JOptionPane.showConfirmDialog(app.getFrame(),
			Msg.msg("saveAsOpenedDocument",
				URLUtil.toLabel(outURL), URLUtil.toLabel(sourceURL)),
			Msg.msg("confirm"),
			JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	public void updateEnabled() {
		setEnabled(app.getActiveOpenedDocument() != null);
	}

	// Command.

	public boolean prepareCommand(Gadget gadget,
		String command, int group, int start)
	{
		DocumentView docView = (DocumentView)gadget;
		// Refuses the command when the gadget's document is not the active one, because doExec
		// always works on the active document.
		if (app.getActiveDocument() != docView.getDocument() || !isEnabled())
			return false;

		// Cleared first so a destination left by an earlier command is never reused.
		outURL = null;

		if (command == null || command.length() == 0) {
			// No destination given: the user will be prompted for one
			// when the command is executed.

			return true;
		} else {
			// First try to parse the argument as an absolute URL.

			if (outURL == null) {
				try {
					outURL = new URL(command);
				} catch (MalformedURLException e) {
					outURL = null;
				}
			}

			// Above treatment failed (probably because it's a relative URL or
			// a Windows path). So treat it as a pathname.

			if (outURL == null)
				outURL = FileUtil.fileToURL(command);

			// False when the argument is neither an absolute URL nor a path that converts to a
			// URL.
			return (outURL != null);
		}
	}

	/**
	Saves the active document to the location prepared by
	{@link #prepareCommand}. If no location was prepared (command null
	or empty), the user is interactively prompted for a destination
	path (URL) in which to save the document.
	<p>This method automatically closes an opened document in case it
	has the same location (URL) as the location in which the current
	document is being saved. User is prompted if the opened document
	has unsaved changes.
	*/
	public Object executeCommand(Gadget docView,
		String command, int group, int start)
	{
		// No destination was prepared, so the user is prompted, as the menu action does.
		if (outURL == null) {
			if (!init())
				return EXECUTION_FAILED;
		}

		// The finally block restores the cursor even when doExec throws.
		app.waitCursor(true);
		try {
			return doExec();
		} finally {
			app.waitCursor(false);
		}
	}
}
