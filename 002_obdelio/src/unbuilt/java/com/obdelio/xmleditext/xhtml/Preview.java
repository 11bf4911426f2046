package com.obdelio.xmleditext.xhtml;

import com.obdelio.guiutil.Alert;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;

import java.net.URL;

/**
 * Action for previewing an XHTML document using an external application.
 *
 * <p>This action simply calls
 * <code>HelperApplications.invokeDefaultViewer</code>. Checks whether the
 * document has been saved before invoking the external application.</p>
 *
 */
public final class Preview extends RecordableCommand {
	@Override
	public boolean prepare(DocumentView view, String parameter, int x, int y) {
		Document document = view.getDocument();
		// Enabled only when the root element name is Name.HTML, compared by identity.
		return (document != null) && 
			(document.getRootElement().getName() == Name.HTML);
	}

	@Override
	protected Object doExecute(DocumentView view, String parameter,
		int x, int y)
	{
		URL sourceURL = view.getDocument().getSourceURL();
		// A document with no source URL has nothing to preview; returning null reports success
		// without doing anything.
		if (sourceURL == null) {
			return null;
		}

		DocumentPane panel = (DocumentPane) view.getPanel();
		if (!checkIsSaved(sourceURL, view, panel)) {
			return EXECUTION_FAILED;
		}

		// Null means success; a false result from the viewer is reported as EXECUTION_FAILED.
		return HelperApplications.invokeDefaultViewer(sourceURL, panel) ?
			null : EXECUTION_FAILED;
	}

	// private

	private static boolean checkIsSaved(URL url, DocumentView view,
		DocumentPane panel)
	{
		// Without a registered save command, the saved check is skipped and preview proceeds.
		Command save = Commands.getCommand("XXE.save");
		if (save == null) {
			return true;
		}

		// The "[checkIsSaved]" parameter only asks whether saving applies here.
		if (save.prepareCommand(view, "[checkIsSaved]", -1, -1)) {
			// Nothing to save. Press on.
			return true;
		}

		if (!Alert.confirm(panel,
			Msg.msg("P.confirmSave", URLUtil.toLabel(url)))) 
		{
			// Don't save. Don't press on.
			return false;
		}

		// Save. Then, press on if save succeeded.
		return save.prepareCommand(view, null, -1, -1) &&
			(save.executeCommand(view, null, -1, -1) == null);
	}
}
