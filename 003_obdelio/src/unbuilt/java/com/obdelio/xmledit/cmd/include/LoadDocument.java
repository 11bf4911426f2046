/*
 * Loads a Document through the xml.load loader and reports every collected error and warning. When
 * a parent component is given they appear in an HTML dialog; otherwise they go as plain text to a
 * console or to standard error. Every load overload funnels into load(InputSource, URL, ...),
 * which picks the input, gathers errors and warnings into lists, reports them and returns the
 * document. Any exception becomes a single cannot-load message, reported the same way, and null is
 * returned. Both formatters sort the caller's lists in place before writing them.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.load.LoadOptions;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Utility class for "loading" (parsing) a {@code Document} from an InputSource
 *  with or without errors or warnings. The aim of this service is to
 *  present to the user as many error & warning messages as possible,
 *  along with any possible related information.
 */
public final class LoadDocument implements LoadOptions {
	private LoadDocument() {
	}

	/**
	 * Uses the loader's default options and no console, so with a null component the messages go
	 * to standard error.
	 */
	public static Document load(File file, Component message) {
		return load(file, 
			com.obdelio.xml.load.LoadDocument.getDefaultOptions(), null, 
			message);
	}

	public static Document load(URL url, Component message) {
		return load(url, 
			com.obdelio.xml.load.LoadDocument.getDefaultOptions(), null, 
			message);
	}

	public static Document load(File file, int options, Console console,
			Component message)
	{
		return load(FileUtil.fileToURL(file), options, console, message);
	}

	public static Document load(URL url, int options, Console console,
			Component message)
	{
		return load(null, url, options, console, message);
	}
	
	public static Document load(InputSource in, int options, Console console,
			Component message)
	{
		return load(in, null, options, console, message);
	}

	/**
	 * Loads from in when it is non-null, otherwise from url, so at least one must be non-null.
	 * url1 serves only as the label in messages; when url is null, it comes from the input's
	 * system ID.
	 */
	public static Document load(InputSource in, URL url, int options,
			Console console, Component message)
	{
		URL url1 = url;
		if (url1 == null) {
			assert (in != null);

			url1 = getURL(in);
		}

		String errorMsg = null;
		try {
			ArrayList errors = new ArrayList();
			ArrayList warnings = new ArrayList();

			Document doc = null;
			if (in != null) {
				// The caller's url, which may be null, is passed on here, not the derived url1.
				doc = com.obdelio.xml.load.LoadDocument.load(in, url, options,
						console, errors, warnings);
			} else {
				assert (url != null);
				doc = com.obdelio.xml.load.LoadDocument.load(url, options,
						console, errors, warnings);
			}

			// Errors and warnings are reported even when a document was returned.
			if (message != null) {
				showErrors(message, url1, errors, warnings);
			} else {
				reportErrors(console, url1, errors, warnings);
			}

			return doc;
		} catch (SAXParseException e) {
			errorMsg = DocumentLoader.format(e);
		} catch (SAXException e) {
			errorMsg = ThrowableUtil.reason(e);
		} catch (IOException e) {
			errorMsg = ThrowableUtil.reason(e);
		} catch (Exception e) {
			// Any other exception gets a detailed reason instead of the plain one.
			errorMsg = ThrowableUtil.detailedReason(e);
		}

		errorMsg = Msg.msg("LD.cannotLoadDoc", URLUtil.toLabel(url1), errorMsg);
		if (message != null) {
			Alert.showError(message, errorMsg);
		} else {
			reportError(console, errorMsg, Console.MessageType.ERROR);
		}

		return null;
	}

	/**
	 * Turns the system ID into a URL. When the ID is absent or malformed, it falls back to a file
	 * URL named after the localized unknown label, so messages still have a label to show.
	 */
	public static URL getURL(InputSource in) {
		URL url = null;

		String systemID = in.getSystemId();
		if (systemID != null) {
			try {
				url = URLUtil.createURL(systemID);
			} catch (MalformedURLException ex) {
			}
		}
		if (url == null) {
			url = FileUtil.fileToURL(new File(Msg.msg("LD.unknown")));
		}

		return url;
	}

	/**
	 * Displays one or several warning and/or error messages to the user.
	 */
	public static final boolean showErrors(Component parentComponent, URL url,
			List<LoadError> errors, List<LoadError> warnings)
	{
		// Returns false and shows nothing when both lists are empty.
		int nerrors = errors.size();
		int nwarnings = warnings.size();	
		if (nerrors == 0 && nwarnings == 0) {
			return false;
		}

		String title;
		if (url != null) {
			title = Msg.msg("LD.docHasErrors", 
			 	URLUtil.toLabel(url), nerrors, nwarnings);
		} else {
			title = Msg.msg("LD.foundErrors", nerrors, nwarnings);
		}

		StringBuilder buf = new StringBuilder();
		buf.append("<html><body>\n");
		if (nerrors > 0) {
			formatHTML(errors, false, buf);
		}
		if (nwarnings > 0) {
			formatHTML(warnings, true, buf);
		}
		buf.append("</body></html>\n");

		// Errors and warnings share one 600 by 400 dialog. It is shown as an error if there is at
		// least one error, and otherwise as a warning.
		if (nerrors > 0) {
			Alert.showErrorHTML(parentComponent, title,
				buf.toString(), 600, 400);
		} else {
			Alert.showWarningHTML(parentComponent, title,
				buf.toString(), 600, 400);
		}

		return true;
	}

