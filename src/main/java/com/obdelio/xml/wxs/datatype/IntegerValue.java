/*
 * Holds an XML Schema integer as a BigInteger, so any number of digits parses without overflow.
 * Comparison with another IntegerValue uses BigInteger order, comparison with other numeric values
 * goes through BigDecimal, and non-numeric values give -2.
 */
package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;
import java.math.BigInteger;

public class IntegerValue extends NumericValue
{
    public static IntegerValue parseInteger(String s)
	throws InvalidDataException
    {
	// Accepts an optional leading sign. 
	if (s.length() > 0 && s.charAt(0) == '+')
	    s = s.substring(1);
				
	BigInteger number;
	try {
	    // The BigInteger constructor takes an optional minus sign and decimal digits; empty text,
	    // spaces or a second sign make it throw, reported as InvalidDataException.
	    number = new BigInteger(s);
	} 
	catch (Exception ex) {
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		Msg.msg("integerSyntax", s));
	}

	return new IntegerValue(number);
    }

    // ---

    private BigInteger number;

    public IntegerValue(BigInteger number)
    {
	this.number = number;
    }

    public BigInteger getBigInteger()
    {
	return number;
    }

    public BigDecimal toBigDecimal()
    {
	return new BigDecimal(number, 0);
    }

    public String toString()
    {
	return number.toString();
    }

    public int hashCode()
    {
	// Keeps only the low 32 bits, so an IntegerValue of 7 hashes like an IntValue or LongValue of
	// 7, which NumericValue.equals treats as equal.
	return number.intValue();
    }

    public int compareTo(Value v)
    {
	if (v != null && v instanceof NumericValue) {
	    if (v instanceof IntegerValue) {
		BigInteger other = ((IntegerValue) v).number;
		return number.compareTo(other);
	    } else {
		return toBigDecimal().compareTo(((NumericValue) v).toBigDecimal());
	    }
	}

	// Not comparable.
	return -2;
    }

    public int totalDigits()
    {
	// abs drops the sign before counting, e.g. -1234 gives 4 and 0 gives 1.
	return number.abs().toString().length();
    }

    public int fractionDigits()
    {
	return 0;
    }
}
