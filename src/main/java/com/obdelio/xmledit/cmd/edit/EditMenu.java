/*
 * Sets both constructor flags of EditMenuItems to true and adds nothing else.
 */
package com.obdelio.xmledit.cmd.edit;

public final class EditMenu extends EditMenuItems
{
    public EditMenu()
    {
	super(true, true);
    }
}
