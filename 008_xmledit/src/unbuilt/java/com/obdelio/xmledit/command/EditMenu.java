/*
 * Command menu built by passing null and 1 to the CommandMenu constructor.
 */
package com.obdelio.xmledit.command;

public final class EditMenu extends CommandMenu
{
    public EditMenu() {
        super(null, 1);
    }
}
