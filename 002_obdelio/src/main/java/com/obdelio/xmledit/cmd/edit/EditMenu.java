package com.obdelio.xmledit.cmd.edit;

public final class EditMenu extends CommandMenu
{
    public EditMenu()
    {
	super(null, EditMenuOption.PREPEND);
    }
}
