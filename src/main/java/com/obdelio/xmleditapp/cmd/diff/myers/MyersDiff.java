package com.obdelio.xmleditapp.cmd.diff.myers;

import java.util.Arrays;

/**
   MyersDiff is an implementation of the Myers difference algorithm.
*/
public final class MyersDiff
{
    /**
       Private constructor to prevent instantiation.
    */
    private MyersDiff()
    {
    }

    /**
       Compute the minimum diffs between two arrays.
       <p>
       For arrays with large differences this could use a considerable amount
       of memory and be very slow. Arrays with small differences will be much
       faster and use less memory. <code>deltas</code> is filled with the
       Deltas needed to turn original into revised.

       @param original The original array
       @param revised The revised array
       @param deltas The list of Delta objects to populate
    */
    public static void diff(
	Object[] original, Object[] revised, DeltaList deltas)
    {
	final int originalLen = original.length;
	final int revisedLen = revised.length;

	diff(original, originalLen, revised, revisedLen, deltas);
    }

    /**
       Compute the minimum diffs between subrange of two arrays.
       <p>
       For arrays with large differences this could use a considerable amount
       of memory and be very slow. Arrays with small differences will be much
       faster and use less memory. <code>deltas</code> is filled with the
       Deltas needed to turn original into revised.

       @param original The original array, the subrange must be in-bounds.
       @param originalLen Length of the subrange of the original array.
       @param revised The revised array, the subrange must be in-bounds.
       @param revisedLen Length of the subrange of the revised array.
       @param deltas The list of Delta objects to populate
    */
    public static void diff(
	Object[] original, int originalLen, Object[] revised, int revisedLen, 
	DeltaList deltas)
    {
	PathNode path = buildPath(original, originalLen, revised, revisedLen);
	buildRevision(path, deltas);

	int size = deltas.size;

	// Sort the Deltas by original offset.
	if (size > 1) {
	    Arrays.sort(deltas.list, 0, size);
	}
    }

    /**
       Computes the diff path by running Myers' algorithm.
    */
    private static PathNode buildPath(
	Object[] original, int originalLen, Object[] revised, int revisedLen)
    {
	final int originalSize = originalLen;
	final int revisedSize = revisedLen;

	// The edit distance is at most originalSize + revisedSize; one extra step makes sure the loop
	// reaches the end.
	final int maxDistance = originalSize + revisedSize + 1;
	final int arraySize = 1 + 2*maxDistance;

	final int offset = arraySize/2;
	PathNode[] diagonal = new PathNode[arraySize];

	// A sentinel at diagonal 1 and point (0, -1) lets the d = 0 step start at (0, 0);
	// buildRevision stops when it sees j < 0.
	diagonal[offset + 1] = new Snake(0, -1, null);

	int k;

	for (int d = 0; d < maxDistance; ++d)
	{
	    for (k = -d; k <= d; k += 2)
	    {
		int index = offset + k;
		int kPlus1 = index + 1;
		int kMinus1 = index - 1;

		PathNode prev;

		int i; // Current location in "original".
		// Steps down from diagonal k-1 (i + 1) when it is further along, otherwise steps right
		// from diagonal k+1 (same i).
		if ((k != -d) &&
		    (k == d || diagonal[kMinus1].i >= diagonal[kPlus1].i))
		{
		    i = diagonal[kMinus1].i + 1;
		    prev = diagonal[kMinus1];
		} else {
		    i = diagonal[kPlus1].i;
		    prev = diagonal[kPlus1];
		}

		// Diagonal k-1 is not read again during this round, so it is freed to limit memory.
		diagonal[kMinus1] = null;

		int j = i - k; // Current location in "revised".

		PathNode node = new DiffNode(i, j, prev);

		// Follows matching elements along the diagonal; equals is called on original elements, so
		// they must not be null.
		while (i < originalSize && j < revisedSize &&
		       original[i].equals(revised[j])) {

		    ++i;
		    ++j;
		}
		    
		if (i > node.i) {
		    node = new Snake(i, j, node);
		}

		diagonal[index] = node;

		if (i >= originalSize && j >= revisedSize) {
		    return diagonal[index];
		}
	    }

	    diagonal[offset + d - 1] = null;
	}

	throw new RuntimeException("could not find a diff path");
    }

    /**
       Constructs a list of deltas walking through <code>path</code>.
    */
    private static void buildRevision(PathNode path, DeltaList deltas)
    {
	// clear also resets any earlier content in the reused list.
	deltas.clear();

	// Build the list of changes in the opposite order.

	PathNode pathnode = path;

	// Skip over any initial snakes.
	if (pathnode.isSnake()) {
	    // Only one trailing snake can follow the end node, because snakes and diff nodes
	    // alternate.
	    pathnode = pathnode.prev;
	}

	while (pathnode != null && 
	       pathnode.prev != null && pathnode.prev.j >= 0) {

	    if (pathnode.isSnake()) {
		throw new IllegalStateException
		    ("bad diffpath: found snake when looking for diff");
	    }

	    int i = pathnode.i;
	    int j = pathnode.j;

	    pathnode = pathnode.prev;
	    int deletedLen = i - pathnode.i;
	    int insertedLen = j - pathnode.j;

	    if (deletedLen == 0 && insertedLen > 0) {
		deltas.append(Delta.Type.INSERT, pathnode.i, deletedLen, pathnode.j, insertedLen);
	    } else if (deletedLen > 0 && insertedLen == 0) {
		deltas.append(Delta.Type.DELETE, pathnode.i, deletedLen, pathnode.j, insertedLen);
	    } else {
		deltas.append(Delta.Type.CHANGE, pathnode.i, deletedLen, pathnode.j, insertedLen);
	    }

	    // Jumps over the matched run between two differences.
	    if (pathnode.isSnake()) {
		pathnode = pathnode.prev;
	    }
	}
    }
}
