/*
 * Describes a submenu as a label plus an ordered array of child item specs, which may themselves
 * be MenuSpecs, so a whole menu tree is copied, hashed and compared recursively.
 */
package com.obdelio.xmledit.gadget;

import com.obdelio.util.ObjectUtil;

public class MenuSpec extends MenuItemSpec
{
    public MenuItemSpec[] items;

    public MenuSpec(String text, MenuItemSpec[] items)
    {
	// The three other values given to the item constructor are null for a submenu.
	super(text, null, null, null);
	this.items = items;
    }

    /**
     * Returns a deep copy of this MenuSpec.
     *
     * @return a copy of this MenuSpec.
     */
    public MenuSpec copy()
    {
	return (MenuSpec)doCopy();
    }

    protected MenuItemSpec doCopy()
    {
	MenuSpec m;

	try {
	    // clone() copies fields shallowly, so the items array would still be shared; the loop
	    // below replaces it with a fresh array of recursively copied items.
	    m = (MenuSpec)clone();
	} catch (CloneNotSupportedException e) {
	    return null;
	}

	int n = items.length;
	m.items = new MenuItemSpec[n];
	for (int i = 0; i < n; ++i) {
	    m.items[i] = items[i].doCopy();
	}

	return m;
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode()
    {
	int hc = 0;

	if (label != null) {
	    hc ^= label.hashCode();
	}

	// XOR makes the hash independent of item order, while equals compares items position by
	// position.
	for (MenuItemSpec item: items) {
	    hc ^= item.hashCode();
	}

	return hc;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object o)
    {
	if (o == null || !(o instanceof MenuSpec))
	    return false;

	MenuSpec m = (MenuSpec)o;

	int n = items.length;
	if (n != m.items.length ||
	    !ObjectUtil.equals(label, m.label))
	    return false;

	for (int i = 0; i < n; ++i) {
	    if (!items[i].equals(m.items[i]))
		return false;
	} 

	return true;
    }
}
