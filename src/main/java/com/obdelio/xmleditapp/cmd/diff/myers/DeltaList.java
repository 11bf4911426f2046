/*
 * Keeps Delta objects in an array that is reused across diffs. append fills the next preallocated
 * Delta in place, and clear only resets the count, so a Delta read from list is overwritten by a
 * later append.
 */
package com.obdelio.xmleditapp.cmd.diff.myers;

/**
   A reusable array of Deltas.
*/
public final class DeltaList
{
    /**
       Number of Deltas in this array.
    */
    public int size = 0;

    /**
       The list of Deltas.
    */
    public Delta[] list = new Delta[0];

    public DeltaList()
    {
    }

    /**
       Appends a Delta to this array.
    */
    public void append(
	Delta.Type type, 
	int originalOffset, int originalLength, 
	int revisedOffset, int revisedLength)
    {
	if (size + 1 > list.length)
	{
	    // Capacity grows 0, 10, 20, 40 and so on, and every new slot from size onward gets a fresh
	    // Delta, so all slots are non-null.
	    final int newCapacity = Math.max(10, list.length * 2);
	    Delta[] newList = new Delta[newCapacity];
	    if (size > 0) {
		System.arraycopy(list, 0, newList, 0, size);
	    }
	    for (int i = size; i < newCapacity; ++i) {
		newList[i] = new Delta();
	    }
	    list = newList;
	}

	Delta delta = list[size++];
	delta.type           = type;
	delta.originalOffset = originalOffset;
	delta.originalLength = originalLength;
	delta.revisedOffset  = revisedOffset;
	delta.revisedLength  = revisedLength;
    }

    /**
       Empties this array.
    */
    public void clear()
    {
	final int CAPACITY_LIMIT = 100;
	// After a diff with more than 100 deltas, the array is cut back to 100 slots that keep their
	// existing Delta objects.
	if (size > CAPACITY_LIMIT)
	{
	    Delta[] newList = new Delta[CAPACITY_LIMIT];
	    System.arraycopy(list, 0, newList, 0, CAPACITY_LIMIT);
	    list = newList;
	}

	size = 0;
    }
}
