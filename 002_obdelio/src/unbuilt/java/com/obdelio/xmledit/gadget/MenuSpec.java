/*
 * Describes a submenu: an entry whose only inherited field that is set is its label, plus an array
 * of child entries that may themselves be submenus. Copying, hashing and equality all recurse
 * through the items array, so a nested tree is handled as one whole.
 */
package com.obdelio.xmledit.gadget;

import com.obdelio.util.ObjectUtil;

public class MenuSpec extends MenuItemSpec
{
    public MenuItemSpec[] items;

    public MenuSpec(String label, MenuItemSpec[] items)
    {
        super(label, null, null, null);
        this.items = items;
    }

    public MenuSpec copy()
    {
        return (MenuSpec) doCopy();
    }

    /**
     * Clones this object, then replaces the shared items array with a new one holding each child's
     * own doCopy, so nested submenus are copied all the way down.
     */
    protected MenuItemSpec doCopy()
    {
        MenuSpec clone = null;

        try
        {
            clone = (MenuSpec) clone();
        }
        catch(CloneNotSupportedException ex)
        {
            return null;
        }

        clone.items = new MenuItemSpec[items.length];
        for(int i = 0; i < items.length; i++)
            clone.items[i] = items[i].doCopy();

        return clone;
    }

    /**
     * Uses only the label and the items, matching what equals compares.
     */
    public int hashCode()
    {
	int hashCode = 0;

        if(label != null)
	    hashCode ^= label.hashCode();

        int n = items.length;
        for(int k = 0; k < n; k++)
            hashCode ^= items[k].hashCode();

        return hashCode;
    }

    /**
     * Equal only to another MenuSpec with the same label and the same number of items, each equal
     * at the same index; shortcut, icon, command and parameter are not compared.
     */
    public boolean equals(Object object)
    {
	if(object != null && object instanceof MenuSpec)
	{
	    MenuSpec spec = (MenuSpec) object;
            int n = items.length;

	    if(n == spec.items.length &&
               ObjectUtil.equals(label, spec.label))
            {
                for(int k = 0; k < n; k++)
                {
                    if(items[k].equals(spec.items[k]) == false)
                        return false;
                }

                return true;
            }
            else
                return false;
	}
        else
            return false;
    }
}
