package com.obdelio.xml.schematron;

import java.net.URL;

/**
 * An error found by {@link SchematronLoader} while loading a schema.
 */
public final class SchematronError
{
    /**
     * The description of the error, without its location.
     */
    public final String message;

    /**
     * The file where the error has been found; may be null.
     */
    public final URL url;

    /**
     * The line and column of the error in <code>url</code>; -1 when
     * unknown.
     */
    public final int line;
    public final int column;

    public SchematronError(String message, URL url, int line, int column)
    {
        this.message = message;
        this.url = url;
        this.line = line;
        this.column = column;
    }

    /**
     * Returns the message preceded by the location of the error:
     * <tt>url:line:column: message</tt>, leaving empty the unknown parts
     * of the location. Without an URL, only the message is returned.
     */
    public String getMessageWithLocation()
    {
        // Without a URL a line or column alone would carry no meaning, so only the message is
        // returned.
        if (url == null) {
            return message;
        }

        StringBuilder buffer = new StringBuilder();
        buffer.append(url.toExternalForm());
        buffer.append(':');
        // Any line or column below 1 counts as unknown. With both unknown the result looks like
        // "file:/a.sch::: message".
        if (line >= 1) {
            buffer.append(line);
        }
        buffer.append(':');
        if (column >= 1) {
            buffer.append(column);
        }
        buffer.append(": ");
        buffer.append(message);
        return buffer.toString();
    }
}
