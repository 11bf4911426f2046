/*
 * Opens a URL in a helper application chosen by the URL's extension. prepare picks the target: for
 * "[lastConverted]" it reads the URL that SelectConvertedFile stored on the document pane,
 * otherwise it resolves param against the document's source URL. doExecute then consumes that URL,
 * clears the stored one for "[lastConverted]", and runs the helper command.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;

import java.net.URL;

public final class Preview extends RecordableCommand
{
	private URL previewedURL;

	public boolean prepare(
		DocumentView view, String param, int x, int y)
	{
		previewedURL = null;

		Document doc = view.getDocument();
		URL docURL = null;

		// A source URL is required because it is the base for resolving a relative param.
		if (doc != null && (docURL = doc.getSourceURL()) != null)
		{
			if (param == null)
			{
				return false;
			}
			else if ("[lastConverted]".equals(param))
			{
				// URL recorded by SelectConvertedFile.
				previewedURL =
					SelectConvertedFile.getPreviewedURL(view);
			}
			else
			{
				// Resolves and converts to URL.
				previewedURL =
					URLUtil.urlOrFile(param, false, true, docURL);
			}

			return previewedURL != null;
		}

		return false;
	}

	protected Object doExecute(
		DocumentView view, String param, int x, int y)
	{
		URL url = previewedURL;
		// Clearing the field means each prepared URL serves a single execution.
		previewedURL = null;

		// Clear the URL recorded by SelectConvertedFile.
		if ("[lastConverted]".equals(param))
			SelectConvertedFile.setPreviewedURL(view, null);

		final int helperOptions = HelperApplications.OPTION_CONSIDER_DEFAULT_VIEWER |
			HelperApplications.OPTION_RECOMMEND_DEFAULT_VIEWER |
			HelperApplications.OPTION_SUGGEST_TEXT_EDITOR;

		DocumentPane panel = (DocumentPane) view.getPanel();
		String cmd = HelperApplications.findByURIExtension(url,
			helperOptions, panel);
		// If no helper matches the extension, nothing is invoked and the command fails.
		if (cmd == null)
			return EXECUTION_FAILED;
		
		HelperApplications.doInvokeCommand(cmd, panel);

		return url;
	}
}
