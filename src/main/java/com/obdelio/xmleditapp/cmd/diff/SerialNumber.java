/*
 * Holds a 128-bit value as two longs and converts it to and from text as both halves in base 36
 * separated by a space. equals and hashCode use both halves, so instances work as map keys.
 */
package com.obdelio.xmleditapp.cmd.diff;

public final class SerialNumber
{
    public final long mostSigificantBits;
    public final long leastSigificantBits;

    public SerialNumber(long mostSigificantBits, long leastSigificantBits)
    {
	this.mostSigificantBits = mostSigificantBits;
	this.leastSigificantBits = leastSigificantBits;
    }
    
    /**
     * Returns null when there is no space or either half is not a base-36 long, so "z 10" gives 35
     * and 36. Spaces after the separator are trimmed.
     */
    public static SerialNumber fromString(String s)
    {
	String theMost;
	String theLeast;
	
	String s2 = s.trim();
	
	int sep = s2.indexOf(' ');
	if (sep < 0) {
	    return null;
	} else {
	    theMost = s2.substring(0, sep);
	    theLeast = s2.substring(sep + 1).trim();
	}

	long most;
	long least;
	try {
	    most = Long.parseLong(theMost, 36);
	    least = Long.parseLong(theLeast, 36);
	} catch (NumberFormatException e) {
	    return null;
	}
	
	return new SerialNumber(most, least);
    }

    /**
     * Folds each long with its own upper 32 bits, XORs the two, and truncates the result to int.
     */
    public int hashCode()
    {
	return (int)
	    (mostSigificantBits ^
	     (mostSigificantBits >>> 32) ^ 
	     leastSigificantBits ^
	     (leastSigificantBits >>> 32));
    }

    public boolean equals(Object obj)
    {
	if (obj == null || !(obj instanceof SerialNumber))
	    return false;

	SerialNumber other = (SerialNumber) obj;
	return (mostSigificantBits == other.mostSigificantBits &&
		leastSigificantBits == other.leastSigificantBits);
    }

    /**
     * A negative half keeps its minus sign, which fromString parses back.
     */
    public String toString()
    {
	StringBuilder buffer = new StringBuilder();
	buffer.append(Long.toString(mostSigificantBits, 36));
	buffer.append(' ');
	buffer.append(Long.toString(leastSigificantBits, 36));

	return buffer.toString();
    }
}
