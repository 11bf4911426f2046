/*
 * Application preferences kept in a file. On construction, when the file does not exist yet, the
 * recent-files list is seeded with demo and guide documents found under the application directory;
 * apply then pushes settings into the locale, page format and several option classes. The
 * recent-files list is parsed lazily from the "lastOpenedFiles" strings by getLastOpenedFiles,
 * which every list method calls first. The list is then edited in memory and written back by save.
 * save also records window, tool and other UI state before delegating to the superclass.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.Preferences;
import com.obdelio.xmleditapp.command.PasteInclusionEnabled;

import java.awt.Frame;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.JSplitPane;

/**
 * The {@link Preferences} of the application.
 */
public class AppPreferences extends Preferences
{
	private App app;

	private PageFormat pageFormat;
	private URL[] lastOpenedFiles;

	public AppPreferences(App app, File file, String header)
	{
		super(file, header);
		this.app = app;

		this.lastOpenedFiles = null;

		// Seeding happens only when a file is given but is not an existing regular file. Otherwise
		// lastOpenedFiles stays null and is loaded lazily from the stored strings.
		if (file != null &&
		    !file.isFile()) {
			File appDir = Start.appDir();
			if (appDir != null) {
				defaultLastOpenedFiles(appDir);
			}
		}

		apply();
	}

	public void apply()
	{
		setLocale();

		pageFormat = new PageFormat();
		// A missing or invalid "paperSize" value falls back to DEFAULT_PAPER.
		pageFormat.setPaper(getPaper("paperSize", DEFAULT_PAPER));

		SaveOptions.compileCharsSavedAsEntityRefs(this);

		EditOptions.configureInclusion(this);
		DAVOptions.configureDAV(this);

		SpreadsheetOptions.configureSpreadsheet(this);
	}

	private void setLocale()
	{
		// The default locale of the JVM is used when "-" is specified
		// as the locale value.
		String locale = getString("locale", "-");
		if (!"-".equals(locale)) {
			Locale lang = null;

			// Match against the toString() form of the available locales.
			Locale[] langs = Locale.getAvailableLocales();
			for (int i = 0; i < langs.length; ++i) {
				// The value must equal a Locale's toString form exactly, such as "fr_FR" or "en".
				// An unmatched value leaves the default locale and messages unchanged.
				if (langs[i].toString().equals(locale)) {
					lang = langs[i];
					break;
				}
			}

			if (lang != null) {
				Locale.setDefault(lang);
				Msg.reset();
			}
		}
	}

	private void defaultLastOpenedFiles(File appDir)
	{
		String[] names = {
			"docs" + File.separator +
			"user" + File.separator + "userguide.xml",
			"docs" + File.separator +
			"user" + File.separator + "userguide.xhtml",
			"demo" + File.separator + "bugreport.xml",
			"demo" + File.separator + "bugreport" +
			File.separator + "bugreport.xsd",
			"demo" + File.separator + "docbook-table.xml",
			"demo" + File.separator + "docbook-image.xml",
			"demo" + File.separator + "xhtml-table.xhtml",
			"demo" + File.separator + "xhtml-form.xhtml",
			"demo" + File.separator + "spreadsheet-demo.xhtml",
			"demo" + File.separator + "bugreport_rng.xml",
			"demo" + File.separator + "bugreport" +
			File.separator + "bugreport.rng",
			"demo" + File.separator + "slides-demo.xml",
		};

		ArrayList list = new ArrayList();
		int count = 0;

		// Files are kept in the listed order if present, stopping at the maximum list length.
		for (int i = 0; i < names.length; ++i) {
			File file = new File(appDir, names[i]);
			if (file.isFile()) {
				URL url = FileUtil.fileToURL(file);
				list.add(url);
				if (++count == LAST_OPENED_FILES_MAX_LENGTH) {
					break;
				}
			}
		}

		this.lastOpenedFiles = new URL[list.size()];
		list.toArray(this.lastOpenedFiles);
	}

	/*-public-methods----------------------------------------------------*/

	public void setPageFormat(PageFormat pageFormat)
	{
		this.pageFormat = pageFormat;
		putPaper("paperSize", pageFormat.getPaper());
	}

	public PageFormat getPageFormat()
	{
		return pageFormat;
	}

