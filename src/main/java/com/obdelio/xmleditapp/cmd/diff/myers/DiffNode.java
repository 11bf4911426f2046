package com.obdelio.xmleditapp.cmd.diff.myers;

/**
   An intermediate node in a PathNode chain.
*/
final class DiffNode
    extends PathNode
{
    /**
       Constructs a DiffNode at the specified point in the edit graph.
    */
    public DiffNode(int origIndex, int revIndex, PathNode prev)
    {
	// Links to the nearest earlier snake rather than to prev, so the chain alternates between diff
	// nodes and snakes.
	super(origIndex, revIndex, (prev == null ? null : prev.previousSnake()));
    }

    /**
       Is this PathNode a snake?
    */
    @Override
    public boolean isSnake()
    {
	return false;
    }
}
