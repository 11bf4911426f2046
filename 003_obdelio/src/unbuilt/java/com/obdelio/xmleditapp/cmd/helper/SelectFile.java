package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.vdrive.dialog.URLChooserDialog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
<p>Choose a URL or a file.</p>

Parameter:

<ul>

<li><p>[<em>title</em>], a dialog box title, may be omitted.

<li><p><code>openXXX</code>, <code>saveXXX</code>,
<code>openXXXURL</code>, <code>saveXXXURL</code> to indicate the
operation to be performed and the type of object to select: file or
directory.

<li><p>When a file or a directory is to be selected
(<code>openXXX</code>, <code>saveXXX</code>), parameter string may end
with a path giving a default directory or even a default file.

<li><p>When an URL is to be selected (<code>openXXXURL</code>,
<code>saveXXXURL</code>), parameter string may end with an URL giving
a default directory or even a default URL.

</ul>

@see com.obdelio.xmleditapp.vdrive.dialog.URLChooserDialog
*/
// This cannot be a final class since it is meant to serve as the base
// class for SelectConvertedFile.
public class SelectFile extends RecordableCommand
{
	/**
	 * State written by prepare and read by doExecute, so prepare must run before each execution.
	 */
	protected String title;
	protected boolean urlMode, saveMode, dirMode;
	protected URL template;
	protected URL lastOpenFileURL, lastSaveFileURL;
	protected URL lastOpenDirectoryURL, lastSaveDirectoryURL;
	protected URL lastOpenFile, lastSaveFile;
	protected URL lastOpenDirectory, lastSaveDirectory;
	/**
	 * Most recently used URLs, oldest first; created lazily through createLastSelectedURLs.
	 */
	protected List<URL> lastSelectedURLs;

	public boolean prepare(
		DocumentView view, String param, int x, int y)
	{
		Document doc = view.getDocument();
		if (doc == null)
			return false;

		// A null parameter means opening a file, with no title and no template.
		if (param == null)
		{
			title = null;
			urlMode = false;
			saveMode = false;
			dirMode = false;
			template = null;
		}
		else
		{
			if (!parseParameter(view, param))
				return false;
		}

		if (template == null)
			template = getDefaultTemplate(view);

		return true;
	}

	// val == "[title]action [path]" where "action" is one of
	// openFileURL, saveFileURL, openFile, saveFile, openDirectoryURL,
	// saveDirectoryURL, openDirectory, saveDirectory. The "[title]" part
	// is optional.
	protected boolean parseParameter(DocumentView view, String val)
	{
		title = null;

		if (val.startsWith("["))
		{
			int end = val.indexOf(']', 1);

			// Without a closing ']' the whole string, '[' included, is parsed as the action.
			if (end >= 1)
			{
				title = val.substring(1, end);

				// Skip ']' and the spaces that follow.
				end++;

				int len = val.length();
				while (end < len && val.charAt(end) <= ' ')
					end++;

				val = val.substring(end);
			}
		}

		return parseAction(view, val);
	}

	protected boolean parseAction(DocumentView view, String action)
	{
		int offset = 0;

		// Longer names are tested first because "openFile" is a prefix of "openFileURL" and
		// "openDirectory" of "openDirectoryURL".
		if (action.startsWith("openFileURL"))
		{
			urlMode = true;
			saveMode = false;
			dirMode = false;
			offset = 11;
		}
		else if (action.startsWith("saveFileURL"))
		{
			urlMode = true;
			saveMode = true;
			dirMode = false;
			offset = 11;
		}
		else if (action.startsWith("openDirectoryURL"))
		{
			urlMode = true;
			saveMode = false;
			dirMode = true;
			offset = 16;
		}
		else if (action.startsWith("saveDirectoryURL"))
		{
			urlMode = true;
			saveMode = true;
			dirMode = true;
			offset = 16;
		}
		else if (action.startsWith("openFile"))
		{
			urlMode = false;
			saveMode = false;
			dirMode = false;
			offset = 8;
		}
		else if (action.startsWith("saveFile"))
		{
			urlMode = false;
			saveMode = true;
			dirMode = false;
			offset = 8;
		}
		else if (action.startsWith("openDirectory"))
		{
			urlMode = false;
			saveMode = false;
			dirMode = true;
			offset = 13;
		}
		else if (action.startsWith("saveDirectory"))
		{
			urlMode = false;
			saveMode = true;
			dirMode = true;
			offset = 13;
		}
		else
		{
			return false;
		}

		// Anything after the action name is the template, trimmed; an empty remainder means no
		// template.
		template = null;

		if (offset < action.length())
		{
			String url = action.substring(offset).trim();

			if (url.length() > 0)
			{
				try
				{
					template = URLUtil.createURL(url);
				}
				catch (MalformedURLException ex)
				{
					return false;
				}
			}
		}

		return true;
	}