	public void putPaper(String key, Paper paper)
	{
		// The six values are stored in the order width, height, imageable x, y, width and height,
		// which getPaper reads back by index.
		putDoubles(key, new double[] {
			paper.getWidth(),
			paper.getHeight(),
			paper.getImageableX(),
			paper.getImageableY(),
			paper.getImageableWidth(),
			paper.getImageableHeight()
		});
	}

	public Paper getPaper(String key, Paper dft)
	{
		double[] values = getDoubles(key, null);
		if (values == null) {
			return dft;
		}

		Paper paper = newPaper(values[0], values[1],
			values[2], values[3], values[4], values[5]);
		if (paper == null) {
			return dft;
		}

		return paper;
	}

	private final static Paper newPaper(double width, double height,
		double x, double y, double imageableWidth, double imageableHeight)
	{
		// Each rejection falls back to a default in getPaper. For example, width 595 with x 70
		// allows an imageable width up to 525, so 455 passes; height 842 with y 70 allows up to
		// 772, so 702 passes.
		if (width < 0 ||
		    height < 0 ||
		    x < 0 || (x >= width) ||
		    y < 0 || (y >= height) ||
		    imageableWidth <= 0 ||
		    imageableWidth > width-x ||
		    imageableHeight <= 0 ||
		    imageableHeight > height-y) {
			return null;
		}

		Paper paper = new Paper();
		paper.setSize(width, height);
		paper.setImageableArea(x, y, imageableWidth, imageableHeight);
		return paper;
	}

	private final static Paper DEFAULT_PAPER =
		newPaper(595, 842, 70, 70, 455, 702);

	public void addLastOpenedFile(URL url)
	{
		// The URL is moved to the front, removing any earlier copy. When 15 entries remain, one is
		// evicted first. The last non-"file:" URL goes if there are no file URLs, or if it lies
		// after the last file URL and more than 5 of the 15 are non-file. Otherwise the last file
		// URL goes.
		getLastOpenedFiles();

		ArrayList list = new ArrayList();

		for (int i = 0; i < lastOpenedFiles.length; ++i) {
			if (!lastOpenedFiles[i].equals(url)) {
				list.add(lastOpenedFiles[i]);
			}
		}

		if (list.size() == LAST_OPENED_FILES_MAX_LENGTH) {
			// Remove either the last "file:" url or the last non-"file:" url.

			int lastFileURL = -1;
			int lastNonFileURL = -1;
			int nonFileURLCount = 0;

			for (int i = LAST_OPENED_FILES_MAX_LENGTH-1; i >= 0; --i) {
				URL u = (URL) list.get(i);
				if (u.getProtocol().equals("file")) {
					if (lastFileURL < 0) {
						lastFileURL = i;
					}
				} else {
					if (lastNonFileURL < 0) {
						lastNonFileURL = i;
					}
					++nonFileURLCount;
				}
			}

			if (lastFileURL < 0 ||
			    (lastNonFileURL > lastFileURL &&
			     nonFileURLCount > LAST_OPENED_FILES_MAX_LENGTH/3)) {
				list.remove(lastNonFileURL);
			} else {
				list.remove(lastFileURL);
			}
		}

		list.add(0, url);
		lastOpenedFiles = new URL[list.size()];
		list.toArray(lastOpenedFiles);
	}

	public void removeLastOpenedFile(URL url)
	{
		// Every entry equal to the URL is dropped; an absent URL leaves the list as it was.
		getLastOpenedFiles();

		ArrayList list = new ArrayList();

		for (int i = 0; i < lastOpenedFiles.length; ++i) {
			if (!lastOpenedFiles[i].equals(url)) {
				list.add(lastOpenedFiles[i]);
			}
		}

		lastOpenedFiles = new URL[list.size()];
		list.toArray(lastOpenedFiles);
	}

	public URL[] getLastVisitedFiles()
	{
		// The "lastSaveCopyURL" entry is appended only to a new returned array, so the stored list
		// keeps its length and the result may hold 16 entries.
		getLastOpenedFiles();

		URL url = getURL("lastSaveCopyURL", null);
		if (url == null) {
			return lastOpenedFiles;
		}

		// Is it already in lastOpenedFiles?
		boolean found = false;

		for (int i = 0; i < lastOpenedFiles.length; ++i) {
			if (lastOpenedFiles[i].equals(url)) {
				found = true;
				break;
			}
		}

		if (found) {
			return lastOpenedFiles;
		}

		URL[] array = new URL[lastOpenedFiles.length+1];

		System.arraycopy(lastOpenedFiles, 0, array, 0, lastOpenedFiles.length);
		array[lastOpenedFiles.length] = url;

		return array;
	}

