package com.obdelio.xml.xpath;

/**
 * The context of the evaluation of a predicate: the context position and
 * size are those of the node being filtered.
 */
class PositionExprContext extends DelegateExprContext
{
    private final int position;
    private final int lastPosition;

    /**
     * Both values are 1-based, with position running from 1 to lastPosition, the size of the
     * node-set being filtered.
     */
    PositionExprContext(ExprContext origContext, int position,
                        int lastPosition)
    {
        super(origContext);
        this.position = position;
        this.lastPosition = lastPosition;
    }

    public int getPosition()
    {
        return position;
    }

    public int getLastPosition()
    {
        return lastPosition;
    }
}
