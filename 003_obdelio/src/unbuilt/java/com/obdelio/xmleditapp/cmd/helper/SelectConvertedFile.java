package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.vdrive.dialog.URLChooserDialog;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
Same as {@link com.obdelio.xmleditapp.cmd.helper.SelectFile} with two
supplementary actions:
<pre>saveFileWithExtension=$extension
saveFileURLWithExtension=$extension</pre>

<p>In save mode, the default URL is derived from the last URL used to
convert the document, with its extension replaced by the specified
one.

<p>The chooser dialog also contains a "preview" check box. When it is
checked, the selected URL is recorded and may then be previewed using
{@link Preview} with parameter <code>[lastConverted]</code>.
*/
public final class SelectConvertedFile extends SelectFile
{
	/**
	 * Extension given by a *WithExtension action; reset to null by every prepare so it never leaks
	 * from the previous parameter.
	 */
	private String extension;

	// Client property of the document pane holding the URL to be
	// previewed.
	private static final String PREVIEWED_URL_PROP =
		"com.obdelio.xmleditapp.cmd.helper.SelectConvertedFile.previewedURL";

	// Last state of the preview check box.
	private boolean lastPreviewChoice;

	public boolean prepare(
		DocumentView view, String param, int x, int y)
	{
		extension = null;

		return super.prepare(view, param, x, y);
	}

