package com.obdelio.xml.xpath;

/**
 * Thrown by {@link ExprParser} when a well-formed token occurs where the
 * grammar does not allow it. The parser stops right after this token (see
 * {@link ExprParser#getSourceFirst}).
 */
public class UnexpectedTokenException extends ParseException
{
    public UnexpectedTokenException(String message)
    {
        // Only the message is stored; no token or position is kept here.
        super(message);
    }
}