	private static final void formatHTML(List<LoadError> loadErrors, boolean areWarnings,
	StringBuilder buf) {
		int nloadErrors = loadErrors.size();

		if (nloadErrors > 1) {
			// Sorts the caller's list in place with the loader's comparator.
			Collections.sort(loadErrors, LoadErrorImpl.COMPARE_LOAD_ERRORS);
		}

		String previousCategory = null;
		for (int i = 0; i < nloadErrors; ++i) {
			LoadError loadError = loadErrors.get(i);

			String msg = LoadErrorImpl.format(loadError, areWarnings);

			// Extract the category found between the last ':' and the
			// first ": " of the message; messages are grouped by category.

			int colon = -1;
			// For a message like "a:3:E: text", the first ": " is at index 5 and the last ':'
			// before it is at 3. The category is then "E" and the message becomes "a:3: text".
			// Without such a pair the category is empty.
			int space = msg.indexOf(": ");
			if (space > 0) {
				colon = msg.lastIndexOf(':', space - 1);
			}

			String category = "";

			if (colon >= 0 && space > colon) {
				category = msg.substring(colon + 1, space);
				msg = msg.substring(0, colon) + msg.substring(space);
			}

			// A new list starts whenever the category differs from the previous message's, with an
			// escaped h3 heading unless the category is empty. Only consecutive messages therefore
			// share a group.
			if (!category.equals(previousCategory)) {
				if (previousCategory != null) {
					buf.append("</ul>\n");
				}

				previousCategory = category;

				if (previousCategory.length() > 0) {
					buf.append("<h3>");
					XMLText.escapeXML(previousCategory, buf);
					buf.append("</h3>\n");
				}

				buf.append("<ul>\n");
			}

			// List items are left unclosed, and the text is escaped so that any markup inside a
			// message shows literally.
			buf.append("<li>");
			XMLText.escapeXML(msg, buf);
			buf.append('\n');
		}

		if (previousCategory != null) {
			buf.append("</ul>\n");
		}

	}

	/**
	 * Reports all errors uniformly formatted on a console (or stderr).
	 *  Since stderr lacks the markup capabilities of HTML, error formatting
	 *  is a little bit different from
	 * that used by <code>showErrors</code>.
	 */
	public static final boolean reportErrors(Console console, 
	URL url, List<LoadError> errors, List<LoadError> warnings) {
		// Follows the same empty-list rule as showErrors. Errors come before warnings, each
		// message is followed by a blank line, and the whole text is sent as ERROR if any error
		// exists and as WARNING otherwise.
		int nerrors = errors.size();
		int nwarnings = warnings.size();	
		if (nerrors == 0 && nwarnings == 0) {
			return false;
		}

		StringBuilder buf = new StringBuilder();

		String title;
		if (url != null) {
			title = Msg.msg("LD.docHasErrors",
			 	URLUtil.toLabel(url), nerrors, nwarnings);
		} else {
			title = Msg.msg("LD.foundErrors", nerrors, nwarnings);
		}
		buf.append(title);
		buf.append("\n\n");

		if (nerrors > 0) { 
			format(errors, false, buf);
		}
		if (nwarnings > 0) { 
			format(warnings, true, buf);
		}

		reportError(console, buf.toString(),
			(nerrors > 0) ? Console.MessageType.ERROR : Console.MessageType.WARNING);

		return true;
	}

	private static final void reportError(Console console, String error, 
	Console.MessageType type) {
		// Without a console the text goes to standard error, and the message type is dropped.
		if (console == null) {
			System.err.println(error);
		} else {
			console.showMessage(error, type);
		}
	}

	private static final void format(List<LoadError> loadErrors, boolean areWarnings,
			StringBuilder buf) {
		int nloadErrors = loadErrors.size();

		if (nloadErrors > 1) {
			Collections.sort(loadErrors, LoadErrorImpl.COMPARE_LOAD_ERRORS);
		}

		for (int i = 0; i < nloadErrors; ++i) {
			LoadError loadError = loadErrors.get(i);
			buf.append(LoadErrorImpl.format(loadError, areWarnings));
			buf.append("\n\n");
		}
	}
}
