package com.obdelio.xml.xpath;

/**
 * Thrown by {@link ExprParser} when the source contains a character which
 * cannot start any XPath token. The parser stops right before this
 * character (see {@link ExprParser#getSourceFirst}).
 */
public class IllegalCharacterException extends ParseException
{
    /**
     * Carries only a message; the position of the character is read from the parser.
     */
    public IllegalCharacterException(String message)
    {
        super(message);
    }
}
