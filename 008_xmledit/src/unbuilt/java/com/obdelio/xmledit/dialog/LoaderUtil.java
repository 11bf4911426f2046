/*
 * Loads an XML document from a URL with a Loader and reports problems in dialogs instead of
 * throwing. The two-argument loadDocument builds an XInclude-aware Loader and passes it to the
 * three-argument form. That form calls doLoadDocument, turns any exception into a localized
 * "cannot open" error and returns null. Otherwise it shows the doctype errors, warnings and
 * XInclude errors the loader collected, and returns the document even when some were found. The
 * private helpers format those collected errors into dialog text.
 */
package com.obdelio.xmledit.dialog;

import com.jclark.xml.parse.NotWellFormedException;
import com.jclark.xml.parse.OpenEntity;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doctype.DocumentTypeError;
import com.obdelio.xmledit.edit.Loader;
import com.obdelio.xmledit.edit.XIncludeError;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * @exclude
 */
public final class LoaderUtil
{
    /**
     * Loads the XML document found at <var>url</var>, showing "doctype 
     * errors" and "XInclude errors".
     */
    public static Document loadDocument(URL url, Component parent)
    {
	Loader loader = new Loader();
	loader.setXIncludeAware(true);

	return loadDocument(url, loader, parent);
    }

    public static Document loadDocument(URL url, Loader loader, 
	Component parent)
    {
	// A non-null reason after the try block marks a failed load.
	Document document = null;
	String loadErrorReason = null;

	try {
	    document = doLoadDocument(url, loader);
	} catch (NotWellFormedException e) {
	    // Parse errors get the entity location, line and column in the message; other I/O failures
	    // get a short reason and any other exception a detailed one.
	    loadErrorReason = 
		Msg.msg("LU.parseError",  
		    e.getEntityLocation(), 
		    new Integer(e.getLineNumber()), 
		    new Integer(e.getColumnNumber()), 
		    e.getMessageWithoutLocation());
	} catch (IOException e) {
	    loadErrorReason = MiscUtil.reason(e);
	} catch (Exception e) {
	    loadErrorReason = MiscUtil.detailedReason(e);
	}

	if (loadErrorReason != null) {
	    CommonDialog.showError(parent,
	        Msg.msg("LU.cannotOpen", URLUtil.toLabel(url),
	            loadErrorReason));
	    return null; // *** EARLY RETURN ***
	}

	DocumentTypeError[] dtdErrors = loader.getDocumentTypeErrors();
	DocumentTypeError[] dtdWarnings = loader.getDocumentTypeWarnings();
	// Errors and warnings share one message; the dialog is a warning only when there are no
	// errors.
	if (dtdErrors.length > 0 || dtdWarnings.length > 0) {
	    String title = docTypeErrorTitle(dtdErrors, dtdWarnings);
	    String message = docTypeErrorMessage(dtdErrors, dtdWarnings);

	    if (dtdErrors.length == 0) {
		CommonDialog.showWarning(parent, title, message, true, 10, 60);
	    } else {
		CommonDialog.showError(parent, title, message, true, 10, 60);
	    }	
	}

	// XInclude problems produce only a warning; the document is still returned.
	XIncludeError[] xincludeErrors = loader.getXIncludeErrors();
	if (xincludeErrors.length > 0) {
	    CommonDialog.showWarning(parent, 
		Msg.msg("LU.xincludeHasErrors", new Integer(xincludeErrors.length)),
		xincludeErrorMessage(xincludeErrors), true, 10, 60);
	}

	return document;
    }

    public static Document doLoadDocument(URL url, Loader loader)
	throws IOException
    {
	// With caching off and If-Modified-Since left at 0, the resource is read afresh from its
	// source.
	URLConnection connection = url.openConnection();
	connection.setAllowUserInteraction(true);
	connection.setUseCaches(false);
	connection.setIfModifiedSince(0);

	InputStream in = connection.getInputStream();
	// The stream is closed whether load returns or throws; the URL's external form is passed along
	// as its identifier.
	try {
	    return loader.load(
		new OpenEntity(in, url.toExternalForm(), url));
	} finally {
	    in.close();
	}
    }

    private static String docTypeErrorTitle(DocumentTypeError[] errors,
	DocumentTypeError[] warnings)
    {
	// Called only when at least one list is non-empty, so the else branch means warnings only.
	if (errors.length > 0) {
	    if (warnings.length > 0) {
		return Msg.msg("LU.docTypeHasErrorsAndWarnings",
		    new Integer(errors.length), new Integer(warnings.length));
	    } else {
		return Msg.msg("LU.docTypeHasErrors",
		    new Integer(errors.length));
	    }
	} else {
	    // warnings.length > 0
	    return Msg.msg("LU.docTypeHasWarnings",
		new Integer(warnings.length));
	}	
    }

    private static String docTypeErrorMessage(DocumentTypeError[] errors,
	DocumentTypeError[] warnings)
    {
	StringBuffer buffer = new StringBuffer();

	// Errors come before warnings; the newline here plus the one appendDocTypeError adds leaves a
	// blank line between entries.
	for (int i = 0; i < errors.length; ++i) {
	    appendDocTypeError(buffer, errors[i], false);
	    buffer.append('\n');
	}

	for (int i = 0; i < warnings.length; ++i) {
	    appendDocTypeError(buffer, warnings[i], true);
	    buffer.append('\n');
	}

	return buffer.toString();
    }

    private static void appendDocTypeError(StringBuffer buffer, 
	DocumentTypeError e, boolean warning)
    {
	URL url = e.getErrorLocation();
	int line = e.getErrorLineNumber();
	int column = e.getErrorColumnNumber();

	if (url != null) {
	    buffer.append(url);
	}

	buffer.append(':');
	buffer.append(warning ? 'W' : 'E');

	buffer.append(':');
	if (line >= 0) {
	    buffer.append(line);
	}

	buffer.append(':');
	if (column >= 0) {
	    buffer.append(column);
	}

	buffer.append(": ");
	buffer.append(e.getErrorMessage());

	buffer.append('\n');
    }

    private static String xincludeErrorMessage(XIncludeError[] errors)
    {
	StringBuffer buffer = new StringBuffer();

	for (int i = 0; i < errors.length; ++i) {
	    XIncludeError e = errors[i];

	    // Each entry is the element's text, a colon, the message on the next line, then a blank
	    // line.
	    buffer.append(e.getElement().toString());
	    buffer.append(":\n");
	    buffer.append(e.getMessage());
	    buffer.append("\n\n");
	}

	return buffer.toString();
    }
}
