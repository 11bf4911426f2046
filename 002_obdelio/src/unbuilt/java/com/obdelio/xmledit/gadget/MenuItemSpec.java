/*
 * Holds the data for one menu entry in public, mutable fields: a label, a shortcut string, an
 * optional icon, a command and a string parameter. Equality compares the strings by value but the
 * icon and command by reference. hashCode mirrors this by using identity hashes for those two.
 */
package com.obdelio.xmledit.gadget;

import com.obdelio.util.ObjectUtil;

import java.awt.Image;

public class MenuItemSpec implements Cloneable
{
    public String label;
    public String shortcut;
    public Image icon;
    public Command command;
    public String parameter;

    public MenuItemSpec()
    {
        this(null, null, null, null, null);
    }

    public MenuItemSpec(String label, String shortcut, Command command,
        String parameter)
    {
        this(label, shortcut, null, command, parameter);
    }

    public MenuItemSpec(String label, String shortcut, Image icon,
        Command command, String parameter)
    {    
        this.label = label;
        this.shortcut = shortcut;
        this.icon = icon;
        this.command = command;
        this.parameter = parameter;
    }

    /**
     * Returns a field-by-field copy made with Object.clone, so the icon and command objects are
     * shared with the copy rather than duplicated; subclasses override this to copy their own
     * data.
     */
    protected MenuItemSpec doCopy()
    {
        MenuItemSpec clone = null;

        try
        {
            clone = (MenuItemSpec) clone();
        }
        catch(CloneNotSupportedException ex)
        {
            return null;
        }

        return clone;
    }

    /**
     * XORs the hashes of the non-null fields, so a null field contributes nothing; for example, a
     * spec with only a label hashes to label.hashCode().
     */
    public int hashCode()
    {
	int hashCode = 0;

        if(label != null)
	    hashCode ^= label.hashCode();
        if(shortcut != null)
	    hashCode ^= shortcut.hashCode();
        if(icon != null)
            hashCode ^= System.identityHashCode(icon);
        if(command != null)
            hashCode ^= System.identityHashCode(command);
        if(parameter != null)
	    hashCode ^= parameter.hashCode();

        return hashCode;
    }

    public boolean equals(Object object)
    {
	if(object != null && object instanceof MenuItemSpec)
	{
	    MenuItemSpec spec = (MenuItemSpec) object;
	    return ObjectUtil.equals(label, spec.label) &&
                ObjectUtil.equals(shortcut, spec.shortcut) &&
                icon == spec.icon &&
                command == spec.command &&
                ObjectUtil.equals(parameter, spec.parameter);
	}
        else
            return false;
    }
}
