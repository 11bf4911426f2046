package com.obdelio.xmledit.cmd.include;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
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
 * Utility for loading a document from a file or an URL and displaying the
 * errors (if any) to the user the right way.
 */
public final class LoadDocument implements LoadOptions
{
    // No instance of this class can be constructed.
    private LoadDocument() {}

    /**
     * Loads a document file using the default load options.
     *
     * @param file the document file to be loaded.
     * @param panel the parent GUI component of the dialogs shown to the user.
     *        If {@code null}, errors are printed to the standard error.
     * @return the loaded document. Null in case of fatal error.
     */
    public static Document load(File file, Component panel) {
	return load(
	    file, 
	    com.obdelio.xml.load.LoadDocument.getDefaultOptions(), null, // logger
	    panel);
    }

    /**
     * Loads a document URL using the default load options.
     *
     * @param url the document URL to be loaded.
     * @param panel same as above.
     * @return the loaded document. Null in case of fatal error.
     */
    public static Document load(URL url, Component panel) {
	return load(
	    url, 
	    com.obdelio.xml.load.LoadDocument.getDefaultOptions(), null, // logger
	    panel);
    }

    /**
     * Loads a document file.
     *
     * @param file the document file to be loaded.
     * @param flags the load options controlling various aspects of the
     *        loading process.
     * @param logger if non-null, the {@code Console} used during the load
     *        process and where errors are reported when {@code panel} is
     *        {@code null}.
     * @param panel the parent GUI component of the dialogs shown to the user.
     *        Can be {@code null}, in which case errors are reported to
     *        {@code logger} (or printed to the standard error if
     *        {@code logger} is {@code null}). If non-null, then all load
     *        errors and warnings are shown to the user in a dialog.
     *
     * @return the loaded document. Null in case of fatal error.
     */
    public static Document load(
	File file, int flags, Console logger, Component panel)
    {
	return load(FileUtil.fileToURL(file), flags, logger, panel);
    }

    /**
     * Loads a document URL.
     *
     * @param url the document URL to be loaded. Cannot be {@code null}.
     * @param flags same as above.
     * @param logger same as above.
     * @param panel same as above.
     *
     * @return same as above.
     * @see #load(File,int,Console,Component)
     */
    public static Document load(
	URL url, int flags, Console logger, Component panel)
    {
	return load(null, url, flags, logger, panel);
    }

    /**
     * Loads a document from an input source.
     *
     * @param source the input source from which document must be loaded.
     *        Cannot be {@code null}.
     * @param flags same as above.
     * @param logger same as above.
     * @param panel same as above.
     *
     * @return same as above.
     */
    public static Document load(
	InputSource source, int flags, Console logger, Component panel)
    {
	return load(source, null, flags, logger, panel);
    }

    /**
     * Loads a document from an input source.
     *
     * @param source the input source from which document must be loaded. Can be
     *        null.
     * @param url the input source URL. If {@code null}, {@code source} must be
     *        non-{@code null}.
     * @param flags same as above.
     * @param logger same as above.
     * @param panel same as above.
     *
     * @return same as above.
     * @see #load(InputSource,int,Console,Component)
     */
    public static Document load(
	InputSource source, URL url, int flags, Console logger, Component panel)
    {
	String reason;
	URL u = url;

	// The URL is only needed to label messages, so an input source without a usable system ID
	// still gets a placeholder label.
	if (u == null) {
	    assert (source != null);
	    u = getURL(source);
	}

	try {
	    ArrayList<LoadError> errors = new ArrayList<LoadError>();
	    ArrayList<LoadError> warnings = new ArrayList<LoadError>();
	    Document document;

	    // The caller's url, not the derived u, is passed on, so a placeholder URL is never used to
	    // resolve the document.
	    if (source != null) {
		document = com.obdelio.xml.load.LoadDocument.load(
		    source, url, flags, logger, errors, warnings);
	    } else {
		assert (url != null);
		document = com.obdelio.xml.load.LoadDocument.load(
		    url, flags, logger, errors, warnings);
	    }

	    // Warnings alone do not make the load fail: the document is returned once they have been
	    // shown or reported.
	    if (panel != null)
		showErrors(panel, u, errors, warnings);
	    else
		reportErrors(logger, u, errors, warnings);

	    return document;
	} catch (SAXParseException e) {
	    reason = DocumentLoader.format(e);
	} catch (SAXException e) {
	    reason = ThrowableUtil.reason(e);
	} catch (IOException e) {
	    reason = ThrowableUtil.reason(e);
	} catch (Exception e) {
	    reason = ThrowableUtil.detailedReason(e);
	}

	String message = Msg.msg(
	    "LD.cannotLoadDoc", URLUtil.toLabel(u), reason);

	// A fatal error is reported the same way as the load errors: a dialog when a panel is given,
	// otherwise the logger or the standard error.
	if (panel != null)
	    Alert.showError(panel, message);
	else
	    reportError(logger, message, Console.MessageType.ERROR);

	return null;
    }

