package com.obdelio.xmleditapp.cmd.diff.myers;

/**
   A Snake is a sequence of diagonal edges in the edit graph.
   <p>
   Diagonal edges represent a match between the original and the revised
   sequence.
*/
final class Snake
    extends PathNode
{
    /**
       Constructs a Snake node.

       @param i is the original index where this snake node appears.
       @param j is the revised index where this snake node appears.
       @param prev the previous PathNode.
    */
    public Snake(int i, int j, PathNode prev)
    {
	// Matching runs are collapsed into a single node that marks where the run ends.
	super(i, j, prev);
    }

    /**
       Is this PathNode a snake?
    */
    @Override
    public boolean isSnake()
    {
	return true;
    }
}
