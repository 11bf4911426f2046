/*
 * Holds an XML Schema long as a Java long, parsed with an optional leading plus sign. Two
 * LongValue objects compare by primitive order, any other NumericValue is compared through
 * BigDecimal, and a non-numeric value gives -2.
 */
package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;

public class LongValue extends NumericValue
{
    public static LongValue parseLong(String s)
	throws InvalidDataException
    {
	// Accepts an optional leading sign. 
	if (s.length() > 0 && s.charAt(0) == '+')
	    s = s.substring(1);
				
	long number;
	try {
	    // Empty text, non-digits or values outside -9223372036854775808..9223372036854775807 make
	    // Long.parseLong throw, and this is reported as InvalidDataException.
	    number = Long.parseLong(s);
	} 
	catch (Exception ex) {
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		Msg.msg("longSyntax", s));
	}

	return new LongValue(number);
    }

    // ---

    private long number;

    public LongValue(long number)
    {
	this.number = number;
    }

    public long getLong()
    {
	return number;
    }

    public BigDecimal toBigDecimal()
    {
	return new BigDecimal(Long.toString(number));
    }

    public String toString()
    {
	return Long.toString(number);
    }

    public int hashCode()
    {
	// The cast keeps the low 32 bits, so values that fit in an int hash as IntValue and
	// IntegerValue do, matching the cross-type equality in NumericValue.
	return (int) number;
    }

    public int compareTo(Value v)
    {
	if (v != null && v instanceof NumericValue) {
	    if (v instanceof LongValue) {
		long other = ((LongValue) v).number;
		return number < other ? -1 : 
		    (number > other ? 1 : 0);
	    } else {
		// BigDecimal.compareTo ignores scale, so equal magnitudes with different scales still
		// compare as 0.
		return toBigDecimal().compareTo(((NumericValue) v).toBigDecimal());
	    }
	}

	// Not comparable.
	return -2;
    }

    public int totalDigits()
    {
	// Digits in the decimal form without the sign, e.g. 100000 gives 6.
	String s = Long.toString(number);
	return number < 0 ? s.length() - 1 : s.length();
    }

    public int fractionDigits()
    {
	return 0;
    }
}
