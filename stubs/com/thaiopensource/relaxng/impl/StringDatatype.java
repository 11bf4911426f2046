/*
 * A small replacement for the pattern API of a Jing build whose pattern classes were public,
 * written from this project's callers (com.obdelio.xml.rng.validate); the parsing and checking
 * are done by the served Jing 20181222 through its public API.
 */
package com.thaiopensource.relaxng.impl;

import org.relaxng.datatype.Datatype;
import org.relaxng.datatype.DatatypeStreamingValidator;
import org.relaxng.datatype.ValidationContext;
import org.relaxng.datatype.helpers.StreamingValidatorImpl;

/**
 * The <tt>string</tt> datatype of the built-in datatype library: any string is valid and is
 * its own value.
 */
public class StringDatatype implements Datatype
{
    static final StringDatatype INSTANCE = new StringDatatype();

    public boolean isValid(String str, ValidationContext vc)
    {
        return true;
    }

    public void checkValid(String str, ValidationContext vc)
    {
    }

    public DatatypeStreamingValidator createStreamingValidator(
        ValidationContext vc)
    {
        return new StreamingValidatorImpl(this, vc);
    }

    public Object createValue(String str, ValidationContext vc)
    {
        return str;
    }

    public boolean sameValue(Object value1, Object value2)
    {
        return value1.equals(value2);
    }

    public int valueHashCode(Object value)
    {
        return value.hashCode();
    }

    public int getIdType()
    {
        return ID_TYPE_NULL;
    }

    public boolean isContextDependent()
    {
        return false;
    }
}
