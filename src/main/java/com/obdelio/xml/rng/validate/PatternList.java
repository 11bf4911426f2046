/*
 * Growable array of patterns that appends with capacity doubling and tests membership by reference
 * identity rather than equals.
 */
package com.obdelio.xml.rng.validate;

class PatternList {
    public int size = 0;
    public Pattern[] list;

    public PatternList()
    {
	list = new Pattern[1];
    }

    public final void add(Pattern p)
    {
        if( size == list.length ) {
            // Capacity goes 1, 2, 4, 8; it starts at 1, so doubling never yields an empty array.
            Pattern[] newList = new Pattern[2*list.length];
            if( size > 0 ) {
                System.arraycopy(list, 0, newList, 0, size);
            }
            list = newList;
        }

        list[size++] = p;
    }

    public final boolean contains(Pattern p)
    {
        for( int i = 0; i < size; ++i ) {
            // Uses ==, so an equal but distinct pattern object is not found.
            if( list[i] == p ) {
                return true;
            }
        }
        return false;
    }
}
