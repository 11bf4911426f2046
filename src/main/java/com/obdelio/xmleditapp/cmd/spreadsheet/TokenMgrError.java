package com.obdelio.xmleditapp.cmd.spreadsheet;

/**
 * Thrown by the Parser when a formula contains text that is no token at all: a character which
 * starts no token, or a string, XPath expression or ID reference which is not closed.
 */
public class TokenMgrError extends Error
{
    /**
     * Extends Error, so catch blocks for Exception do not catch it.
     */
    public TokenMgrError(String message)
    {
        super(message);
    }
}
