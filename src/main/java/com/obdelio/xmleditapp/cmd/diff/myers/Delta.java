package com.obdelio.xmleditapp.cmd.diff.myers;

/**
   A difference between two sequences, represented as a delta.
*/
public final class Delta
    implements Comparable<Delta>
{
    /**
       The types of changes that can occur between “original” and “revised”.
    */
    public enum Type 
    {
	/**
	   Change the elements in original at specified position with
	   those in revised.
	*/
	CHANGE,

	/**
	   Delete the elements in original at the specified position.
	*/
	DELETE,

	/**
	   Insert elements into original at the specified position.
	*/
	INSERT
    }

    /**
       The type of this delta.
    */
    public Type type;

    /**
       Position in "original".
    */
    public int originalOffset;
    /**
       Length of range in "original".
    */
    public int originalLength;

    /**
       Position in "revised".
    */
    public int revisedOffset;
    /**
       Length of range in "revised".
    */
    public int revisedLength;

    // -------------------------------------------------------------------------
    // Comparable interface
    // -------------------------------------------------------------------------

    /**
       Sorts by starting location in an array.
    */
    @Override
    public int compareTo(Delta that)
    {
	// Subtraction cannot overflow here because offsets are array indices and never negative.
	return this.originalOffset - that.originalOffset;
    }
}
