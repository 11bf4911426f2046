package com.obdelio.xml.load;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;

import java.net.URL;
import java.util.Comparator;

/**
 * One of the two constructors sets a source location; the other sets an element and takes the
 * location from it.
 */
final public class LoadErrorImpl implements LoadError
{
    /**
     * Builds an error from a location alone. The line and column are used as given, so pass -1 for
     * unknown ones.
     */
    public LoadErrorImpl(
        URL url, int line, int column, String message)
    {
        this.url = url;
        this.lineNumber = line;
        this.columnNumber = column;
        // A location-based error has no element, so getElementInError returns null.
        this.element = null;
        this.message = message;
    }

    public LoadErrorImpl(Element element, String message)
    {
        // The location is the one of the element: its source URL and, when the
        // document was loaded with line numbers, its line and column. -1 means
        // the line and column are unknown, as LoadError specifies.
        this.url = element.getSourceURL();
        int[] lineColumn =
            (int[]) element.getProperty(Constants.LINE_COLUMN_PROPERTY);
        // Line and column come from one array, so either both are known or both are -1. Index 0 is
        // the line and index 1 is the column.
        this.lineNumber = (lineColumn == null) ? -1 : lineColumn[0];
        this.columnNumber = (lineColumn == null) ? -1 : lineColumn[1];
        this.element = element;
        this.message = message;
    }

    //
    // LoadError
    //

    public URL getErrorLocation()
    {
        return url;
    }

    public int getErrorLineNumber()
    {
        return lineNumber;
    }

    public int getErrorColumnNumber()
    {
        return columnNumber;
    }

    public String getErrorMessage()
    {
        return message;
    }

    public Element getElementInError()
    {
        return element;
    }

    //

    public static final LoadErrorImpl[] NO_ERRORS =
        new LoadErrorImpl[0];

    /**
     * Returns the Element in error of the specified LoadError, or null if it
     * has none.
     */
    public static Element getElementInError(LoadError error)
    {
        // Errors of other LoadError implementations carry no element, so they give null.
        return (error instanceof LoadErrorImpl) ?
            ((LoadErrorImpl) error).getElementInError() : null;
    }

    /**
     * Formats the specified LoadError as
     * <tt>location:line:column:severity: message</tt>, where severity is
     * <tt>error</tt> or <tt>warning</tt>. Unknown parts of the location
     * are left empty; an error without location is formatted as
     * <tt>severity: message</tt>.
     */
    public static String format(LoadError error, boolean warning)
    {
        StringBuilder buffer = new StringBuilder();

        URL url = error.getErrorLocation();
        if (url != null) {
            buffer.append(url.toExternalForm());
            buffer.append(':');
            int line = error.getErrorLineNumber();
            if (line >= 1) {
                buffer.append(line);
            }
            buffer.append(':');
            int column = error.getErrorColumnNumber();
            if (column >= 1) {
                buffer.append(column);
            }
            buffer.append(':');
        }

        buffer.append(warning ? "warning" : "error");
        buffer.append(": ");
        buffer.append(error.getErrorMessage());

        return buffer.toString();
    }

    /**
     * Orders LoadErrors by location (errors without location first), then by
     * line and by column.
     */
    public static final Comparator<LoadError> COMPARE_LOAD_ERRORS =
        new Comparator<LoadError>() {
            public int compare(LoadError e1, LoadError e2)
            {
                URL url1 = e1.getErrorLocation();
                URL url2 = e2.getErrorLocation();
                // This is a reference test: two null URLs, or the same instance, go straight to
                // the line. Distinct but equal URLs fall through and their external forms compare
                // as 0.
                if (url1 != url2) {
                    if (url1 == null) {
                        return -1;
                    }
                    if (url2 == null) {
                        return 1;
                    }
                    int delta = url1.toExternalForm().compareTo(
                        url2.toExternalForm());
                    if (delta != 0) {
                        return delta;
                    }
                }

                int delta = Integer.compare(e1.getErrorLineNumber(),
                                            e2.getErrorLineNumber());
                if (delta != 0) {
                    return delta;
                }
                return Integer.compare(e1.getErrorColumnNumber(),
                                       e2.getErrorColumnNumber());
            }
        };

    private URL url;

    private int lineNumber;

    private int columnNumber;

    private Element element;

    private String message;
}
