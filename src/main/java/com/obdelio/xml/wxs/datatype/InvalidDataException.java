/*
 * Signals text that a data type rejects, carrying the name of the broken constraint, such as
 * cvc-datatype-valid.1.2.1, beside the message.
 */
package com.obdelio.xml.wxs.datatype;

public class InvalidDataException extends Exception
{
    private String constraint;

    public InvalidDataException(String constraint, String message)
    {
	super(message);
	this.constraint = constraint;
    }

    public String getConstraint()
    {
	return constraint;
    }
}