    /**
     * Returns the URL of the specified input source, or the URL of a
     * placeholder file if its system ID is missing or invalid.
     */
    public static URL getURL(InputSource source) {
	// Returns a non-null URL in every case, so callers can always build a label from it.
	URL url = null;

	String systemId = source.getSystemId();
	if (systemId != null) {
	    try {
		url = URLUtil.createURL(systemId);
	    } catch (MalformedURLException e) {}
	}
	// A system ID that is missing or cannot be parsed falls back to a file URL named by the
	// localized "LD.unknown" message.
	if (url == null)
	    url = FileUtil.fileToURL(new File(Msg.msg("LD.unknown")));

	return url;
    }

    /**
     * Shows all load errors and warnings to the user.
     *
     * @param panel the parent GUI component of the dialog shown to the user.
     * @param url the main document URL that caused load errors to be reported.
     * @param errors list of errors produced during load.
     * @param warnings list of warnings produced during load.
     *
     * @return {@code true} if the dialog has been shown.
     */
    public static final boolean showErrors(
	Component panel, URL url,
	List<LoadError> errors, List<LoadError> warnings)
    {
	int errorCount = errors.size();
	int warningCount = warnings.size();
	String title;

	// Empty lists show no dialog, and the false result lets callers tell that nothing was shown.
	if (errorCount == 0 && warningCount == 0) {
	    return false;
	} else if (url != null) {
	    title = Msg.msg(
		"LD.docHasErrors", 
		URLUtil.toLabel(url),
		Integer.valueOf(errorCount), Integer.valueOf(warningCount));
	} else {
	    title = Msg.msg(
		"LD.foundErrors", 
		Integer.valueOf(errorCount), Integer.valueOf(warningCount));
	}

	StringBuilder sb = new StringBuilder();
	sb.append("<html><body>\n");

	if (errorCount > 0)
	    formatHTML(errors, false, sb);

	if (warningCount > 0)
	    formatHTML(warnings, true, sb);

	sb.append("</body></html>\n");

	// A single error makes the whole dialog an error dialog, even when it also lists warnings.
	if (errorCount > 0) {
	    Alert.showErrorHTML(
		panel, title, sb.toString(), 
		DialogUtil.pxDimension(600, 400)); // maxSize
	} else {
	    Alert.showWarningHTML(
		panel, title, sb.toString(), 
		DialogUtil.pxDimension(600, 400)); // maxSize
	}

	return true;
    }