	// Returns the URL last selected in the current mode. Used by prepare
	// when the parameter specifies no template.
	protected URL getDefaultTemplate(DocumentView view)
	{
		if (urlMode)
		{
			if (saveMode)
			{
				return (dirMode) ? lastSaveDirectoryURL : lastSaveFileURL;
			}
			else
			{
				return (dirMode) ? lastOpenDirectoryURL : lastOpenFileURL;
			}
		}
		else
		{
			if (saveMode)
			{
				return (dirMode) ? lastSaveDirectory : lastSaveFile;
			}
			else
			{
				return (dirMode) ? lastOpenDirectory : lastOpenFile;
			}
		}
	}

	protected Object doExecute(DocumentView view, String param, int x, int y)
	{
		URL url;

		if (urlMode)
		{
			URL defaultURL = null;
			String baseName = null;

			if (template != null)
			{
				// The chooser opens in the template's parent, and in save mode its base name is
				// proposed as the file name.
				defaultURL = URLUtil.getParent(template);

				if (saveMode)
				{
					baseName = URLUtil.getRawBaseName(template);

					if (baseName != null && baseName.length() == 0)
						baseName = null;
				}
			}

			url = selectURL(view, title, dirMode, saveMode, defaultURL,
				baseName, getLastSelectedURLs());
		}
		else
		{
			ChooseFileOptions options = new ChooseFileOptions();
			options.title = title;

			url = ChooseURL.chooseURL(view.getPanel(), template,
				dirMode, saveMode, options);
		}

		// Null means the user cancelled the dialog.
		if (url == null)
			return EXECUTION_FAILED;

		setDefaultTemplate(view, url);

		// URL modes return a URL; file modes return the File converted from it.
		if (urlMode)
		{
			addLastSelectedURL(url);
			return url;
		}
		else
			return URLUtil.urlToFile(url);
	}

	protected URL selectURL(DocumentView view, String dialogTitle,
		boolean dirMode, boolean saveMode, URL defaultURL,
		String baseName, URL[] lastURLs)
	{
		URLChooserDialog chooser = new URLChooserDialog(view.getPanel());

		return chooser.selectURL(dialogTitle, dirMode, saveMode, defaultURL,
			baseName, lastURLs);
	}

	protected URL[] getLastSelectedURLs()
	{
		if (lastSelectedURLs == null)
			lastSelectedURLs = createLastSelectedURLs();

		// Returns null rather than an empty array when nothing has been selected yet.
		int count = lastSelectedURLs.size();
		if (count == 0)
			return null;

		URL[] lastURLs = new URL[count];
		// Reversed so the most recent URL comes first.
		for (int i = count - 1, j = 0; i >= 0; i--, j++)
			lastURLs[j] = lastSelectedURLs.get(i);

		return lastURLs;
	}

	// This implementation returns an empty list. Sub-classes may
	// override this to return an initial list of URLs.
	protected List<URL> createLastSelectedURLs()
	{
		return new ArrayList<URL>();
	}

	protected void addLastSelectedURL(URL url)
	{
		if (lastSelectedURLs == null)
			lastSelectedURLs = createLastSelectedURLs();

		// Moving a duplicate to the end keeps the list free of repeats; the list is trimmed to 14
		// before adding so it never holds more than 15.
		lastSelectedURLs.remove(url);
		while (lastSelectedURLs.size() >= 15)
			lastSelectedURLs.remove(0);

		lastSelectedURLs.add(url);
	}

	protected void setDefaultTemplate(DocumentView view, URL value)
	{
		if (urlMode)
		{
			if (saveMode)
			{
				if (dirMode)
					lastSaveDirectoryURL = value;
				else
					lastSaveFileURL = value;
			}
			else
			{
				if (dirMode)
					lastOpenDirectoryURL = value;
				else
					lastOpenFileURL = value;
			}
		}
		else
		{
			if (saveMode)
			{
				if (dirMode)
					lastSaveDirectory = value;
				else
					lastSaveFile = value;
			}
			else
			{
				if (dirMode)
					lastOpenDirectory = value;
				else
					lastOpenFile = value;
			}
		}
	}
}
