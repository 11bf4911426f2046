/*
 * Numeric value holding a Java short: parseShort validates the literal, compareTo orders it
 * against other numeric values, and totalDigits and fractionDigits report its digit counts.
 */
package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;

public class ShortValue extends NumericValue
{
    public static ShortValue parseShort(String s) throws InvalidDataException
    {
	// The length test keeps an empty string away from charAt; an empty string then fails inside
	// Short.parseShort.
	if (s.length() > 0 && s.charAt(0) == '+') {
	    s = s.substring(1);
	}
	
	short number;
	try {
	    number = Short.parseShort(s);
	} catch (Exception ex) {
	    // Any parse failure, including out-of-range text such as 40000, becomes a datatype error.
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		Msg.msg("shortSyntax", s));
	}

	return new ShortValue(number);	
    }
    
    private short number;
    
    public ShortValue(short number)
    {
	this.number = number;
    }

    public short getShort()
    {
	return number;
    }
    
    public BigDecimal toBigDecimal()
    {
	return new BigDecimal(Short.toString(number));
    }
    
    public String toString()
    {
	return Short.toString(number);
    }

    public int hashCode()
    {
	return number;
    }
    
    public int compareTo(Value other)
    {
	if (other != null && (other instanceof NumericValue)) {
	    // Two shorts compare directly; other numeric values go through BigDecimal, so mixed types
	    // compare by numeric value.
	    if (other instanceof ShortValue) {
		short number2 = ((ShortValue) other).number;
		return number < number2 ? -1 : (number > number2) ? 1 : 0;
	    } else {
		return toBigDecimal().compareTo((((NumericValue) other).toBigDecimal()));
	    }    
	}

	// Not comparable.
	return -2;
    }
    
    /**
     * Widening to int before Math.abs handles -32768, which gives 32768 and so 5 digits.
     */
    public int totalDigits()
    {
	// The minus sign is not counted: -123 gives 3.
	return Integer.toString(Math.abs((int) number)).length();
    }
    
    public int fractionDigits()
    {
	return 0;
    }
}
