package com.obdelio.xmledit.doctype;

import com.obdelio.xmledit.doc.Element;

import java.net.URL;

/**
 * One of the two constructors sets a source location; the other sets an element and leaves the
 * location unknown.
 */
final public class DocumentTypeErrorImpl implements DocumentTypeError2
{
    public DocumentTypeErrorImpl(
        URL url, int line, int column, String message)
    {
        this.url = url;
        this.lineNumber = line;
        this.columnNumber = column;
        // A location-based error has no element, so getElementInError returns null.
        this.element = null;
        this.message = message;
    }

    public DocumentTypeErrorImpl(Element element, String message)
    {
        this.url = null;
        // -1 means the line and column are unknown, as DocumentTypeError specifies.
        this.lineNumber = -1;
        this.columnNumber = -1;
        this.element = element;
        this.message = message;
    }

    //
    // DocumentTypeError2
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

    public static final DocumentTypeErrorImpl[] NO_ERRORS =
        new DocumentTypeErrorImpl[0];

    private URL url;

    private int lineNumber;

    private int columnNumber;

    private Element element;

    private String message;
}
