/*
 * Signals a loading failure. When an element is given, the message is prefixed with that element's
 * location as url:line:column, and any unknown part is left empty.
 */
package com.obdelio.xslcustom;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;

import java.net.URL;

final class LoadException extends Exception
{
    public LoadException(String message)
    {
        super(message);
    }

    public LoadException(Element culprit, String message)
    {
        super(messageWithLocation(culprit, message));
    }

    private static String messageWithLocation(Element culprit, String message)
    {
        URL url = culprit.getSourceURL();
        int line = -1;
        int column = -1;

        // When present, the property is read as an int pair of line then column; values of 0 or
        // less are left out.
        int[] lineCol = (int[]) culprit.getProperty(Constants.LINE_COLUMN_PROPERTY);
        if (lineCol != null) {
            line = lineCol[0];
            column = lineCol[1];
        }

        StringBuilder buf = new StringBuilder();
        if (url != null) {
            buf.append(url);
        }

        buf.append(':');
        if (line > 0) {
            buf.append(line);
        }

        buf.append(':');
        if (column > 0) {
            buf.append(column);
        }

        buf.append(": ");
        buf.append(message);
        return buf.toString();
    }
}
