/*
 * Signals a type definition whose facets break a rule, carrying the constraint name, such as
 * cos-list-of-atomic, beside the message.
 */
package com.obdelio.xml.wxs.datatype;

public class InvalidTypeException extends Exception
{
    private String constraint;

    public InvalidTypeException(String constraint, String message)
    {
	super(message);
	this.constraint = constraint;
    }

    public String getConstraint()
    {
	return constraint;
    }
}
