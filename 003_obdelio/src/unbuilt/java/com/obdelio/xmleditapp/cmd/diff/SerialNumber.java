/*
 * Identifies a number within an edit session. Two serial numbers are equal only when both the
 * number and the session are equal, and hashCode mixes both by XOR to stay consistent with that.
 */
package com.obdelio.xmleditapp.cmd.diff;

/**
   A serial number within an edit session.
*/
public final class SerialNumber
{
    /**
       Edit session.
       <p>
       Assertion: <code>editSession != null</code>.
    */
    public final EditSession editSession;

    /**
       Number within <b>editSession</b>.
       <p>
       Assertion: <code>number != 0</code>.
    */
    public final int number;

    public SerialNumber(EditSession editSession, int number)
    {
	assert editSession != null;
	// With assertions enabled, a serial number is never created with the value 0.
	assert number != 0;

	this.editSession = editSession;
	this.number = number;
    }

    // -------------------------------------------------------------------------
    // java.lang.Object interface
    // -------------------------------------------------------------------------

    @Override
    public int hashCode()
    {
	return (editSession.hashCode() ^ number);
    }

    @Override
    public boolean equals(Object obj)
    {
	boolean result = false;

	if (obj != null && (obj instanceof SerialNumber)) {
	    SerialNumber serialNumber = (SerialNumber) obj;
	    result = (this.number == serialNumber.number &&
		      editSession.equals(serialNumber.editSession));
	}

	return result;
    }

    @Override
    public String toString()
    {
	StringBuilder buf = new StringBuilder();
	buf.append('{');
	editSession.toString(buf);
	buf.append('}');
	// The number is printed in hexadecimal after the braced session text, so number 26 ends the
	// string with "}1a".
	buf.append(Integer.toHexString(number));
	return buf.toString();
    }
}
