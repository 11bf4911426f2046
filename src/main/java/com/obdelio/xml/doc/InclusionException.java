package com.obdelio.xml.doc;

/**
 * Reports that an {@link Inclusion} cannot be specified, performed or
 * reverted.
 */
public class InclusionException extends Exception
{
    /**
     * A checked exception that carries only a message and no cause.
     */
    public InclusionException(String message)
    {
        super(message);
    }
}
