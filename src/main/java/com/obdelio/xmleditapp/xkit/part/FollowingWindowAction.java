/*
 * Cycles forward to the next opened document, wrapping from last to first.
 */
package com.obdelio.xmleditapp.xkit.part;

public class FollowingWindowAction extends CycleWindowAction
{
    public FollowingWindowAction()
    {
        super(false);
    }
}