	protected boolean parseAction(DocumentView view, String action)
	{
		int len = action.length();
		int offset = 0;

		// Tested before the base class actions, since "saveFileURLWithExtension=" also starts with
		// "saveFileURL" and would otherwise be taken as a plain URL action.
		if (action.startsWith("saveFileURLWithExtension="))
		{
			urlMode = true;
			saveMode = true;
			dirMode = false;

			// The extension runs up to the first space, or to the end when there is no URL after
			// it.
			offset = action.indexOf(' ');
			if (offset < 0)
				offset = len;

			// saveFileURLWithExtension=
			if (offset > 26)
				extension = action.substring(25, offset);

			// An empty extension, e.g. "saveFileURLWithExtension= x", leaves extension null and
			// rejects the parameter.
			if (extension == null)
				return false;
		}
		else if (action.startsWith("saveFileWithExtension="))
		{
			urlMode = false;
			saveMode = true;
			dirMode = false;

			// Same parsing as above with the 22-character prefix "saveFileWithExtension=".
			offset = action.indexOf(' ');
			if (offset < 0)
				offset = len;

			// saveFileWithExtension=
			if (offset > 23)
				extension = action.substring(22, offset);

			if (extension == null)
				return false;
		}
		else
		{
			// [...]openFileURL <url>
			// [...]saveFileURL <url>
			// [...]openFile <path>
			// [...]saveFile <path>

			return super.parseAction(view, action);
		}

		// We have just recognized "saveFileWithExtension=<extension>[ <url>]"

		template = null;

		// Same trailing-template parsing as SelectFile.parseAction; a malformed URL rejects the
		// whole parameter.
		if (offset < len)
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

	// Overrides SelectFile.getDefaultTemplate.
	// In save mode, proposes a URL derived from the last URL used to
	// convert the document.
	protected URL getDefaultTemplate(DocumentView view)
	{
		if (!saveMode)
		{
			return super.getDefaultTemplate(view);
		}

		// Only reached in save mode, where prepare has already required a document.
		Document doc = view.getDocument();
		URL docURL = doc.getSourceURL();
		if (docURL == null)
			return null;

		URL defaultURL = null;

		// Falls back to the document URL itself when no conversion was recorded for this document.
		Preferences converterPrefs = Preferences.getPreferences();
		defaultURL = converterPrefs.getURLEntry("lastConvertURLForDocument",
			docURL, docURL);

		if (dirMode)
			defaultURL = URLUtil.setExtension(defaultURL, null);
		else
		{
			// Builds a sibling of the last output with the new extension, e.g. "/out/doc.html"
			// with extension "pdf" gives "/out/doc.pdf"; "out" is used when no extension was
			// parsed.
			String docPath = defaultURL.getPath();
			if (docPath == null)
				return null;

			// Strip a trailing '/'.
			if (docPath.endsWith("/") && !"/".equals(docPath))
				docPath = docPath.substring(0, docPath.length() - 1);

			String defaultPath = URIComponent.setExtension(
				docPath, extension != null ? extension : "out");

			// Query and fragment of the recorded URL are dropped on purpose.
			String defaultURLStr = URIComponent.joinQuotedComponents(
				defaultURL.getProtocol(),
				defaultURL.getUserInfo(),
				null,
				defaultURL.getHost(),
				defaultURL.getPort(),
				defaultPath,
				null, // query
				null); // fragment

			try
			{
				defaultURL = URLUtil.createURL(defaultURLStr);
			}
			catch (MalformedURLException ex)
			{
				defaultURL = null;
			}
		}

		// When the derived URL equals the document URL, e.g. no conversion recorded and the
		// extension unchanged, nothing is proposed so the source is not overwritten.
		if (defaultURL != null && docURL.equals(defaultURL))
		{
			// Never propose the document itself.
			defaultURL = null;
		}

		return defaultURL;
	}

	// Overrides Command.doExecute.
	protected Object doExecute(DocumentView view, String param, int x, int y)
	{
		Object result = super.doExecute(view, param, x, y);

		// On Windows, make sure the selected file may be written.
		return checkWriteLock(view, result);
	}

	/**
	On Windows, makes sure the selected file may be modified.
	*/
	private Object checkWriteLock(DocumentView view, Object result)
	{
		// Only existing files chosen in save mode are checked; directories and new files pass
		// through unchanged.
		if (SystemUtil.IS_WINDOWS && saveMode && !dirMode)
		{
			File file = null;

			if (result instanceof URL)
				file = URLUtil.urlToFile((URL) result);
			else if (result instanceof File)
				file = (File) result;

			if (file != null && file.isFile())
			{
				String msg = null;
				RandomAccessFile raf = null;

				try
				{
					// Will fail on Windows if someone still holds a lock
					// on the file.
					raf = new RandomAccessFile(file, "rw");
				}
				catch (IOException ex)
				{
					msg = ThrowableUtil.reason(ex);
				}

				// The file was only opened to probe the lock, so it is closed at once and a close
				// failure is ignored.
				if (raf != null)
				{
					try { raf.close(); } catch (IOException ignored) {}
				}

				// The user may still keep a locked file; declining turns the selection into a
				// failure.
				if (msg != null && !Alert.confirm(view.getPanel(),
					Msg.msg("SCF.confirmSelection", file, msg)))
					result = EXECUTION_FAILED;
			}
		}

		return result;
	}

	// Overrides SelectFile.selectURL.
	protected URL selectURL(DocumentView view, String dialogTitle,
		boolean dirMode, boolean saveMode, URL defaultURL,
		String baseName, URL[] lastURLs)
	{
		URLChooserDialog chooser = new URLChooserDialog(view.getPanel());
		JCheckBox accessory = new JCheckBox(Msg.msg("SCF.preview"));
		accessory.setSelected(lastPreviewChoice);
		chooser.setAccessory(accessory);

		if (Edition.IS_EVALUATION_EDITION)
			chooser.setAccessory2(createMangledInfo());

		URL url = chooser.selectURL(dialogTitle, dirMode, saveMode,
			defaultURL, baseName, lastURLs);

		// The check box state is remembered across invocations, and any earlier recorded URL is
		// cleared unless this selection is to be previewed.
		lastPreviewChoice = (accessory.isSelected());
		if (url != null && lastPreviewChoice)
			setPreviewedURL(view, url);
		else
			setPreviewedURL(view, null);

		return url;
	}

	/**
	 * Notice shown in the evaluation edition only, in a font 2 points smaller than the default but
	 * never below 10.
	 */
	private JLabel createMangledInfo()
	{
		JLabel label = new JLabel(DialogUtil.multiLineToHTML(
			Msg.msg("SCF.mangledInfo")));
		label.setIcon(new ImageIcon(
			SelectConvertedFile.class.getResource("info.png")));
		// Text aligned with the top of the icon.
		label.setVerticalTextPosition(JLabel.TOP);
		Font font = label.getFont();
		label.setFont(new Font(font.getFamily(), Font.PLAIN,
			Math.max(10, font.getSize() - 2)));
		label.setOpaque(true);
		Color background = new Color(255, 255, 240);
		label.setBackground(background);
		label.setForeground(Color.black);
		label.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(
				AWTUtil.changeBrightness(background, -0.15f), 1),
			BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		return label;
	}

	/*
	The URL to be previewed is stored as a client property of the
	document pane. It is read by Preview when invoked with parameter
	[lastConverted].
	*/

	public static void setPreviewedURL(DocumentView view, URL url)
	{
		((DocumentPane) view.getPanel()).putClientProperty(
			PREVIEWED_URL_PROP, url);
	}

	/**
	 * Returns null when nothing has been recorded for this pane.
	 */
	public static URL getPreviewedURL(DocumentView view)
	{
		return (URL) ((DocumentPane) view.getPanel()).getClientProperty(
			PREVIEWED_URL_PROP);
	}

	// Initializes the list from the URLs stored in the preferences.
    protected List<URL> createLastSelectedURLs()
    {
    	// Preferences store the entries of lastConvertURLForDocument as key/value pairs, so the
    	// odd indices are the values; walking backwards puts the most recent first, matching the
    	// list order expected by getLastSelectedURLs.
    	ArrayList<URL> list = new ArrayList<URL>();

		URL[] urls = Preferences.getPreferences().getURLs(
			"lastConvertURLForDocument", null);

		if (urls != null)
		{
			// Every other URL, starting from the last one.
			for (int i = urls.length - 1; i >= 0; i -= 2)
				list.add(urls[i]);
		}

    	return list;
    }

	// Overrides SelectFile.setDefaultTemplate.
	protected void setDefaultTemplate(DocumentView view, URL value)
	{
		// In save mode the choice is stored per document in the preferences, keeping at most 10
		// entries, instead of in the fields used by SelectFile.
		if (!saveMode)
		{
			super.setDefaultTemplate(view, value);
			return;
		}

		Document doc = view.getDocument();
		URL docURL = doc.getSourceURL();
		if (docURL != null)
		{
			Preferences.getPreferences().putURLEntry(
				"lastConvertURLForDocument", docURL, value, 10);
		}
	}
}
