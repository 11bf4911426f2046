package com.obdelio.xml.validate;

/**
 * Exception thrown when a datum does not have the type of a DataType.
 */
public class DataFormatException extends Exception
{
    public DataFormatException()
    {
        super();
    }

    public DataFormatException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying exception as the cause, for example a parse error met while reading the
     * datum.
     */
    public DataFormatException(String message, Exception exception)
    {
        super(message, exception);
    }

    public DataFormatException(Exception exception)
    {
        super(exception);
    }
}
