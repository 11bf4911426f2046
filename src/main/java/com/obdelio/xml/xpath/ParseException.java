package com.obdelio.xml.xpath;

/**
 * Signals a syntax error (or a static error such as an unknown function or
 * an undeclared prefix) found while parsing an XPath expression or pattern.
 */
public class ParseException extends Exception
{
    public ParseException(String message)
    {
        super(message);
    }
}