    // Groups the formatted messages under a heading taken from the text
    // found between the last ':' and the first ": " of each message.
    private static final void formatHTML(
	List<LoadError> errors, boolean warnings, StringBuilder sb)
    {
	int errorCount = errors.size();

	// Sorting reorders the caller's list in place, and messages sharing a heading must be adjacent
	// to fall under one group.
	if (errorCount > 1)
	    Collections.sort(errors,LoadErrorImpl.COMPARE_LOAD_ERRORS);

	String currentTitle = null;
	for (int i = 0; i < errorCount; ++i) {
	    String e = LoadErrorImpl.format(errors.get(i), warnings);

	    // The heading sits between the last ':' before the first ": " and that ": ". For example,
	    // "f.xml:3:type: bad" gives the heading "type" and the item "f.xml:3: bad".
	    int i1 = -1, i2 = e.indexOf(": ");
	    // When ": " is at index 0, no ':' can precede it, so the message gets no heading.
	    if (i2 > 0)
		i1 = e.lastIndexOf(':', i2-1);

	    String title = "";
	    
	    if (i1 >= 0 && i2 > i1) {
		title = e.substring(i1+1, i2);
		// The heading is cut out of the message, but the ": " separator is kept.
		e = e.substring(0, i1) + e.substring(i2);
	    }

	    // currentTitle starts as null, so the first message always opens a list, even when it has
	    // no heading.
	    if (!title.equals(currentTitle)) {
		if (currentTitle != null)
		    sb.append("</ul>\n");

		currentTitle = title;

		// An empty heading still opens a list, just without an h3 above it.
		if (currentTitle.length() > 0) {
		    sb.append("<h3>");
		    XMLText.escapeXML(currentTitle, sb);
		    sb.append("</h3>\n");
		} 

		sb.append("<ul>\n");
	    }

	    // The li elements are never closed; HTML does not require it.
	    sb.append("<li>");
	    XMLText.escapeXML(e, sb);
	    sb.append('\n');
	}

	// This closes the last open list, which is the only one left open.
	if (currentTitle != null)
	    sb.append("</ul>\n");
    }

    /**
     * Reports all load errors to console.
     *
     * @param logger the {@code Console} where errors must be reported.
     *        If {@code null}, errors are printed to the standard error.
     * @param url the main document URL that caused load errors to be reported.
     * @param errors list of errors produced during load.
     * @param warnings list of warnings produced during load.
     *
     * @return {@code true} if some message has been reported.
     */
    public static final boolean reportErrors(
	Console logger, URL url,
	List<LoadError> errors, List<LoadError> warnings)
    {
	int errorCount = errors.size();
	int warningCount = warnings.size();
	String title;

	if (errorCount == 0 && warningCount == 0) {
	    return false;
	}

	StringBuilder sb = new StringBuilder();

	if (url != null) {
	    title = Msg.msg(
		"LD.docHasErrors", 
		URLUtil.toLabel(url),
		Integer.valueOf(errorCount), Integer.valueOf(warningCount));
	} else {
	    title = Msg.msg(
		"LD.foundErrors", 
		Integer.valueOf(errorCount), Integer.valueOf(warningCount));
	}

	sb.append(title);
	sb.append("\n\n");

	if (errorCount > 0)
	    format(errors, false, sb);

	if (warningCount > 0)
	    format(warnings, true, sb);

	// The whole report goes out as one message, flagged as an error if any error is present.
	reportError(
	    logger,
	    sb.toString(), 
	    (errorCount > 0 ? Console.MessageType.ERROR
	                    : Console.MessageType.WARNING));

	return true;
    }

    private static final void reportError(
	Console logger, String text, Console.MessageType messageType)
    {
	// A null logger falls back to the standard error, so no report is ever lost.
	if (logger == null)
	    System.err.println(text);
	else
	    logger.showMessage(text, messageType);
    }

    private static final void format(
	List<LoadError> errors, boolean warnings, StringBuilder sb)
    {
	int errorCount = errors.size();

	// This sorts the caller's list in place, as in formatHTML.
	if (errorCount > 1)
	    Collections.sort(errors, LoadErrorImpl.COMPARE_LOAD_ERRORS);

	for (int i = 0; i < errorCount; ++i) {
	    String e = LoadErrorImpl.format(errors.get(i), warnings);

	    sb.append(e);
	    sb.append("\n\n");
	}
    }
}
