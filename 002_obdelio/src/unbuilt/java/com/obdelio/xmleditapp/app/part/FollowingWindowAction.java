/*
 * Makes the next opened document active, wrapping from last to first.
 */
package com.obdelio.xmleditapp.app.part;

public class FollowingWindowAction extends CycleWindowAction {

    public FollowingWindowAction() {
        super(false);
    }
}
