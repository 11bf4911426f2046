package com.obdelio.toxml.process.xpscript;

import java.net.URL;

/**
Thrown if a script could not be loaded.

@see com.obdelio.toxml.process.xpscript.ScriptLoader
@see com.obdelio.toxml.process.xpscript.ScriptCache
@see com.obdelio.toxml.process.xpscript.Script
@see com.obdelio.toxml.process.xpscript.ExecScript
*/
public final class ScriptLoadException extends Exception
{
    //---------------------------------------------------------------------
    // Members
    //---------------------------------------------------------------------

    /**
    Location of script being parsed. May be <code>null</code>.
    */
    public final URL scriptURL;

    /**
    The line number where the script cannot be loaded. First line is line 1.
    */
    public final int lineNumber;

    /**
    The column number where the script cannot be loaded. First column is
    column 1.
    */
    public final int columnNumber;

    /**
     * The bare message, without the "url:line:column: " prefix that getMessage() has.
     */
    public final String message;

    //---------------------------------------------------------------------
    // Creation
    //---------------------------------------------------------------------

    public ScriptLoadException(URL scriptURL, int lineNumber,
                               int columnNumber, String message)
    {
        super(joinMessage(scriptURL, lineNumber, columnNumber, message));

        this.scriptURL = scriptURL;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.message = message;
    }

    /**
     * Builds "url:line:column: message". Unknown parts are left empty, for example ":12:: bad
     * token" when there is no URL or column.
     */
    static String joinMessage(URL scriptURL, int lineNumber, int columnNumber,
                              String message)
    {
        StringBuilder buf = new StringBuilder();

        if (scriptURL != null) {
            buf.append(scriptURL.toExternalForm());
        }

        buf.append(':');
        if (lineNumber > 0) {
            buf.append(lineNumber);
        }

        buf.append(':');
        if (columnNumber > 0) {
            buf.append(columnNumber);
        }

        buf.append(": ");
        buf.append(message);

        return buf.toString();
    }
}
