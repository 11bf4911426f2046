/*
 * Holds an XML Schema int as a Java int, parsed from text with an optional leading plus sign.
 * Comparison with another IntValue uses primitive order, comparison with any other NumericValue
 * widens both sides to BigDecimal, and a non-numeric value gives -2.
 */
package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;

public class IntValue extends NumericValue
{
    public static IntValue parseInt(String s)
	throws InvalidDataException
    {
	// Accepts an optional leading sign. 
	if (s.length() > 0 && s.charAt(0) == '+')
	    s = s.substring(1);
				
	int number;
	try {
	    // Integer.parseInt throws on empty text, spaces, non-digits or values outside
	    // -2147483648..2147483647, e.g. "2147483648"; any such failure becomes an
	    // InvalidDataException.
	    number = Integer.parseInt(s);
	} 
	catch (Exception ex) {
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		Msg.msg("intSyntax", s));
	}

	return new IntValue(number);
    }

    // ---

    private int number;

    public IntValue(int number)
    {
	this.number = number;
    }

    public int getInt()
    {
	return number;
    }

    public BigDecimal toBigDecimal()
    {
	// Building from the decimal string gives scale 0, so the result compares exactly against the
	// BigDecimal forms of the other numeric value kinds.
	return new BigDecimal(Integer.toString(number));
    }

    public String toString()
    {
	return Integer.toString(number);
    }

    public int hashCode()
    {
	return number;
    }

    public int compareTo(Value v)
    {
	if (v != null && v instanceof NumericValue) {
	    if (v instanceof IntValue) {
		int other = ((IntValue) v).number;
		return number < other ? -1 : 
		    (number > other ? 1 : 0);
	    } else {
		return toBigDecimal().compareTo(((NumericValue) v).toBigDecimal());
	    }
	}

	// Not comparable.
	return -2;
    }

    public int totalDigits()
    {
	// Number of decimal digits, sign excluded, e.g. 1234 and -1234 give 4.
	return Integer.toString(number).length() - (number < 0 ? 1 : 0);
    }

    public int fractionDigits()
    {
	return 0;
    }
}
