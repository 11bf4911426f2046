package com.obdelio.xml.load;

import java.net.URL;

/**
 * Represents an error or a warning reported while loading a document, its
 * DocumentType or its inclusions.
 */
public interface LoadError
{
    /**
     * Get the URL of the source file where the error is located.
     *
     * @return URL of the source of the error (may be null).
     */
    public URL getErrorLocation();

    /**
     * Get the line number where the error is located.
     *
     * @return the line number (-1, if unknown).
     */
    public int getErrorLineNumber();

    /**
     * Get the column number where the error is located.
     *
     * @return the column number (-1, if unknown).
     */
    public int getErrorColumnNumber();

    /**
     * Get the message describing the error.
     *
     * @return error message.
     */
    public String getErrorMessage();
}
