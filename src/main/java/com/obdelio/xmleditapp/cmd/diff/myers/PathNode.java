package com.obdelio.xmleditapp.cmd.diff.myers;

/**
   A node in a diff path: a point (i, j) of the edit graph, linked to the
   node before it.
*/
abstract class PathNode
{
    /** Position in the original sequence. */
    public final int i;

    /** Position in the revised sequence. */
    public final int j;

    /** The previous node in the path. May be null. */
    public final PathNode prev;

    public PathNode(int i, int j, PathNode prev)
    {
	this.i = i;
	this.j = j;
	this.prev = prev;
    }

    /**
       Is this PathNode a snake?
    */
    public abstract boolean isSnake();

    /**
       Returns this node if it is a snake, otherwise the nearest snake
       before it, or the first node of the path when no snake comes before
       it; null for the starting placeholder (j &lt; 0).
    */
    public final PathNode previousSnake()
    {
	// A negative coordinate marks the placeholder, so a run of non-snakes reaching it yields null
	// rather than the first real node.
	if (i < 0 || j < 0) {
	    return null;
	}
	// One recursive call per consecutive non-snake node, so stack depth grows with that run.
	if (!isSnake() && prev != null) {
	    return prev.previousSnake();
	}
	return this;
    }
}
