/*
 * Describes one problem found while loading a configuration. It holds the source URL of the
 * element at fault, its line and column when those were recorded on the element, and a message
 * looked up by key through Msg. The static add helpers build an error from an element and a key
 * and append it to the caller's list.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;

import java.net.URL;
import java.util.List;

public final class LoadError
{
    public static final LoadError[] NO_ERRORS = new LoadError[0];

    // -------------------------------------------------------------------

    public final URL location;
    public final int line;
    public final int column;
    public final String message;

    public LoadError(Element e, String message)
    {
	this.location = e.getSourceURL();

	int[] lineColumn = (int[]) e.getProperty(
	    com.obdelio.xml.doc.Constants.LINE_COLUMN_PROPERTY);

	// Both line and column are -1 when the element stores no position property.
	if (lineColumn == null) {
	    line = column = -1;
	} else {
	    line = lineColumn[0];
	    column = lineColumn[1];
	}

	this.message = message;
    }

    public String getMessageWithLocation()
    {
	StringBuilder sb = new StringBuilder();

	// The URL, line and column are formatted by Msg under the "location" key.
	sb.append(Msg.msg("location", location, line, column));

	sb.append(": ");
	sb.append(message);

	return sb.toString();
    }

    // Static helper ---------------------------------------------------------

    public static void add(List<LoadError> errors, Element e, String key)
    {
	errors.add(new LoadError(e, Msg.msg(key)));
    }

    // Static helper ---------------------------------------------------------

    public static void add(List<LoadError> errors, Element e,
			   String key, Object ...args)
    {
	errors.add(new LoadError(e, Msg.msg(key, args)));
    }
}
