/*
 * Base for numeric values: subclasses supply a BigDecimal form, and values of any two numeric
 * kinds are equal when compareTo returns 0.
 */
package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;

abstract public class NumericValue extends Value
{
    abstract public BigDecimal toBigDecimal();

    public boolean equals(Object o)
    {
	if (o != null && o instanceof NumericValue) {
	    return compareTo((NumericValue) o) == 0;
	}

	return false;
    }
}
