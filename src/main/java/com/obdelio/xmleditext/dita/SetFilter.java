/*
 * Edits the ditaval filtering profile associated with the current document, which must have a
 * source URL. doExecute loads any existing profile, lets SetFilterDialog edit it, and saves the
 * new association, or null to remove it. When the document is the specification of its document
 * set, it also resets master document control.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.docset.DocumentSet;

import java.net.URL;

/**
 * <p>Shows a dialog to define, edit or delete the filtering profile
 * associated with a map or DITA topic.
 *
 */
public final class SetFilter extends RecordableCommand
{
	public SetFilter()
	{
	}

	public boolean prepare(DocumentView view, String itemName, int x,
		int y)
	{
		Document doc = view.getDocument();
		if (doc == null) {
			return false;
		}

		URL documentURL = doc.getSourceURL();

		return (documentURL != null);
	}

	protected Object doExecute(DocumentView view, String itemName,
		int x, int y)
	{
		Document doc = view.getDocument();
		URL subjectURL = doc.getSourceURL();

		FilterInfo info = null;
		URL ditavalURL = FilterInfo.getProfilingURL(subjectURL);
		if (ditavalURL != null) {
			info = FilterInfo.fromDitavalURL(ditavalURL);
		}

		SetFilterDialog dialog = new SetFilterDialog(view.getPanel());
		info = dialog.getInfo(info, subjectURL);
		if (info == null) {
			// A cancelled dialog returns null info, which is reported as a failed execution.
			return EXECUTION_FAILED;
		}

		// A null ditavalURL in the dialog result clears the document's profile association.
		ditavalURL = (info.ditavalURL == null) ? null : info.toDitavalURL();
		FilterInfo.saveProfilingURL(subjectURL, ditavalURL);

		// Master document control.
		DocumentSet docSet =
			(DocumentSet)doc.getProperty(
				com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY);
		// Reset only when the document is the document set's specification.
		if (docSet != null && docSet.getSpecificationURL().equals(subjectURL)) {
			// Also reset.

			view.executeCommand("masterDocumentControl", "reset", x,
				y);
		}

		return null;
	}
}