	public URL[] getLastOpenedFiles()
	{
		// Blank and malformed strings are skipped silently, and at most 15 URLs are kept. Once
		// loaded, the list is not reparsed.
		if (lastOpenedFiles == null) {
			ArrayList list = new ArrayList();
			int count = 0;

			String[] sa = getStrings("lastOpenedFiles", NO_STRINGS);
			for (int i = 0; i < sa.length; ++i) {
				String str = sa[i].trim();
				if (str.length() == 0)
					continue;

				URL url = null;

				try {
					url = new URL(str);
				} catch (MalformedURLException ex) {}

				if (url != null) {
					list.add(url);
					if (++count == LAST_OPENED_FILES_MAX_LENGTH) {
						break;
					}
				}
			}

			lastOpenedFiles = new URL[list.size()];
			list.toArray(lastOpenedFiles);
		}

		return lastOpenedFiles;
	}

	public URL getLastOpenedFile()
	{
		getLastOpenedFiles();
		// Entry 0 is the most recently added file.
		return (lastOpenedFiles.length > 0 ? lastOpenedFiles[0] : null);
	}

	public String getLastOpenedFilePath()
	{
		getLastOpenedFiles();

		// Returns the path of the first entry for which FileUtil.urlToFile gives a file, or null
		// if there is none.
		for (int i = 0; i < lastOpenedFiles.length; ++i) {
			File file = FileUtil.urlToFile(lastOpenedFiles[i]);
			if (file != null) {
				return file.getPath();
			}
		}

		return null;
	}

	private void saveLastOpenedFiles()
	{
		getLastOpenedFiles();

		String[] sa = new String[lastOpenedFiles.length];

		for (int i = 0; i < lastOpenedFiles.length; ++i) {
			// The external form is what the URL constructor parses back in getLastOpenedFiles.
			sa[i] = lastOpenedFiles[i].toExternalForm();
		}

		putStrings("lastOpenedFiles", sa);
	}

	public boolean save()
	{
		saveLastOpenedFiles();

		putInt("firstCharDisplayedByTable",
			((CharacterTool) app.getTool(4)).getFirstDisplayedChar());

		int state = app.getFrame().getExtendedState();

		String maximizedBothWays;

		// The frame's two maximized bits map to "both", "horizontal", "vertical" or "no".
		if ((state & Frame.MAXIMIZED_HORIZ) != 0) {
			if ((state & Frame.MAXIMIZED_VERT) != 0) {
				maximizedBothWays = "both";
			} else {
				maximizedBothWays = "horizontal";
			}
		} else if ((state & Frame.MAXIMIZED_VERT) != 0) {
			maximizedBothWays = "vertical";
		} else {
			maximizedBothWays = "no";
		}

		putString("maximized", maximizedBothWays);

		putBoolean("warnAboutHierarchicalXPointer",
			PasteInclusionEnabled.getWarnAboutHierarchicalXPointer());

		// The tools may be placed at the left or at the right.
		JSplitPane splitPane = app.getSplitPane();
		int toolsWidth;

		// With the tools on the left, the divider location is their width; otherwise the tools
		// take the remainder. For example, a 1000-pixel pane with the divider at 750 gives 250.
		if (getBoolean("toolsAtLeft", false)) {
			toolsWidth = splitPane.getDividerLocation();
		} else {
			toolsWidth = splitPane.getWidth() - splitPane.getDividerLocation();
		}

		putInt("toolsWidth", toolsWidth);

		app.getAuthenticator().savePasswords();

		// The superclass save runs after all values have been put, and its result is returned.
		return super.save();
	}

	/*-private-constants-and-class-variables-----------------------------*/

	private final static int LAST_OPENED_FILES_MAX_LENGTH = 15;

	/**
	 * Default for getStrings when no "lastOpenedFiles" key exists, giving an empty list.
	 */
	private final static String[] NO_STRINGS = new String[0];
}
