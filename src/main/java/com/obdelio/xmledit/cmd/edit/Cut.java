package com.obdelio.xmledit.cmd.edit;

/**
 * Behaves like the delete command, except
 * that the deleted contents are put into the clipboard.
 *
 * @see Delete
 */

public class Cut extends Delete
{
    public Cut()
    {
	// true makes Delete put the removed contents on the clipboard and label the undo step as a
	// cut.
	super(true);
    }
}
