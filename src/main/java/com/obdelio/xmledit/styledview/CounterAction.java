/*
 * Holds one element's counter-reset and counter-increment values for a single counter name.
 * NO_VALUE marks a part that is absent.
 */
package com.obdelio.xmledit.styledview;

final class CounterAction
{
    /**
     * Integer.MIN_VALUE is reserved, so it cannot serve as a real reset or increment value.
     */
    public static final int NO_VALUE = Integer.MIN_VALUE;

    public String counterName;
    public int resetValue;
    public int incrementValue;

    public CounterAction(String counterName, int resetValue, 
	int incrementValue)
    {
	this.counterName = counterName;
	this.resetValue = resetValue;
	this.incrementValue = incrementValue;
    }

    /**
     * Writes only the parts that are present, as CSS-like declarations. It returns an empty string
     * when both are absent.
     */
    public String toString()
    {
	StringBuilder sb = new StringBuilder();
	if (resetValue != NO_VALUE) {
	    sb.append("counter-reset: ");
	    sb.append(counterName);
	    sb.append(' ');
	    sb.append(resetValue);
	    sb.append(';');
	}
	if (incrementValue != NO_VALUE) {
	    sb.append("counter-increment: ");
	    sb.append(counterName);
	    sb.append(' ');
	    sb.append(incrementValue);
	    sb.append(';');
	}
	return sb.toString();
    }
}
