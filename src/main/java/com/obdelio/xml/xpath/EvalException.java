package com.obdelio.xml.xpath;

/**
 * Signals a dynamic error found while evaluating an XPath expression or
 * while matching an XPath pattern.
 */
public class EvalException extends Exception
{
    public EvalException(String message)
    {
        super(message);
    }

    /**
     * Keeps the cause, so the underlying failure stays available to callers.
     */
    public EvalException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
